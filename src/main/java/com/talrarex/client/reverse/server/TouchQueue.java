/*
 * Bounded blocking queue of outgoing packets holding at most 250 entries. putByte feeds it, and
 * takeByte drains it, blocking while the queue is empty.
 */
package com.talrarex.client.reverse.server;

import com.blankj.utilcode.util.LogUtils;

import java.util.concurrent.ArrayBlockingQueue;

public class TouchQueue {
    private String TAG = TouchQueue.class.getSimpleName();
    private int removeCount = 250;
    /**
     * 普通播放帧队列缓存
     */
    public ArrayBlockingQueue<byte[]> mPlayQueue;
    /**
     * 普通播放帧队列缓存上限
     */
    private final static int NORMAL_FRAME_BUFFER_SIZE = 250;

    public TouchQueue() {
        // The fair flag makes threads blocked on the queue proceed in arrival order.
        mPlayQueue = new ArrayBlockingQueue<>(NORMAL_FRAME_BUFFER_SIZE, true);
    }

    /**
     * 放入一个数据
     *
     * @param bytes 存入队列，小于250帧正常存入，达到250帧时清空队列且不存入
     */
    public void putByte(byte[] bytes) {
        try {
            // With 250 packets waiting, the queue is emptied and the incoming packet is dropped
            // too, so put never waits for space; the next call starts from an empty queue.
            if (mPlayQueue.size() >= NORMAL_FRAME_BUFFER_SIZE) {
                //若队列帧数大于规定缓存帧数，清除队列内容，重新填充
                LogUtils.w(TAG, "putByte too much frame in NormalPlayQueue"
                        + mPlayQueue.size());
                mPlayQueue.clear();
            } else {
                LogUtils.w(TAG, "playQueue putByte", "playQueue size = " + mPlayQueue.size());
                mPlayQueue.put(bytes);
            }
        } catch (InterruptedException e) {
            LogUtils.w(TAG, "put bytes exception" + e);
        }
    }

    /**
     * 清空队列
     */
    public void stop() {
        if (mPlayQueue != null) {
            mPlayQueue.clear();
        }
    }

    /**
     * 提取一帧
     */

    public byte[] takeByte() {
        byte[] take;
        try {
            if (mPlayQueue.size() > removeCount) {
                for (int i = 0; i <= removeCount; i++) {
                    mPlayQueue.take();
                }
            }
            //将头结点的这一帧返回
            take = mPlayQueue.take();
            LogUtils.w(TAG, "playQueue takeByte", "playQueue size = " + mPlayQueue.size());
            return take;
        } catch (InterruptedException e) {
            LogUtils.w(TAG, "take bytes exception" + e);
            return null;
        }
    }
}
