/*
 * Tracks the futures of tasks scheduled through TaskExecutor so that they can be cancelled
 * together. After cancelAll, new schedule calls return null.
 */
package com.ralrerix.android.keyboard;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskGroup {
    // the futures to keep track of
    private ConcurrentLinkedQueue<Future<?>> futures;
    // whether this task group has been cancelled
    private AtomicBoolean cancelled;

    private TaskGroup() {
        cancelled = new AtomicBoolean(false);
        futures = new ConcurrentLinkedQueue<>();
    }

    public static TaskGroup create() {
        return new TaskGroup();
    }

    /**
     * The queue holds futures in scheduling order, so pruning stops at the first unfinished one.
     * Once cancelled, nothing is pruned, so the cancelling task sees every future.
     */
    private void purgeDone() {
        if (cancelled.get()) {
            return;
        }

        Future<?> future;
        while ((future = futures.peek()) != null) {
            if (future.isDone() || future.isCancelled()) {
                futures.remove(future);
            } else {
                break;
            }
        }
    }

    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        if (!cancelled.get() && task != null) {
            ScheduledFuture<?> future = TaskExecutor.schedule(task, delay, unit);
            futures.add(future);
            purgeDone();
            return future;
        } else {
            return null;
        }
    }

    public void cancelAll() {
        // getAndSet lets only the first caller schedule the cancellation.
        if (cancelled.getAndSet(true)) {
            // already cancelled
            return;
        }

        // cancel the unfinished futures after a one second delay
        TaskExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // Runs one second after cancelAll. Futures still pending then are cancelled with
                // interruption, and those that finished within that second are skipped.
                for (Future<?> future : futures) {
                    if (!future.isDone()) {
                        future.cancel(true);
                    }
                }
            }
        }, 1, TimeUnit.SECONDS);
    }
}
