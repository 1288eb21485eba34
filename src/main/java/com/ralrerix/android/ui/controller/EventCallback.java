/*
 * Collects the events that each target of one dispatchManipulation call reports: every target
 * holds this same callback, which stores the target's latest event code in the shared counts map
 * and posts an EventRunnable so Commander.handleEventCount checks the whole set on the UI thread.
 */
package com.ralrerix.android.ui.controller;

import android.util.Log;

import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.manipulation.Manipulation;

import java.util.ArrayList;
import java.util.HashMap;

class EventCallback extends ViewController.CommanderAdapter {
    final Commander commander;
    final HashMap counts;
    final boolean dismissWhenDone;
    final ArrayList targets;
    final Manipulation manipulation;
    final Runnable finish;

    EventCallback(Commander commander, HashMap counts, boolean dismissWhenDone, ArrayList targets,
                  Manipulation manipulation, Runnable finish) {
        this.commander = commander;
        this.counts = counts;
        this.dismissWhenDone = dismissWhenDone;
        this.targets = targets;
        this.manipulation = manipulation;
        this.finish = finish;
    }

    @Override
    public void dispatch(int event, ViewController controller) {
        synchronized (counts) {
            if (ScreenUtils.isLoggingEnabled(commander.getActivity())) {
                Log.d("Commander", (controller.getModel() == null ? controller.toString() : controller.getModel().getKey()) + " handleEvent " + event);
            }
            // Written under the counts lock before posting, so the later check sees this event.
            counts.put(controller, event);
            UiThread.runOnUiThread(new EventRunnable(this, event));
        }
    }
}
