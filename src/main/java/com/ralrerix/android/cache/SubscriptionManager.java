/*
 * Keeps track of topic subscriptions for the library shown to the user and passes them to the core
 * collaboration manager. Items become keys of the form "projectId:targetId", and filter changes
 * become "name:description". sendSubscription forwards a non-empty key array to loadTopics, while
 * subscribeKey forwards a single key to loadTopic. Requests can be parked with enqueue and later
 * sent in arrival order by flushPending. Subscribed state is remembered per server and user in
 * statusCache, and the enabled flag is kept separately.
 */
package com.ralrerix.android.cache;

import android.text.TextUtils;

import com.ralrerix.android.cache.LibraryCache.ItemChange;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierManager;
import com.ralrerix.android.dossier.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class SubscriptionManager {
    /**
     * A queued subscription request holding its keys and action.
     */
    static class PendingRequest {
        private String[] keys;
        private String action;

        public PendingRequest(String[] keys, String action) {
            this.keys = keys;
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        public String[] getKeys() {
            return keys;
        }

        /**
         * Keys are compared without regard to order: ["b","a"] equals ["a","b"] when the action
         * matches. Sorting through Arrays.asList writes through to the arrays, so both requests'
         * key arrays end up sorted after the call.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof PendingRequest)) {
                return false;
            }
            PendingRequest p = (PendingRequest) o;
            // Two null key arrays count as equal; one null and one non-null do not.
            if (keys == null || p.getKeys() == null) {
                if (keys != p.getKeys()) {
                    return false;
                }
            } else if (keys.length != p.getKeys().length) {
                return false;
            } else {
                int length = (keys == null) ? 0 : keys.length;
                List<String> keyList = Arrays.asList(keys);
                List<String> keyList2 = Arrays.asList(p.getKeys());
                Collections.sort(keyList);
                Collections.sort(keyList2);
                for (int i = 0; i < length; i++) {
                    if (!keyList.get(i).equals(keyList2.get(i))) {
                        return false;
                    }
                }
            }
            if (TextUtils.equals(action, p.getAction())) {
                return true;
            }
            return false;
        }
    }

    private static volatile SubscriptionManager instance;
    /**
     * Guarded by synchronizing on the queue itself in enqueue, clearQueue and flushPending.
     */
    Queue<PendingRequest> pendingRequests = new LinkedList<>();
    private boolean enabled = false;
    /**
     * Maps the key built by buildCacheKey to whether that server and user are subscribed; a
     * concurrent map because it is read and written without other locking.
     */
    private ConcurrentHashMap<String, Boolean> statusCache = new ConcurrentHashMap<>();

    public static SubscriptionManager getInstance() {
        if (instance == null) {
            synchronized (SubscriptionManager.class) {
                if (instance == null) {
                    instance = new SubscriptionManager();
                }
            }
        }

        return instance;
    }

    /**
     * Example: a connection named "srv" and a user abbreviation "ab" give "srvab". Returns null
     * when the connection or its user info is missing.
     */
    private String buildCacheKey(ServerConnection connection) {
        if (connection == null) {
            return null;
        }

        User user = SessionUtils.getUserInfo(connection);
        if (user == null) {
            return null;
        }

        return connection.getName() + user.getAbbreviation();
    }

    /**
     * params may be null; flushPending later drops such a request, because sendSubscription skips
     * empty key arrays.
     */
    public void enqueue(String[] params, String action) {
        PendingRequest req = new PendingRequest(params, action);
        synchronized (pendingRequests) {
            pendingRequests.add(req);
        }

    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only updates local state; nothing is sent to the core manager here.
     */
    public void unsubscribe(ServerConnection connection) {
        setStatus(connection, false);
        setEnabled(false);
    }

    /**
     * Enables even when there are no visible items, in which case getCurrentKeys yields null and
     * nothing is sent.
     */
    public void subscribe(ServerConnection connection) {
        String[] ids = getCurrentKeys();
        setEnabled(true);
        sendSubscription(ids, "startsWith", connection);
    }

    private String[] getCurrentKeys() {
        String[] objectKeys = null;
        DossierManager dossierManager = LibraryCache.getInstance().getCurrentLibrary();
        if (dossierManager != null) {
            objectKeys = toObjectKeys(dossierManager.getVisibleItems());
        }

        return objectKeys;
    }

    public void clearQueue() {
        synchronized (pendingRequests) {
            pendingRequests.clear();
        }
    }

    /**
     * Example: three changes of which two are included give a two-element array. Returns null when
     * none are included or when changes is null.
     */
    public String[] toKeyArray(ArrayList<ItemChange> changes) {
        ArrayList<ItemChange> filtered = filterSelected(changes);
        if (filtered != null && filtered.size() > 0) {
            String[] keys = new String[filtered.size()];
            for (int i = 0; i < filtered.size(); i++) {
                ItemChange item = filtered.get(i);
                keys[i] = item.name + ":" + item.description;
            }
            return keys;
        }

        return null;
    }

    private ArrayList<ItemChange> filterSelected(ArrayList<ItemChange> changes) {
        if (changes == null) {
            return null;
        }

        ArrayList<ItemChange> filtered = new ArrayList<>();
        for (int i = 0; i < (changes == null ? 0 : changes.size()); i++) {
            if (changes.get(i).included) {
                filtered.add(changes.get(i));
            }
        }
        return filtered;
    }

    /**
     * The empty check outside the lock is only a shortcut, since draining happens under the lock.
     * True means at least one request was polled and handed to sendSubscription.
     */
    public boolean flushPending(ServerConnection connection) {
        if (pendingRequests == null || pendingRequests.isEmpty()) {
            return false; // no pending requests
        }

        synchronized (pendingRequests) {
            while (!pendingRequests.isEmpty()) {

                PendingRequest request = pendingRequests.poll();
                sendSubscription(request.getKeys(), request.getAction(), connection);
            }
            return true;
        }
    }

    public void setStatus(ServerConnection connection, boolean subscribed) {
        if (connection == null) {
            return;
        }

        String key = buildCacheKey(connection);
        if (key != null && key.length() > 0) {
            statusCache.put(key, subscribed);
        }
    }

    /**
     * False for a null connection, a key that cannot be built, or a key never set.
     */
    public boolean isSubscribed(ServerConnection connection) {
        if (connection == null) {
            return false;
        }

        String key = buildCacheKey(connection);

        if (TextUtils.isEmpty(key)) {
            return false;
        }

        Boolean status = statusCache.get(key);

        return (status == null) ? false : status;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void subscribeFilters(ArrayList<ItemChange> changes,
                                 ServerConnection connection) {
        sendSubscription(toKeyArray(changes), "startsWith", connection);
    }

    /**
     * Iterates over a copy, so the array size and contents come from one snapshot of the list.
     */
    public String[] toObjectKeys(ArrayList<DossierItem> items) {
        String[] objectIds = null;
        if (items != null && items.size() > 0) {
            ArrayList<DossierItem> itemClone = new ArrayList<>(items);
            objectIds = new String[itemClone.size()];
            for (int i = 0; i < itemClone.size(); i++) {
                DossierItem item = itemClone.get(i);
                objectIds[i] = item.getProjectID() + ":" + item.getTargetID();
            }
        }
        return objectIds;
    }

    public void subscribeObject(DossierItem item, ServerConnection connection) {
        if (item == null) {
            return;
        }

        subscribeKey(item.getProjectID() + ":" + item.getTargetID(), "startsWith", connection);
    }

    public void subscribeKey(String key, String action, ServerConnection connection) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().loadTopic(key, action, connection);
    }

    private void sendSubscription(String[] ids, String type, ServerConnection connection) {
        if ((ids != null) && (ids.length >= 1)) {
            com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().loadTopics(ids, type, connection);
        }
    }
}
