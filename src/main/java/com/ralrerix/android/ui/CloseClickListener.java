/*
 * Close-button handler of a simple banner: slides the banner out, then calls the dismiss callback
 * of the ShowBannerRunnable that built it.
 */
package com.ralrerix.android.ui;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final ShowBannerRunnable runnable;

    CloseClickListener(ShowBannerRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View view) {
        BannerUtils.dismissBanner(runnable.group, runnable.dismissCallback);
    }
}
