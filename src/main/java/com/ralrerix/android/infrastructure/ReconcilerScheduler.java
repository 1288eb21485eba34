/*
 * Runs reconciliation on a background Timer. start schedules a task right away and repeats it
 * every getReconcileInterval milliseconds when that value is positive; otherwise the task runs
 * once. Each run calls ReconcilerService.startReconcile with the app.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.MstrApplication;

import java.util.Timer;
import java.util.TimerTask;

public class ReconcilerScheduler {
    private MstrApplication app;
    private Timer timer;

    public ReconcilerScheduler(MstrApplication app) {
        timer = new Timer();
        this.app = app;
    }

    public void start() {
        long reconcileInterval = app.getAppConfig().getReconcileInterval();

        if (reconcileInterval <= 0) {
            timer.schedule(new ReconcileTask(), 0L);
        } else {
            timer.schedule(new ReconcileTask(), 0L, reconcileInterval);
        }
    }

    public void stop() {
        // A cancelled Timer cannot schedule again, so calling start after stop throws
        // IllegalStateException.
        timer.cancel();
    }

    private class ReconcileTask extends TimerTask {
        @Override
        public void run() {
            ReconcilerService.startReconcile(app, 1);
        }
    }
}
