package com.zalretec.communication;

import com.zalretec.Common;
import com.zalretec.data.MyConst;
import com.zalretec.data.MyType;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Session with one unit over a Communicator: frames requests [0x80, unit, 0xF1, lenLo, lenHi,
 * data..., crcLo, crcHi], checks the answers with VerifyDataManager and sends the queued requests
 * one at a time on its own thread.
 */
public class Protocol {

    public interface Listener {
        void onSessionResult(int result);

        void onResponse(MyType.TMessage msg);

        void onQueueEmpty();
    }

    private final Communicator link;
    private final boolean internet;
    private final Listener listener;
    private final ConcurrentLinkedQueue<MyType.TMessage> queue = new ConcurrentLinkedQueue<>();
    private volatile boolean running;
    private Thread worker;
    /** Exchanges without an answer in a row. */
    private volatile int failedExchanges;

    public byte unitAddress;
    public byte accessLevel;

    public Protocol(Communicator link, boolean internet, Listener listener) {
        this.link = link;
        this.internet = internet;
        this.listener = listener;
    }

    /**
     * Tries start communication on each address until one answers, then security access, then
     * sends the queue until stopSession (tester present while it is empty).
     */
    public void startSession(final byte[] addresses) {
        running = true;
        worker = new Thread(() -> {
            boolean found = false;
            for (int i = 0; i < addresses.length && running && !found; i++)
                found = startCommunication(addresses[i]);
            if (!found || !running) {
                if (running) listener.onSessionResult(ServiceConst.RESULT_STARTCOMM_FAILED);
                return;
            }
            listener.onSessionResult(ServiceConst.RESULT_STARTCOMM_SUCCESS);
            if (!securityAccess(MyConst.AccessLevel.ACCESS_INSTALLER)) {
                listener.onSessionResult(ServiceConst.RESULT_AUTH_FAIL);
                return;
            }
            link.authFlag = true;
            listener.onSessionResult(ServiceConst.RESULT_AUTH_SUCCESS);

            while (running) {
                // A unit that stops answering gets start communication and security access again; if it
                // does not come back, the link is reported lost.
                if (failedExchanges >= MyConst.Const.MAX_SEND_ATTEMPTS) {
                    boolean back = reconnect();
                    if (running) listener.onSessionResult(back ? ServiceConst.RESULT_RECONNECT_UNIT_SUCCESS : ServiceConst.RESULT_BLE_DISCONNECTED);
                    if (!back) break;
                }
                MyType.TMessage msg = queue.poll();
                if (msg != null) {
                    msg = request(msg);
                    // A stopped session reports nothing more: a new one may have started.
                    if (running) listener.onResponse(msg);
                    continue;
                }
                Common.delay(ServiceConst.REQUEST_PERIOD_BT);
                if (running) listener.onQueueEmpty();
                if (queue.isEmpty())
                    testerPresent();
            }
            link.authFlag = false;
            stopCommunication();
            listener.onSessionResult(ServiceConst.RESULT_STOPCOMM_SUCCESS);
        });
        worker.start();
    }

    /**
     * status 1 reads the PGN (data empty), 2 writes data to it.
     */
    public void addMessage(short pgn, byte status, byte[] data) {
        queue.add(new MyType.TMessage(pgn, status, data));
    }

    public void clearQueue() {
        queue.clear();
    }

    public int getQueueSize() {
        return queue.size();
    }

