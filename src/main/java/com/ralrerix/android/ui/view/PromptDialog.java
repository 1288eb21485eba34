/*
 * Shows the prompt questions in an AlertDialog holding a card with a main list panel and a details
 * sub panel. setup must be called before show, because show builds the content from the stored
 * activity and data and then creates the PromptPanelManager that drives the panels. showSubPanel
 * and showPanel switch between the panels: on big tablets the sub panel opens beside a narrowed
 * main panel with a divider, and elsewhere it replaces the main panel. The card size comes from
 * the screen size and device class, and resizes are animated by scaling. While the root view is
 * attached, network changes enable or disable the apply button, and dismissal reports
 * onPromptsDone to the callback.
 */
package com.ralrerix.android.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.EntryList;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.NetworkChangeReceiver;

/**
 * Container for all prompt question views. It can contain a list of question panels and a
 * details panel for one question.
 * Creates the {@link PromptPanelManager} that drives the panels.
 */
public class PromptDialog extends AlertDialog implements NetworkChangeReceiver.NetworkConnectivityListener {

    /**
     * Length of the scale animation that eases the card from its old size to its new size.
     */
    private static long animationDurationMs = 250L;

    private View rootView;

    private PromptPanelManager promptController;
    private EntryList promptDataSource;
    private AppCompatActivity activity;
    private PromptPanelManager.PromptPanelCallback dismissListener;
    /**
     * Read only when show builds the manager, so setMode takes effect at the next show.
     */
    private int mode;

    /**
     * Pixel bounds read in setup; isTabletWidth tests the half-open range from minSmallTabletWidth
     * up to, but not including, minBigTabletWidth.
     */
    private int minBigTabletWidth;
    private int minSmallTabletWidth;
    private int orientation;
    private String title;
    /**
     * Last online state applied to the UI; updateOnlineState changes views only when reachability
     * differs from it.
     */
    private boolean networkOnline;

    /**
     * Combined with the panel state in updateNavButtons to choose between the close and back
     * buttons.
     */
    private boolean subPanelRequested = false;

