package com.ralrerix.android.task.pool;

import com.ralrerix.android.keyboard.TaskExecutor;

/**
 * Comparable prioritized object
 *
 * Task prioritization
 */
public interface Prioritized extends Comparable<Prioritized> {
    /**
     * compareTo uses this value to order tasks in the pool's priority queue.
     */
    TaskExecutor.Priority getPriority();
}
