package com.ralrerix.android.cache;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.collaboration.Comment;
import com.ralrerix.android.collaboration.DownloadNotification;
import com.ralrerix.android.collaboration.Notification2;
import com.ralrerix.android.collaboration.OfflineItem;
import com.ralrerix.android.collaboration.OfflineTransaction;
import com.ralrerix.android.adapters.NotificationAdapter;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.collaboration.cache.CollaborationCacheHelper;
import com.ralrerix.android.dossier.model.TopicNotifications;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.view.notification.NotificationSidePanel;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Connects feed, connection and topic callbacks to one side panel and to the hosting activity's
 * badge. It keeps a last-opened date per server, both in memory and in the default shared
 * preferences.
 */
public class NotificationController implements
        CollaborationManager.NotificationListener,
        com.ralrerix.android.cache.CollaborationManager.CollaborationListener,
        CollaborationManager.TopicListener {
    public static String LAST_OPENED_KEY = "last_notification_opened_date_time";
    public static String KEY_SEPARATOR = "_";
    AppCompatActivity activity;
    private NotificationSidePanel popup;
    NotificationListener listener;
    /**
     * This is a concurrent map because recordOpenedDate writes it from TaskExecutor runnables
     * while other threads read it through getLastOpenedDate.
     */
    private Map<String, Date> openedDates = new ConcurrentHashMap<>(4);
    /**
     * Set by markReloadPending and cleared only when notifyListener reaches a listener. With no
     * listener the flag stays set.
     */
    private boolean reloadPending = false;
    private boolean suppressed = false;

    /**
     * Registers this instance with the ConnectionManager and CollaborationManager singletons, so
     * callbacks can arrive as soon as construction ends.
     */
    public NotificationController(AppCompatActivity activity) {
        this.activity = activity;
        this.popup = new NotificationSidePanel(activity, this);
        com.ralrerix.android.cache.CollaborationManager.getInstance().addListener(this);
        CollaborationManager.getInstance().addTopicListener(this);
    }

    private Notification2 findCurrentNotification() {
        ServerConnection serverConnection = MstrApplication.getInstance().getServerInfo();
        return CollaborationManager.getInstance().getSharedNotification(serverConnection);
    }

    /**
     * Merges downloads, offline transactions and the current shared notification, then returns the
     * first one after the natural sort. Returns null when all three sources are empty.
     */
    private synchronized OfflineItem findEarliestNotification() {
        List<OfflineItem> combined = new ArrayList<>();
        Notification2 currentNotification = this.findCurrentNotification();
        OfflineItem earliest = null;
        combined.addAll(DownloadNotification.loadAllDownloads());
        combined.addAll(OfflineTransaction.loadAll());
        if (currentNotification != null) {
            combined.add(currentNotification);
        }
        if (combined.size() > 0) {
            Collections.sort(combined);
            earliest = combined.get(0);
        }
        return earliest;
    }

    /**
     * Makes the opened date per server. For server key "abc" this gives
     * "last_notification_opened_date_time_abc".
     */
    private String getOpenedKey() {
        return LAST_OPENED_KEY.concat(KEY_SEPARATOR).concat(MstrApplication.getInstance().getServerInfo().getServerKey());
    }

    /**
     * Hands over the pending-reload flag once, then clears it, so the next state change reports
     * false unless marked again.
     */
    public void notifyListener(boolean state) {
        if (this.listener != null) {
            this.listener.onPopupStateChanged(state, reloadPending);
            this.reloadPending = false;
        }
    }

    /**
     * Only these two activity types show a badge. Any other activity ignores the call.
     */
    public void updateActivityVisibility(boolean shouldShowPopup) {
        if (this.activity instanceof DossierLibraryActivity) {
            ((DossierLibraryActivity) this.activity).libraryController.setNotificationDot(shouldShowPopup);
        } else if (this.activity instanceof DocumentViewerActivity) {
            ((DocumentViewerActivity) this.activity).getActionBarView().setNotificationShown(shouldShowPopup);
        }
    }

    /**
     * Collects on the calling thread and only touches the panel and the list on the UI thread.
     */
    @Override
    public void onCommentsCleared() {
        final List<OfflineItem> notifications = this.collectNotifications();
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotificationController.this.showNotifications(notifications, false);

                AppCompatActivity activity = NotificationController.this.activity;
                if (activity instanceof DossierLibraryActivity) {
                    ((DossierLibraryActivity) activity).refreshRecyclerView();
                }
            }
        });
    }

    /**
     * Collection runs on TaskExecutor and display on the UI thread, so this method never blocks
     * its caller.
     */
    public void refreshNotifications() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<OfflineItem> notifications = NotificationController.this.collectNotifications();
                UiThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationController.this.showNotifications(notifications, false);
                    }
                });
            }
        });
    }

    public void dismissPopup() {
        this.popup.dismiss();
    }

    /**
     * Memory is checked first, then preferences. A missing preference becomes Date(0), so any item
     * created after the epoch counts as new. The value read is cached for later calls.
     */
    public Date getLastOpenedDate() {
        Date opened = this.openedDates.get(this.getOpenedKey());
        if (opened != null) {
            return opened;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MstrApplication.getInstance());
        String key = getOpenedKey();
        opened = new Date(settings.getLong(key, 0L));
        this.openedDates.put(key, opened);
        return opened;
    }

    public NotificationSidePanel getPopup() {
        return popup;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public boolean isPopupShowing() {
        return this.popup.isShowing();
    }

    /**
     * Live notifications win. Cached feedbacks are used only when the live list is null or empty.
     * The result holds downloads, transactions and openable notes, sorted when there is more than
     * one.
     */
    public List<OfflineItem> collectNotifications() {
        ServerConnection serverConnection = MstrApplication.getInstance().getServerInfo();
        List<Notification2> notifications = CollaborationManager.getInstance().getNotifications(serverConnection);
        List<Notification2> collaborationNotifications = new ArrayList<Notification2>();
        if (notifications != null && notifications.size() != 0) {
            collaborationNotifications.addAll(notifications);
        } else {
            List<Notification2> loadedNotifications = loadCollaborationNotifications(serverConnection);
            if (loadedNotifications != null) {
                collaborationNotifications.addAll(loadedNotifications);
            }
        }
        List<OfflineItem> viewableNotifications = new ArrayList<>();
        for (int i = 0; i < collaborationNotifications.size(); i++) {
            Notification2 note = collaborationNotifications.get(i);
            // Notes that cannot be opened are dropped from the result.
            if (!note.canOpen()) {
                continue;
            }
            viewableNotifications.add(note);
        }

        // count unread downloads and offline transactions
        List<DownloadNotification> downloads = DownloadNotification.loadAllDownloads();
        int count = 0;
        for (DownloadNotification download : downloads) {
            if (!download.isRead()) {
                count++;
            }
        }
        List<OfflineTransaction> txList = OfflineTransaction.loadAll();
        if (txList != null) {
            for (int i = 0; i < txList.size(); i++) {
                if (!txList.get(i).isRead()) {
                    count++;
                }
            }
        }
        // The counter covers only unread downloads and transactions. Collaboration notes are never
        // counted here.
        CollaborationCounter.getInstance().setCount(count);

        List<OfflineItem> sortedItems = new ArrayList<>(downloads);
        if (txList != null) {
            sortedItems.addAll(txList);
        }
        sortedItems.addAll(viewableNotifications);
        return sortIfMultiple(sortedItems);
    }

    public void showOverflow() {
        this.popup.bindItems();
    }

    public void markReloadPending() {
        this.reloadPending = true;
    }

    /**
     * Opening stamps "now" as last opened, both locally and in the manager, so items created
     * earlier stop triggering the badge. It also clears the suppressed flag.
     */
    public void togglePopup() {
        if (this.popup != null && this.popup.isShowing()) {
            this.popup.dismiss();
        } else {
            // Nothing is shown on an activity that is finishing.
            if (this.activity.isFinishing()) {
                return;
            }
            Date now = new Date();
            this.recordOpenedDate(now);
            CollaborationManager.getInstance().updateDate(now);
            this.popup.startCollaborationAndRefresh();
            this.suppressed = false;
        }
    }

    @Override
    public void onAccessChanged(boolean accessible) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NotificationController.this.popup.applyConnectionState(accessible ? 1 : 3);
            }
        });
    }

    /**
     * A null item means the first item across all sources. Returns true only while the panel is
     * hidden and the item is strictly newer than the last-opened date. For example, lastOpened
     * 1000 and create time 1500 gives true. With no items, itemDate stays 0, which is never newer
     * than the default stored 0.
     */
    public boolean shouldShowPopup(OfflineItem item) {
        OfflineItem earliestNotification;
        if (item == null) {
            earliestNotification = findEarliestNotification();
        } else {
            earliestNotification = item;
        }
        long itemDate = 0;
        if (earliestNotification != null) {
            itemDate = earliestNotification.getCreateTime().getTime();
        }
        long lastOpened = getLastOpenedDate().getTime();
        return !this.popup.isShowing() && lastOpened < itemDate;
    }

    /**
     * Sorts a copy and leaves the caller's list untouched.
     */
    public ArrayList<OfflineItem> sortNotifications(List<OfflineItem> items) {
        ArrayList<OfflineItem> sorted = new ArrayList<>(items);
        Collections.sort(sorted);
        return sorted;
    }

    @Override
    public void onOnlineChanged(boolean online) {
        this.popup.setPanelShown(online);
    }

    @Override
    public void onResetChanged(boolean reset) {
        if (reset) {
            this.popup.applyConnectionState(1);
        } else {
            this.onReconnected();
        }
    }

    /**
     * Writes asynchronously. A date older than the cached one is ignored, so the stored value only
     * moves forward; an equal date is rewritten. The key comes from the server info current when
     * the task runs.
     */
    public void recordOpenedDate(final Date date) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String key = NotificationController.this.getOpenedKey();
                Date current = NotificationController.this.openedDates.get(key);
                if (current != null && current.after(date)) {
                    // newer date already recorded
                    return;
                }
                NotificationController.this.openedDates.put(NotificationController.this.getOpenedKey(), date);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MstrApplication.getInstance());
                settings.edit().putLong(NotificationController.this.getOpenedKey(), date.getTime()).apply();
            }
        });
    }

    @Override
    public void onResetRequested() {

    }

    /**
     * Null and single-item lists are returned as the same instance, unsorted.
     */
    private List<OfflineItem> sortIfMultiple(List<OfflineItem> items) {
        if (items != null && items.size() > 1) {
            return this.sortNotifications(items);
        }
        return items;
    }

    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimeOut() {
        popup.showTimeoutError();
    }

    public void dismissWithAction(String pageKey) {
        popup.dismiss();
        if (listener != null) {
            listener.onDismissWithAction(pageKey);
        }
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    /**
     * Ignored while the network is unreachable.
     */
    @Override
    public void onReconnected() {
        if (!MstrApplication.getInstance().isNetworkReachable()) {
            return;
        }
        this.popup.applyConnectionState(2);
    }

    /**
     * Does nothing unless the panel is showing and has an adapter. Unread transactions raise the
     * counter, and the adapter's list is extended in place before its sorted version replaces it.
     */
    public void addToPopup(List<OfflineTransaction> transactions) {
        if (transactions == null || transactions.isEmpty()) {
            return;
        }
        NotificationAdapter adapter = this.popup.getAdapter();
        if (adapter != null && popup != null && popup.isShowing()) {
            for (OfflineTransaction tx : transactions) {
                if (!tx.isRead()) {
                    CollaborationCounter.getInstance().incrementCount();
                }
            }
            List<OfflineItem> items = adapter.getItems();
            items.addAll(transactions);
            if (items.size() > 1) {
                adapter.replaceItems(this.sortIfMultiple(items));
            }
            if (items.size() > 0) {
                this.popup.showList();
            }
        }
    }

    @Override
    public void onReconnecting() {
        this.popup.applyConnectionState(0);
    }

    @Override
    public void onBookmarksStatusChanged(boolean status) {

    }

    @Override
    public void onTopicsChanged() {

    }

    @Override
    public void onCommentsLoaded(List<Comment> comments) {

    }

    public void onItemAdded(Notification2 item) {

    }

    @Override
    public void onTopicSubscribed(JSONObject item) {

    }

    /**
     * Returns null when there is no connection or no user info. Otherwise it returns a copy of the
     * cached feedbacks for this server and user.
     */
    private List<Notification2> loadCollaborationNotifications(ServerConnection connection) {
        if (connection == null) {
            return null;
        }
        User user = SessionUtils.getUserInfo(connection);
        if (user != null) {
            return new ArrayList<>(CollaborationCacheHelper.getFeedbacks(
                    connection.computeKey(), user.getUserId()));
        }
        return null;
    }

    /**
     * A null item makes shouldShowPopup fall back to the first item across all sources. The check
     * runs on TaskExecutor.
     */
    public void refreshActivityFor(final OfflineItem item) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean show = NotificationController.this.shouldShowPopup(item);
                UiThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationController.this.updateActivityVisibility(show);
                    }
                });
            }
        });
    }

    /**
     * A null note still updates the panel, with an empty list and animation on.
     */
    @Override
    public void onNotificationRemoved(final Notification2 note) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<OfflineItem> notes = new ArrayList<>();
                if (note != null) {
                    notes.add(note);
                }
                NotificationController.this.showNotifications(notes, true);
            }
        });
    }

    /**
     * Only failures are handled. The banner appears only while the panel is showing, but the item
     * is marked read either way.
     */
    @Override
    public void onNotificationResponse(boolean success, final String key) {
        if (!success) {
            UiThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (popup.isShowing()) {
                        BannerUtils.showErrorBanner(activity, popup.container, 0,
                                activity.getResources().getString(StringResourceIds.COLLABORATION_FAIL_TO_DELETE),
                                null);
                    }
                    popup.markItemRead(key);
                }
            });
        }
    }

    /**
     * Runs only when the model carries a notification time. That time becomes the last-opened
     * date, and the badge is then recomputed from all sources.
     */
    @Override
    public void onBookmarksLoaded() {
        CollaborationManager manager = CollaborationManager.getInstance();
        TopicNotifications topicModel = manager.getDossierModel(MstrApplication.getInstance().getServerInfo());
        if (topicModel != null && topicModel.getNotificationTime() != null) {
            recordOpenedDate(topicModel.getNotificationTime());
            refreshActivityFor(null);
        }
    }

    /**
     * The first item drives the badge check, and the full list goes to the panel.
     */
    public void showNotifications(List<OfflineItem> items, boolean animate) {
        if (items != null && items.size() > 0) {
            refreshActivityFor(items.get(0));
        }
        if (this.popup != null) {
            this.popup.updateNotifications(items, animate);
        }
    }

    public void onActivityStopped() {

    }

    public interface NotificationListener {
        void onDismissWithAction(String pageKey);

        void onPopupStateChanged(boolean state, boolean reloadNeeded);
    }
}
