/*
 * Base Runnable with a volatile cancel flag; run implementations read isCancelled to stop early.
 */
package com.ralrerix.android.keyboard;

public abstract class CancelableTask implements Runnable {
    private volatile boolean cancelled = false;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
