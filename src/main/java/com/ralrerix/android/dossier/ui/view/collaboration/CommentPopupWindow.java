/*
 * Hosts the comment list (a CollaborationPanelView) in a PopupWindow and connects it to a
 * CollaborationPanelController and an optional CommentWritingFragment dialog. Most controller
 * callbacks are forwarded to the list panel and, while the dialog is visible, to the fragment as
 * well. Size and animation depend on ScreenUtils.isTablet: full screen on tablets (layoutMode 1),
 * 320dp wide otherwise (layoutMode 2). When the activity pauses or the device class changes while
 * the popup is showing, the popup is hidden without closing the dialog and needsReshow is set.
 * hideAndCleanup then keeps the list contents, and reshowIfPending later shows the popup again at
 * the saved anchor. Every close goes through dismiss or dismissWith and then hideAndCleanup.
 */
package com.ralrerix.android.dossier.ui.view.collaboration;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.CollaborationPanelController;
import com.ralrerix.android.collaboration.Comment;
import com.ralrerix.android.collaboration.Topic;
import com.ralrerix.android.adapters.CollaborationAdapter;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.StyleUtils;

import java.util.List;

import org.json.JSONObject;

public class CommentPopupWindow extends PopupWindow
        implements CollaborationPanelController.PanelCallback, CollaborationPanelView.CommentListPanelViewClickListener,
        CommentWritingPanel.CommentWritingPanelListener {
    CollaborationPanelController dossierView;
    CommentWritingFragment commentFragment;
    CollaborationPanelView listPanel;
    AppCompatActivity activity;
    String objectId;
    int objectType;
    /**
     * 1 for tablet layout, 2 otherwise; onAnchorChanged compares it with the current device class
     * to detect a switch.
     */
    int layoutMode;
    /**
     * The last anchor passed to showAt or onAnchorChanged; reshowIfPending shows the popup against
     * it again.
     */
    View anchorView;
    /**
     * Set just before a temporary hide that should be undone; while it is true, hideAndCleanup
     * keeps the comments and the session state.
     */
    private boolean needsReshow = false;

    public CommentPopupWindow(final CollaborationPanelController dossierPage, final AppCompatActivity activity) {

        dossierView = dossierPage;
        this.activity = activity;

        listPanel = new CollaborationPanelView(dossierPage, activity);
        listPanel.setCommentListPanelViewClickListener(this);

        setContentView(listPanel);

        // Both branches use ADJUST_RESIZE so the soft keyboard shrinks the popup instead of
        // covering it; only the width differs.
        if (ScreenUtils.isTablet(activity)) {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            layoutMode = 1;
        } else {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            int width = StyleUtils.dpToPx(activity, 320);
            setWidth(width);
            layoutMode = 2;
        }

        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setOutsideTouchable(true);
        setFocusable(true);
        updateAnimationStyle();

        setOutsideTouchable(true);
        // The layout params are adjusted in a posted runnable, which does nothing if the content
        // view or its layout params are not available yet.
        scheduleLayoutUpdate();
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    private void scheduleLayoutUpdate() {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup container = (ViewGroup) getContentView();
                if (container == null) {
                    return;
                }
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                if (layoutParams == null) {
                    return;
                }
                if (ScreenUtils.isTablet(activity)) {
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    // On phones, the container gets the real screen height minus the navigation
                    // bar and a 10dp top gap, while the window itself stays MATCH_PARENT.
                    layoutParams.height = computeHeight();
                    layoutParams.width = StyleUtils.dpToPx(activity, 320);
                }
                container.setLayoutParams(layoutParams);
                container.requestLayout();
            }
        });
    }

    /**
     * Example: a real height of 2400px, a 126px navigation bar and a 10dp offset that rounds to
     * 30px give 2400 - 126 - 30 = 2244px.
     */
    private int computeHeight() {
        float topOffset = 10.0f;
        int offset = StyleUtils.roundDpToPx(topOffset, activity);
        Display d = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        // getRealMetrics includes the area of the system bars, which is why the navigation bar
        // height is subtracted afterwards.
        d.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        return realHeight - ScreenUtils.getNavigationBarHeight(activity) - offset;
    }

    /**
     * Only acts after a temporary hide; clearing the flag after showing means repeated calls, such
     * as the post-layout call from onConfigurationChanged, show the popup only once.
     */
    private void reshowIfPending() {
        if (!needsReshow) {
            return;
        }
        dossierView.setActionBarDot(true);
        int offset = 0;
        // Zero offsets place the popup at the top-right corner of the anchor's window.
        showAt(anchorView, Gravity.TOP | Gravity.RIGHT, offset, offset);
        needsReshow = false;
    }

    private void updateOfflineIndicator() {
        boolean networkReachable = MstrApplication.getInstance().isNetworkReachable();
        View offlineIndicator = listPanel.findViewById(ViewIds.dossier_offline_indicator);
        if (offlineIndicator == null) {
            return;
        }
        // The offline indicator can only appear on tablets, and is brought in front of its
        // siblings so the list does not cover it; on other devices it is always invisible.
        if (ScreenUtils.isTablet(activity)) {
            offlineIndicator.setVisibility(networkReachable ? View.INVISIBLE : View.VISIBLE);
            if (!networkReachable) {
                offlineIndicator.bringToFront();
            }
        } else {
            offlineIndicator.setVisibility(View.INVISIBLE);
        }
    }

    private void updateAnimationStyle() {
        int animationStyle =
                ScreenUtils.isTablet(activity) ? StyleResources.collaborationPopUpWindowAnimation :
                        StyleResources.PopupWindowAnim;
        setAnimationStyle(animationStyle);
    }

    public void updateComments(JSONObject result) {
        listPanel.onTopicSubscribed(result);
    }

    @Override
    public void onCommentChanged(JSONObject result) {
        // optString returns an empty string for a missing key, so the comparison cannot fail on a
        // null value; operations other than new and delete are ignored.
        String operation = result.optString("operation");
        if (operation.equals("comment.new") || operation.equals("comment.delete")) {
            listPanel.handleCommentOperation(result);
            if (isDialogActive()) {
                commentFragment.onCommentUpdate(result);
            }
        }
    }

    @Override
    public void dismiss() {
        // An outside touch or back press that dismisses the popup while the dialog is visible
        // closes only the dialog, and the popup stays open.
        if (isDialogActive()) {
            dismissCommentDialog();
            return;
        }
        super.dismiss();
        hideAndCleanup(true);
    }

    /**
     * Gets list adapter.
     *
     * @return the list adapter
     */
    @Override
    public CollaborationAdapter getListAdapter() {
        return listPanel.getCollaborationListAdapter();
    }

    @Override
    public void onCloseClicked() {
        // dismissWith skips the dialog check in dismiss, so the close button always closes the
        // popup together with the dialog.
        dismissWith(true);
    }

    @Override
    public void onReloadRequested() {
        listPanel.onDisconnected();
        if (isDialogActive()) {
            commentFragment.resumePanel();
        }
    }

    @Override
    public void onDialogCancel() {
        dismissCommentDialog();
    }

    public void dismissCommentDialog() {
        if (commentFragment != null) {
            commentFragment.dismiss();
        }
    }

    public int getObjectType() {
        return objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * isDialogShown checks that the fragment is added, while isDialogActive also needs it to be
     * visible; most forwarding uses the stricter isDialogActive.
     */
    public boolean isDialogShown() {
        return commentFragment != null && commentFragment.isAdded();
    }

    public boolean isDialogActive() {
        return commentFragment != null && commentFragment.isVisible();
    }

    @Override
    public void onPanelOpened() {
        listPanel.onReconnectStart();
        if (isDialogActive()) {
            commentFragment.releaseCommentPanel();
        }
    }

    @Override
    public void onSessionChanged(boolean inProgress, boolean sessionInvalid) {
        // Any session change closes the popup and the dialog, whatever the two flags say.
        dismissWith(true);
    }

    @Override
    public void onCommentListRefresh() {
        listPanel.showConnectionTimeoutState();
    }

    /**
     * Sizes are updated right away, but the reshow is delayed until after layout so the popup
     * appears at the anchor's new position; onActivityResumed also goes through here.
     */
    public void onConfigurationChanged() {
        updateLayoutMode();
        ScreenUtils.postAfterLayout(new Runnable() {
            @Override
            public void run() {
                reshowIfPending();
            }
        });
    }

    public void onViewPaused() {
        listPanel.updateTotalNumber();
    }

    @Override
    public void onViewAttached() {
        onDialogCancel();
        listPanel.refreshCommentCount();
    }

    /**
     * Example: layoutMode is 2 and the device now counts as a tablet, so mode becomes 1, and a
     * showing popup is hidden and shown again with the full-screen size and the tablet animation.
     * If the device class is unchanged, only the anchor and the sizes are updated.
     */
    @Override
    public void onAnchorChanged(View anchorView) {
        this.anchorView = anchorView;
        listPanel.onViewLaidOut(anchorView);
        updateLayoutMode();
        int mode = ScreenUtils.isTablet(activity) ? 1 : 2;
        if (mode == layoutMode) {
            return;
        }
        layoutMode = mode;
        if (isShowing()) {
            needsReshow = true;
            // needsReshow is already true here, so hideAndCleanup keeps the list and the dialog
            // for the reshow that follows.
            dismissWith(false);
            reshowIfPending();
        }
    }

    @Override
    public void onCommentUpdated(JSONObject result) {
        listPanel.handleCommentOperation(result);
        if (isDialogActive()) {
            commentFragment.onCommentResult(result);
        }
    }

    @Override
    public void onCommentReceived(JSONObject result) {
        listPanel.onCommentPosted(result);
    }

    @Override
    public void onListChanged(Topic topic) {
        listPanel.onCommentsUpdated(topic);
    }

    @Override
    public void onOfflineChanged(boolean connected) {
        listPanel.onConnectStatusChanged(connected);
        if (isDialogActive()) {
            commentFragment.setPanelVisible(connected);
        }
        updateOfflineIndicator();
    }

    @Override
    public void onModelChanged(Comment model) {
        listPanel.addCommentItem(model);
    }

    public void refreshLayoutMode() {
        updateLayoutMode();
    }

    @Override
    public void onRefreshPanel() {
        listPanel.resetAdapter();
    }

    @Override
    public void onDataRefreshed() {
        listPanel.onReconnected();
        if (isDialogActive()) {
            commentFragment.refreshPanel();
        }
    }

    /**
     * Applies the same sizes as the constructor but leaves layoutMode alone, so onAnchorChanged
     * can still detect a change of device class.
     */
    public void updateLayoutMode() {
        if (ScreenUtils.isTablet(activity)) {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            int width = StyleUtils.dpToPx(activity, 320);
            setWidth(width);
        }
    }

    @Override
    public void onNewCommentClicked() {
        showCommentDialogFor(null, false);
    }

    @Override
    public void onUserSelected(String text) {
        listPanel.reloadComments(text);
    }

    /**
     * The action bar dot is always cleared. The list, the session state and the pending-request
     * flag are reset only on a real close, not on a temporary hide that will be undone.
     */
    private void hideAndCleanup(boolean dismissCommentDialog) {
        if (dismissCommentDialog) {
            dismissCommentDialog();
        }
        dossierView.clearActionBarDot();
        if (needsReshow) {
            return;
        }
        listPanel.clearComments();
        dossierView.saveSessionState();
        dossierView.setPendingRequest(false);
    }

    /**
     * Show the popup window as collaboration pane.
     *
     * @param anchor
     *         the view the popup is shown in
     */
    public void showAt(final View anchor, final int gravity, final int x, final int y) {
        // The animation style is set before showAtLocation because PopupWindow uses the style at
        // the moment it is shown.
        layoutMode = ScreenUtils.isTablet(this.activity) ? 1 : 2;
        anchorView = anchor;
        listPanel.refreshPanel();
        updateOfflineIndicator();
        updateAnimationStyle();
        showAtLocation(anchor, gravity, x, y);
    }

    public void showCommentDialogFor(Comment.Mention aCriteria, boolean isHaveMoreMessage) {
        // The fragment is created once and reused. Nothing happens while commentFragment.isAdded()
        // returns true.
        if (commentFragment == null || !commentFragment.isAdded()) {
            if (commentFragment == null) {
                // The fragment is created once and kept, so later calls reuse the same instance
                // with new parameters.
                commentFragment = new CommentWritingFragment(this, dossierView);
            }
            if (isHaveMoreMessage) {
                commentFragment.onItemSelected(getObjectId(), getObjectType());
            }
            commentFragment.setCommentParams(aCriteria);
            commentFragment.show(activity.getSupportFragmentManager(), "CommentWrittingDialog");
        }
    }

    /**
     * Load comment list.
     *
     * @param commentList
     *         the comment list
     */
    public void loadInitialComments(List<Comment> commentList) {
        listPanel.loadInitialComments(commentList);
    }

    @Override
    public void onPanelClosed() {
    }

    // CommentWritingPanelListener: the panel inserts '@' itself; a tap above the writing panel,
    // or a posted comment (the list receives it through the topic events), closes the dialog.
    @Override
    public void onAtUserClicked() {
    }

    @Override
    public void onTopAreaClicked() {
        dismissCommentDialog();
    }

    @Override
    public void onCommentPosted() {
        dismissCommentDialog();
    }

    @Override
    public void onPageLoaded(List<Comment> pageData, Comment lastLoadedItem, int loadMoreAt) {
        listPanel.insertComments(pageData, lastLoadedItem, loadMoreAt);
    }

    public void setSubscribed(boolean isSubscribed) {
        listPanel.setSubscribed(isSubscribed);
    }

    /**
     * Closes the popup without the visible-dialog check in dismiss; the argument decides whether
     * the dialog is closed too.
     */
    public void dismissWith(boolean dismissCommentDialog) {
        super.dismiss();
        hideAndCleanup(dismissCommentDialog);
    }

    /**
     * Hides a showing popup without closing the dialog and marks it for a reshow;
     * onActivityResumed leads to reshowIfPending.
     */
    public void onActivityPaused(Activity activity) {
        if (isShowing()) {
            needsReshow = true;
            dismissWith(false);
        }
    }

    public void onActivityResumed(Activity activity) {
        onConfigurationChanged();
    }
}
