/*
 * Keeps tasks that the pool rejects by placing them in its bounded priority queue.
 */
package com.ralrerix.android.task.rejection;

import com.ralrerix.android.task.pool.BoundedPriorityQueue;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Rejected Task Handler for pooled scheduler
 *
 */
public class QueueingRejectionHandler implements RejectedExecutionHandler {
    private BoundedPriorityQueue<Runnable> queue;

    public QueueingRejectionHandler(BoundedPriorityQueue<Runnable> queue) {
        if (queue == null) {
            throw new RuntimeException("queue is null!");
        }

        this.queue = queue;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        if (r == null) {
            return;
        }

        // forceOffer skips the threshold, so the rejected task waits in priority order instead of
        // being dropped. A null task is ignored.
        queue.forceOffer(r);
    }
}
