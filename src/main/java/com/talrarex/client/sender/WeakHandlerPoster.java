/*
 * Runs callbacks on the Handler of the thread that creates the poster, through tasks that reach
 * the callback only by weak reference. post links a node into a doubly linked list under one
 * shared lock, then queues the node's task. When the task runs, it unlinks its node under that
 * lock and then runs the callback if it is still reachable.
 */
package com.talrarex.client.sender;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Posts runnables to a Handler, whose message holds them only weakly. Each post is tracked in a
 * linked list guarded by one shared lock; the list keeps the runnable until it has run.
 */
public class WeakHandlerPoster {
    private final CallbackHandler handler;
    private Lock mLock = new ReentrantLock();
    /**
     * A sentinel with no runnable. New nodes are inserted right after it, so the list runs newest
     * first and head never has a prev.
     */
    final PostNode head = new PostNode(mLock, null);


    public WeakHandlerPoster() {
        handler = new CallbackHandler();
    }

    public final boolean post(Runnable runnable) {
        // The list keeps the node, and through it the runnable, reachable until its task runs.
        PostNode node = new PostNode(mLock, runnable);

        // All four link updates happen under the shared lock, so posts from any thread and unlinks
        // on the handler thread never see a half-linked node.
        head.lock.lock();
        try {
            if (head.next != null) {
                head.next.prev = node;
            }
            node.next = head.next;
            head.next = node;
            node.prev = head;
        } finally {
            head.lock.unlock();
        }
        // Returns whether the handler accepted the task into its queue.
        return handler.post(node.task);
    }

    static class PostNode {
        Lock lock;
        final Runnable runnable;
        final PostTask task;
        PostNode next;
        PostNode prev;

        public PostNode(Lock lock, Runnable runnable) {
            this.lock = lock;
            this.runnable = runnable;
            // The task holds only weak references to the runnable and to its own node. The handler
            // queue alone therefore keeps neither alive; the node's runnable field and its list
            // link do.
            this.task = new PostTask(new WeakReference<>(runnable), new WeakReference<>(this));
        }
    }

    static class PostTask implements Runnable {
        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<PostNode> nodeRef;

        PostTask(WeakReference<Runnable> runnableRef, WeakReference<PostNode> nodeRef) {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }

        @Override
        public void run() {
            // The runnable is held in a strong local before the node is unlinked, so dropping the
            // node from the list cannot let it be collected before it runs.
            Runnable runnable = runnableRef.get();
            PostNode node = nodeRef.get();
            if (node != null) {
                node.lock.lock();
                try {
                    // prev is null only for a node that is already unlinked, and next is null for
                    // the last node, so both checks are needed.
                    if (node.prev != null) {
                        node.prev.next = node.next;
                    }
                    if (node.next != null) {
                        node.next.prev = node.prev;
                    }
                    node.prev = null;
                    node.next = null;
                } finally {
                    node.lock.unlock();
                }
            }
            // Runs after the lock is released, so a long callback does not block other threads
            // from posting.
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates the poster, and that thread must have one.
     */
    private static class CallbackHandler extends Handler {
        private final WeakReference<Callback> callbackRef = null;

        CallbackHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            if (callbackRef == null) {
                return;
            }
            Callback callback = callbackRef.get();
            if (callback == null) {
                return;
            }
            callback.handleMessage(msg);
        }
    }
}
