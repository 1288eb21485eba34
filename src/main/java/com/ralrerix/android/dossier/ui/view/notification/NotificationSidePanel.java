/*
 * Popup side panel that shows collaboration notifications in a RecyclerView, along with a progress
 * wheel, a clear-all button, the exception view and error banners drawn in container. New data
 * arrives through updateNotifications and markItemRead. Both hand items to the adapter and then
 * call refreshContent, which checks the network and the collaboration manager to pick a timeout or
 * not-connected error. Such an error is a full state when the list is empty and a banner
 * otherwise. The adapter's item count is the shared state that every show method uses to choose
 * between list and state view. The NotificationController callback is asked to refresh, and
 * notifyListener tells it true when the panel opens through startCollaborationAndRefresh and false
 * on dismiss.
 */
package com.ralrerix.android.dossier.ui.view.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.CollaborationCounter;
import com.ralrerix.android.cache.CollaborationManager;
import com.ralrerix.android.cache.NotificationController;
import com.ralrerix.android.collaboration.DownloadNotification;
import com.ralrerix.android.collaboration.Notification2;
import com.ralrerix.android.collaboration.OfflineItem;
import com.ralrerix.android.collaboration.OfflineTransaction;
import com.ralrerix.android.adapters.NotificationAdapter;
import com.ralrerix.android.dossier.ui.view.OfflineAwarePopup;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.StyleResources;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.ProgressWheel;
import com.ralrerix.android.utils.ErrorEmailHelper;

import java.util.ArrayList;
import java.util.List;

public class NotificationSidePanel extends OfflineAwarePopup implements View.OnClickListener {
    private NotificationAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressWheel progressWheel;
    private Button clearAllButton;
    /**
     * Receives refresh requests and open/close notifications; it is also passed to the adapter.
     */
    private NotificationController callback;
    /**
     * Host for the error banners shown and dismissed throughout this class.
     */
    public ViewGroup container;

    private NotificationPanelExceptionView exceptionView;

    private static final int [] itemLayouts = new int[]{
            LayoutRes.dossier_notification_item_view,
            LayoutRes.dossier_notification_mstr_download,
            LayoutRes.dossier_notification_offline_transaction,
            LayoutRes.dossier_notification_fetch_loading
    };

    public NotificationSidePanel(AppCompatActivity activity, NotificationController callback) {
        super(activity);
        // The callback must be stored before initPanel, because initViews passes it to the
        // adapter.
        this.callback = callback;
        initPanel();
    }

    // =========================================================================
    // initialize UI parts
    // =========================================================================

    /**
     * init the panel, bind the model(adapter)
     */
    public void initPanel() {
        setAnimationStyle(StyleResources.PopupWindowAnim);
        //init title and back
        initTitleAndBack();
        //init list, clear button and state view
        initViews();
    }

    /**
     * init the title and back button
     */
    private void initTitleAndBack() {
        TextView title = (TextView) popupContent.findViewById(ViewIds.tv_side_panel_title);
        title.setText(activity.getText(StringResourceIds.NOTIFICATIONS));
        // close (back) button
        View backButton = popupContent.findViewById(ViewIds.tv_icon_back);
        backButton.setOnClickListener(this);
    }

    /**
     * Uses the core CollaborationManager, a different class from the cache CollaborationManager
     * imported above, to ask whether the current server supports collaboration; this check gates
     * the progress wheel and every error view.
     */
    private boolean isCollaborationConnected() {
        return com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().isCollaborationSupported(
                MstrApplication.getInstance().getServerInfo());
    }

    private void initViews() {
        adapter = new NotificationAdapter(activity, itemLayouts, callback);
        recyclerView = (RecyclerView) popupContent.findViewById(ViewIds.dossier_notifications_panel_item_list);
        clearAllButton = (Button) popupContent.findViewById(ViewIds.clearAllNotifications);
        recyclerView.addItemDecoration(
                new NotificationDividerDecoration(activity, adapter));
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        progressWheel = popupContent.findViewById(ViewIds.notification_progress);
        container = popupContent.findViewById(ViewIds.fl_container);
        exceptionView = popupContent.findViewById(ViewIds.notification_exception_layout);
        // Lets the exception view's retry button call back into retryConnection.
        exceptionView.setParentView(this);
        clearAllButton.setOnClickListener(this);
    }

