package com.zalretec.myclasses;

import com.zalretec.data.MyType;

import java.util.LinkedList;

/**
 * Commands of one screen, sent one at a time: getNextCmd takes the head and holds the queue until
 * enableNextCmd is called for its answer.
 */
public class CommandQueue {
    private final LinkedList<MyType.OutputCommand> queue = new LinkedList<>();
    private boolean available = true;

    public synchronized void add(byte cmd, byte[] data, byte priority) {
        queue.add(new MyType.OutputCommand(cmd, data, priority));
    }

    public synchronized void clearQueue() {
        queue.clear();
        available = true;
    }

    public synchronized int getSize() {
        return queue.size();
    }

    public synchronized boolean isQueueAvailable() {
        return available;
    }

    public synchronized MyType.OutputCommand getNextCmd() {
        MyType.OutputCommand cmd = queue.poll();
        if (cmd != null) available = false;
        return cmd;
    }

    public synchronized void enableNextCmd() {
        available = true;
    }
}
