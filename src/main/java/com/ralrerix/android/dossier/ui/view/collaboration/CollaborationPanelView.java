/*
 * Shows the collaboration comment panel. It inflates its layout into itself, lists comments in a
 * RecyclerView through a CollaborationAdapter fed by the panel controller, and switches between
 * the comment list, a loading view, banners and an exception view as the connection state changes.
 * The connection callbacks (onConnectStatusChanged, onDisconnected, onReconnected,
 * onReconnectStart) end in updatePanelState or showStateForCode, which decide what to show and
 * whether the new-comment button is enabled. Callbacks that may arrive off the main thread post
 * their view work through UiThread or the activity. The subscribed flag controls both swiping in
 * the adapter and the new-comment button.
 */
package com.ralrerix.android.dossier.ui.view.collaboration;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.CollaborationManager;
import com.ralrerix.android.cache.CollaborationPanelController;
import com.ralrerix.android.collaboration.Comment;
import com.ralrerix.android.collaboration.Topic;
import com.ralrerix.android.adapters.CollaborationAdapter;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.ErrorEmailHelper;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CollaborationPanelView extends LinearLayout implements View.OnClickListener {
    CollaborationPanelController commentDataModel;
    CommentListPanelViewClickListener clickListener;
    public static String TAG = "NewCollaborationPanelView";

    /**
     * Set before the first batch is posted to the UI thread; refreshPanel shows the loading view
     * and keeps the new-comment button disabled only while this is still false.
     */
    private boolean initialCommentsLoaded = false;
    /**
     * Set to true only by a successful topic subscription or a reconnect, and cleared by
     * showStateForCode; it is one of the three conditions for enabling the new-comment button.
     */
    private boolean subscribed = false;
    AppCompatActivity activity;

    ViewGroup rootView;
    View topFakeView;
    View actionBarView;
    TextView closeIcon;
    TextView newCommentIcon;
    RecyclerView commentRecyclerView;
    CollaborationAdapter listAdapter;

    ViewGroup contentBelowActionBar;
    View commentsResultLayout;
    View loadingView;
    private TextView deletedCommentText;
    CollaborationExceptionView exceptionView;



    /**
     * Receives the panel's two user actions; onClick skips both when no listener has been set.
     */
    public interface CommentListPanelViewClickListener {
        void onNewCommentClicked();
        void onCloseClicked();
    }

    /**
     * The view is fully built in the constructor, so the activity must already have a support
     * action bar, whose height initLayout reads.
     */
    public CollaborationPanelView(CollaborationPanelController model, AppCompatActivity act) {
        super(act);
        this.commentDataModel = model;
        this.activity = act;
        initLayout();
    }

    /**
     * Looks up the children of the inflated root; topFakeView must be found before
     * adjustPanelLayout, which changes its visibility and height.
     */
    private void initViews() {
        topFakeView = rootView.findViewById(ViewIds.collaboration_top_fake_view);
        topFakeView.setOnClickListener(this);

        adjustPanelLayout();

        contentBelowActionBar = (ViewGroup)rootView.findViewById(ViewIds.collaboration_panel_content_below_action_bar);
        commentRecyclerView = ((RecyclerView) rootView.findViewById(ViewIds.dossier_collaboration_panel_item_list));
        listAdapter = new CollaborationAdapter(activity, commentDataModel);
        CollaborationAdapter.CommentDividerDecoration itemDecoration =new CollaborationAdapter.CommentDividerDecoration(activity);
        commentRecyclerView.addItemDecoration(itemDecoration);
        commentRecyclerView.setAdapter(listAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        commentRecyclerView.setLayoutManager(layoutManager);
        // Paging follows scroll direction: a downward scroll (dy > 0) asks the adapter for more
        // with false, an upward scroll (dy < 0) with true, and dy of 0 asks for nothing.
        commentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                CollaborationManager collaborationManager = CollaborationManager.getInstance();
                if (!collaborationManager.isConnectable()) {
                    return;
                }

                // Reads the adapter from the RecyclerView rather than the field, so after
                // resetAdapter the new adapter receives the paging requests.
                CollaborationAdapter adapter = (CollaborationAdapter)commentRecyclerView.getAdapter();
                if (dy > 0) {
                    adapter.loadMore(false);
                } else if (dy < 0){
                    adapter.loadMore(true);
                }
            }
        });
        closeIcon = rootView.findViewById(ViewIds.collaboration_action_bar_close_icon);
        closeIcon.setOnClickListener(this);
        newCommentIcon = rootView.findViewById(ViewIds.collaboration_action_bar_new_comment_icon);
        newCommentIcon.setOnClickListener(this);
        loadingView = rootView.findViewById(ViewIds.comments_loading_in_phone);
        deletedCommentText = rootView.findViewById(ViewIds.collaboration_panel_comment_has_been_deleted);

        commentsResultLayout = rootView.findViewById(ViewIds.has_comments_result_layout);
        exceptionView = rootView.findViewById(ViewIds.collaboration_exception_layout);
        exceptionView.setParentView(this);
    }

    /**
     * Clears transient UI: hides the deleted-comment notice, removes any banner without animation
     * and hides the loading view.
     */
    private void resetPanel(){
        deletedCommentText.setVisibility(View.GONE);
        BannerUtils.dismissBannerOptionallyAnimated(contentBelowActionBar, null, false);
        setLoadingVisible(false);
    }

    private void showCommentsResult() {
        commentsResultLayout.setVisibility(VISIBLE);
        exceptionView.setVisibility(GONE);
    }

    /**
     * Returns true when the panel is in a state other than connected-and-ready and has shown that
     * state; the new-comment button is then disabled. Returns false only when the network is
     * reachable, collaboration is active for the login server and the manager is neither timed
     * out, paused, reconnecting nor idle.
     */
    private boolean checkAndLoadComments() {
        boolean checkWillCompleteSoon = true;

        if (!MstrApplication.getInstance().isNetworkReachable()) {
            showStateForCode(1);
        } else {

            CollaborationManager collaborationManager = CollaborationManager.getInstance();
            // Collaboration being inactive for the current server is checked before the connection
            // state, so an inactive server shows the no-comments state even when the connection is
            // also idle or timed out.
            if (!com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().isActive(com.ralrerix.android.infrastructure.LoginManager.getInstance().getServer())) {
                showNoCommentsState();
            } else if (collaborationManager.isTimedOut()) {
                showConnectionTimeoutState();

            } else if (collaborationManager.isPaused() || collaborationManager.isReconnecting()) {
                showStateForCode(3);
            } else if (collaborationManager.isIdle()) {
                showStateForCode(2);
            } else {
                checkWillCompleteSoon = false;
            }

        }
        if (checkWillCompleteSoon) {
            updateCommentButton(false);
        }
        return checkWillCompleteSoon;
    }

    /**
     * Chooses between the list and the exception view from two facts. With comments, the list is
     * shown and, if the session is inactive, checkAndLoadComments also adds the matching banner or
     * state. Without comments, an active session shows exception type 3, and an inactive one falls
     * through to checkAndLoadComments.
     */
    private void refreshCommentsState() {
        boolean hasComments = listAdapter != null && listAdapter.getItemCount() > 0;
        boolean networkReachable = CollaborationPanelController.isSessionActive();
        if (hasComments) {
            showCommentsResult();
            if (!networkReachable) {
                checkAndLoadComments();
            }
        } else if (networkReachable){
            setExceptionState(3);
        } else {
            checkAndLoadComments();
        }
    }

    /**
     * Inactive session: code 1 when the network is down, otherwise code 3, which shows the loading
     * view. Active session: clears banners and rechecks the list. The button and the adapter are
     * refreshed in both cases.
     */
    private void updatePanelState() {
        boolean connectable = CollaborationPanelController.isSessionActive();
        if (!connectable) {
            if (!MstrApplication.getInstance().isNetworkReachable()) {
                showStateForCode(1);
            } else {
                showStateForCode(3);
            }
        } else {
            resetPanel();
            refreshCommentsState();
        }
        updateCommentButton(connectable);
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Landscape lays the card out flat with no margins and hides the top view. Portrait gives the
     * top fake view the screen height minus 6 dp minus the shadow margin, so a 1920 px screen at
     * 3x density (18 px) with a 24 px margin gives 1878 px. The card then gets that margin on
     * every side and the same value as its elevation.
     */
    private void adjustPanelLayout() {
        CardView actualContent = (CardView) rootView.findViewById(ViewIds.actual_collaboration_panel_view);
        LayoutParams layoutParams = (LayoutParams) actualContent.getLayoutParams();
        if (ScreenUtils.isLandscape(activity)) {
            topFakeView.setVisibility(View.GONE);

            layoutParams.setMargins(0, 0, 0, 0);
            // setElevation exists only from API 21, so older devices rely on the compat padding
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                actualContent.setElevation(0f);
            }
            actualContent.setUseCompatPadding(false);

        } else {
            topFakeView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams topFakeViewParams = topFakeView.getLayoutParams();
            topFakeViewParams.height = ScreenUtils.getScreenHeight(activity) - StyleUtils.dpToPx(activity, 6) - (int)getResources().getDimension(DimenRes.collaboration_panel_shadow_margin);
            topFakeView.setLayoutParams(topFakeViewParams);

            int commentPanelMargin = (int)getResources().getDimension(DimenRes.collaboration_panel_shadow_margin);
            layoutParams.setMargins(commentPanelMargin, commentPanelMargin, commentPanelMargin, commentPanelMargin);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                actualContent.setElevation(getResources().getDimension(DimenRes.collaboration_panel_shadow_margin));
            }
            actualContent.setUseCompatPadding(true);
        }
    }

    /**
     * Finds the posted comment by its "commentId" key, marks it updated in the adapter on the UI
     * thread and refreshes the total; a missing key gives optString's empty string.
     */
    public void onCommentPosted(JSONObject jsonObject) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listAdapter != null) {
                    String commentId = jsonObject.optString("commentId");
                    listAdapter.updateCommentByKey(commentId, true);
                    updateTotalNumber();
                }
            }
        });
    }

    /**
     * Inflated without a parent so that the root can be added to this view with explicit
     * MATCH_PARENT params at the end.
     */
    void initLayout() {
        rootView = (ViewGroup)(activity.getLayoutInflater().inflate(LayoutRes.collaboration_panel_in_phone_view, null, false));

        actionBarView = rootView.findViewById(ViewIds.collaboration_panel_action_bar);
        // The panel's own action bar row copies the activity's current action bar height.
        int actionBarHeight = activity.getSupportActionBar().getHeight();
        ViewGroup.LayoutParams params = actionBarView.getLayoutParams();
        params.height = actionBarHeight;
        actionBarView.setLayoutParams(params);

        initViews();
        // Runs after rootView is assigned, which the guard in updateTotalNumber requires.
        updateTotalNumber();

        LinearLayout.LayoutParams myParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        if (ScreenUtils.isTablet(activity)){
            myParams.bottomMargin = (int)(activity.getResources().getDimension(DimenRes.bottom_margin_of_right_panel_in_tablet));
        }
        this.addView(rootView, myParams);
    }

    /**
     * Re-lays out for the current orientation, then stops if checkAndLoadComments has shown a
     * non-ready state. Before the first batch has arrived, the loading view is shown and the
     * button stays disabled. After it, the button follows the subscribed flag and the commenting
     * setting.
     */
    public void refreshPanel() {
        adjustPanelLayout();

        if (checkAndLoadComments()) {
            return;
        }
        boolean newConnected = false;
        if (!isInitialCommentsLoaded()){
            setLoadingVisible(true);
            newConnected = true;
        }

        refreshCommentsState();
        updateCommentButton(!newConnected);
    }

    /**
     * True when the adapter holds as many items as the controller reports in total; applyComments
     * uses this to stop requesting pages while it looks for a target comment.
     */
    boolean isAllCommentsShown() {
        return this.commentDataModel.getCommentCount() == listAdapter.getItemCount();
    }

    public boolean isInitialCommentsLoaded() {
        return initialCommentsLoaded;
    }

    public boolean isSubscribed() {
        return subscribed;
    }


    public void onViewLaidOut(View v) {
        adjustPanelLayout();
    }


    /**
     * Acts only on responses whose "operation" is "comment.delete"; a null object or any other
     * operation returns at once. The adapter gets the response whether it succeeded or not, and a
     * failure also adds an error banner.
     */
    void handleCommentOperation(JSONObject jsonObject){
        String operation = null;
        if (jsonObject != null) {
            operation = jsonObject.optString("operation", null);
        }
        if (operation == null || !operation.equals("comment.delete")) {
            return;
        }
        boolean success = jsonObject.optBoolean("success") ;
        if (listAdapter != null ){
            listAdapter.onCommentResponse(jsonObject);
        }

        if (!success) {
            // delete comment failed
            BannerUtils.showErrorBannerWithAction(activity, contentBelowActionBar, 0, activity.getResources().getString(StringResourceIds.COLLABORATION_FAIL_TO_DELETE), null, null);
        }
    }

    /**
     * Empties the adapter by setting a null list, then shows the empty-list state and updates the
     * total on the UI thread.
     */
    public void reloadComments(String commentID){
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listAdapter != null) {
                    listAdapter.setComments((ArrayList<Comment>) null);
                    refreshCommentsState();
                    updateTotalNumber();
                }
            }
        });


    }

    public CollaborationAdapter getCollaborationListAdapter(){
        return listAdapter;
    }


    public void onConnectStatusChanged(boolean connected) {
        Log.e(TAG, "OnConnectStatusChange     ");
        updatePanelState();
    }

    /**
     * A timed-out connection keeps its timeout state instead of having it replaced by the
     * not-connected state.
     */
    public void onDisconnected() {
        Log.e(TAG, "onDisconnect    ");
        updateCommentButton(false);
        if (!CollaborationManager.getInstance().isTimedOut()) {
            showStateForCode(2);
        }
    }

    public void refreshCommentCount() {
        updateTotalNumber();
    }

    /**
     * Subscription is restored before updatePanelState, so the button update inside it sees
     * subscribed as true.
     */
    public void onReconnected() {
        Log.e(TAG, "onReconnectSuccess     ");
        this.setSubscribed(true);
        updatePanelState();
    }

    /**
     * Replaces the adapter with an empty one bound to the same controller; the scroll listener
     * picks it up because it reads the adapter from the RecyclerView.
     */
    public void resetAdapter(){
        listAdapter = new CollaborationAdapter(activity, commentDataModel);
        commentRecyclerView.setAdapter(listAdapter);
    }


    /**
     * Acts only on a successful "topic.subscribe" response; the flag and button changes are posted
     * to the UI thread because setSubscribed touches the adapter.
     */
    public void onTopicSubscribed(JSONObject jsonObject){
        String operation = jsonObject.optString("operation");
        boolean success = jsonObject.optBoolean("success") ;
        if (success && "topic.subscribe".equals(operation) ){
            UiThread.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            setSubscribed(true);
                            updateCommentButton(true);
                        }
                    }
            );

        }
    }

    /**
     * Removes any banner first so that updatePanelState starts from a panel without one.
     */
    public void onReconnectStart() {
        Log.e(TAG, "OnReconnectStart    ");
        BannerUtils.dismissBannerOptionallyAnimated(contentBelowActionBar, null, false);
        updatePanelState();
    }

    /**
     * Code 1 is used when the network is unreachable and shows exception type 3 only for an empty
     * list. Code 2 shows the not-connected state and code 3 the loading view. Every code that is
     * handled first clears the subscription, which disables adapter swiping, and then resets the
     * panel.
     */
    private void showStateForCode(int code) {
        // the controller may mark one state code as one that must not change the panel
        if (code == CollaborationPanelController.ignoredStateCode) {
            return;
        }

        setSubscribed(false);
        resetPanel();

        if (code == 1) {
            if (listAdapter.getItemCount() == 0) {
                setExceptionState(3);
            }
        } else if (code == 2) {
            showNotConnectedState();
        } else if (code == 3) {
            setLoadingVisible(true);
        }
    }

    /**
     * Only an empty list is replaced by exception type 4; existing comments stay visible.
     */
    public void showNoCommentsState() {
        setLoadingVisible(false);
        if (listAdapter.getItemCount() == 0) {
            setExceptionState(4);
        }
    }

    /**
     * An empty list is replaced by exception type 1. Otherwise an error banner whose action sends
     * a server-down email is added, at most once, because an existing banner with the same message
     * is checked first.
     */
    public void showNotConnectedState() {
        setLoadingVisible(false);
        if (listAdapter.getItemCount() == 0) {
            setExceptionState(1);
        } else {
            if (!BannerUtils.hasBannerWithMessage(contentBelowActionBar, StringResourceIds.COLLABORATION_SERVER_NOT_CONNECTED_TAP_TO_CONTACT_ADMIN)) {
                BannerUtils.showErrorBannerWithAction(activity, contentBelowActionBar, 0, activity.getString(StringResourceIds.COLLABORATION_SERVER_NOT_CONNECTED_TAP_TO_CONTACT_ADMIN), new BannerUtils.ActionCallback() {
                    @Override
                    public void onAction() {
                        ErrorEmailHelper.sendServerDownEmail(activity);
                    }
                }, null);
            }

        }
    }

    /**
     * Follows the not-connected pattern: an empty list shows exception type 2, otherwise a single
     * retry banner appears whose retry calls retryConnection.
     */
    public void showConnectionTimeoutState(){
        setLoadingVisible(false);
        if (listAdapter.getItemCount() == 0) {
            setExceptionState(2);
        } else {
            if (!BannerUtils.hasBannerWithMessage(contentBelowActionBar, StringResourceIds.CONNECTION_TIMEOUT)) {
                BannerUtils.showBanner(activity, contentBelowActionBar, 0, 8, activity.getString(StringResourceIds.CONNECTION_TIMEOUT), activity.getString(StringResourceIds.RETRY), 0L, null, null, new BannerUtils.RetryCallback(){
                    @Override
                    public void onRetry() {
                        retryConnection();
                    }
                });
            }
        }
    }

    /**
     * Reconnects only from the idle state and shows the loading view meanwhile; in any other state
     * a retry just restores the list or, when the list is empty, exception type 3.
     */
    void retryConnection(){
        CollaborationManager manager = CollaborationManager.getInstance();
        if (manager.isIdle()) {
            setLoadingVisible(true);
            manager.reconnectIfNeeded();
        } else {
            if (listAdapter.getItemCount() == 0) {
                setExceptionState(3);
            } else {
                showCommentsResult();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == ViewIds.collaboration_action_bar_close_icon ||
                viewId == ViewIds.collaboration_top_fake_view) {
            if (clickListener != null){
                clickListener.onCloseClicked();
            }
        } else if (viewId == ViewIds.collaboration_action_bar_new_comment_icon){
            if (!CollaborationPanelController.isSessionActive()) {
                return;
            }
            if (clickListener != null){
                clickListener.onNewCommentClicked();
            }
        }
    }

    /**
     * Uses the controller's total rather than the adapter's item count. For example, a total of 0
     * hides the label, and 12 fills the TOTAL_N_MESSAGES format with 12.
     */
    public void updateTotalNumber() {
        if (rootView == null || activity == null ) return;

        TextView totalNumberText = (TextView)(rootView.findViewById(ViewIds.collaboration_total_number));
        int totalCommentCount = commentDataModel.getCommentCountValue();
        if (totalCommentCount == 0) {
            totalNumberText.setVisibility(View.GONE);
        } else {
            totalNumberText.setVisibility(View.VISIBLE);
            totalNumberText.setText(String.format(activity.getString(StringResourceIds.TOTAL_N_MESSAGES), totalCommentCount));
        }
    }

    public void setCommentListPanelViewClickListener(CommentListPanelViewClickListener listener){
        clickListener = listener;
    }

    /**
     * The flag is set before posting, so isInitialCommentsLoaded returns true as soon as this is
     * called.
     */
    public void loadInitialComments(List<Comment> comments) {
        setInitialCommentsLoaded(true);
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyComments(comments, null, -2);
                updateCommentButton(true);
                refreshCommentsState();
            }
        });
    }

    /**
     * Passes the batch straight to applyComments, which does the UI-thread posting.
     */
    public void insertComments(List<Comment> comments, Comment afterComment, int offset) {
        applyComments(comments, afterComment, offset);
    }

    /**
     * Linear search that keeps the last match, so a duplicated id scrolls to its later position.
     * When nothing matches, including when the list is null, the deleted-comment notice plays its
     * fade-out.
     */
    public void scrollToComment(String commentId){
        if (commentId == null) return;
        ArrayList<Comment> comments = listAdapter.getComments();
        boolean found = false;
        int foundIndex = 0;
        for (int i = 0, n = (comments != null) ? comments.size() : 0; i < n; i++) {
            if (commentId.equals(comments.get(i).getCommentId())) {
                found = true;
                foundIndex = i;
            }
        }
        if (found) {
            commentRecyclerView.getLayoutManager().scrollToPosition(foundIndex);
            listAdapter.setHighlightedPosition(foundIndex);
        } else {
            // Clearing first restarts the fade if an earlier one is still running.
            deletedCommentText.clearAnimation();
            deletedCommentText.startAnimation(createFadeOutAnimation(deletedCommentText));
        }
    }

    public void setInitialCommentsLoaded(boolean initialCommentsLoaded) {
        this.initialCommentsLoaded = initialCommentsLoaded;
    }

    /**
     * Requires listAdapter to be non-null, because swiping in the adapter follows this flag.
     */
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
        this.listAdapter.setSwipeEnabled(subscribed);
    }

    /**
     * The exception view and the comment list are shown one at a time; showCommentsResult does the
     * reverse.
     */
    private void setExceptionState(int type) {
        commentsResultLayout.setVisibility(GONE);
        exceptionView.showType(type);
    }

    /**
     * Fades from opaque to transparent over 5000 ms. The view is made visible at the start and
     * gone at the end, so the notice appears only for the length of the animation. A null view
     * returns null.
     */
    private AlphaAnimation createFadeOutAnimation(final View view){
        if (view == null) {
            return null;
        }

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f );
        fadeOut.setDuration(5000);
        fadeOut.setAnimationListener(new Animation.AnimationListener(){

            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                view.clearAnimation();
            }
        });

        return fadeOut;

    }

    /**
     * Clears only the adapter's expanded-text state, not the comments themselves.
     */
    public void clearComments(){
        if (listAdapter != null) {
            listAdapter.clearExpandedTexts();
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates an adapter if none exists, hands it the batch and then follows any target comment
     * the controller holds. Online, if the target is not loaded and not everything is shown, the
     * page after the last loaded comment is requested instead of scrolling. Offline, it scrolls to
     * the loaded target or shows the deleted notice. With no target and no anchor comment, the
     * list jumps to the top. A null batch skips all of this.
     */
    private void applyComments(final List<Comment> comments, final Comment lastComment, final int offset) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listAdapter == null) {
                    listAdapter = new CollaborationAdapter(activity, commentDataModel);
                }
                if (comments != null) {
                    listAdapter.applyComments(comments, lastComment, offset);
                    refreshCommentsState();
                    updateTotalNumber();
                    // Clears the controller's pending flag once the batch is applied, before any
                    // further page is requested below.
                    commentDataModel.setPendingRequest(false);
                    String targetId = commentDataModel.getTargetKey();
                    if (targetId != null) {

                        if (!MstrApplication.getInstance().isNetworkReachable()) {
                            scrollToComment(targetId);
                        } else {
                            if (!listAdapter.containsComment(targetId) && !isAllCommentsShown()) {
                                Comment lastComment = commentDataModel.getLastLoaded();
                                commentDataModel.requestComments(lastComment, CollaborationPanelController.LOAD_MORE, false);
                            } else  {
                                scrollToComment(targetId);
                            }
                        }
                    } else {
                        if (lastComment == null) {
                            commentRecyclerView.getLayoutManager().scrollToPosition(0);
                        }
                    }
                }
                // Loading stays visible until the manager reports it is ready, even after comments
                // have arrived.
                if (CollaborationManager.getInstance().isReadyToCollaborate()) {
                    setLoadingVisible(false);
                }
            }
        });

    }

    /**
     * A new comment goes in at position 0: that row is highlighted, updated and scrolled into view
     * at the top.
     */
    public void addCommentItem(final Comment comment) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listAdapter != null) {
                    listAdapter.setHighlightedPosition(0);
                    listAdapter.updateComment(comment, false);
                    commentRecyclerView.getLayoutManager().scrollToPosition(0);
                    refreshCommentsState();
                    updateTotalNumber();
                }
            }
        });
    }

    /**
     * The bitwise & evaluates all three conditions. The button is enabled only when the caller
     * allows it, the panel is subscribed and commenting is not disabled in the general settings;
     * otherwise it is dimmed to 40% alpha.
     */
    private void updateCommentButton(boolean enabled) {
        int color = activity.getResources().getColor(ColorRes.color_primary_theme);
        newCommentIcon.setTextColor(color);
        boolean canComment = enabled & isSubscribed() & !MstrApplication.getInstance().getAppConfig().getGeneralSettings().isCommentingDisabled();
        newCommentIcon.setAlpha(canComment ? 1.0F : 0.4F);
        newCommentIcon.setEnabled(canComment);
    }

    /**
     * When comments exist, the loading view wraps its content on a transparent background so the
     * list stays visible; with an empty list it fills the area in white. Showing it also hides the
     * deleted-comment notice.
     */
    public void setLoadingVisible(boolean visible) {
        if (visible) {
            boolean isPortraitWithContent = listAdapter != null && listAdapter.getItemCount() > 0;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)loadingView.getLayoutParams();

            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = isPortraitWithContent ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;

            loadingView.setBackground(new ColorDrawable(isPortraitWithContent? Color.TRANSPARENT: Color.WHITE));
            deletedCommentText.setVisibility(View.GONE);
        }
        loadingView.setVisibility(visible? VISIBLE : GONE);
    }

    /**
     * Posts through the activity's runOnUiThread rather than UiThread to refresh the list state
     * and the total.
     */
    public void onCommentsUpdated(final Topic topic) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshCommentsState();
                updateTotalNumber();
            }
        });

    }
}
