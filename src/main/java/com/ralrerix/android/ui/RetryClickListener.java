/*
 * Retry-button handler: it starts the animated dismissal and calls the retry callback at once, so
 * with a visible banner onRetry runs before the slide-out ends and before onDismiss.
 */
package com.ralrerix.android.ui;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final ShowBannerRunnable runnable;

    RetryClickListener(ShowBannerRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View view) {
        BannerUtils.dismissBanner(runnable.group, runnable.dismissCallback);
        if (runnable.retryCallback != null) {
            runnable.retryCallback.onRetry();
        }
    }
}
