/*
 * Shows, updates and removes a single banner view inside a caller-supplied ViewGroup, found by the
 * id dossier_banner_layout. The typed show methods fix a banner type and timeout, and all simple
 * banners pass through showBannerOfType or showBanner to dispatchBanner, which wraps the arguments
 * in a ShowBannerRunnable. Two-button banners go through showActionBanner and ActionBannerRunnable
 * instead. Both runnables call inflateBannerView, which reuses or replaces the existing banner and
 * keeps its top margin clear of the toolbar. Removal goes through dismissBannerOptionallyAnimated
 * (slide up) or dismissActionBanner (fade), and each removes the view before calling the optional
 * DismissCallback.
 */
package com.ralrerix.android.ui;

import android.animation.Animator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.resources.DimenIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;

/**
 * Show banner when needed
 */
public class BannerUtils {

    /**
     * Called by RetryClickListener right after the retry button has started dismissing the banner.
     */
    public interface RetryCallback {
        void onRetry();
    }

    /**
     * Called after the banner view has been removed from the group, which is after the animation
     * when one runs.
     */
    public interface DismissCallback {
        void onDismiss();
    }

    /**
     * Called when the message text of a simple banner is tapped; the banner stays on screen.
     */
    public interface ActionCallback {
        void onAction();
    }

    /**
     * Show a simple info banner only has messsage text
     *
     */
    public static void showInfoBanner(AppCompatActivity activity,
                                      ViewGroup group,
                                      int topMargin,
                                      String message,
                                      DismissCallback dismissCallback) {
        // Type 1 shows the message alone, centered, on the feedback background (see
        // ShowBannerRunnable.run).
        int bannerType = 1;
        // A null group gives a timeout of 0, but showBannerOfType then returns at once; the check
        // only keeps group from being dereferenced here.
        int timeout = group == null ? 0 : group.getResources().getInteger(DimenIds.banner_normal_message_duration);
        showBannerOfType(activity, group, topMargin, bannerType, message, timeout, null, dismissCallback);
    }

    /**
     * Show an info banner only has a check mark
     *
     */
    public static void showFeedbackBanner(AppCompatActivity activity,
                                          ViewGroup group,
                                          int topMargin,
                                          String message,
                                          DismissCallback dismissCallback) {
        // Type 2 adds the check icon to the centered feedback style.
        int bannerType = 2;
        int timeout = group == null ? 0 : group.getResources().getInteger(DimenIds.banner_normal_message_duration);
        showBannerOfType(activity, group, topMargin, bannerType, message, timeout, null, dismissCallback);
    }

    /**
     * Show an info banner only has a close button
     *
     */
    public static void showCloseableBanner(AppCompatActivity activity,
                                           ViewGroup group,
                                           int topMargin,
                                           String message,
                                           DismissCallback dismissCallback) {
        // Type 3 uses the feedback background with a close button and left-aligned content, and
        // still times out like type 1.
        int bannerType = 3;
        int timeout = group == null ? 0 : group.getResources().getInteger(DimenIds.banner_normal_message_duration);
        showBannerOfType(activity, group, topMargin, bannerType, message, timeout, null, dismissCallback);
    }

    /**
     * Show an info banner only has a close button
     *
     */
    public static void showCloseButtonBanner(AppCompatActivity activity,
                                           ViewGroup group,
                                           int topMargin,
                                           String message,
                                           DismissCallback dismissCallback) {
        // Type 7 uses the network-status background with a close button, and takes its duration
        // from its own integer resource.
        int bannerType = 7;
        int timeout = group == null ? 0 : group.getResources().getInteger(DimenIds.banner_normal_message_with_close_button_duration);
        showBannerOfType(activity, group, topMargin, bannerType, message, timeout, null, dismissCallback);
    }

