/*
 * Dismisses the timed-out banner with animation, using the group and dismiss callback of the
 * ShowBannerRunnable that started the countdown.
 */
package com.ralrerix.android.ui;

class TimeoutRunnable implements Runnable {
    final TimeoutCallback callback;

    TimeoutRunnable(TimeoutCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        BannerUtils.dismissBanner(callback.runnable.group, callback.runnable.dismissCallback);
    }
}
