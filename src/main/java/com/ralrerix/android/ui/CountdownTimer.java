package com.ralrerix.android.ui;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls its callback once the given delay has passed since the last start(); start() while it is
 * running begins the wait again, cancel() drops the pending call.
 */
public class CountdownTimer {
    private final long delayMillis;
    private final CountdownCallback callback;
    private Timer timer;

    public CountdownTimer(long delayMillis, CountdownCallback callback) {
        this.delayMillis = delayMillis;
        this.callback = callback;
    }

    public synchronized void start() {
        cancel();
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                callback.onFinish();
            }
        }, delayMillis);
    }

    public synchronized void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
