/*
 * Adapts a list of notification rows for a RecyclerView, where each row is a collaboration
 * notification (Notification2), a download notification or an offline transaction result;
 * getViewType picks the kind from the item's runtime class and bindItem sends each kind to its own
 * bind method. The bind methods wire swipe, tap, mark-as-read, delete and confirm controls to
 * handlers that take an adapter position. Those handlers change the shared items list, persist the
 * change through the model's static helpers or CollaborationManager, adjust the unread
 * CollaborationCounter and notify the adapter. New data comes in through applyItems and
 * applyItemsUpdate, which replace the list, insert one item by creation time or drop deleted
 * downloads. The NotificationController receives popup and state callbacks, recyclerView must be
 * attached before updates or clicks arrive, and expandedKeys keeps expanded comments open across
 * rebinds.
 */
package com.ralrerix.android.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.collaboration.DownloadNotification;
import com.ralrerix.android.collaboration.Notification2;
import com.ralrerix.android.collaboration.OfflineItem;
import com.ralrerix.android.collaboration.OfflineTransaction;
import com.ralrerix.android.collaboration.Topic;
import com.ralrerix.android.cache.CollaborationCounter;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.NotificationController;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.collaboration.cache.CollaborationCacheHelper;
import com.ralrerix.android.dossier.error.ErrorMapper;
import com.ralrerix.android.dossier.error.ErrorMessage;
import com.ralrerix.android.dossier.error.ErrorServer;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.dossier.model.DossierManager;
import com.ralrerix.android.dossier.model.DossierNames;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.ui.fragment.DossierDownloadManager;
import com.ralrerix.android.dossier.ui.view.ExpandableTextView;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.ItemDeleteTask;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.request.PdfExportTask;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.share.ShareHelper;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.dialog.DialogFactory;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.RelativeTimeFormatter;
import com.ralrerix.android.utils.StringUtils;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Relies on BaseListAdapter for the items list, the context, CachedViewHolder and the layouts
 * passed in as views. Each row kind is keyed by the int that getViewType returns for it.
 */
public class NotificationAdapter extends BaseListAdapter<OfflineItem> {

    /**
     * Callback contract that ItemDeleteTask reports to when confirmDossier starts it. Each method
     * is implemented by an anonymous listener that updates the confirm controls of the row that
     * was tapped.
     */
    public interface OperationListener {
        void onSuccess();

        /**
         * The boolean picks the handling in confirmDossier: true shows an inline message for 3
         * seconds, false shows a dialog mapped from the exception's server code.
         */
        void onError(boolean allDeleted, InfrastructureException e);

        /**
         * confirmDossier reads only deleted from these counts. A value below 1 is handled exactly
         * like onSuccess.
         */
        void onDeleteFailed(int failed, int accepted, int deleted);
    }

    /**
     * Holds comment ids whose text the user expanded. Recycled rows read it on every bind to
     * restore the expanded or collapsed state, and clearExpanded empties it.
     */
    private HashSet<String> expandedKeys = new HashSet<>();

    /**
     * Set in onAttachedToRecyclerView. blockClicksBriefly, updateItems, insertSorted and
     * closeOtherSwipes use it without a null check, so they require the adapter to be attached.
     */
    private RecyclerView recyclerView;
    /**
     * Gate for deleteItem and markAsRead. blockClicksBriefly turns it off, and a delayed runnable
     * turns it back on.
     */
    private boolean clickEnabled = true;

    /**
     * Receives popup dismissal, suppression, empty-state and reload callbacks from the handlers
     * below. Inside confirmDossier the local OperationListener named listener hides this field, so
     * that code reaches it through NotificationAdapter.this.
     */
    NotificationController listener;


    /**
     * The views array goes unchanged to BaseListAdapter. The controller is stored for the
     * callbacks that follow taps, removals and updates.
     */
    public NotificationAdapter(Activity context, int[] views, NotificationController listener) {
        super(context, views);
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        recyclerView = rv;
    }

