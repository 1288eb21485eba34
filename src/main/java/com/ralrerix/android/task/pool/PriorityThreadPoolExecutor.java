/*
 * Makes submitted tasks comparable, so they can be stored in a priority work queue alongside the
 * Prioritized wrappers used by execute.
 */
package com.ralrerix.android.task.pool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool executor which handles priority tasks
 *
 */
public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {
    public PriorityThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                                      long keepAliveTime, TimeUnit unit,
                                      BlockingQueue<Runnable> workQueue,
                                      ThreadFactory threadFactory,
                                      RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                threadFactory, handler);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        // A PriorityBlockingQueue without a comparator casts its elements to Comparable. A plain
        // FutureTask would fail when queued, so every submit result is wrapped as Prioritized.
        return new PriorityFutureTask<>(runnable, value);
    }
}
