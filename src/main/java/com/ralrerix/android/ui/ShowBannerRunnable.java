/*
 * Builds or reuses a simple banner, styles it by bannerType, slides it in and starts an optional
 * countdown. run gets the view from BannerUtils.inflateBannerView and picks the background color
 * and alpha. It then decides which of the check icon, close button and retry button are visible,
 * and binds the listeners. CloseClickListener, RetryClickListener and TimeoutCallback hold this
 * object and read group, dismissCallback and retryCallback from it when they fire. The countdown
 * starts only when the slide-in ends, so the timeout counts from the moment the banner is fully
 * shown.
 */
package com.ralrerix.android.ui;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

final class ShowBannerRunnable implements Runnable {

    final String message;
    final AppCompatActivity activity;
    final ViewGroup group;
    final int topMargin;
    final int bannerType;
    final BannerUtils.ActionCallback actionCallback;
    final String retryText;

    final BannerUtils.DismissCallback dismissCallback;

    final BannerUtils.RetryCallback retryCallback;

    /**
     * Zero or below means no countdown is created, so the banner stays until it is closed or
     * dismissed.
     */
    final long timeout;

    ShowBannerRunnable(AppCompatActivity activity, ViewGroup group, int topMargin, int bannerType, String message, BannerUtils.ActionCallback actionCallback, String retryText, BannerUtils.DismissCallback dismissCallback, BannerUtils.RetryCallback retryCallback, long timeout) {
        this.activity = activity;
        this.group = group;
        this.topMargin = topMargin;
        this.bannerType = bannerType;
        this.message = message;
        this.actionCallback = actionCallback;
        this.retryText = retryText;
        this.dismissCallback = dismissCallback;
        this.retryCallback = retryCallback;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        // The small-screen flag is stored as a tag on dossier_banner_container, so a banner from
        // an earlier call is reused when the screen class matches.
        View banner =
            BannerUtils.inflateBannerView(activity, group, topMargin,
                                          LayoutRes.dossier_simple_banner_view,
                                          ViewIds.dossier_banner_container,
                                          ScreenUtils.isSmallScreen(group.getContext()));

        final View container = banner.findViewById(ViewIds.dossier_banner_container);

        Resources resources = group.getResources();
        // Zero means no resource; a type outside 1 to 8 keeps both at zero and leaves the layout's
        // own background and alpha unchanged.
        int resId = 0;
        int alphaId = 0;

        // Background color and alpha by banner type
        switch (bannerType) {
            case 1:
            case 2:
            case 3:
                resId = ColorRes.banner_feedback_background_color;
                alphaId = DimenRes.banner_feedback_alpha;
                break;
            case 4:
            case 5:
                resId = ColorRes.banner_error_background_color;
                alphaId = DimenRes.banner_error_alpha;
                break;
            case 6:
            case 7:
            case 8:
                resId = ColorRes.banner_network_status_background_color;
                alphaId = DimenRes.banner_network_status_alpha;
                break;
        }

        if (resId != 0) {
            container.setBackgroundColor(resources.getColor(resId));
        }

        if (alphaId != 0) {
            TypedValue outValue = new TypedValue();
            // With resolveRefs true, getValue follows resource references; getFloat reads the
            // stored float, which becomes the alpha of the whole container.
            resources.getValue(alphaId, outValue, true);
            container.setAlpha(outValue.getFloat());
        }

        TextView textView = (TextView)banner.findViewById(ViewIds.message_text);
        textView.setText(message);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionCallback != null) {
                    actionCallback.onAction();
                }
            }
        });

        View checkImage = banner.findViewById(ViewIds.check_icon);
        final View closeButton = banner.findViewById(ViewIds.close_button);
        TextView retryTextView = (TextView)banner.findViewById(ViewIds.try_again_button);
        // Listeners are bound for every type, even on buttons about to be hidden, so a reused
        // banner always calls this call's callbacks.
        retryTextView.setText(retryText);

        closeButton.setOnClickListener(new CloseClickListener(this));

        retryTextView.setOnClickListener(new RetryClickListener(this));

        LinearLayout checkboxContainer = (LinearLayout)banner.findViewById(ViewIds.message_checkbox_container);
        // Each case sets all three views, because a reused banner may still show buttons from
        // another type; for example, type 8 followed by type 1 hides the retry button again.
        switch (bannerType) {
            case 1:
            case 4:
            case 6:
                checkImage.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                retryTextView.setVisibility(View.GONE);
                checkboxContainer.setGravity(Gravity.CENTER);
                break;
            case 2:
                checkImage.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
                retryTextView.setVisibility(View.GONE);
                checkboxContainer.setGravity(Gravity.CENTER);
                break;
            case 3:
            case 5:
            case 7:
                checkImage.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
                retryTextView.setVisibility(View.GONE);
                checkboxContainer.setGravity(Gravity.LEFT);
                break;
            case 8:
                checkImage.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                retryTextView.setVisibility(View.VISIBLE);
                checkboxContainer.setGravity(Gravity.LEFT);
                break;
        }

        // Created now but started only in onAnimationEnd.
        final ScreenUtils.CountdownTimer countdown = timeout <= 0 ? null : new ScreenUtils.CountdownTimer(timeout, new TimeoutCallback(this));

        // Moves the container's Y from -1 to 0 times its own height, so it slides down from just
        // above its slot into place.
        TranslateAnimation animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(250);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the animation drops the fill-after hold, leaving the container at its
                // laid-out position.
                container.setAnimation(null);
                if (countdown != null) {
                    countdown.start();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


        container.startAnimation(animation);
    }
}
