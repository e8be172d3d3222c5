package com.zalretec.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalretec.Common;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;
import com.zalretec.stubs.UnitStandIn;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The protocol's rules against the unit stand-in, passed frames in-process. */
public class ProtocolTest {
    private static final short PASSPORT = -2541;

    /** Hands each frame to the stand-in and reads its answer back through readData (waits capped at 50 ms). */
    private static class Link extends Communicator {
        final UnitStandIn unit = new UnitStandIn("stubs/unit.prf");
        final List<byte[]> sent = new ArrayList<>();
        int timeout;
        boolean corrupt, mute;

        Link() {
            // readData takes its bytes from rxQueue; dataExchange fills the queue before calling
            // readData, so the answer is already waiting.
            rxQueue = new ConcurrentLinkedQueue<>();
        }

        @Override
        public byte[] dataExchange(byte[] frame, int timeout) {
            sent.add(frame);
            this.timeout = timeout;
            byte[] answer = mute ? Common.emptyData : unit.answer(frame);
            // Flips the lowest bit of the CRC's high byte, so the answer's CRC no longer matches.
            if (corrupt) answer[answer.length - 1] ^= 1;
            if (answer.length > 0) {
                rxQueue.add(Arrays.copyOf(answer, 6));     // two chunks, joined by readData
                rxQueue.add(Arrays.copyOfRange(answer, 6, answer.length));
            }
            // The wait is capped so the mute test returns quickly, while the requested timeout is
            // still kept for the assertions.
            return readData(Math.min(timeout, 50));
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isCommunicationEnabled() {
            return true;
        }
    }

    private final Link link = new Link();
    private final Protocol protocol = new Protocol(link, false, null);
    private Protocol session;

    @Before
    public void startCommunication() {
        assertTrue(protocol.startCommunication(MyConst.Const.TARG_ADDR));
        link.sent.clear();
    }

    private MyType.TMessage read(short pgn) {
        return protocol.request(new MyType.TMessage(pgn, MyConst.Const.CMD_READ_PGN, Common.emptyData));
    }

    @Test
    public void readFramesRequestWithCrcAndGivesStoredBytes() {
        MyType.TMessage msg = read(PASSPORT);
        byte[] frame = link.sent.get(0);
        // Expected bytes: start 0x80, unit address 101, source 0xF1, data length 4 low byte first,
        // read service 0x21, 0xFA, then PGN -2541 (0xF613) low byte first as 0x13, 0xF6.
        assertArrayEquals(new byte[]{(byte) 0x80, 101, (byte) 0xF1, 4, 0, 0x21, (byte) 0xFA, 0x13, (byte) 0xF6},
                Arrays.copyOf(frame, 9));
        // The CRC covers the 9 bytes before it, starts from 0xFFFF and is sent low byte first.
        short crc = Common.Crc16(Arrays.copyOf(frame, 9), (short) 0xFFFF);
        assertArrayEquals(new byte[]{(byte) crc, (byte) (crc >> 8)}, Arrays.copyOfRange(frame, 9, 11));
        assertArrayEquals(link.unit.getPGN(PASSPORT), msg.data);
        // One frame only, so a good answer is not requested again.
        assertEquals(1, link.sent.size());
    }

    @Test
    public void refusedReadIsNotRepeated() {
        MyType.TMessage msg = read((short) -1);
        assertEquals(MyConst.ResponseCode.RESP_NEGATIVE, msg.cmdStatus);
        assertEquals(0, msg.data.length);
        assertEquals(1, link.sent.size());
    }

    @Test
    public void corruptAnswerIsRetriedThenFails() {
        link.corrupt = true;
        // This is a 77-byte write of zeros, so the write timeout applies. Every answer fails its
        // CRC.
        MyType.TMessage msg = protocol.request(new MyType.TMessage(PASSPORT, MyConst.Const.CMD_WRITE_PGN, new byte[77]));
        assertEquals(MyConst.ResponseCode.RESP_CRC, msg.cmdStatus);
        // Every attempt is spent: the first send and all the resends together equal
        // MAX_SEND_ATTEMPTS.
        assertEquals(MyConst.Const.MAX_SEND_ATTEMPTS, link.sent.size());
        assertEquals(ServiceConst.WAIT_WRITE_PERIOD_BT, link.timeout);
    }

    @Test
    public void noAnswerTimesOut() {
        // With mute set, nothing is queued, so readData gets no bytes at all.
        link.mute = true;
        MyType.TMessage msg = read(PASSPORT);
        assertEquals(MyConst.ResponseCode.RESP_NO, msg.cmdStatus);
        assertEquals(ServiceConst.WAIT_READ_PERIOD_BT, link.timeout);
    }

    @Test
    public void sessionFindsTheAnsweringAddressAndStops() throws InterruptedException {
        List<Integer> results = new ArrayList<>();
        List<MyType.TMessage> replies = new ArrayList<>();
        CountDownLatch stopped = new CountDownLatch(1);
        session = new Protocol(link, false, new Protocol.Listener() {
            public void onSessionResult(int result) {
                results.add(result);
                if (result == ServiceConst.RESULT_STOPCOMM_SUCCESS) stopped.countDown();
            }

            public void onResponse(MyType.TMessage msg) {
                replies.add(msg);
            }

            public void onQueueEmpty() {
                // The session is stopped only after a reply has been recorded, and the stop runs
                // on a new thread rather than inside the callback.
                if (!replies.isEmpty()) new Thread(session::stopSession).start();
            }
        });
        session.addMessage(PASSPORT, MyConst.Const.CMD_READ_PGN, Common.emptyData);
        session.startSession(new byte[]{102, 101});
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        assertEquals(101, session.unitAddress);
        assertEquals(Arrays.asList(ServiceConst.RESULT_STARTCOMM_SUCCESS, ServiceConst.RESULT_AUTH_SUCCESS,
                ServiceConst.RESULT_STOPCOMM_SUCCESS), results);
        assertArrayEquals(link.unit.getPGN(PASSPORT), replies.get(0).data);
        // Byte 5 is the first data byte. In the last frame sent it must be 0x82, the
        // stop-communication service.
        assertEquals((byte) 0x82, link.sent.get(link.sent.size() - 1)[5]);
    }
}
