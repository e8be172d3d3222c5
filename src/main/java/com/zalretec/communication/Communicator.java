package com.zalretec.communication;

import com.zalretec.Common;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the links to a unit. Subclasses put every received chunk in rxQueue; readData joins the
 * chunks into one response frame.
 */
public abstract class Communicator {
    protected CommunicationCallback callback;
    protected ConcurrentLinkedQueue<byte[]> rxQueue;
    protected ConcurrentLinkedQueue<byte[]> txQueue;
    protected final AtomicInteger reconnectCount = new AtomicInteger(0);
    protected volatile boolean authFlag;

    public abstract byte[] dataExchange(byte[] frame, int timeout);

    public abstract void disconnect();

    public abstract boolean isCommunicationEnabled();

    /**
     * Waits up to timeout ms for one frame: complete at length + 7 bytes, the length in bytes 3-4,
     * low byte first. Returns what has arrived by then, or Common.emptyData.
     */
    protected byte[] readData(int timeout) {
        byte[] frame = Common.emptyData;
        for (int waited = 0; waited <= timeout; waited += 10) {
            byte[] chunk;
            while ((chunk = rxQueue.poll()) != null) {
                int length = frame.length;
                frame = Arrays.copyOf(frame, length + chunk.length);
                System.arraycopy(chunk, 0, frame, length, chunk.length);
            }
            if (frame.length >= 5 && frame.length >= (((frame[4] & 0xFF) << 8) | (frame[3] & 0xFF)) + 7)
                return frame;
            Common.delay(10);
        }
        return frame;
    }
}