    /**
     * Show a banner
     *
     * @param timeout     Set value <= 0 if banner show infinitely
     * @param dismiss     Listener for dismissing the banner
     * @param retry       Listener for retry button
     * @param retryButton Text for retry button
     */
    public static void showBanner(AppCompatActivity activity,
                                  ViewGroup group,
                                  int topMargin,
                                  int bannerType,
                                  String message,
                                  String retryButton,
                                  long timeout,
                                  ActionCallback action,
                                  DismissCallback dismiss,
                                  RetryCallback retry) {
        // Nothing happens for a null group, a type of zero or below, or a null or empty message,
        // and no callback is ever called in that case.
        if (group == null || bannerType <= 0 || message == null || message.isEmpty()) {
            return;
        }

        dispatchBanner(activity, group, topMargin, bannerType, message, retryButton, timeout, action, dismiss, retry);
    }

    /**
     * Reset the message of banner
     *
     */
    public static void updateBannerMessage(ViewGroup group, String message) {
        View banner = null;
        if (group != null) {
            banner = group.findViewById(ViewIds.dossier_banner_layout);
        }
        if (banner == null || message == null) {
            return;
        }
        TextView textView = (TextView)banner.findViewById(ViewIds.message_text);
        // Only the text changes; the type, buttons and running timeout of the shown banner stay as
        // they were, and equal text is not set again.
        if (textView != null && !textView.getText().toString().equals(message)) {
            textView.setText(message);
        }
    }

    /**
     * Show a error banner
     *
     */
    public static void showErrorBanner(AppCompatActivity activity,
                                       ViewGroup group,
                                       int topMargin,
                                       String message,
                                       DismissCallback dismissCallback) {
        // Type 4 shows the message alone, centered, on the error background.
        int bannerType = 4;
        int timeout = group == null ? 0 : group.getResources().getInteger(DimenIds.banner_normal_message_duration);
        showBannerOfType(activity, group, topMargin, bannerType, message, timeout, null, dismissCallback);
    }

    /**
     * Show a error banner with a close button whose message triggers the action
     *
     */
    public static void showErrorBannerWithAction(AppCompatActivity activity,
                                                 ViewGroup group,
                                                 int topMargin,
                                                 String message,
                                                 ActionCallback actionCallback,
                                                 DismissCallback dismissCallback) {
        int bannerType = 5;
        // A timeout of 0 means no countdown is created, so this banner stays until its close
        // button or a dismiss call removes it.
        int timeout = 0;
        showBannerOfType(activity, group, topMargin, bannerType, message, timeout, actionCallback, dismissCallback);
    }

    /**
     * Show a simple banner of network status only has messsage text
     *
     */
    public static void showNetworkStatusBanner(AppCompatActivity activity,
                                               ViewGroup group,
                                               int topMargin,
                                               String message,
                                               long timeout,
                                               DismissCallback dismissCallback) {
        // Type 6 shows only the message on the network-status background; the caller chooses the
        // timeout, and zero or below keeps it up.
        int bannerType = 6;
        showBannerOfType(activity, group, topMargin, bannerType, message, timeout, null, dismissCallback);
    }

    /**
     * Show a simple banner with try again button
     *
     * @param dismissCallback Listener for dismissing the banner
     * @param timeout         Set value <= 0 if banner show infinitely
     * @param retryCallback   Listener for retry button
     * @param retryText       Text for retry button
     */
    public static void showTryAgainBanner(AppCompatActivity activity,
                                          ViewGroup group,
                                          int topMargin,
                                          String message,
                                          String retryText,
                                          int timeout,
                                          DismissCallback dismissCallback,
                                          RetryCallback retryCallback) {
        // Type 8 shows the try-again button, labeled with retryText.
        int bannerType = 8;
        // With a null group showBanner returns before the timeout is used.
        if (group == null) {
            timeout = 0;
        }
        showBanner(activity, group, topMargin, bannerType, message, retryText, timeout, null, dismissCallback, retryCallback);
    }

