/*
 * Buffers outgoing frames between a producer and the sending thread in a fair blocking queue of
 * 600 entries. putFrame drops the whole backlog when the queue is full, or when a frame of type 2
 * arrives with more than 60 queued. takeFrame blocks until a frame exists and returns null if
 * interrupted.
 */
package com.talrarex.client.sender;

import com.talrarex.client.entity.Frame;

import virtual.display.CodecLog;

import java.util.concurrent.ArrayBlockingQueue;

public class SendQueue {

    private static final int QUEUE_MAX_CAPACITY = 60 * 10;
    private static final int QUEUE_MAX_CAPACITY_LIMIT = 60;
    private final ArrayBlockingQueue<Frame> queue = new ArrayBlockingQueue<>(
            QUEUE_MAX_CAPACITY, true);

    public SendQueue() {
    }

    public ArrayBlockingQueue getQueue() {
        return queue;
    }

    public void putFrame(Frame frame) {
        if (queue.size() >= QUEUE_MAX_CAPACITY) {
            queue.clear();
            CodecLog.log("zqm-SendQueue", "putFrame: queue is full");
        }
        // With 61 or more frames waiting, a type 2 frame empties the queue first, so that frame
        // sits alone at the head.
        if (frame.frameType == 2 && queue.size() > QUEUE_MAX_CAPACITY_LIMIT) {
            queue.clear();
            CodecLog.log("zqm-SendQueue", "putFrame: clear cache");
        }
        try {
            queue.put(frame);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        queue.clear();
    }

    public Frame takeFrame() {
        try {
            return queue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