    /**
     * update clear button status according to collaboration connection and item list size
     * @param useEnableColor true to enable the button when collaboration is ready and the app is online
     */
    private void updateClearButton(boolean useEnableColor) {
        // The button is enabled only when the caller asks for it, collaboration is ready and the
        // app is online; for example, showList passes true, but in offline mode the button still
        // ends up disabled and in the hint colour.
        boolean isReadyForCollaborate = CollaborationManager.getInstance()
                .isReadyToCollaborate();
        useEnableColor = useEnableColor
                && isReadyForCollaborate
                && !MstrApplication.getInstance().isOfflineMode();

        int buttonTextColor = activity.getResources().getColor(
                useEnableColor ?
                        ColorRes.color_primary_theme :
                        ColorRes.color_hint);
        clearAllButton.setEnabled(useEnableColor);
        clearAllButton.setTextColor(buttonTextColor);
    }

    @Override
    public void bindItems() {
        // Tablets and landscape get the fixed side-panel width; phones in portrait use the full
        // screen width.
        if (isTabletOrLandscape()) {
            setWidth(activity.getResources().getDimensionPixelSize(DimenRes.side_panel_width));
        } else {
            setWidth(ScreenUtils.getScreenWidth());
        }
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onItemSelected(int position) {
    }

    /**
     * Values 1 and 3 restore the list or empty state and dismiss banners; value 2 re-evaluates
     * errors through refreshContent; any other value only redraws the adapter.
     */
    public void applyConnectionState(int fatherItemPos) {
        if(fatherItemPos==1 || fatherItemPos==3) {
            refreshVisibility(false);

            // When the list is empty, showState(1) disables the button again, so it ends up
            // enabled only when there are items.
            updateClearButton(adapter.getItemCount() > 0);

            if (adapter.getItemCount() == 0) {
                showState(1);
            }
            BannerUtils.dismissBannerOptionallyAnimated(container, null, false);
        }
        else if(fatherItemPos==2){
            //update collaboration states
            refreshVisibility(false);
            refreshContent();
            updateClearButton(false);
        }

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == ViewIds.tv_icon_back) {
            dismiss();
        }
        else if(v.getId() == ViewIds.clearAllNotifications) {
            showClearConfirmDialog();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Pairs with notifyListener(true) in startCollaborationAndRefresh, so the controller
        // learns that the panel closed.
        if (callback != null) {
            callback.notifyListener(false);
        }
    }

    // =========================================================================
    // Functional Methods on UI
    // =========================================================================

    public void setPanelShown(boolean isShown) {
        setOfflineIndicatorVisible(!isShown);
        if(isShown) {
            // The progress wheel is shown only when the popup is already on screen.
            if(isShowing())
                refreshVisibility(true);

            updateClearButton(adapter.getItemCount() > 0);

            callback.refreshNotifications();
        }
        else {
            updateClearButton(false);
            refreshVisibility(false);
            //refresh the list, or display "no notification" when it is empty
            adapter.notifyDataSetChanged();
            // Picks the empty state or the list from the item count after the redraw.
            showEmptyOrList();
        }
    }

    public void updateNotifications(List<OfflineItem> items, boolean retainTransientItemsInModel) {
        // False only when the panel is still empty and the update brings nothing to show.
        boolean shouldDisplayList = shouldRefresh(items, retainTransientItemsInModel);
        boolean collaborationIdle = CollaborationManager.getInstance().isIdle();
        // For example, with an empty panel and an empty update, while the manager is idle,
        // collaboration is supported and the network is reachable: the early return is skipped,
        // and refreshContent reaches showCollaborationNotConnected, which shows state 3.
        boolean isOnline = collaborationIdle && isCollaborationConnected() &&
                MstrApplication.getInstance().isNetworkReachable();

        if(shouldDisplayList) {
            showList();
            adapter.applyItems(items, retainTransientItemsInModel);
        }
        else if(!isOnline){
            showState(1);
            refreshVisibility(false);
            return;
        }

        if(isOnline)
            refreshContent();
    }

    /**
     * external callback, resetting the panel and refreshing its notifications.
     *
     * */
    public void startCollaborationAndRefresh() {
        showAtPosition(5);

        // Kept disabled until a list arrives and showList enables it.
        updateClearButton(false);

        // Collaboration is started only when the network is reachable and the manager is idle; the
        // exception view is then hidden so the progress wheel shows instead.
        if(MstrApplication.getInstance().isNetworkReachable() && CollaborationManager.getInstance().isIdle()) {
            ServerConnection serverConnection = MstrApplication.getInstance().getServerInfo();
            com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().startCollaboration(serverConnection);

            exceptionView.setVisibility(View.GONE);
            refreshVisibility(true);
        }

        // Old items are cleared before the refresh request, so stale rows never mix with new ones.
        resetAdapter();
        callback.refreshNotifications();
        callback.notifyListener(true);
    }

    /**
     * Empties the list returned by getItems, then detaches and reattaches the adapter with a new
     * layout manager, so the list restarts from the top with freshly bound rows.
     */
    private void resetAdapter() {
        List<OfflineItem> items = adapter.getItems();
        items.clear();
        adapter.notifyDataSetChanged();

        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    /**
     * Finds the first collaboration notification whose title equals itemId, makes it visible and
     * applies only that item with retain set to true, then re-checks errors; if the manager
     * returns null, it returns before refreshContent.
     */
    public void markItemRead(String itemId) {
        ServerConnection serverConnection = MstrApplication.getInstance().getServerInfo();
        List<OfflineItem> items = new ArrayList<OfflineItem>();

        //Note: getNotifications may return null
        List<Notification2> notifications2 = com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().getNotifications(serverConnection);
        if(notifications2==null)
            return;

        for(Notification2 t: notifications2) {
            if(t.getTitle().equals(itemId)) {
                t.setVisible(true);
                items.add(t);
                // Applied inside the loop, followed by break, so at most one match reaches the
                // adapter.
                adapter.applyItems(items, true);
                break;
            }
        }

        refreshContent();
    }

    public NotificationAdapter getAdapter() {return adapter;}

    @Override
    public int getLayoutResId() {
        return LayoutRes.dossier_notifications_side_panel;
    }

    // =========================================================================
    // Functional Methods on UI
    // =========================================================================
    private boolean shouldRefresh(List<OfflineItem> items, boolean retainTransientItemsInModel) {
        // Filtering happens only while the panel is empty; a panel with items always refreshes, so
        // even an empty update reaches applyItems.
        if (adapter.getItemCount() < 1) {
            //The panel has no items yet, so an empty list does not need a UI update
            if(items==null || items.size()==0) {
                return false;
            }

            // With retain set, an invisible first Notification2 means there is nothing to show
            // yet.
            if(retainTransientItemsInModel && items.get(0) instanceof Notification2)
            {
                boolean newItem2Visible = ((Notification2) items.get(0)).isVisible();
                //If the first new item is not visible, just do nothing to the UI
                if(!newItem2Visible) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Swaps the list for the exception view; type is 1 for empty, 2 for timeout or 3 for server
     * not connected.
     */
    public void showState(int type) {
        updateClearButton(false);
        recyclerView.setVisibility(View.GONE);
        clearAllButton.setVisibility(View.GONE);
        exceptionView.showType(type);
    }

    /**
     * Reverse of showState; updateClearButton still decides whether the button is really enabled.
     */
    public void showList(){
        updateClearButton(true);
        recyclerView.setVisibility(View.VISIBLE);
        clearAllButton.setVisibility(View.VISIBLE);
        exceptionView.setVisibility(View.GONE);
    }

    private void showEmptyOrList() {
        if(adapter.getItemCount() == 0) {
            showState(1);
        }
        else {
            BannerUtils.dismissBannerOptionallyAnimated(container, null, false);
            showList();
        }
    }

    /**
     * Removes collaboration notifications only after asking the server to delete them, which needs
     * the network; other items are always removed. For example, offline with an unread
     * Notification2, a read item and an unread item: the Notification2 stays, two items are
     * removed, the counter drops once and the list shows one row.
     */
    private void clearLocalNotifications() {
        if(adapter==null || adapter.getItems()==null)
            return;

        List<OfflineItem> items = adapter.getItems();
        // Removals are collected first, because removing from items while iterating over it would
        // throw ConcurrentModificationException.
        List<OfflineItem> itemsToRemove = new ArrayList<>();

        for (OfflineItem t : items) {
            boolean shouldRemove = true;
            if (t instanceof Notification2) {
                // delete notifications on Collaboration Server
                if (MstrApplication.getInstance().isNetworkReachable())
                    com.ralrerix.android.collaboration.core.CollaborationManager.getInstance()
                            .deleteNotification((Notification2) t, null);
                else
                    shouldRemove = false;
            }

            if (shouldRemove) {
                // delete local notifications
                itemsToRemove.add(t);
                // Only unread items count toward the unread counter, so only they decrement it.
                if (!t.isRead()) {
                    CollaborationCounter.getInstance().decrementCount();
                }
            }
        }

        items.removeAll(itemsToRemove);
        adapter.notifyDataSetChanged();
        if (items.size() > 0) {
            showList();
        }
        else {
            showState(1);
        }

        // Stored downloads and offline transactions are cleared whatever stayed in the list.
        DownloadNotification.clearAll();
        OfflineTransaction.clearStorage();
    }

    private void refreshVisibility(boolean shouldShow) {
        // Progress needs all three: a reachable network, a request to show it, and collaboration
        // support.
        boolean showProgress = MstrApplication.getInstance().isNetworkReachable() && shouldShow && isCollaborationConnected();
        if(showProgress) {
            //dismiss error banner (no network/collaboration server not connected)
            BannerUtils.dismissBannerOptionallyAnimated(container,null,false);
        }
        progressWheel.setVisibility(showProgress?View.VISIBLE:View.GONE);
    }

    /**
     * Offline, the error banners give way to the list or the empty state; online, a timeout wins
     * over the idle check, and in any other manager state nothing changes.
     */
    private void refreshContent() {
        if(!MstrApplication.getInstance().isNetworkReachable()) {
            //dismiss Retry / Contact admin banner, if there is no notification, show "no notification"
            showEmptyOrList();
            return;
        }

        CollaborationManager manager = CollaborationManager.getInstance();
        if(manager.isTimedOut()) {
            showTimeoutError();
        } else if (manager.isIdle()){
            showCollaborationNotConnected();
        }
    }

    /**
     * With an empty list the timeout is the full state 2; otherwise a banner with Retry is added,
     * but only if one with the same message is not already shown, so repeated calls do not stack
     * banners.
     */
    public void showTimeoutError() {
        refreshVisibility(false);

        // Without collaboration support, no timeout error is shown.
        if (!isCollaborationConnected()) {
            return;
        }

        if (adapter.getItemCount() == 0){
            showState(2);
        }
        else {
            if (!BannerUtils.hasBannerWithMessage(container, StringResourceIds.CONNECTION_TIMEOUT)) {
                BannerUtils.showBanner(activity,
                        container, 0,
                        8,
                        activity.getString(StringResourceIds.CONNECTION_TIMEOUT),
                        activity.getString(StringResourceIds.RETRY),
                        0L, null, null,
                        new BannerUtils.RetryCallback() {
                            @Override
                            public void onRetry() {
                                retryConnection();
                            }
                        });
            }
        }
    }

    /**
     * Called from the exception view and from the timeout banner; when the manager is idle it
     * shows progress and reconnects, otherwise it just restores the list or the empty state.
     */
    void retryConnection() {
        if(CollaborationManager.getInstance().isIdle()){
            refreshVisibility(true);
            CollaborationManager.getInstance().reconnectIfNeeded();
        }
        else {
            if(adapter.getItemCount()==0) {
                showState(1);
            }
            else {
                showList();
            }
        }
    }

    /**
     * Same pattern as showTimeoutError: full state 3 when the list is empty, or a single banner
     * whose action opens the server-down email.
     */
    public void showCollaborationNotConnected() {
        refreshVisibility(false);

        //if collaboration role is not enabled, don't show the error message
        if (!isCollaborationConnected()) {
            return;
        }

        if (adapter.getItemCount() == 0){
            showState(3);
        }
        else {
            if (!BannerUtils.hasBannerWithMessage(container, StringResourceIds.COLLABORATION_SERVER_NOT_CONNECTED_TAP_TO_CONTACT_ADMIN)) {
                BannerUtils.showErrorBannerWithAction(activity,
                        container, 0,
                        activity.getString(StringResourceIds.COLLABORATION_SERVER_NOT_CONNECTED_TAP_TO_CONTACT_ADMIN),
                        new BannerUtils.ActionCallback() {
                            @Override
                            public void onAction() {
                                ErrorEmailHelper.sendServerDownEmail((Context) activity);
                            }
                        }, null);
            }
        }
    }

    /**
     * Both dialog buttons close the dialog, and only the clear-all choice goes on to
     * clearLocalNotifications; the local clearAllButton is the dialog's button and shadows the
     * field.
     */
    public void showClearConfirmDialog() {
        //construct the layout of pop up windows which use to show warning
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View popView = inflater.inflate(LayoutRes.clear_local_notification_warning, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setView(popView);
        final AlertDialog dialog = builder.create();
        TextView keepOnlyMstrButton = popView.findViewById(ViewIds.keep_only_mstr_button);
        TextView clearAllButton = popView.findViewById(ViewIds.clear_all_button);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The dialog is dismissed before the id check, so either choice closes it.
                dialog.dismiss();

                //When keeping only RalreRix notifications is selected, do nothing
                if (id == ViewIds.keep_only_mstr_button) {
                    return;
                }

                clearLocalNotifications();
            }
        };
        keepOnlyMstrButton.setOnClickListener(listener);
        clearAllButton.setOnClickListener(listener);

        dialog.show();
    }
}