    /**
     * Entry point for the types without a retry button: it passes null retry text and a null retry
     * callback to dispatchBanner.
     */
    public static void showBannerOfType(AppCompatActivity activity,
                                         ViewGroup group,
                                         int topMargin,
                                         int bannerType,
                                         String message,
                                         long timeout,
                                         ActionCallback actionCallback,
                                         DismissCallback dismissCallback) {
        if (group == null || bannerType <= 0 || message == null || message.isEmpty()) {
            return;
        }

        dispatchBanner(activity, group, topMargin, bannerType, message, null, timeout, actionCallback, dismissCallback, null);
    }

    /**
     * Return the view height for a simple banner will show.
     *
     *
     * @param message The banner message string
     */
    public static int measureBannerHeight(ViewGroup group, String message) {
        // Inflates a detached copy of the simple banner layout (attachToRoot false, so the group
        // is not changed) and measures it at the group's current width with unbounded height.
        // Before the group is laid out its width is 0, and the measurement is taken at that width.
        LayoutInflater layoutInflater = LayoutInflater.from(group.getContext());
        View banner = layoutInflater.inflate(LayoutRes.dossier_simple_banner_view, group, false);

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(group.getWidth(), View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        TextView textView = (TextView)banner.findViewById(ViewIds.message_text);
        textView.setText(message);
        banner.measure(widthMeasureSpec, heightMeasureSpec);
        return banner.getMeasuredHeight();
    }

    private static void dispatchBanner(AppCompatActivity activity,
                                       ViewGroup group,
                                       int topMargin,
                                       final int bannerType,
                                       final String message,
                                       final String retryButton,
                                       long timeout,
                                       final ActionCallback actionCallback,
                                       final DismissCallback dismissCallback,
                                       final RetryCallback retryCallback) {
        // The arguments are captured here, so all view work happens later inside the runnable.
        ShowBannerRunnable showBannerRunnable = new ShowBannerRunnable(activity, group, topMargin, bannerType, message, actionCallback, retryButton, dismissCallback, retryCallback, timeout);
        UiThread.runOnUiThread(showBannerRunnable);
    }

    /**
     * Return true if group has one banner
     */
    public static boolean hasBanner(ViewGroup group) {
        // Counts any view with the banner layout id, whether it is a simple or a two-button
        // banner.
        return findBannerLayout(group) != null;
    }

    /**
     * Return true if group has one banner with messageResId
     */
    public static boolean hasBannerWithMessage(ViewGroup group, int messageResId) {
        // The resource id is turned into text and compared with the shown text, so a banner
        // changed by updateBannerMessage matches only its new text.
        return group != null && isBannerMessage(group, group.getContext().getString(messageResId));
    }

    /**
     * Dismiss banner with animation
     */
    public static void dismissBanner(ViewGroup group, final DismissCallback dismissCallback) {
        dismissBannerOptionallyAnimated(group, dismissCallback, true);
    }

    /**
     * Dismiss banner with optionally animation
     */
    public static void dismissBannerOptionallyAnimated(final ViewGroup group,
                                                       final DismissCallback dismissCallback,
                                                       boolean animate) {
        final View banner = findBannerLayout(group);
        // Returns without removing anything, and without calling the callback, when the banner has
        // no dossier_banner_container.
        if (banner == null || banner.findViewById(ViewIds.dossier_banner_container) == null) {
            return;
        }

        if (banner.getVisibility() == View.VISIBLE && animate) {
            // Moves the container's Y from 0 to -1 times its own height, sliding it up out of
            // view, the reverse of the slide-in in ShowBannerRunnable.
            TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,

                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f
            );
            animation.setDuration(250);
            // Fill-after holds the container at its end position until onAnimationEnd removes the
            // view, so it does not jump back into place first.
            animation.setFillAfter(true);
            final View container = banner.findViewById(ViewIds.dossier_banner_container);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal and the callback wait for the end of the animation, so the slide is
                    // seen and onDismiss runs only after the view is gone.
                    container.setAnimation(null);
                    group.removeView(banner);
                    if (dismissCallback != null) {
                        dismissCallback.onDismiss();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            container.startAnimation(animation);
        } else {
            // A hidden banner, or a request without animation, is removed at once, and the
            // callback runs before this method returns.
            group.removeView(banner);
            if (dismissCallback != null) {
                dismissCallback.onDismiss();
            }
        }
    }

    /**
     * Turns the group's screen Y into a window offset by subtracting the status bar height, then
     * compares it with the action bar height. Example: a group at screen Y 100 with a 24 px status
     * bar gives offset 76. With topMargin 0 and a 112 px action bar, 76 + 0 < 112, so a visible
     * toolbar raises the margin to 112 - 76 = 36.
     */
    private static void updateBannerTopMargin(AppCompatActivity activity, ViewGroup group, View banner, int topMargin, boolean toolbarVisible) {
        // Push the banner below the action bar when it would overlap it.
        int[] groupLocation = new int[2];
        group.getLocationOnScreen(groupLocation);
        int groupOffysInWindow = groupLocation[1] - ScreenUtils.getStatusBarHeight(activity);
        int actionBarHeight = activity.getSupportActionBar().getHeight();
        if (groupOffysInWindow + topMargin < actionBarHeight) {
            if (toolbarVisible) {
                topMargin = Math.max(topMargin, actionBarHeight - groupOffysInWindow);
            } else if (activity instanceof DocumentViewerActivity) {
                topMargin = Math.max(topMargin, ((DocumentViewerActivity) activity).getActionBarToggleHeight() - groupOffysInWindow);
            }
        }

        ViewGroup.LayoutParams params = banner.getLayoutParams();
        // Only margin-capable params are changed, and updateViewLayout makes the group lay out the
        // banner with them.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = topMargin;
            group.updateViewLayout(banner, params);
        }
    }