    /**
     * Sets clickEnabled to false and posts a runnable that sets it to true 500 ms later on the
     * RecyclerView's handler. A second delete or mark-as-read tap within that window returns at
     * once.
     */
    private void blockClicksBriefly() {
        clickEnabled = false;

        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        }, 500);
    }

    /**
     * Removes the row at position and undoes its unread count. The 500 ms block starts before the
     * bounds check, so even a tap on a stale position blocks the next one. Download and
     * transaction items are persisted with true as the second argument, where markAsRead passes
     * false.
     */
    private void deleteItem(int position) {
        if (!clickEnabled) {
            return;
        }
        blockClicksBriefly();
        // Click listeners capture the position at bind time, and it can be stale after earlier
        // removals. Positions outside the list are ignored here.
        if (position < 0 || position >= items.size()) {
            return;
        }
        OfflineItem item = items.get(position);
        switch (getViewType(position)) {
            case 0:
                // A collaboration notification can only be deleted through CollaborationManager
                // while online. Offline, the method returns before the counter or the list is
                // touched, so the row stays.
                if (!MstrApplication.getInstance().isNetworkReachable()) {
                    return;
                }
                Notification2 notification = (Notification2) item;
                CollaborationManager.getInstance().deleteNotification(notification, null);
                break;
            case 1:
                DownloadNotification downloadNotification = (DownloadNotification) item;
                DownloadNotification.upsert(downloadNotification, true);
                break;
            case 2:
                OfflineTransaction offlineTransaction = (OfflineTransaction) item;
                OfflineTransaction.saveTransaction(offlineTransaction, true);
                break;
        }
        // Only unread items lower the counter. Deleting a read row leaves the unread count as it
        // was.
        if (!item.isRead()) {
            CollaborationCounter.getInstance().decrementCount();
        }
        // The list must shrink before removeAt runs, because removeAt checks items.size() for the
        // empty state and computes the rebind range from the item count.
        items.remove(position);
        removeAt(position);
    }

    /**
     * Marks one row as read without removing it, behind the same 500 ms click gate. Collaboration
     * notifications are passed to CollaborationManager.deliverNotification, while download and
     * transaction items set their read flag here and are persisted with false.
     */
    private void markAsRead(int position) {
        if (!clickEnabled) {
            return;
        }
        blockClicksBriefly();
        if (position < 0 || position >= items.size()) {
            return;
        }
        OfflineItem item = items.get(position);
        switch (getViewType(position)) {
            case 0:
                // Offline, a collaboration notification is left unchanged and the row is not
                // rebound, because this return skips notifyItemChanged.
                if (!MstrApplication.getInstance().isNetworkReachable()) {
                    return;
                }
                Notification2 notification = (Notification2) item;
                CollaborationManager.getInstance().deliverNotification(notification, null);

                break;
            case 1:
                item.setRead(true);
                DownloadNotification downloadNotification = (DownloadNotification) item;
                DownloadNotification.upsert(downloadNotification, false);
                break;
            case 2:
                item.setRead(true);
                OfflineTransaction offlineTransaction = (OfflineTransaction) item;
                OfflineTransaction.saveTransaction(offlineTransaction, false);
                break;
        }
        // Rebinding the row updates the unread marker and hides the mark-as-read button once
        // isRead reports true.
        notifyItemChanged(position);
    }

    /**
     * Opens the target of an offline transaction row. onItemClick calls it only for view type 2,
     * so the cast holds. The item is marked read and rebound before navigation, and the popup is
     * dismissed last, whether or not a link could be opened.
     */
    private void openNotification(final int position) {
        OfflineTransaction notification = (OfflineTransaction) items.get(position);
        notification.setRead(true);
        notifyItemChanged(position);
        OfflineTransaction.saveTransaction(notification, false);
        DossierManager dossiers = LibraryCache.getInstance().getCurrentLibrary();

        // The lookup gives null when there is no current library or no dossier matches the item's
        // dossier and project ids. In that case the URL is built from the transaction itself.
        DossierItem dossier =
            dossiers == null
            ? null
            : dossiers.getItemByKeys(notification.getDossierId(), notification.getProjectId());
        ServerConnection serverConnectionInfo = MstrApplication.getInstance().getServerInfo();
        String url =
            dossier != null
            ? dossier.buildAppUrl(serverConnectionInfo)
            : DossierNames.buildTransactionUrl(notification, false);
        // Inside DocumentViewerActivity the URL is opened in place. Elsewhere it is parsed into a
        // DossierLink and opened with the openRSDOfflineTransactionPopup flag, and an unparsable
        // URL opens nothing.
        if (context instanceof DocumentViewerActivity) {
            ((DocumentViewerActivity) context).openSharedDossier(url);
        } else {
            DossierLink link = DossierLink.parse(url);
            if (link != null) {
                link.open(
                        (FragmentActivity) context,
                        serverConnectionInfo,
                        ImmutableMap.<String, Object>of(
                                "openRSDOfflineTransactionPopup", true),
                        false);
            }
        }
        listener.dismissPopup();
    }

    /**
     * Opens the dossier behind a collaboration notification. The offline test matches the one
     * applyItemAlpha uses to dim rows. For example, offline, actionable and without bookmarks, the
     * method goes on without calling deliverNotification, but offline with bookmarks it returns at
     * once.
     */
    private void openDossier(final int position) {
        Notification2 notification = (Notification2) items.get(position);
        boolean actionable = isActionable(notification);
        boolean networkReachable = MstrApplication.getInstance().isNetworkReachable();
        if (!networkReachable && (!actionable || notification.hasBookmarks())) {
            return;
        }
        // The notification is passed to deliverNotification only when the network is reachable,
        // even if the dossier can still be opened offline.
        if (networkReachable) {
            CollaborationManager.getInstance().deliverNotification(notification, null);
        }
        if (notification.hasTopic()) {
            Topic topic = notification.getTopic();
            // A topic that is missing from the current collaboration session stops the method
            // before dismissPopup, so the popup stays open and nothing is opened.
            if (topic != null && CollaborationManager.getInstance().getCurrentSession().getTopic(topic.getTopicId()) == null) {
                return;
            }
        }
        // Only types 1, 2, 3 and 6 tell the listener and open a URL, this time with no extra
        // parameters and true as the last argument. Any other type only dismisses the popup.
        switch (notification.getType()) {
            case 1:
            case 2:
            case 3:
            case 6:
                listener.onItemAdded(notification);
                ServerConnection serverConnectionInfo = MstrApplication.getInstance().getServerInfo();
                String url = notification.buildUrl(serverConnectionInfo);
                if (context instanceof DocumentViewerActivity) {
                    ((DocumentViewerActivity) context).openSharedDossier(url);
                } else {
                    DossierLink link = DossierLink.parse(url);
                    if (link != null) {
                        link.open(
                                (FragmentActivity) context,
                                serverConnectionInfo,
                                null,
                                true);
                    }
                }

                break;
            default:
                break;
        }
        listener.dismissPopup();
    }

    /**
     * Marks the download read first, which lowers the counter and persists it, then acts on its
     * download status and rebinds the row before closing the popup.
     */
    private void handleDownloadClick(int position) {
        DownloadNotification notification = (DownloadNotification) items.get(position);
        markDownloadRead(position);
        handleDownloadTap(notification);
        notifyItemChanged(position);
        listener.dismissPopup();
    }

    /**
     * Replaces the list or adds one item. A null or empty fresh list returns after the lazy list
     * creation, so an empty refresh never clears rows already shown.
     */
    public void updateItems(List<OfflineItem> freshItems, boolean onlyOneLoaded) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (freshItems == null || freshItems.isEmpty()) {
            return;
        }
        // For a full reload the list is cleared and refilled in place, and the scroll to the top
        // is posted 100 ms later instead of being run right after notifyDataSetChanged.
        if (!onlyOneLoaded) {
            items.clear();
            items.addAll(freshItems);
            notifyDataSetChanged();
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            }, 100);
        } else {
            // With onlyOneLoaded only the first element is used, and it goes in by creation time
            // through insertSorted.
            insertSorted(freshItems.get(0));
        }
    }

    /**
     * Shorthand for applyItemsUpdate when no deletions are being applied.
     */
    public void applyItems(List<OfflineItem> freshItems, boolean onlyOneLoaded) {
        applyItemsUpdate(freshItems, onlyOneLoaded, false);
    }

    /**
     * Works in three modes. onlyDeleted removes matching download rows, onlyOneLoaded merges a
     * single collaboration notification, and anything else is a full reload through updateItems.
     * In deleted mode every fresh element must be a DownloadNotification, because each one is cast
     * without a check.
     */
    public void applyItemsUpdate(List<OfflineItem> freshItems, boolean onlyOneLoaded, boolean onlyDeleted) {
        if (onlyDeleted) {
            for (int i = 0, numFreshItems = freshItems == null ? 0 : freshItems.size(); i < numFreshItems; i++) {
                DownloadNotification freshItem = (DownloadNotification) freshItems.get(i);
                DownloadNotification itemToRemove = null;
                for (int j = 0; j < getItemCount(); j++) {
                    if (items.get(j) instanceof DownloadNotification) {
                        DownloadNotification notification = (DownloadNotification) items.get(j);
                        // Matching uses DownloadNotification.equals. When no row matches,
                        // itemToRemove stays null and removeItem ignores it.
                        if (freshItem.equals(notification)) {
                            itemToRemove = notification;
                            break;
                        }
                    }
                }
                removeItem(itemToRemove);
            }
            return;
        }

        // Only the first fresh element is considered, and it must be a Notification2. Any other
        // type is logged and the update is dropped.
        if (onlyOneLoaded) {
            if (freshItems != null && freshItems.size() > 0) {
                if (!(freshItems.get(0) instanceof Notification2)) {
                    Log.e("NotificationAdapter", "wrong type of notification when loadOneNotification is true");
                    return;
                }

                Notification2 notification2 = (Notification2) freshItems.get(0);
                // comparison of two notifications is done by title
                String title = notification2.getTitle();
                boolean itemExists = false;
                int index = -1;
                for (int i = 0; i < getItemCount(); i++) {
                    // A null title on either side never matches, so a notification without a title
                    // is always treated as new.
                    if (items.get(i).getTitle() != null && title != null && items.get(i).getTitle().equals(title)) {
                        index = i;
                        itemExists = true;
                        break;
                    }
                }
                // A new notification is added only when it is visible. It goes through
                // updateItems, which puts it in by creation time.
                if (!itemExists) {
                    if (notification2.isVisible()) {
                        updateItems(freshItems, onlyOneLoaded);
                    }
                } else {
                    Notification2 oldNotification = (Notification2) items.get(index);
                    // An existing notification that is now invisible is removed. If it was still
                    // unread, the controller gets onActivityStopped before the row goes, and an
                    // emptied list switches the popup to state 1.
                    if (!notification2.isVisible()) {
                        if (!notification2.isRead()){
                            listener.onActivityStopped();
                        }
                        items.remove(index);
                        removeAt(index);
                        if (items.isEmpty()) {
                            listener.getPopup().showState(1);
                        }
                        return;
                    }
                    // A visible existing notification is replaced only when it changes from unread
                    // to read. Other changes to a matched item are not applied.
                    if (!oldNotification.isRead() && notification2.isRead()) {
                        items.set(index, notification2);
                        // Bookmark notifications whose invitation is not yet examined get the new
                        // object in the list but are not rebound here.
                        if (notification2.hasBookmarks() && !notification2.getInvitation().isExamined()) {
                            return;
                        }
                        notifyItemChanged(index);

                    }
                }
            }
        } else {
            updateItems(freshItems, onlyOneLoaded);
        }
    }

    /**
     * Keeps the list newest first. The new item goes before the first existing item that is
     * strictly older, and if none is older it is appended. For example, with times 10, 8, 5,
     * inserting 7 gives index 2, inserting 8 also gives index 2 because equal times are not after,
     * and inserting 12 gives index 0 and scrolls to the top.
     */
    public void insertSorted(OfflineItem insertedItem) {
        if (items.size() != 0) {
            int index = -1;
            for (int i = 0; i < items.size(); i++) {
                if (insertedItem.getCreateTime().after(items.get(i).getCreateTime())) {
                    index = i;
                    break;
                }
            }

            int insertPosition = index == -1 ? items.size() : index;
            items.add(insertPosition, insertedItem);
            notifyItemInserted(insertPosition);
            // Rows from the insertion point on are rebound because their listeners captured the
            // old positions, which have now shifted by one.
            notifyItemRangeChanged(insertPosition, getItemCount() - insertPosition);
            if (index == 0) {
                recyclerView.scrollToPosition(0);
            }
        } else {
            // An empty list has nothing to compare against, so the item is added and the whole set
            // is refreshed.
            items.add(insertedItem);
            notifyDataSetChanged();
        }
    }

    /**
     * The parameter hides the field, so this.items is the backing list. The method clears it,
     * copies the new items in and sets the unread counter to an exact count instead of changing it
     * step by step. For example, three items with two unread set the count to 2, and a null or
     * empty argument leaves the list empty and the count at 0.
     */
    public void replaceItems(List<OfflineItem> items) {
        this.items.clear();
        int count = 0;
        if (items != null && items.size() > 0) {
            this.items.addAll(items);
            for (int i = 0; i < items.size(); i++) {
                OfflineItem item = items.get(i);
                if (!item.isRead()) {
                    count++;
                }
            }
        }
        CollaborationCounter.getInstance().setCount(count);
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so changes made through it skip the adapter's notify calls
     * and counter updates.
     */
    public List<OfflineItem> getItems() {
        return items;
    }


    /**
     * After this, every comment that gets rebound shows collapsed, because isExpanded finds no
     * ids.
     */
    public void clearExpanded() {
        expandedKeys.clear();
    }

    /**
     * DownloadNotification is checked before OfflineTransaction, and every other non-null item,
     * Notification2 included, counts as type 0, which the handlers cast to Notification2. A null
     * slot gives 3, which bindItem and onItemClick do not handle.
     */
    @Override
    public int getViewType(int position) {
        OfflineItem item = items.get(position);
        if (item == null) {
            return 3;
        }
        if (item instanceof DownloadNotification) {
            return 1;
        }
        if (item instanceof OfflineTransaction) {
            return 2;
        }
        return 0;
    }

    //===================== swipe layout ============================================================

    public SwipeLayout.SwipeListener createSwipeListener(final int position) {
        // The listener captures the row position from bind time. Its only action is in
        // onStartOpen, which closes the other visible rows so that one swipe is open at a time,
        // and the other callbacks do nothing.
        return new SwipeLayout.SwipeListener() {
            @Override
            public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
                closeOtherSwipes(position);
            }

            @Override
            public void onOpen(SwipeLayout layout) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int dropEdge, int surfaceLeft) {
            }

            @Override
            public void onClose(SwipeLayout layout) {

            }
        };
    }

    /**
     * Maps each visible adapter position to a child index by its offset from the first visible
     * position. For example, with positions 3 to 6 visible and position 4 opening, children 0, 2
     * and 3 are closed. It requires a LinearLayoutManager and SwipeLayout children.
     */
    private void closeOtherSwipes(int position) {
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItemPosition = llm.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = llm.findLastVisibleItemPosition();
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            SwipeLayout child = (SwipeLayout) recyclerView.getChildAt(i - firstVisibleItemPosition);
            if (i != position) {
                child.close();
            }
        }
    }

    /**
     * setSuppressed(true) is called on the controller before dispatch, even for a null row of type
     * 3, for which nothing else happens.
     */
    public void onItemClick(int position) {
        listener.setSuppressed(true);
        switch (getViewType(position)) {
            case 0:
                openDossier(position);
                break;
            case 1:
                handleDownloadClick(position);
                break;
            case 2:
                openNotification(position);
                break;
        }
    }

    /**
     * Does nothing for a download that is already read, so repeated taps lower the counter, call
     * onActivityStopped and persist only once.
     */
    private void markDownloadRead(int position) {
        DownloadNotification notification = (DownloadNotification) items.get(position);
        if (!notification.isRead()) {
            notification.setRead(true);
            CollaborationCounter.getInstance().decrementCount();
            listener.onActivityStopped();
            DownloadNotification.upsert(notification, false);
        }
    }

    /**
     * Expects the item to be gone from items already. It only tells the adapter and shows the
     * empty state.
     */
    private void removeAt(int position) {
        notifyItemRemoved(position);
        // Rows after a removal shift up while their listeners still hold old positions, so they
        // are rebound. The range starts at the removed position.
        notifyItemRangeChanged(position, getItemCount() - position);
        if (items.size() == 0) {
            listener.getPopup().showState(1);
        }
    }

    /**
     * Binds a collaboration notification row. It first dims the row by reachability, then rewires
     * every control for the current position, fills the author and time, and sets the unread,
     * confirm and swipe state. Last, it styles the comment text and its more/less toggle.
     */
    private void bindDossierItem(final CachedViewHolder cache, final Notification2 item, final int position) {
        applyItemAlpha(cache, item);

        View ivNewFlag = cache.getView(ViewIds.view_unread);
        final SwipeLayout swipeLayout = (SwipeLayout) cache.getView(ViewIds.dossier_notification_item_swipe);
        Button markAsReadBtn = (Button) cache.getView(ViewIds.dossier_notification_item_mark_as_read_button);
        Button deleteBtn = (Button) cache.getView(ViewIds.dossier_notification_item_delete_button);
        TextView commentTime = (TextView) cache.getView(ViewIds.dossier_notification_commnet_time);

        final ExpandableTextView commentDetailText = (ExpandableTextView) cache.getView(ViewIds.dossier_notification_commnet_detail_text);
        View authorImageLayout = cache.getView(ViewIds.dossier_notification_author_image_layout);
        TextView itvPrivilegeLock = (TextView) cache.getView(ViewIds.itv_privilege_lock);

        final Button confirmBtn = (Button) cache.getView(ViewIds.dossier_notification_confirm_button);
        final Button ignoreBtn = (Button) cache.getView(ViewIds.dossier_notification_ignore_button);

        // The tag holds the swipe listener added on the previous bind. Removing it before adding a
        // new one that captures the current position stops a recycled row from piling up listeners
        // with stale positions.
        swipeLayout.removeSwipeListener((SwipeLayout.SwipeListener) swipeLayout.getTag());
        swipeLayout.setTag(createSwipeListener(position));
        swipeLayout.addSwipeListener((SwipeLayout.SwipeListener) swipeLayout.getTag());
        swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(position);
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteItem(position);
            }
        });
        markAsReadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swipeLayout.close();
                markAsRead(position);
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDossier(position, view, cache);
            }
        });
        // Ignore and delete both call deleteItem, so ignoring an invitation removes the row under
        // the same click gate.
        ignoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteItem(position);
            }
        });

        bindCommentAuthor(item, cache);
        commentTime.setText(RelativeTimeFormatter.formatRelativeTime(item.getCreateTime(), context));

        // The unread marker turns INVISIBLE so its space is kept, while the mark-as-read button
        // turns GONE.
        boolean isUnread = !item.isRead();
        boolean showComment = hasDetailText(item);
        commentDetailText.setVisibility(showComment ? View.VISIBLE : View.GONE);
        ivNewFlag.setVisibility(isUnread ? View.VISIBLE : View.INVISIBLE);
        markAsReadBtn.setVisibility(isUnread ? View.VISIBLE : View.GONE);

        // The confirm button's label records whether the dossier was already in the library.
        // confirmDossier later compares that label to the add-to-library text to decide whether to
        // ask for a reload.
        boolean confirmNeeded = needsConfirmation(item);
        confirmBtn.setVisibility(confirmNeeded ? View.VISIBLE : View.GONE);
        ignoreBtn.setVisibility(confirmNeeded ? View.VISIBLE : View.GONE);

        if (confirmNeeded) {
            if (isAccessible(item.getDossier())) {
                confirmBtn.setText(StringResourceIds.NOTIFICATION_ACCEPT);
            } else {
                confirmBtn.setText(StringResourceIds.NOTIFICATION_ADD_TO_LIBRARY);
            }
        }

        // Uses the CollaborationManager from the cache package, not the imported one. Swiping is
        // enabled only when that manager is connectable and not idle. For example, connectable and
        // idle gives false, and connectable and not idle gives true.
        swipeLayout.setSwipeEnabled(
                !com.ralrerix.android.cache.CollaborationManager.getInstance().isConnectable()
                || com.ralrerix.android.cache.CollaborationManager.getInstance().isIdle()
                ? false
                : true);

        // Without an active user the tag is just "@". It goes to highlightRegex as the pattern to
        // emphasize in the message.
        User activeUser = SessionUtils.getActiveUser();
        String userDisplayNameTag = "@" + (activeUser == null ? "" : activeUser.getDisplayName());
        boolean privilegeManagerEnabled = PrivilegeManager.getInstance().isEnabled();
        // With the privilege manager enabled, the author image shows and the lock icon is hidden.
        // When it is disabled, the image is made INVISIBLE and the lock shows.
        authorImageLayout.setVisibility(privilegeManagerEnabled ? View.VISIBLE : View.INVISIBLE);
        itvPrivilegeLock.setVisibility(privilegeManagerEnabled ? View.GONE : View.VISIBLE);
        if (hasDetailText(item)) {
            SpannableString highlightedMessage = StyleUtils.highlightRegex(
                item.getMessageText(),
                userDisplayNameTag,
                context.getResources().getColor(ColorRes.color_primary_text),
                context.getResources().getColor(ColorRes.color_primary_theme_20percent),
                StyleUtils.dpToPx(context, 2),
                Typeface.create(context.getResources().getString(StringResourceIds.font_family_medium), Typeface.NORMAL));
            // The view gets the plain string form of the highlighted message, and the line
            // estimate runs on the string that buildSpannable produces from it.
            commentDetailText.setModel(item, 2);
            commentDetailText.setTextForContent(highlightedMessage.toString());
            String displayItem = commentDetailText.buildSpannable(highlightedMessage.toString()).toString();
            // The toggle appears only when the estimate passes 2 lines. For example, a
            // 72-character string estimates 3 and shows it, while 71 characters estimates 2 and
            // hides it.
            boolean needExpandOrCollapse = estimateLineCount(displayItem) > 2;

            if (needExpandOrCollapse) {

                commentDetailText.getMoreLess().setVisibility(View.VISIBLE);
                // The expanded state comes from expandedKeys by comment id, so a recycled row does
                // not keep the previous comment's state.
                if (isExpanded(item.getComment().getCommentId())) {
                    showExpanded(commentDetailText);
                } else {
                    showCollapsed(commentDetailText);
                }

                commentDetailText.getMoreLess().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The toggle reads the rendered line count, not expandedKeys. Content
                        // showing more than 2 lines counts as expanded and is collapsed and
                        // forgotten, and otherwise it is expanded and its id is recorded.
                        if (commentDetailText.getContent().getLineCount() > 2) {
                            collapseComment(item.getComment().getCommentId());
                            showCollapsed(commentDetailText);
                        } else {
                            expandedKeys.add(item.getComment().getCommentId());
                            showExpanded(commentDetailText);
                        }
                    }
                });
            } else {
                commentDetailText.getMoreLess().setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null or empty id is never treated as expanded, so comments without ids always bind
     * collapsed.
     */
    private boolean isExpanded(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        return expandedKeys.contains(id);
    }

    /**
     * Integer division rounds down. For example, 47 characters give 1 and 48 give 2, so the
     * more/less toggle needs at least 72 characters.
     */
    private int estimateLineCount(String text) {
        // rough estimate at 24 characters per line
        return text.length() / 24;
    }

    /**
     * An empty id is ignored, and removing an id that is not in the set changes nothing.
     */
    private void collapseComment(String id) {
        if (TextUtils.isEmpty(id) || expandedKeys == null) {
            return;
        }
        if (expandedKeys.contains(id)) {
            expandedKeys.remove(id);
        }
    }

    /**
     * Builds the author line. Topic notifications use bindPrivateChannelText instead. Otherwise
     * the title gets " / " and the object name added for type 1 in a collaborative project. A
     * missing author or initials, while online, starts a background lookup, and any other case
     * formats the text at once.
     */
    private void bindCommentAuthor(final Notification2 item, CachedViewHolder cache) {
        if (item.hasTopic()) {
            bindPrivateChannelText(item, cache);
            return;
        }
        String author = item.getAuthorName();
        String initials = item.getShortName();

        final TextView userDefaultImageView = (TextView) cache.getView(ViewIds.dossier_notification_user_default_image);
        final TextView userProfileTextView = (TextView) cache.getView(ViewIds.dossier_notification_user_profile_text);
        final TextView authorNameView = (TextView) cache.getView(ViewIds.dossier_notification_comment_author_name);

        String displayTitle = item.getDisplayTitle();

        if (CollaborationManager.getInstance().isCurrentProjectCollaborative() && item.getType() == 1) {
            String objectTitle = item.getDisplayName();
            if (!TextUtils.isEmpty(objectTitle)) {
                displayTitle += " / " + objectTitle;
            }
        }
        final String messageText = displayTitle;

        boolean isNetworkReachable = MstrApplication.getInstance().isNetworkReachable();
        // Offline, a missing author or initials takes the direct branch below, so the template is
        // filled with whatever author value the item holds.
        if ((TextUtils.isEmpty(author) || TextUtils.isEmpty(initials)) && isNetworkReachable) {
            TaskExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        // The user lookup runs on TaskExecutor, off the UI thread. Only the view
                        // updates are posted back with UiThread.runOnUiThread.
                        final User cachedUser = LibraryCache.getInstance().getCurrentState().getUser(item.getTargetId());
                        UiThread.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A found user fills the mention template with their display name
                                // and the title. The name and initials are stored on the item, so
                                // the next bind of this item takes the direct branch. With no user
                                // found, the default image shows.
                                if (cachedUser != null) {
                                    String displayName = cachedUser.getDisplayName();
                                    String initials = cachedUser.getInitials();
                                    String text = String.format(
                                        context.getResources().getString(StringResourceIds.MENTIONED_YOU_ON_FOR_ANDROID_VERSION),
                                        displayName,
                                        messageText);
                                    CharSequence boldText = StyleUtils.boldSubstrings(displayName, text, messageText);
                                    authorNameView.setText(boldText, TextView.BufferType.SPANNABLE);
                                    item.setAuthorName(displayName);
                                    item.setShortName(initials);
                                    userDefaultImageView.setVisibility(TextUtils.isEmpty(initials) ? View.VISIBLE : View.GONE);
                                    userProfileTextView.setVisibility(
                                        TextUtils.isEmpty(initials) ? View.GONE : View.VISIBLE);
                                    userProfileTextView.setText(initials);
                                } else {
                                    userDefaultImageView.setVisibility(View.VISIBLE);
                                    userProfileTextView.setVisibility(View.GONE);
                                }
                            }
                        });
                        // The found name and initials are also written into the item's values and
                        // saved through CollaborationCacheHelper under the current server key.
                        // This still runs on the background thread, after the UI update has been
                        // posted.
                        if (cachedUser != null) {
                            item.putValue("commentAuthorName", cachedUser.getDisplayName());
                            item.putValue("commentShortName", cachedUser.getInitials());
                            CollaborationCacheHelper.saveFeedback(
                                    MstrApplication.getInstance().getServerInfo().computeKey(),
                                    item);
                        }
                    }
                });
        } else {
            // Bookmark notifications use ScreenUtils' description. Otherwise type 1 uses the
            // mention template and every other type uses the invitation template, each filled with
            // the author and the title.
            String messageOrInviteText = item.hasBookmarks() ?
                ScreenUtils.describeNotification(context, item) :
                String.format(
                    context.getResources().getString(
                           (item.getType() == 1) ?
                               StringResourceIds.MENTIONED_YOU_ON_FOR_ANDROID_VERSION :
                               StringResourceIds.YOU_ARE_INVITED_TO_X_),
                        author,
                        messageText);
            CharSequence boldText = StyleUtils.boldSubstrings(author, messageOrInviteText, messageText);
            authorNameView.setText(boldText, TextView.BufferType.SPANNABLE);
            userProfileTextView.setText(initials);
            // Empty initials show the default image and hide the initials text. Otherwise the
            // reverse.
            userDefaultImageView.setVisibility(TextUtils.isEmpty(initials) ? View.VISIBLE : View.GONE);
            userProfileTextView.setVisibility(TextUtils.isEmpty(initials) ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Builds the label for topic notifications from three strings: privateChannelName is
     * emphasized first, message is the full text and dossierName is emphasized second. Each branch
     * reassigns them to pick what is emphasized, and an untitled topic blanks privateChannelName
     * so only the dossier name stands out. The item must have a topic.
     */
    @SuppressLint({"StringFormatMatches", "ResourceAsColor"})
    private void bindPrivateChannelText(Notification2 item, CachedViewHolder cache) {
        String dossierName = "";
        String privateChannelName = "";
        String userDisplayName = "";
        String message = "";
        boolean isPrivateChannelUntitled = item.getTopic().isUntitled();

        final TextView userDefaultImageView = (TextView) cache.getView(ViewIds.dossier_notification_user_default_image);
        final TextView userProfileTextView = (TextView) cache.getView(ViewIds.dossier_notification_user_profile_text);
        final TextView authorNameView = (TextView) cache.getView(ViewIds.dossier_notification_comment_author_name);

        SessionUtils userInfoManager = LibraryCache.getInstance().getCurrentState();
        dossierName = item.getDossierName();
        // An empty dossier name falls back to the default-name resource, which is passed through
        // String.format with no arguments.
        if (TextUtils.isEmpty(dossierName)) {
            dossierName = String.format(
                    context.getResources().getString(
                            StringResourceIds.COLLAB_NOTIFICATION_DOSSIER_DEFAULT_NAME));
        }
        privateChannelName = item.getTopic().getDisplayName();
        switch (item.getType()) {
            case 3:
                Topic topic = item.getTopic();
                String ownerName = topic.getOwnerName();
                // A topic with a single member uses the owner's name both in the message and as
                // the first emphasized part.
                if (topic.getMembers().size() == 1) {
                    privateChannelName = ownerName;
                    message = String.format(
                            context.getResources().getString(
                                    StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_ONE_MEMBER_JOIN),
                              ownerName,
                              dossierName);
                } else if (!isPrivateChannelUntitled) {
                    message = String.format(
                            context.getResources().getString(
                                    StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_JOIN),
                            privateChannelName, dossierName);
                } else {
                    privateChannelName = "";
                    message = String.format(
                            context.getResources().getString(
                                    StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_JOIN),
                            dossierName);
                }
                break;
            case 1:
                userDisplayName = item.getAuthorName();
                if (!isPrivateChannelUntitled) {
                    message = String.format(context.getResources().getString(
                           StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_COMMENT),
                            userDisplayName, privateChannelName, dossierName);
                    // For a titled topic the emphasized pair becomes the author and the channel
                    // name, because dossierName now holds the channel name. An untitled topic
                    // keeps the author and the dossier name.
                    dossierName = privateChannelName;
                } else {
                    message = String.format(context.getResources().getString(
                            StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_COMMENT_DEFAULT),
                            userDisplayName, dossierName);
                }
                // the comment author is highlighted first
                privateChannelName = userDisplayName;
                break;
            // Types 4 and 5 share one pattern. A titled topic fills channel and dossier into its
            // template, and an untitled topic fills only the dossier into the default-name
            // variant.
            case 4:
                if (!isPrivateChannelUntitled) {
                    message = String.format(
                            context.getResources().getString(
                                    StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_LEAVE),
                            privateChannelName, dossierName);
                } else {
                    privateChannelName = "";
                    message = String.format(
                            context.getResources().getString(
                                    StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_LEAVE),
                            dossierName);
                }
                break;
            case 5:
                if (!isPrivateChannelUntitled) {
                    message = String.format(
                            context.getResources().getString(
                                    StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_DELETE),
                            privateChannelName, dossierName);
                } else {
                    privateChannelName = "";
                    message = String.format(
                            context.getResources().getString(
                                    StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_DELETE),
                            dossierName);
                }
                break;
            case 6:
                // The count decides between templates: above 1 uses the plural form with the count
                // as its first argument, and 1 or less uses the singular form. For example, a
                // titled, unmuted topic with 3 unread fills NEW_MESSAGES with 3, the channel and
                // the dossier.
                int unexaminedMessageNumber = item.getUnexaminedCount();
                // Muted private channel notification
                if (item.getTopic().isMutedBy(userInfoManager.getCurrentUserInfo().getUserId())) {
                    if (unexaminedMessageNumber > 1) {
                        if (!isPrivateChannelUntitled) {
                            message = String.format(
                                    context.getResources().getString(
                                            StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_MUTED_NEW_MESSAGES),
                                    unexaminedMessageNumber,
                                    privateChannelName, dossierName);
                        } else {
                            privateChannelName = "";
                            message = String.format(
                                    context.getResources().getString(
                                            StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_MUTED_NEW_MESSAGES),
                                    unexaminedMessageNumber, dossierName);
                        }
                    } else {
                        if (!isPrivateChannelUntitled) {
                            message = String.format(
                                    context.getResources().getString(
                                            StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_MUTED_NEW_MESSAGE),
                                    privateChannelName, dossierName);
                        } else {
                            privateChannelName = "";
                            message = String.format(
                                    context.getResources().getString(
                                            StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_MUTED_NEW_MESSAGE),
                                    dossierName);
                        }
                    }
                    break;
                }
                if (unexaminedMessageNumber > 1) {
                    if (!isPrivateChannelUntitled) {
                        message = String.format(
                                context.getResources().getString(
                                        StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_NEW_MESSAGES),
                                unexaminedMessageNumber, privateChannelName, dossierName);
                    } else {
                        privateChannelName = "";
                        message = String.format(
                                context.getResources().getString(
                                        StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_NEW_MESSAGES),
                                unexaminedMessageNumber, dossierName);
                    }
                } else {
                    if (!isPrivateChannelUntitled) {
                        message = String.format(
                                context.getResources().getString(
                                        StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_NEW_MESSAGE),
                                privateChannelName, dossierName);
                    } else {
                        privateChannelName = "";
                        message = String.format(
                                context.getResources().getString(
                                        StringResourceIds.COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_NEW_MESSAGE),
                                dossierName);
                    }
                }
                break;
            default:
                // Any other type leaves message empty, so the label comes out blank after the log
                // line.
                MstrLog.fine("Notification type: " + item.getType() + " is not private channel related notification");
                break;
        }
        // The default image view gets the topic glyph, a 14sp size, the popover color and a circle
        // background, and the initials view is hidden.
        CharSequence boldText = StyleUtils.boldSubstrings(privateChannelName, message, dossierName);
        authorNameView.setText(boldText, TextView.BufferType.SPANNABLE);
        userDefaultImageView.setVisibility(View.VISIBLE);
        userDefaultImageView.setText(StringResourceIds.private_channel_user_info_icon_text);
        userDefaultImageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        userDefaultImageView.setTextColor(context.getResources().getColor(ColorRes.color_primary_popover));
        userDefaultImageView.setBackground(context.getDrawable(DrawableIds.discussion_group_circle_shape));
        userProfileTextView.setVisibility(View.GONE);
    }

    /**
     * A null notification or dossier gives false. With view media 0, the notification counts as
     * actionable if either access check passes. Otherwise a single check runs, using the dossier's
     * canBeViewed value as its flag.
     */
    private boolean isActionable(Notification2 notification) {
        DossierItem dossier = notification != null ? notification.getDossier() : null;
        if (dossier != null) {
            Project project = dossier.getProjectObject();
            String projectId = dossier.getTargetID();
            String libraryId = notification.getPageKey();
            if (dossier.getViewMedia() == 0) {
                return DossierItem.checkAccess(project, projectId, libraryId, false) ||
                    DossierItem.checkAccess(project, projectId, libraryId, true);
            }
            return DossierItem.checkAccess(project, projectId, libraryId, dossier.canBeViewed());
        }
        return false;
    }

    /**
     * Decides only the confirm button's label, by whether LibraryCache already holds the dossier.
     */
    private boolean isAccessible(DossierItem dossier) {
        return LibraryCache.getInstance().isInLibrary(dossier);
    }

    /**
     * True only for type 2 notifications whose invitation has a bookmark list and is not yet
     * examined. Once confirmDossier marks it examined, the confirm and ignore buttons disappear on
     * the next bind.
     */
    private boolean needsConfirmation(Notification2 item) {
        return item.getType() == 2 &&
            item.getInvitation() != null &&
            item.getInvitation().hasBookmarkList() &&
            !item.getInvitation().isExamined();
    }

    /**
     * Type 1 always shows the detail text, even when its message is empty. Type 2 shows it only
     * when the invitation has a non-blank message, and every other type hides it.
     */
    private boolean hasDetailText(Notification2 item) {
        if (item.getType() == 1) {
            return true;
        }
        boolean hasPublishedComment = item.getType() == 2 &&
            item.getInvitation() != null &&
            !StringUtils.isNullOrBlank(item.getInvitation().getMessage());
        return hasPublishedComment;
    }

    /**
     * Uses the same offline test as openDossier, so a dimmed row at 0.4 alpha is also disabled.
     * Confirm and ignore are dimmed only when offline with bookmarks, and are set back to full and
     * enabled otherwise because holders are recycled.
     */
    private void applyItemAlpha(CachedViewHolder cache, Notification2 item) {
        boolean networkReachable = MstrApplication.getInstance().isNetworkReachable();
        boolean actionable = isActionable(item);
        boolean shouldBeDisabled = !networkReachable && (
            !actionable || item.hasBookmarks());
        float alpha = shouldBeDisabled ? 0.4f : 1.0f;
        cache.getView(ViewIds.dossier_notification_user_default_image).setAlpha(alpha);
        cache.getView(ViewIds.dossier_notification_comment_author_name).setAlpha(alpha);
        cache.getView(ViewIds.dossier_notification_commnet_time).setAlpha(alpha);
        cache.getView(ViewIds.dossier_notification_commnet_detail_text).setAlpha(alpha);
        cache.getView(ViewIds.dossier_notification_surface_view).setAlpha(alpha);
        cache.getView(ViewIds.dossier_notification_surface_view).setEnabled(!shouldBeDisabled);
        cache.itemView.setEnabled(!shouldBeDisabled);
        if (!networkReachable && item.hasBookmarks()) {
            cache.getView(ViewIds.dossier_notification_confirm_button).setAlpha(0.4f);
            cache.getView(ViewIds.dossier_notification_ignore_button).setAlpha(0.4f);
            cache.getView(ViewIds.dossier_notification_confirm_button).setEnabled(false);
            cache.getView(ViewIds.dossier_notification_ignore_button).setEnabled(false);
        } else {
            cache.getView(ViewIds.dossier_notification_confirm_button).setAlpha(1.0f);
            cache.getView(ViewIds.dossier_notification_ignore_button).setAlpha(1.0f);
            cache.getView(ViewIds.dossier_notification_confirm_button).setEnabled(true);
            cache.getView(ViewIds.dossier_notification_ignore_button).setEnabled(true);
        }
    }

    /**
     * Removes one item at a time, without the remainder of the data set being affected: No need to
     * call {@code notifyDataSetChanged()}.
     *
     * @param itemToRemove Item to remove from the adapter's backing store.
     */
    private void removeItem(OfflineItem itemToRemove) {
        if (itemToRemove == null || !items.contains(itemToRemove)) {
            return;
        }
        // The index is read before removal so removeAt gets the slot the item held.
        int position = items.indexOf(itemToRemove);
        items.remove(itemToRemove);
        // Only an unread item lowers the counter and calls onActivityStopped, the same as the
        // single-notification removal in applyItemsUpdate.
        if (!itemToRemove.isRead()) {
            CollaborationCounter.getInstance().decrementCount();
            listener.onActivityStopped();
        }
        removeAt(position);
        if (items.isEmpty()) {
            listener.getPopup().showState(1);
        }
    }

    /**
     * Reads from the list passed in, not from the field. View type 3 matches no case, so a null
     * row is left as the holder last showed it.
     */
    @Override
    public void bindItem(CachedViewHolder cache, List<OfflineItem> items, final int position, int byViewType) {
        switch (byViewType) {
            case 0:
                bindDossierItem(cache, (Notification2) items.get(position), position);
                break;
            case 1:
                DownloadNotification notification = (DownloadNotification) items.get(position);
                bindDownloadItem(cache, notification, position);
                break;
            case 2:
                bindTransactionItem(cache, (OfflineTransaction) items.get(position), position);
                break;
        }
    }

    /**
     * Binds a download row with the same swipe and listener rewiring as bindDossierItem. Tapping
     * the surface with status 2 shows an error dialog. Any other status marks the download read
     * and dismisses the popup with its format, while tapping the icon goes through onItemClick.
     */
    private void bindDownloadItem(final CachedViewHolder cache, final DownloadNotification notification, final int position) {
        View ivNewFlag = cache.getView(ViewIds.view_unread);
        TextView timeInfo = (TextView) cache.getView(ViewIds.mstr_download_time_info);
        final SwipeLayout swipeLayout = (SwipeLayout) cache.getView(ViewIds.dossier_notification_mstr_download_swipe);
        Button markAsReadBtn = (Button) cache.getView(ViewIds.dossier_notification_mstr_download_mark_as_read_button);
        Button deleteBtn = (Button) cache.getView(ViewIds.dossier_notification_mstr_download_delete_button);
        TextView downloadIcon = (IconFontTextView) cache.getView(ViewIds.mstr_download_icon);

        swipeLayout.removeSwipeListener((SwipeLayout.SwipeListener) swipeLayout.getTag());
        swipeLayout.setTag(createSwipeListener(position));
        swipeLayout.addSwipeListener((SwipeLayout.SwipeListener) swipeLayout.getTag());
        // The surface is disabled while the status is 1, so its click listener does not fire then.
        swipeLayout.getSurfaceView().setEnabled(notification.getDownloadStatus() != 1);
        swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (notification.getDownloadStatus()) {
                    case 2:
                        // The error dialog needs a Project, built here from an empty JSONObject
                        // and the current server info. The exception carries the status code,
                        // error code and message stored on the notification.
                        Project project = new Project(new JSONObject(), MstrApplication.getInstance().getServerInfo(), 0);
                        InfrastructureException exception = new InfrastructureException(
                                project,
                                MstrApplication.getInstance().getServerInfo(),
                                notification.getStatusCode(),
                                notification.getErrorCode(),
                                notification.getErrorMessage());
                        DossierDownloadManager.getInstance().showErrorDialog(exception, context);
                        break;
                    default:
                        listener.setSuppressed(true);
                        markDownloadRead(position);
                        listener.dismissWithAction(notification.getDownloadFormat());
                        break;
                }
            }
        });
        downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(position);
            }
        });
        markAsReadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swipeLayout.close();
                markAsRead(position);
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteItem(position);
            }
        });
        // Read state drives two controls: the unread marker is made INVISIBLE and the mark-as-read
        // button GONE.
        ivNewFlag.setVisibility(notification.isRead() ? View.INVISIBLE : View.VISIBLE);
        timeInfo.setText(RelativeTimeFormatter.formatRelativeTime(notification.getCreateTime(), context));
        bindDownloadText(notification, cache);
        markAsReadBtn.setVisibility(notification.isRead() ? View.GONE : View.VISIBLE);
    }

    /**
     * Each bind first hides the error detail, progress circle, arrow and icon, so a recycled row
     * shows only what the current status turns back on. The format match on "PDF" is
     * case-sensitive and picks the PDF or other resource in every branch. Status 0, or any value
     * not listed, leaves the label blank.
     */
    public void bindDownloadText(final DownloadNotification notification, CachedViewHolder cache) {
        TextView fileInfo = (TextView) cache.getView(ViewIds.mstr_download_file_info);
        boolean isPdfFormat = notification.getDownloadFormat().equals("PDF");
        String messageText = "";
        String downloadNotification = notification.getDossierName();
        ProgressBar progressCircle = (ProgressBar) cache.getView(ViewIds.mstr_download_progress_circle);
        TextView downloadArrow = (IconFontTextView) cache.getView(ViewIds.mstr_download_progress_arrow);
        TextView downloadIcon = (IconFontTextView) cache.getView(ViewIds.mstr_download_icon);
        TextView errorDetail = (TextView) cache.getView(ViewIds.errorDetail);
        errorDetail.setVisibility(View.GONE);

        progressCircle.setVisibility(View.GONE);
        downloadArrow.setVisibility(View.GONE);
        downloadIcon.setVisibility(View.GONE);

        switch (notification.getDownloadStatus()) {
            case 0:
                break;
            case 1:
                final boolean networkReachable = MstrApplication.getInstance().isNetworkReachable();
                // For status 1, being offline switches both the template and the controls to the
                // failure set, with icon, arrow and error detail shown. Being online uses the
                // in-progress template with only the progress circle.
                int inProgressMessageRes = !networkReachable ? (isPdfFormat ? StringResourceIds.DOWNLOAD_FAIL_FILE_INFO_PDF : StringResourceIds.DOWNLOAD_FAIL_FILE_INFO_MSTR) :
                        isPdfFormat ? StringResourceIds.DOWNLOAD_INPROGRESS_FILE_INFO_PDF : StringResourceIds.DOWNLOAD_INPROGRESS_FILE_INFO_MSTR;
                messageText = String.format(
                        context.getResources().getString(
                                inProgressMessageRes),
                        downloadNotification);
                progressCircle.setVisibility(!networkReachable ? View.GONE : View.VISIBLE);
                if (!networkReachable) {
                    bindDownloadIcon(cache, false, isPdfFormat);
                    downloadArrow.setVisibility(View.VISIBLE);
                    errorDetail.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                // Status 4 is the only case that passes true to bindDownloadIcon, which gives the
                // share glyph and the theme color.
                bindDownloadIcon(cache, true, isPdfFormat);
                messageText = String.format(
                    context.getResources().getString(isPdfFormat
                        ? StringResourceIds.DOWNLOAD_SUCCESS_FILE_INFO_PDF
                        : StringResourceIds.DOWNLOAD_SUCCESS_FILE_INFO_MSTR),
                    downloadNotification);
                break;
            case 2:
            case 3:
                progressCircle.setVisibility(View.GONE);
                bindDownloadIcon(cache, false, isPdfFormat);
                downloadArrow.setVisibility(View.VISIBLE);
                errorDetail.setVisibility(View.VISIBLE);
                messageText = String.format(
                        context.getResources().getString(isPdfFormat
                                ? StringResourceIds.DOWNLOAD_FAIL_FILE_INFO_PDF
                                : StringResourceIds.DOWNLOAD_FAIL_FILE_INFO_MSTR), downloadNotification);
                break;
        }

        // The dossier name is emphasized within the message, and an empty string is passed as the
        // second part.
        CharSequence boldText = StyleUtils.boldSubstrings(downloadNotification, messageText, "");
        fileInfo.setText(boldText, TextView.BufferType.SPANNABLE);
    }

    /**
     * Shows the icon and picks its glyph and color: the share glyph with the theme color, or a PDF
     * or other-file glyph with the secondary text color. getDimension returns pixels, so the size
     * is set in COMPLEX_UNIT_PX.
     */
    private void bindDownloadIcon(CachedViewHolder cache, boolean shareSuccess, boolean isPdfFormat) {
        TextView downloadIcon = (IconFontTextView) cache.getView(ViewIds.mstr_download_icon);
        downloadIcon.setVisibility(View.VISIBLE);
        String iconText = context.getResources()
            .getString(
                shareSuccess
                    ? StringResourceIds.share_icon
                    : isPdfFormat
                        ? StringResourceIds.dossier_export_pdf_file
                        : StringResourceIds.dossier_share_mstr_file);
        downloadIcon.setText(iconText);
        downloadIcon.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.getResources().getDimension(DimenRes.notification_default_text_size));
        downloadIcon.setTextColor(
            context.getResources().getColor(shareSuccess ? ColorRes.color_primary_theme : ColorRes.color_secondary_text));
    }

    /**
     * Statuses 4 and 0 open the exported file, and 2 and 3 do nothing. Status 1 becomes 3, and the
     * active export is looked up by dossier id followed by format, for example dossier D1 with PDF
     * gives key D1PDF.
     */
    private void handleDownloadTap(DownloadNotification notification) {
        switch (notification.getDownloadStatus()) {
            case 4:
            case 0:
                openDownloadedFile(notification);
                break;
            case 1:
                notification.setDownloadStatus(3);
                String key = notification.getDossierId() + notification.getDownloadFormat();
                PdfExportTask task = PdfExportTask.activeExports.get(key);
                // A running export is cancelled. If none is registered under the key, the status
                // change is persisted here.
                if (task != null) {
                    task.cancel();
                } else {
                    DownloadNotification.upsert(notification, false);
                }
                break;
            case 2:
            case 3:
                break;
        }
    }

    /**
     * Builds a DossierItem with only its target id, project id and name set, which is what
     * ShareHelper gets along with the format. The read flag is then set and persisted, and the
     * counter is not changed here.
     */
    private void openDownloadedFile(DownloadNotification notification) {
        DossierItem dossier = new DossierItem();
        dossier.setTargetID(notification.getDossierId());
        dossier.setProjectID(notification.getProjectId());
        dossier.setName(notification.getDossierName());
        ShareHelper.openExportedFile((Activity) context, notification.getDownloadFormat(), dossier);
        notification.setRead(true);
        DownloadNotification.upsert(notification, false);
    }

    /**
     * The holder's root view must be a SwipeLayout. Listeners are rewired before the library
     * check, so they stay current even when the early return skips the text fields.
     */
    private void bindTransactionItem(final CachedViewHolder cache, final OfflineTransaction item, final int position) {
        TextView dossierName = (TextView) cache.getView(ViewIds.transaction_notification_dossier_name);
        TextView succeedMessage = (TextView) cache.getView(ViewIds.succeed_message);
        TextView failMessage = (TextView) cache.getView(ViewIds.fail_message);
        View succeedMessageLayout = cache.getView(ViewIds.succeed_message_layout);
        View failMessageLayout = cache.getView(ViewIds.fail_message_layout);
        TextView finishTime = (TextView) cache.getView(ViewIds.submit_finish_time);
        final Button markAsReadBtn = (Button) cache.getView(ViewIds.dossier_notification_item_mark_as_read_button);
        final Button deleteBtn = (Button) cache.getView(ViewIds.dossier_notification_item_delete_button);
        View ivNewFlag = cache.getView(ViewIds.view_unread);

        SwipeLayout swipeLayout = (SwipeLayout) cache.view;
        swipeLayout.removeSwipeListener((SwipeLayout.SwipeListener) swipeLayout.getTag());
        swipeLayout.setTag(createSwipeListener(position));
        swipeLayout.addSwipeListener((SwipeLayout.SwipeListener) swipeLayout.getTag());
        ((SwipeLayout) cache.view).getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(position);
            }
        });
        markAsReadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SwipeLayout) cache.view).close();
                markAsRead(position);
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteItem(position);
            }
        });

        // With no current library outside standalone mode, the name, counts, time and read
        // controls are not updated on this bind.
        if (LibraryCache.getInstance().getCurrentLibrary() == null && !MstrApplication.isStandalone()) {
            return;
        }

        if (item != null) {
            dossierName.setText(item.getDocumentName());
            int succeedCount = item.getSuccessCount();
            int failCount = item.getFailureCount();
            // Each message appears only for a positive count. For example, 3 successes and 0
            // failures show only the success line, filled with 3.
            succeedMessageLayout.setVisibility(succeedCount > 0 ? View.VISIBLE : View.GONE);
            succeedMessage.setText(succeedCount > 0 ?
                String.format(MstrApplication.getInstance().getApplicationContext().getString(StringResourceIds.SUCCEED_TO_SUBMIT_X_TRANSACTIONS), succeedCount) : "");
            failMessageLayout.setVisibility(failCount > 0 ? View.VISIBLE : View.GONE);
            failMessage.setText(failCount > 0 ?
                String.format(MstrApplication.getInstance().getApplicationContext().getString(StringResourceIds.FAIL_TO_UPLOAD_X_TRANSACTIONS), failCount) : "");
            ivNewFlag.setVisibility(item.isRead() ? View.INVISIBLE : View.VISIBLE);
            finishTime.setText(RelativeTimeFormatter.formatRelativeTime(item.getCreateTime(), context));
            markAsReadBtn.setVisibility(item.isRead() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Accepts an invitation. It checks the position and type, calls deliverNotification, then puts
     * a progress layout as wide as the confirm button in its place and disables ignore. Last, it
     * starts an ItemDeleteTask that reports through the local OperationListener.
     */
    private void confirmDossier(final int position, View view, final CachedViewHolder cache) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        OfflineItem item = items.get(position);
        if (!(item instanceof Notification2)) {
            return;
        }
        CollaborationManager manager = CollaborationManager.getInstance();
        final Notification2 notification = (Notification2) item;
        manager.deliverNotification(notification, null);
        final View confirmButton = view;
        confirmButton.setVisibility(View.INVISIBLE);
        final RelativeLayout progressLayout = (RelativeLayout) cache.getView(ViewIds.dossier_notification_confirm_progress_layout);
        ViewGroup.LayoutParams params = progressLayout.getLayoutParams();
        params.width = confirmButton.getWidth();
        progressLayout.setLayoutParams(params);
        progressLayout.setVisibility(View.VISIBLE);

        View ignoreButton = cache.getView(ViewIds.dossier_notification_ignore_button);
        ignoreButton.setEnabled(false);

        final ProgressBar confirmProgressBar = (ProgressBar) cache.getView(ViewIds.dossier_notification_confirm_progress);
        confirmProgressBar.setVisibility(View.VISIBLE);

        OperationListener listener = new OperationListener() {
            @Override
            public void onSuccess() {

                // Shows the success icon for 500 ms, then hides the progress layout, marks the
                // invitation examined and rebinds the row at its current index. That index is
                // found again through indexOf, because rows may have moved during the task.
                final IconFontTextView confirmSuccessButton = (IconFontTextView) cache.getView(ViewIds.dossier_notification_confirm_success);
                confirmProgressBar.setVisibility(View.GONE);
                confirmSuccessButton.setVisibility(View.VISIBLE);
                UiThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        confirmSuccessButton.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                        Notification2 confirmNotification = notification;
                        confirmNotification.getInvitation().setExamined(true);
                        int currentPosition = items.indexOf(confirmNotification);
                        if (currentPosition >= 0) {
                            notifyItemChanged(currentPosition);
                        }
                    }
                }, 500L);
                // The label set at bind time tells whether the dossier was outside the library.
                // Only then is the controller asked to mark a reload as pending.
                if (((Button) confirmButton).getText().toString().equals(context.getResources().getText(StringResourceIds.NOTIFICATION_ADD_TO_LIBRARY).toString())) {
                    NotificationAdapter.this.listener.markReloadPending();
                }
            }

            @Override
            public void onError(boolean deleteAllItem, InfrastructureException ie) {
                // With all items deleted, the button row is hidden and an inline message shows for
                // 3 seconds. After that the invitation is marked examined and the row captured at
                // confirm time is rebound.
                if (deleteAllItem) {
                    confirmProgressBar.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    cache.getView(ViewIds.dossier_notification_button_layout).setVisibility(View.GONE);
                    final LinearLayout layout = (LinearLayout) cache.getView(ViewIds.dossier_notification_error_message_layout);
                    layout.setVisibility(View.VISIBLE);
                    TextView errorMassge = (TextView) cache.getView(ViewIds.dossier_notification_error_message);
                    errorMassge.setText(context.getResources().getString(StringResourceIds.NOTIFICATION_ERROR_ALL_DELETED_WITH_PROMPT));
                    UiThread.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layout.setVisibility(View.GONE);
                            ((Notification2) items.get(position)).getInvitation().setExamined(true);
                            notifyItemChanged(position);
                        }
                    }, 3000L);
                } else {
                    // On other errors the invitation is marked examined and rebound at once. A
                    // dialog then shows the title, text, image and buttons that ErrorMapper
                    // derives from the server code and the exception message.
                    progressLayout.setVisibility(View.GONE);
                    cache.getView(ViewIds.dossier_notification_button_layout).setVisibility(View.GONE);
                    ((Notification2) items.get(position)).getInvitation().setExamined(true);
                    notifyItemChanged(position);
                    if (context != null) {
                        int errorCode = InfrastructureException.extractServerCode(ie);
                        ErrorServer.Builder builder = ErrorServer.newBuilder();
                        builder.setIServerCode(errorCode);
                        builder.setMessage(ie.errorMessage);
                        ErrorServer errorServer = builder.build();
                        ErrorMessage message = ErrorMapper.INSTANCE.map(errorServer);
                        DialogFactory.showDialog(
                            (FragmentActivity) context,
                            message.title,
                            message.desc,
                            context.getDrawable(message.imageRes),
                            message.main,
                            message.second,
                            null,
                            null,
                            null);
                    }
                }
            }

            @Override
            public void onDeleteFailed(final int failedCount, int acceptedCount, final int deletedCount) {
                // When nothing was deleted, the result counts as success. Otherwise one deletion
                // uses the singular text and more use the count template, for example 3 fills
                // MULTI_DELETED with 3, and the message stays up for 3 seconds before the row is
                // marked examined and rebound.
                if (deletedCount < 1) {
                    onSuccess();
                    return;
                }
                confirmProgressBar.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                cache.getView(ViewIds.dossier_notification_button_layout).setVisibility(View.GONE);
                final LinearLayout layout = (LinearLayout) cache.getView(ViewIds.dossier_notification_error_message_layout);
                layout.setVisibility(View.VISIBLE);
                TextView errorMassge = (TextView) cache.getView(ViewIds.dossier_notification_error_message);
                String errorMsg = deletedCount == 1 ?
                        context.getResources().getString(StringResourceIds.NOTIFICATION_ERROR_ONE_DELETED)
                        : String.format(context.getResources().getString(StringResourceIds.NOTIFICATION_ERROR_MULTI_DELETED), deletedCount);
                errorMassge.setText(errorMsg);
                UiThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layout.setVisibility(View.GONE);
                        ((Notification2) items.get(position)).getInvitation().setExamined(true);
                        notifyItemChanged(position);
                    }
                }, 3000L);
            }
        };

        ItemDeleteTask task = new ItemDeleteTask(notification, listener);
        task.start();
    }

    /**
     * Lifts the line limit and shows the "less" label. The toggle then sees more than 2 rendered
     * lines on its next tap and collapses.
     */
    private void showExpanded(ExpandableTextView commentDetailText) {
        commentDetailText.getMoreLess().setText(context.getResources().getString(StringResourceIds.COMMENT_LESS));
        commentDetailText.getContent().setMaxLines(Integer.MAX_VALUE);
    }

    /**
     * The 2-line limit matches the estimate threshold and the toggle's rendered-line test, and the
     * label switches to "more".
     */
    private void showCollapsed(ExpandableTextView commentDetailText) {
        commentDetailText.getMoreLess().setText(context.getResources().getString(StringResourceIds.COMMENT_MORE));
        commentDetailText.getContent().setMaxLines(2);
    }
}