    /**
     * The worker sends stop communication after its current request and reports
     * RESULT_STOPCOMM_SUCCESS; returns when the worker has ended.
     */
    public void stopSession() {
        running = false;
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized byte fwStep(byte step, byte[] data) {
        byte[] request = new byte[2 + data.length];
        request[0] = 0x36;
        request[1] = step;
        System.arraycopy(data, 0, request, 2, data.length);
        byte result = 0;
        for (int i = 0; i < MyConst.Const.MAX_SEND_ATTEMPTS && result == 0; i++) {
            byte[] rsp = exchange(request, ServiceConst.WAIT_WRITE_PERIOD_BT);
            if (rsp.length >= 8)
                result = VerifyDataManager.verifyFWUpdate(unitAddress, rsp, step);
        }
        return result;
    }

    boolean startCommunication(byte address) {
        unitAddress = address;
        for (int i = 0; i < MyConst.Const.MAX_SEND_ATTEMPTS; i++) {
            byte[] rsp = exchange(new byte[]{(byte) 0x81}, ServiceConst.WAIT_STARTSTOP_PERIOD_BT);
            if (rsp.length >= 8 && VerifyDataManager.verifyStartCommunication(address, rsp))
                return true;
        }
        return false;
    }

    boolean securityAccess(byte level) {
        for (int i = 0; i < MyConst.Const.MAX_SEND_ATTEMPTS; i++) {
            byte[] rsp = exchange(new byte[]{0x27, level}, ServiceConst.WAIT_READ_PERIOD_BT);
            if (rsp.length >= 8 && VerifyDataManager.verifySecurityAccessResponse(unitAddress, rsp, level)) {
                accessLevel = level;
                return true;
            }
        }
        accessLevel = (byte) MyConst.AccessLevel.ACCESS_AUTH_FAIL;
        return false;
    }

    boolean reconnect() {
        for (int i = 0; i < MyConst.Const.RECONNECT_ATTEMPTS_COUNT && running; i++)
            if (startCommunication(unitAddress) && securityAccess(MyConst.AccessLevel.ACCESS_INSTALLER)) return true;
        return false;
    }

    boolean testerPresent() {
        byte[] rsp = exchange(new byte[]{0x3E}, ServiceConst.WAIT_TESTER_PERIOD_BT);
        return VerifyDataManager.verifyTesterPresent(unitAddress, rsp);
    }

    boolean stopCommunication() {
        byte[] rsp = exchange(new byte[]{(byte) 0x82}, ServiceConst.WAIT_STARTSTOP_PERIOD_BT);
        return rsp.length >= 8 && VerifyDataManager.verifyStopCommunication(unitAddress, rsp);
    }

    /**
     * Reads (msg.cmd 1: 21 FA pgnLo pgnHi) or writes (2: 3B FA pgnLo pgnHi data) one PGN; the
     * answer carries the PGN's data from byte 9 (61 FA pgnLo pgnHi data).
     */
    MyType.TMessage request(MyType.TMessage msg) {
        boolean read = msg.cmd == MyConst.Const.CMD_READ_PGN;
        byte[] request = new byte[4 + msg.data.length];
        request[0] = read ? (byte) 0x21 : (byte) 0x3B;
        request[1] = (byte) 0xFA;
        request[2] = (byte) msg.pgn;
        request[3] = (byte) (msg.pgn >> 8);
        System.arraycopy(msg.data, 0, request, 4, msg.data.length);

        byte result = MyConst.ResponseCode.RESP_NO;
        byte[] rsp = Common.emptyData;
        for (int i = 0; i < MyConst.Const.MAX_SEND_ATTEMPTS && result != MyConst.ResponseCode.RESP_OK
                && result != MyConst.ResponseCode.RESP_NEGATIVE; i++) {
            rsp = exchange(request, read ? ServiceConst.WAIT_READ_PERIOD_BT : ServiceConst.WAIT_WRITE_PERIOD_BT);
            result = VerifyDataManager.verifyReadWritePGN(unitAddress, rsp, read);
        }
        if (result != MyConst.ResponseCode.RESP_OK)
            return new MyType.TMessage(msg.pgn, msg.cmd, msg.data, result == 0 ? MyConst.ResponseCode.RESP_NEGATIVE : result);
        if (read)
            return new MyType.TMessage(msg.pgn, msg.cmd, Arrays.copyOfRange(rsp, 9, rsp.length - 2));
        return new MyType.TMessage(msg.pgn, msg.cmd, msg.data, (byte) 0);
    }

    /**
     * Over the internet link the wait is WAIT_RESPONSE_INT in InternetCommunicator's units. A
     * closed link gives no answer and is not counted as a failed exchange.
     */
    synchronized byte[] exchange(byte[] data, short periodBT) {
        if (!link.isCommunicationEnabled()) return Common.emptyData;
        byte[] rsp = link.dataExchange(frame(unitAddress, data), internet ? ServiceConst.WAIT_RESPONSE_INT : periodBT);
        failedExchanges = rsp.length == 0 ? failedExchanges + 1 : 0;
        return rsp;
    }

    static byte[] frame(byte address, byte[] data) {
        byte[] frame = new byte[data.length + 7];
        frame[0] = (byte) 0x80;
        frame[1] = address;
        frame[2] = MyConst.Const.SRC_ADDR;
        frame[3] = (byte) data.length;
        frame[4] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 5, data.length);
        short crc = Common.Crc16(Arrays.copyOf(frame, frame.length - 2), (short) 0xFFFF);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }
}
