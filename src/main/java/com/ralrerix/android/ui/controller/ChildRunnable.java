/*
 * Action given to a child's postActionToGroup that records one arrival on the LoadRunnable's
 * shared Counter.
 */
package com.ralrerix.android.ui.controller;

class ChildRunnable implements Runnable {
    final LoadRunnable owner;

    ChildRunnable(LoadRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.counter.arrive();
    }
}
