/*
 * A FutureTask that is always ordered as NORMAL priority when it sits in the pool's priority
 * queue.
 */
package com.ralrerix.android.task.pool;

import com.ralrerix.android.keyboard.TaskExecutor;

import java.util.concurrent.FutureTask;

/**
 * FutureTask with priority support
 *
 */
class PriorityFutureTask<V> extends FutureTask<V> implements Prioritized {
    PriorityFutureTask(Runnable runnable, V result) {
        super(runnable, result);
    }

    @Override
    public TaskExecutor.Priority getPriority() {
        // Every instance reports NORMAL, so submitted tasks compare equal to one another.
        return TaskExecutor.Priority.NORMAL;
    }

    @Override
    public int compareTo(Prioritized another) {
        return getPriority().compareTo(another.getPriority());
    }
}
