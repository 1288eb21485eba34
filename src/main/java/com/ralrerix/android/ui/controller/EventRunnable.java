/*
 * Carries one event code to the UI thread, where it passes the callback's counts, override flag,
 * targets, manipulation and finisher to Commander.handleEventCount.
 */
package com.ralrerix.android.ui.controller;

class EventRunnable implements Runnable {
    final EventCallback owner;
    final int eventCode;

    EventRunnable(EventCallback callback, int i)
    {
        owner = callback;
        eventCode = i;
    }

    @Override
    public void run()
    {
        EventCallback callback = owner;
        callback.commander.handleEventCount(callback.counts, eventCode, callback.dismissWhenDone, callback.targets, callback.manipulation, callback.finish);
    }
}
