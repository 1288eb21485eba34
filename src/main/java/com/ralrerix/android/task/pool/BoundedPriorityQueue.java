package com.ralrerix.android.task.pool;

import java.util.concurrent.PriorityBlockingQueue;

/**
 *
 * Bounded PriorityQueue to support shedding task when the limit is hit.
 *
 * @param <E> Objects comparable to each other
 */
public class BoundedPriorityQueue<E> extends PriorityBlockingQueue<E> {
    private int mThreshold;

    public BoundedPriorityQueue(int threshold) {
        this.mThreshold = threshold;
    }

    /**
     * Skips the threshold, so queued size is unbounded through this path.
     */
    public void forceOffer(E e) {
        super.offer(e);
    }

    @Override
    public boolean offer(E e) {
        // Refuses once size reaches the threshold. A threshold of 0 refuses every offer.
        if (size() < mThreshold) {
            return super.offer(e);
        } else {
            return false;
        }
    }
}