    /**
     * Show a banner with 2 buttons
     */
    public static void showActionBanner(AppCompatActivity activity,
                                        ViewGroup group,
                                        int topMargin,
                                        String message,
                                        String actionButton,
                                        View.OnClickListener action,
                                        String notNowButton,
                                        View.OnClickListener notNow,
                                        boolean showProgress) {
        // Requires a group, a message and an action label; the not-now label and both listeners
        // may be null.
        if (group == null || TextUtils.isEmpty(message) || TextUtils.isEmpty(actionButton)) {
            return;
        }

        final ActionBannerRunnable actionRunnable = new ActionBannerRunnable(group, activity, topMargin, message, actionButton, showProgress, action, notNowButton, notNow);
        UiThread.runOnUiThread(actionRunnable);
    }

    /**
     * Removes the banner only when it contains action_text, so a banner without that view is left
     * alone. The fade lasts 500 in the units ScreenUtils.fadeOut takes, and a cancelled fade is
     * handled like a finished one, so the view is still removed and the callback still runs.
     */
    public static void dismissActionBanner(final ViewGroup group, boolean animate, final DismissCallback dismissCallback) {
        final View banner = findBannerLayout(group);
        if (banner == null || banner.findViewById(ViewIds.action_text) == null) {
            return;
        }

        if (banner.getVisibility() == View.VISIBLE && animate) {
            ScreenUtils.fadeOut(banner, 500, false, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    banner.setAnimation(null);
                    group.removeView(banner);
                    if (dismissCallback != null) {
                        dismissCallback.onDismiss();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    banner.setAnimation(null);
                    group.removeView(banner);
                    if (dismissCallback != null) {
                        dismissCallback.onDismiss();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else {
            group.removeView(banner);
            if (dismissCallback != null) {
                dismissCallback.onDismiss();
            }
        }
    }

    private static View findBannerLayout(ViewGroup group) {
        return group == null ? null : group.findViewById(ViewIds.dossier_banner_layout);
    }

    /**
     * False for a null group, a missing banner or a missing message view; a null message never
     * matches non-null text.
     */
    public static boolean isBannerMessage(ViewGroup group, String message) {
        boolean result = false;
        if (group != null) {
            View dossierBanner = group.findViewById(ViewIds.dossier_banner_layout);
            if (dossierBanner != null) {
                TextView messageText = (TextView)dossierBanner.findViewById(ViewIds.message_text);
                if (messageText != null) {
                    result = TextUtils.equals(messageText.getText(), message);
                }
            }
        }
        return result;
    }

    /**
     * Exposes the id that findBannerLayout and the other lookups here use.
     */
    public static int getBannerLayoutId() {
        return ViewIds.dossier_banner_layout;
    }

    /**
     * Returns the banner to configure. The existing one is reused only when its sub-view
     * viewIdToConfigureTag carries a Boolean tag equal to tagValue; otherwise any existing banner
     * is removed, and bannerLayoutResId is inflated and added. Callers pass the small-screen flag
     * as tagValue, so a banner built for the other screen class is rebuilt, and so is a banner of
     * the other kind that lacks that sub-view.
     */
    static View inflateBannerView(AppCompatActivity activity,
                                                ViewGroup group,
                                                int topMargin,
                                                int bannerLayoutResId,
                                                int viewIdToConfigureTag,
                                                boolean tagValue) {
        View bannerLayoutView = BannerUtils.findBannerLayout(group);
        View subView = group.findViewById(viewIdToConfigureTag);
        Object oldTagValue = subView == null ? null : subView.getTag();
        // Example: a banner tagged true by a small-screen call is reused by the next small-screen
        // call, but a call with false removes it and inflates a new one.
        boolean oldTagValueMatches = (oldTagValue != null && oldTagValue instanceof Boolean) && ((Boolean) oldTagValue) == tagValue;
        boolean alreadyHasBanner = true;

        if (bannerLayoutView != null) {
            if (subView != null && oldTagValueMatches) {
                alreadyHasBanner = true;
            } else {
                group.removeView(BannerUtils.findBannerLayout(group));
                alreadyHasBanner = false;
            }
        } else {
            alreadyHasBanner = false;
        }

        View banner;
        if (alreadyHasBanner) {
            // Maybe parameters changed, so need to layout banner again.
            banner = BannerUtils.findBannerLayout(group);
        } else {
            LayoutInflater layoutInflater = LayoutInflater.from(group.getContext());
            // With attachToRoot false the group supplies layout params but does not add the view;
            // addView below does that.
            banner = layoutInflater.inflate(bannerLayoutResId, group, false);
        }
        if (!alreadyHasBanner) {
            group.addView(banner);
        }

        /**
         *  Adjust banner topMargin
         */
        final View toolBarView = group.findViewById(ViewIds.mstr_toolbar);
        // When the toolbar is present, the margin is fitted to it now and again whenever its
        // visibility changes.
        if (toolBarView instanceof MstrToolBar) {
            final MstrToolBar toolBar = (MstrToolBar) toolBarView;
            updateBannerTopMargin(activity, group, banner, topMargin, toolBar.getVisibility() == View.VISIBLE);

            // The visibility listener is registered only for a newly added banner, so a reused
            // banner does not collect a second one.
            if (!alreadyHasBanner) {
                final View bannerView = banner;

                MstrToolBar.VisibilityListener toolBarVisibility = new MstrToolBar.VisibilityListener() {
                    @Override
                    public void onVisibilityChanged(boolean visible) {
                        updateBannerTopMargin(activity, group, bannerView, topMargin, visible);
                    }
                };

                toolBar.addListener(toolBarVisibility);

                // When the banner is detached from the window, for example by removeView, this
                // unregisters the toolbar listener and then itself, so a removed banner is no
                // longer adjusted.
                banner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {

                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        toolBar.removeListener(toolBarVisibility);
                        v.removeOnAttachStateChangeListener(this);
                    }
                });
            }
        } else {
            // Without the toolbar the requested margin is written straight into the banner's
            // params.
            ViewGroup.LayoutParams params = banner.getLayoutParams();
            ((ViewGroup.MarginLayoutParams) params).topMargin = topMargin;
        }

        subView = banner.findViewById(viewIdToConfigureTag);
        // The tag is set on the returned banner's own sub-view, so the next call can compare
        // against it.
        subView.setTag(tagValue);

        return banner;
    }
}
