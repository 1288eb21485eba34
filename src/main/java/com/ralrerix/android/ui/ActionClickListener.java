/*
 * Handles the action button of a two-button banner, using the ActionBannerRunnable that built it
 * for settings and the banner view it changes.
 */
package com.ralrerix.android.ui;

import android.view.View;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.ViewIds;

class ActionClickListener implements View.OnClickListener {
    final ActionBannerRunnable runnable;
    final View view;

    ActionClickListener(ActionBannerRunnable runnable, View view) {
        this.runnable = runnable;
        this.view = view;
    }

    @Override
    public void onClick(View view) {
        if ( runnable.showProgress ) {
            // With no network the click is dropped: the banner stays unchanged and the action
            // listener is not called.
            if (!MstrApplication.getInstance().isNetworkReachable()) {
                return;
            }
            this.view.findViewById(ViewIds.action_text).setVisibility(View.GONE);
            this.view.findViewById(ViewIds.action_progress_wheel).setVisibility(View.VISIBLE);
            this.view.findViewById(ViewIds.not_now).setAlpha(0.3f);
        } else {
            BannerUtils.dismissActionBanner(runnable.group, false, null);
        }

        if (runnable.actionListener != null) {
            runnable.actionListener.onClick(view);
        }
    }
}