    public PromptDialog(Context context) {
        super(context);
        // A transparent window background leaves only the card visible, and making the dialog
        // non-cancelable keeps back presses and outside touches from dismissing it, so back is
        // routed through onBackPressed.
        getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(ColorRes.color_transparent)));
        setCancelable(false);
    }

    @Override
    public void onNetworkConnectivityChanged(boolean hasNetwork) {
        // Ignores the argument and re-reads reachability from the application, so the stored state
        // always follows the application's view.
        updateOnlineState();
    }

    private void updateOnlineState() {
        boolean newOnlineState = MstrApplication.getInstance().isNetworkReachable();
        if (newOnlineState == networkOnline)
            return;
        networkOnline = newOnlineState;
        rootView.findViewById(ViewIds.button_prompt_apply).setEnabled(newOnlineState);
        ViewGroup.LayoutParams layoutParams = rootView.findViewById(ViewIds.prompt_card).getLayoutParams();
        // The offline indicator appears only when offline and the card fills the screen height,
        // whether as MATCH_PARENT on phones or as an exact screen-height value; a shorter tablet
        // card keeps it hidden.
        boolean fullHeight = layoutParams.height == ScreenUtils.getScreenHeight(activity) || layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT;
        rootView.findViewById(ViewIds.dossier_offline_indicator).setVisibility(newOnlineState || !fullHeight ? View.GONE : View.VISIBLE);
        // During the first show, buildContent calls this before show assigns the manager, so the
        // manager may still be null here.
        if (this.promptController == null) {
            return;
        }
        this.promptController.setElementListExpanded(MstrApplication.getInstance().isNetworkReachable());
    }

    private View buildContent() {
        // Recorded so onOrientationChanged can ignore a report of the orientation already in use.
        orientation = activity.getResources().getConfiguration().orientation;
        // The first build inflates and wires the views, while later builds reuse the root and
        // collapse any open sub panel.
        if (rootView == null) {
            rootView = activity.getLayoutInflater().inflate(LayoutRes.dossier_prompt_view, null, false);
            setContentView(rootView);
            rootView.findViewById(ViewIds.prompt_back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                    // Back may have collapsed the sub panel, which changes whether reset and apply
                    // should be visible.
                    updateResetButton();
                }
            });
            rootView.findViewById(ViewIds.prompt_close_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PromptDialog.this.dismiss();
                }
            });
            // Clearing these flags lets the dialog window take focus and soft input for text
            // entry; the second setSoftInputMode call replaces the first and adds resizing so the
            // content shrinks above the keyboard.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            setupResetButton();
            // Starts as online so updateOnlineState only touches the views when the device is
            // actually unreachable.
            this.networkOnline = true;
        } else {
            showSubPanel(false, null, false);
        }
        // Notify the callback when the dialog is dismissed
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PromptDialog.this.dismissListener.onPromptsDone();
            }
        });
        // refreshLayout sets the card height before updateOnlineState reads it to decide whether
        // the offline indicator can show.
        refreshLayout();
        applyPadding();
        // Registering on attach and removing on detach keeps network callbacks from reaching the
        // dialog after its view leaves the window.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                MstrApplication.getInstance().addNetworkListener(PromptDialog.this);
            }

            @Override public void onViewDetachedFromWindow(View v) {
                MstrApplication.getInstance().removeNetworkListener(PromptDialog.this);
            }
        });

        updateOnlineState();

        return this.rootView;
    }

    private boolean hasSingleItem() {
        // An exactly one-prompt list is treated specially: back never collapses, the sub panel
        // switches without animation, and reset and apply stay visible.
        return promptDataSource.getCount() == 1;
    }

    private boolean isTabletWidth() {
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        // For example, with bounds of 600 and 900, widths 600 to 899 count as tablet width, while
        // 900 does not.
        return screenWidth >= minSmallTabletWidth && screenWidth < minBigTabletWidth;
    }

    private void setupResetButton() {
        rootView.findViewById(ViewIds.prompt_reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to clear when no data source is set or it holds no prompts.
                if (promptDataSource == null || promptDataSource.getCount() < 1)
                    return;

                promptDataSource.clearSelection();
                // The show-time flag is on only while every prompt is pushed back into the manager
                // after the selection is cleared.
                promptController.setShowTime(true);

                for (int i = 0; i < promptDataSource.getCount(); i++) {
                    AnswerBase answer = promptDataSource.getPrompts().get(i);
                    promptController.updatePrompt(answer, false);
                }
                BannerUtils.dismissBanner(promptController.getPromptContainerPanel(), (BannerUtils.DismissCallback) null);
                promptController.setShowTime(false);
                updateResetButton();
            }
        });
    }

    private void applyPadding() {
        Resources resources = activity.getResources();
        // Tablet-width screens get the big-panel spacing even when they are not big tablets.
        boolean hasBigPanel = ScreenUtils.isBigTablet(activity) || isTabletWidth();
        int padding = resources.getDimensionPixelSize(hasBigPanel ? DimenRes.prompt_big_panel_toolbar_horizontal_padding : DimenRes.prompt_small_panel_toolbar_horizontal_padding);
        View toolbar = rootView.findViewById(ViewIds.prompt_toolbar);
        toolbar.setPadding(padding, toolbar.getPaddingTop(), padding, toolbar.getPaddingBottom());
        toolbar.setElevation(getContext().getResources().getDimension(DimenRes.popover_first_elevation));
        // Main panel top padding
        padding = resources.getDimensionPixelSize(hasBigPanel ? DimenRes.prompt_big_panel_content_padding : DimenRes.prompt_small_panel_content_padding);
        View mainPanel = rootView.findViewById(ViewIds.prompt_main_panel);
        mainPanel.setPadding(mainPanel.getPaddingLeft(), padding, mainPanel.getPaddingRight(), mainPanel.getPaddingBottom());

        padding = resources.getDimensionPixelSize(hasBigPanel ? DimenRes.prompt_big_padding_between_reset_and_apply : DimenRes.prompt_small_padding_between_reset_and_apply);
        View resetButton = rootView.findViewById(ViewIds.prompt_reset_button);
        // The cast requires the reset button's parent to give it margin layout params; any other
        // type throws ClassCastException.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) resetButton.getLayoutParams();
        lp.rightMargin = padding;
        resetButton.setLayoutParams(lp);
    }

    private void refreshLayout() {
        // Always sizes the card as collapsed; callers that keep the sub panel open go through
        // showPanel instead.
        setCardSize(false);
        updateNavButtons();
        updateResetButton();
    }

    private void updateNavButtons() {
        // Close is shown only when a sub panel was requested and either none is shown or there is
        // a single prompt; for example, several prompts with the sub panel showing give the back
        // button, which collapses it.
        boolean shouldShowClose = subPanelRequested && (!isSubPanelShown() || hasSingleItem());
        View backButton = rootView.findViewById(ViewIds.prompt_back_button);
        View closeButton = rootView.findViewById(ViewIds.prompt_close_button);
        backButton.setVisibility(shouldShowClose ? View.GONE : View.VISIBLE);
        closeButton.setVisibility(shouldShowClose ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed(){
        // Back first collapses an open sub panel and only otherwise goes to the activity.
        if (!handleBackIfSubPanel()) {
            activity.onBackPressed();
        }
    }

    @Override
    public void show() {
        // super.show creates the window before the content is built, and the manager is created
        // last because it needs the inflated root view and this dialog.
        super.show();
        buildContent();
        promptController = new PromptPanelManager(activity, promptDataSource, (ViewGroup) rootView, dismissListener, mode, this);
    }

    private void setCardSize(boolean isSubPanelShown) {
        View card = rootView.findViewById(ViewIds.prompt_card);
        ViewGroup.LayoutParams layoutParams = card.getLayoutParams();
        int width, height;

        width = computeCardWidth(isSubPanelShown);
        height = computeCardHeight();

        layoutParams.width = width;
        layoutParams.height = height;

        card.setLayoutParams(layoutParams);
    }

    /**
     * On a tablet with a 1000 px screen and resource bounds of 400 and 900, 80 percent gives 800,
     * which is used; a 2000 px screen gives 1600, clamped to 900. Phones always fill the parent.
     */
    private int computeCardHeight()
    {
        // For big panel it's based on screen height
        int screenHeight = ScreenUtils.getScreenHeight(activity);
        Resources resources = activity.getResources();
        // Both bounds are capped at the screen height, so the card never exceeds the screen.
        int minHeight = Math.min(screenHeight, resources.getDimensionPixelSize(DimenRes.prompt_min_panel_height));
        int maxHeight = Math.min(screenHeight, resources.getDimensionPixelSize(DimenRes.prompt_max_panel_height));
        int idealHeight = Math.round((float)screenHeight * 0.8f);

        if (ScreenUtils.isPhone((Context) activity)) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return Math.min(maxHeight, Math.max(minHeight, idealHeight));
    }

    public View getContentView() {
        return rootView;
    }

    public void updateResetButton() {
        // Reset and apply are hidden only while the sub panel replaces the main panel with more
        // than one prompt; when the data is not editable, reset takes the secondary color and
        // stops being clickable.
        boolean shouldShowClearAll = hasSingleItem() || !isSubPanelShown();
        boolean enabled = promptDataSource.isEditable();
        rootView.findViewById(ViewIds.prompt_reset_button).setVisibility(shouldShowClearAll ? View.VISIBLE : View.GONE);
        rootView.findViewById(ViewIds.button_prompt_apply).setVisibility(shouldShowClearAll ? View.VISIBLE : View.GONE);
        ((TextView)rootView.findViewById(ViewIds.prompt_reset_button)).setTextColor(activity.getResources().getColor(enabled ? ColorRes.color_primary_theme : ColorRes.color_secondary_text));
        rootView.findViewById(ViewIds.prompt_reset_button).setClickable(enabled);
    }

    /**
     * Phones use the full screen width; tablets use the fixed big-panel width unless the sub panel
     * is shown on a big tablet, where the width is 80 percent of the screen clamped to the
     * expanded bounds, for example 1200 px giving 960 with bounds 700 and 1100, and 1500 px giving
     * 1100.
     */
    private int computeCardWidth(boolean isSubPanelShown)
    {
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        if (ScreenUtils.isPhone((Context) activity)) {
            // For phone it's the full screen width
            return screenWidth;
        } else {
            // For big panel it's based on status
            int minWidth = activity.getResources().getDimensionPixelSize(DimenRes.prompt_big_panel_width);
            if (!isSubPanelShown)
                return minWidth;

            if (ScreenUtils.isBigTablet(activity)) {
                int maxWidth = Math.min(screenWidth, activity.getResources().getDimensionPixelSize(DimenRes.prompt_max_panel_width_when_expanded));
                int minWidthExpanded = Math.min(screenWidth, activity.getResources().getDimensionPixelSize(DimenRes.prompt_min_panel_width_when_expanded));
                double idealWidthWhenApplied = screenWidth*0.8;
                return Math.min(maxWidth, Math.max((int)Math.round(idealWidthWhenApplied), minWidthExpanded));
            } else {
                return minWidth;
            }
        }
    }

    /**
     * Must run before show, since show and the layout code read the activity, data source,
     * callback and thresholds stored here.
     */
    public void setup(AppCompatActivity activity, EntryList promptDataSource, PromptPanelManager.PromptPanelCallback dismissListener, int mode) {
        this.activity = activity;
        this.promptDataSource = promptDataSource;
        this.dismissListener = dismissListener;
        this.mode = mode;
        this.minBigTabletWidth = activity.getResources().getDimensionPixelSize(DimenRes.prompt_min_big_tablet_width);
        this.minSmallTabletWidth = activity.getResources().getDimensionPixelSize(DimenRes.prompt_min_small_tablet_width);

    }

    /**
     * True only when the main panel is hidden and the sub panel is visible, so the big-tablet
     * side-by-side layout does not count as showing; in that layout back does not collapse the sub
     * panel and reset stays visible.
     */
    public boolean isSubPanelShown(){

        View mainPanel = rootView.findViewById(ViewIds.prompt_main_panel);
        View subPanel = rootView.findViewById(ViewIds.prompt_sub_panel);
        return mainPanel.getVisibility() != View.VISIBLE && subPanel.getVisibility() == View.VISIBLE;
    }

    private void showPanel(final boolean show) {
        boolean isExpanded = ScreenUtils.isBigTablet(activity);
        ViewGroup.LayoutParams lp;

        View mainPanel = rootView.findViewById(ViewIds.prompt_main_panel);
        View subPanel = rootView.findViewById(ViewIds.prompt_sub_panel);
        View divider = rootView.findViewById(ViewIds.prompt_divider);
        TextView titleTextView = rootView.findViewById(ViewIds.prompt_title);
        String titleString;

        // A prompt title appears only when the sub panel will replace the main panel and the title
        // is non-empty; otherwise the generic prompts string is used.
        if (show && !isExpanded && title != null && title.length() > 0) {
            titleString = title;
        } else {
            titleString = rootView.getResources().getString(StringResourceIds.PROMPTS);
        }

        titleTextView.setText(titleString);

        setCardSize(show);

        // On big tablets the main panel stays visible, narrowed to a fixed width beside the sub
        // panel and divider; elsewhere it is hidden while the sub panel shows.
        mainPanel.setVisibility(show && !isExpanded ? View.GONE : View.VISIBLE);


        lp = mainPanel.getLayoutParams();
        lp.width = show && isExpanded ? activity.getResources().getDimensionPixelSize(DimenRes.prompt_main_panel_width_when_expanded) : ViewGroup.LayoutParams.MATCH_PARENT;
        mainPanel.setLayoutParams(lp);

        divider.setVisibility(show && isExpanded ? View.VISIBLE : View.GONE);

        subPanel.setVisibility(show ? View.VISIBLE : View.GONE);

        updateNavButtons();
        updateResetButton();
    }

    /**
     * Only replaces the source used by this dialog's own checks; the manager received its source
     * when show built it.
     */
    public void setDataSource(EntryList promptDataSource) {
        this.promptDataSource = promptDataSource;
    }

    public void setSubPanelRequested(boolean requested) {
        this.subPanelRequested = requested;
        // Before the first show there is no root view, and buildContent sets the buttons later
        // through refreshLayout.
        if (rootView != null) {
            updateNavButtons();
        }
    }

    public void showSubPanel(final boolean show, String title, boolean animate) {
        // The title is stored even when the call below returns early, and it is cleared whenever
        // the panel is being hidden.
        this.title = show ? title : null;
        View subPanel = rootView.findViewById(ViewIds.prompt_sub_panel);

        // Nothing happens when the sub panel is already in the requested state.
        if ((subPanel.getVisibility() == View.VISIBLE && show) || subPanel.getVisibility() != View.VISIBLE && !show)
            return;

        // A single prompt or a call without animation switches the panels at once. An animated
        // show grows the card first and swaps the panels after the scale animation; an animated
        // hide swaps the panels, which also resizes the card, and then animates.
        if (hasSingleItem() || !animate) {
            showPanel(show);
            promptController.reset();
        } else {
            if (show) {
                setCardSize(show);
                animateCardSize(new Runnable() {
                    @Override public void run() {
                        showPanel(show);
                    }
                });
            } else {
                showPanel(show);
                animateCardSize(null);
            }
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean handleBackIfSubPanel() {

        if (!isSubPanelShown() || hasSingleItem()) {
            return false;
        }

        showSubPanel(false, null, true);
        // Tells the manager that no prompt is selected now that the details panel is closed.
        promptController.onPromptChanged((View) null);
        return true;
    }

    public void onOrientationChanged(int newOrientation) {
        // Repeated reports of the same orientation are ignored, so only a real rotation waits for
        // a relayout.
        if (orientation == newOrientation)
            return;

        orientation = newOrientation;
        // Need to wait for layout changed then calculate the diff based on the new dialog
        final View attachedActivityContent = activity.findViewById(android.R.id.content);
        attachedActivityContent.addOnLayoutChangeListener(new ScreenUtils.LayoutChangeListener(attachedActivityContent, new ScreenUtils.LayoutChangeListener.LayoutChangeCallback() {
            @Override public void onLayoutChanged() {
                // This tests only the sub panel's visibility, so the big-tablet side-by-side
                // layout is also re-laid out as expanded.
                boolean isExpanded = rootView.findViewById(ViewIds.prompt_sub_panel).getVisibility() == View.VISIBLE;
                if (isExpanded) {
                    showPanel(true);
                } else {
                    refreshLayout();
                }

                applyPadding();
                rootView.invalidate();
            }
        }));
    }

    /**
     * Captures the card's current size, waits for the next layout that applies the new size, then
     * scales the card from old over new size back to 1; for example, growing from 400 to 800 px
     * wide starts scaleX at 0.5. The listener removes itself, so it handles exactly one layout
     * pass.
     */
    private void animateCardSize(final Runnable onFinished) {
        final View card = rootView.findViewById(ViewIds.prompt_card);

        final int lastWidth = card.getWidth();
        final int lastHeight = card.getHeight();

        // 1) Register for the first layout pass to fire.
        card.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int newWidth = right - left; // 2) view’s size is now set to the final values
                int newHeight = bottom - top;

                // When the size did not change, the callback runs at once with no animation, and
                // the manager is not reset on this path.
                if (newWidth == lastWidth && newHeight == lastHeight) {
                    if (onFinished != null)
                        onFinished.run();
                    card.removeOnLayoutChangeListener(this);
                    return;
                }
                final AnimatorSet animatorSet = new AnimatorSet();

                float scaleXStart = (float)lastWidth / newWidth;
                float scaleYStart = (float)lastHeight / newHeight;

                // 3) card.setScaleX(…) and .setScaleY(…) to outsmart the layout system.
                ObjectAnimator animatorX = ObjectAnimator.ofFloat(card, "scaleX", scaleXStart, 1.0f);
                ObjectAnimator animatorY = ObjectAnimator.ofFloat(card, "scaleY", scaleYStart, 1.0f);
                animatorSet.setDuration(animationDurationMs);

                animatorSet.playTogether(animatorX, animatorY);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // End and cancel both run the callback and reset the manager, so an
                        // interrupted animation still leaves the panels switched.
                        if (onFinished != null)
                            onFinished.run();
                        promptController.reset();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (onFinished != null)
                            onFinished.run();
                        promptController.reset();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                // 4) Animate the scale back to 1.0 from the previous size.
                animatorSet.start();
                card.removeOnLayoutChangeListener(this);
            }
        });

    }
}
