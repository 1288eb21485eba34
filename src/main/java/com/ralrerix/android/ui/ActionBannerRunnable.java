/*
 * Builds and shows a two-button action banner inside a view group. It picks a layout by screen
 * size, lets BannerUtils.inflateBannerView reuse or inflate the banner, then fills in the message
 * and both button labels and wires the buttons. The action button goes to ActionClickListener,
 * which reads this object's fields. The not-now button removes the banner and then forwards the
 * click. BannerUtils.showActionBanner passes this runnable to UiThread.runOnUiThread rather than
 * calling run directly.
 */
package com.ralrerix.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

final class ActionBannerRunnable implements Runnable {
    final View.OnClickListener actionListener;
    /**
     * When true, the action click keeps the banner and swaps the button for the progress wheel;
     * when false, the click removes the banner.
     */
    final boolean showProgress;
    final String actionLabel;
    final String message;
    final int topMargin;
    final AppCompatActivity activity;
    final ViewGroup group;

    final String notNowText;

    final View.OnClickListener notNowListener;

    ActionBannerRunnable(ViewGroup group, AppCompatActivity activity, int topMargin, String message, String actionLabel, boolean showProgress, View.OnClickListener actionListener, String notNowText, View.OnClickListener notNowListener) {
        this.group = group;
        this.activity = activity;
        this.topMargin = topMargin;
        this.message = message;
        this.actionLabel = actionLabel;
        this.showProgress = showProgress;
        this.actionListener = actionListener;
        this.notNowText = notNowText;
        this.notNowListener = notNowListener;
    }

    @Override
    public void run() {
        boolean small = ScreenUtils.isSmallScreen(group.getContext());
        int layoutRes = small ? LayoutRes.dossier_banner_with_two_buttons_lessthan600dp : LayoutRes.dossier_banner_with_two_buttons;
        // The small-screen flag is stored as a tag on action_button, so an existing banner built
        // for the same screen class is reused instead of inflated again.
        View banner = BannerUtils.inflateBannerView(activity, group, topMargin, layoutRes, ViewIds.action_button, small);

        TextView messageText = (TextView)banner.findViewById(ViewIds.message_text);

        messageText.setText(message);

        TextView actionButton = (TextView)banner.findViewById(ViewIds.action_text);
        actionButton.setText(actionLabel);

        actionButton.setOnClickListener(new ActionClickListener(this, banner));

        TextView notNow = (TextView)banner.findViewById(ViewIds.not_now);
        notNow.setText(notNowText);
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The animated removal starts first, so the listener runs while the fade is under
                // way.
                BannerUtils.dismissActionBanner(group, true, null);

                if (notNowListener != null) {
                    notNowListener.onClick(view);
                }
            }
        });

        // Reset visible state
        banner.findViewById(ViewIds.action_text).setVisibility(View.VISIBLE);
        // A reused banner may still show the progress wheel and a dimmed not-now button from an
        // earlier progress click, so both are put back here.
        banner.findViewById(ViewIds.action_progress_wheel).setVisibility(View.GONE);
        banner.findViewById(ViewIds.not_now).setAlpha(1f);
    }
}
