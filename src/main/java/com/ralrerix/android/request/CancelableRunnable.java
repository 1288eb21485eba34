package com.ralrerix.android.request;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CancelableRunnable.
 * Base class for a cancelable runnable
 */
public abstract class CancelableRunnable implements Runnable {
    private AtomicBoolean finished = new AtomicBoolean(false);
    private AtomicBoolean running = new AtomicBoolean(false);
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Cancel this runnable
     */
    public void cancel() {
        cancelled.set(true);
        if (running.get()) {
            finish();
        }
    }

    /**
     * Marks this runnable as no longer running and as finished.
     */
    public void finish() {
        running.set(false);
        finished.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }

    public boolean isRunning() {
        return running.get();
    }

    public boolean isFinished() {
        return finished.get();
    }

    @Override
    public void run() {
        running.set(true);
    }
}
