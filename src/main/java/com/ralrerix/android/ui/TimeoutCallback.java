/*
 * Receives the end of a banner's countdown and hands a TimeoutRunnable to UiThread.runOnUiThread,
 * which dismisses the banner.
 */
package com.ralrerix.android.ui;

import com.ralrerix.android.keyboard.UiThread;

class TimeoutCallback implements ScreenUtils.CountdownCallback {
    final ShowBannerRunnable runnable;

    TimeoutCallback(ShowBannerRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onFinish() {
        UiThread.runOnUiThread(new TimeoutRunnable(this));
    }
}
