/*
 * Drives one project's collaboration connection. Outgoing calls build JSON payloads and emit them
 * on a CollaboratorSocket. Incoming socket events all enter through onEvent, which routes them by
 * name to handlers that update the in-memory CommentRegistry, the disk store behind
 * CollaborationCacheHelper and the CollaborationListener. Request/response operations such as
 * notification and invitation updates, group queries and comment deletes pass through a
 * one-at-a-time queue, and comment page loads pass through a second queue; each queue's active
 * request is released when a status event answers it. Handlers share the subscribed topic id, the
 * session id from authorization, the server version that gates topic features, and flags that
 * carry a topic open across a load-then-create round trip.
 */
package com.ralrerix.android.collaboration;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.CollaborationManager;
import com.ralrerix.android.cache.CollaborationManager.ConnectStatus;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.SubscriptionManager;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.collaboration.cache.CollaborationCacheHelper;
import com.ralrerix.android.dossier.model.TopicNotifications;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.logging.MSTRLogDetailFeature;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the socket's listener, so every incoming event and timeout for the project id given
 * at construction reaches this object. Array events are parsed on a background executor, so their
 * handlers run off the calling thread.
 */
@MSTRLogInclude(tag = MSTRLogFeature.Collaboration)
public class CollaborationClient implements CollaboratorSocket.SocketListener {

    /**
     * Page size sent as howMany in each comment.load payload built by requestCommentLoad.
     */
    private static final int LIMIT_COMMENTS = 20;

    /**
     * Whole-string match used by isAlphanumeric. In onTopicStatus, a topic.load id that fails this
     * match, such as an empty or comma-joined id, makes the client create a new topic instead of
     * subscribing.
     */
    private static final Pattern PATTERN_ALPHANUMERIC = Pattern.compile("[A-Za-z0-9]+");

    /**
     * Project this client serves; it is passed to the socket and the registry and saved with each
     * cached topic.
     */
    private String projectId;

    /**
     * Receiver of UI-level callbacks; it may be null, and most handlers check it before calling.
     */
    private CollaborationListener listener;

    /**
     * Server connection whose computeKey() scopes every disk cache read and write made here.
     */
    private ServerConnection project;

    /**
     * Replaced wholesale on each bookmarks event; null until the first one arrives.
     */
    private TopicNotifications bookmarks;

    private CollaboratorSocket socket;

    /**
     * In-memory registry that holds Topic objects (getComment/addComment) and Session objects
     * (getTopic/addTopic), keyed by their ids.
     */
    private CommentRegistry topicCache;

    /**
     * Topic currently subscribed, or null. subscribeTopic sets it before the reachability check,
     * so it can name a topic even when no subscribe was emitted. Comment deletions and
     * processTopic's cache check read it.
     */
    private String subscribedTopicId = null;

    /**
     * Set from auth_request.status; getStore() uses it to find this user's Session in the
     * registry.
     */
    private String sessionId;

    /**
     * Dotted version string. Null or empty counts as unknown, which disables topic features and
     * leaves the version field out of auth_request.
     */
    private String serverVersion;

    /**
     * Set by refreshComments so that the next comment list, either the in-memory one or a
     * comment.array, is also reported once through onCommentsRefreshed.
     */
    private boolean awaitingCommentRefresh = false;

    /**
     * Set true on a successful auth_request.status; set false on session reset, on a failed auth
     * status and on a non-reset auth error.
     */
    private AtomicBoolean authorized = new AtomicBoolean(false);

    private AtomicBoolean reconnecting = new AtomicBoolean(false);

    private boolean commentsEnabled = true;

    private boolean topicsEnabled = true;

    private boolean notificationsEnabled = true;

    /**
     * Lets onConnectError skip repeated disconnect handling until onConnect or connect() clears
     * it.
     */
    private boolean disconnected = false;

    /**
     * True while openTopic waits for a topic.load status to show whether a topic already exists
     * for pendingTopicDssId.
     */
    private boolean awaitingTopicLoad = false;

    /**
     * Set on disconnect so that the next successful authorization resubscribes through
     * SubscriptionManager instead of reporting AUTHORIZE_SUCCESSFUL.
     */
    private boolean reauthorizeOnConnect = false;

    /**
     * Notification array held until topics are in memory; processPendingElements consumes it and
     * sets it back to null.
     */
    private JSONArray pendingElements = null;

    /**
     * Topic ids collected while notifications are parsed; they are loaded in one topic.load batch
     * and then cleared.
     */
    private List<String> topicIdsToLoad = new ArrayList<>();

    /**
     * Name that createTopic uses if the pending lookup finds no topic; it is cleared together with
     * pendingTopicDssId.
     */
    private String pendingTopicTag = null;

    private String pendingTopicDssId = null;

    /**
     * Starts true. onError recomputes it from topic operation failures and sets it false when the
     * failure carries code 101.
     */
    private boolean hasPrivilege = true;

    /**
     * FIFO of non-comment requests waiting for activeRequest to be released.
     */
    private Queue<PendingRequest> requestQueue = new LinkedList<>();

    /**
     * FIFO of comment.load requests, kept apart from requestQueue so page loads and other requests
     * do not wait on each other.
     */
    private Queue<PendingRequest> commentRequestQueue = new LinkedList<>();

    /**
     * Held around each emit in dequeueRequest, so only one request per queue is emitted at a time.
     */
    private Semaphore requestSemaphore = new Semaphore(1);

    private Semaphore commentSemaphore = new Semaphore(1);

    /**
     * Request that was emitted and still awaits its status event. While it is non-null, later
     * requests stay in requestQueue.
     */
    private PendingRequest activeRequest;

    /**
     * comment.load that was emitted and still awaits its status or comment.array. While it is
     * non-null, further loads stay queued.
     */
    private PendingRequest commentRequest;

    /**
     * Dropping the active marker together with the queue lets the next enqueued load be emitted at
     * once instead of waiting for a status for the dropped one.
     */
    private void clearCommentRequests() {
        synchronized (commentRequestQueue) {
            commentRequestQueue.clear();
            commentRequest = null;
        }
    }

    private void clearRequests() {
        synchronized (requestQueue) {
            requestQueue.clear();
            activeRequest = null;
        }
    }

    /**
     * Called on connect, disconnect, authorize and logout, so requests queued in one session are
     * never emitted into the next.
     */
    private void clearPendingRequests() {
        clearCommentRequests();
        clearRequests();
    }

    private void resetBookmarkState() {
        SubscriptionManager.getInstance().clearQueue();
    }

    /**
     * Used when a notification array event finds nothing pending; only the store's topic names are
     * refreshed.
     */
    private void resetComments() {
        Session store = getStore();
        if (store != null) {
            store.refreshTopicNames();
        }
    }

    /**
     * Builds the socket from the connection's URL but does not connect it; connect() must be
     * called before any event arrives.
     */
    public CollaborationClient(ServerConnection serverConnection, String projectId, CollaborationListener listener) {
        this.projectId = projectId;

        this.listener = listener;
        socket = new CollaboratorSocket(serverConnection.buildUrl(), projectId, this);
        project = serverConnection;

        topicCache = new CommentRegistry(serverConnection, projectId);

        SubscriptionManager.getInstance().unsubscribe(serverConnection);
    }

    @Override
    public void onEvent(String event, Object args) {
        // A payload that is not a JSONObject, such as a plain disconnect reason, becomes a null
        // json. Every handler reached with a null json must tolerate that.
        JSONObject json = args instanceof JSONObject ? (JSONObject) args : null;

        // Runs before the success check, so a failed status still releases the matching active
        // request and lets the next queued request go out.
        handleStatusUpdate(event, json);

        // Events that carry no JSON object are dropped unless SocketEvents lists their name, which
        // lets bare connection events through.
        if (json == null && !SocketEvents.EVENT_NAMES.contains(event)) {
            return;
        }

        // A missing success field counts as success. Only an explicit false routes the event to
        // onError, and then none of the normal handlers below runs.
        boolean success = json == null || json.optBoolean("success", true);
        if (!success) {
            onError(event, json);
            return;
        }

        switch (event) {
            case "connect":
                onConnect();
                break;
            case "disconnect":
                handleDisconnect(event, args);
                break;
            case "connect_error":
                onConnectError(event, args);
                break;
            case "reconnecting":
                reconnecting.set(false);
                break;
            // A successful authorization clears the reconnecting flag before onAuthStatus records
            // the session and handles subscriptions.
            case "auth_request.status":
                authorized.set(true);
                reconnecting.set(false);
                onAuthStatus(json);
                break;
            case "session":
                onSession(json);
                break;
            case "topic":
                onTopic(json);
                break;
            case "topic.status":
                onTopicStatus(json);
                break;
            // The three array events share dispatchArray, which parses them on a tagged executor
            // instead of the calling thread.
            case "topic.array":
            case "comment.array":
            case "notification.array":
                dispatchArray(event, json);
                break;
            case "comment.deleted":
                onCommentDeleted(json);
                break;
            case "comment":
                onComment(json);
                break;
            case "comment.status":
                onCommentStatus(json);
                break;
            case "bookmarks":
                onBookmarks(json);
                break;
            case "notification":
                onNotification(json);
                break;
            case "notification.deleted":
                onNotificationDeleted(json);
                break;
            case "notification.status":
                onNotificationStatus(json);
                break;
            case "bookmarks.status":
                onBookmarksStatus(json);
                break;
            case "session.deleted":
                onSessionDeleted(json);
                break;
            case "topic.deleted":
                onTopicDeleted(json);
                break;
            default:
                break;
        }
    }

    // Completes the queued request that a status event answers and sends the next one
    private void handleStatusUpdate(String event, JSONObject json) {
        switch (event) {
            case "group.status":
            case "comment.status":
            case "invitation.status":
            case "notification.status": {
                // A status is matched to the active request only by its operation name, so two
                // queued requests with the same operation are told apart only by their order in
                // the queue.
                String operation = json != null ? json.optString("operation") : null;
                PendingRequest current = activeRequest;
                if (current != null && current.operation.equals(operation)) {
                    // The callback fires only when the status carries a success field; without
                    // that field the request still finishes, but no callback runs.
                    if (activeRequest.callback != null && json.has("success")) {
                        activeRequest.callback.onResponse(json.optBoolean("success", false), json);
                    }
                    PendingRequest finished = activeRequest;
                    if (finished != null) {
                        // After the active marker is cleared under the finished request's lock,
                        // processNextRequest emits the next queued request, if there is one.
                        synchronized (finished) {
                            activeRequest = null;
                        }
                    }
                    processNextRequest(false);
                }
                // A comment.load status also ends the active comment load, covering a failed load
                // that produces no comment.array.
                if (event.equals("comment.status") && operation.equals("comment.load")) {
                    PendingRequest load = commentRequest;
                    if (load != null) {
                        synchronized (load) {
                            commentRequest = null;
                        }
                        processNextRequest(true);
                    }
                }
                break;
            }
            // A comment.array answers the active comment.load, so the next queued load can be
            // emitted.
            case "comment.array": {
                PendingRequest load = commentRequest;
                if (load != null) {
                    synchronized (load) {
                        commentRequest = null;
                    }
                    processNextRequest(true);
                }
                break;
            }
            // A fresh connection discards both queues and their active requests.
            case "connect":
                clearPendingRequests();
                break;
            default:
                break;
        }
    }

    /**
     * Reports the event text, marks the client disconnected, asks for resubscription after the
     * next authorization and resets session state before announcing DISCONNECT. Example: event
     * "disconnect" with args "timeout" gives the status message "disconnect, timeout".
     */
    private void handleDisconnect(String event, Object args) {
        String message = args != null ? event + ", " + args.toString() : event;
        CollaborationManager.getInstance().onStatus(message);
        disconnected = true;
        reauthorizeOnConnect = true;
        resetSession();
        CollaborationManager.getInstance().onConnectStatusChanged(ConnectStatus.DISCONNECT);
    }

    /**
     * Repeated connect errors while already disconnected are ignored, so the disconnect status is
     * reported once until onConnect or connect() clears the flag.
     */
    private void onConnectError(String event, Object args) {
        if (disconnected) {
            return;
        }
        handleDisconnect(event, args);
    }

    /**
     * The three handlers run on the "Collaborator" tagged executor, so their registry updates and
     * listener callbacks happen off the caller's thread.
     */
    private void dispatchArray(final String event, final JSONObject json) {
        TaskExecutor.getTaggedExecutor("Collaborator").execute(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case "topic.array":
                        onTopicArray(json);
                        break;
                    case "comment.array":
                        onCommentArray(json);
                        break;
                    case "notification.array":
                        onNotificationArray(json);
                        break;
                }
            }
        });

    }

    /**
     * Leaves the socket open; disconnect() pairs this with closing it. It forgets the subscribed
     * topic without emitting an unsubscribe and marks the manager idle.
     */
    public void resetSession() {
        clearPendingRequests();
        resetBookmarkState();
        SubscriptionManager.getInstance().unsubscribe(project);
        authorized.set(false);
        reconnecting.set(false);
        subscribedTopicId = null;
        CollaborationManager.getInstance().setIdle(true);
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaConnect)
    public void onConnect() {
        MstrLog.fine(" Collaborator connected to SocketIO.");
        if (MstrApplication.getInstance().isPendingReconnect()) {
            return;
        }

        disconnected = false;

        if (CollaborationManager.getInstance().isCollaborating()) {
            return;
        }

        markSocketConnected();

        // With no version known yet, readiness is reported from the version check's callback
        // instead of immediately.
        if (!hasServerVersion()) {
            com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().checkServerVersion(MstrApplication.getInstance().getServerInfo(), new Runnable() {
                @Override
                public void run() {
                    notifyListenerReady();
                }
            });
        } else {
            notifyListenerReady();
        }
    }

    /**
     * Also used by onError's reset branch; it pauses the manager and reports SOCKET_CONNECTED.
     */
    private void markSocketConnected() {
        disconnected = false;
        CollaborationManager.getInstance().setPaused(true);

        CollaborationManager.getInstance().onConnectStatusChanged(ConnectStatus.SOCKET_CONNECTED);
    }

    private void notifyListenerReady() {
        if (listener != null) {
            listener.onSocketReady();
        }
    }

    /**
     * Offline path that looks up the cached topic by key and reuses or creates its in-memory
     * Topic. An empty topic is filled from disk unless the project requires login. The topic and
     * its comments are then reported, and either may be null.
     */
    private void loadCachedComments(final String key) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays empty when nothing is cached; the disk fill below is then skipped because
                // comments is still null.
                String topicId = "";
                Topic comments = null;

                com.ralrerix.android.dossier.collaboration.cache.Topic cacheItem = CollaborationCacheHelper.findFirstItem(project.computeKey(), key);
                if (cacheItem != null) {
                    topicId = cacheItem.topicId;

                    comments = topicCache.getComment(topicId);
                    if (comments == null) {
                        comments = new Topic(cacheItem);
                        topicCache.addComment(comments);
                    }
                }

                if (comments != null && comments.getCommentSize() == 0 && !project.requiresLogin()) {
                    for (Comment cached : CollaborationCacheHelper.getComments(project.computeKey(), topicId)) {
                        // Cached comments are added with index -1, the same as in refreshComments.
                        comments.addComment(-1, cached);
                    }
                }

                if (listener != null) {
                    listener.onTopicReceived(comments);

                    List<Comment> dataSource = comments != null ? comments.getComments() : null;
                    listener.onCommentsLoaded(dataSource);
                }
            }
        });
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean enabled) {
        this.notificationsEnabled = enabled;
    }

    public void setCommentsEnabled(boolean enabled) {
        this.commentsEnabled = enabled;
    }

    public void setTopicsEnabled(boolean enabled) {
        this.topicsEnabled = enabled;
    }

    public void setServerVersion(String version) {
        this.serverVersion = version;
    }

    public String getProjectId() {
        return projectId;
    }

    public Topic getTopic(String topicDssId) {
        return topicDssId != null && topicCache != null ? topicCache.getComment(topicDssId) : null;
    }

    /**
     * Returns the topic's getCommentCount, which is a separate value from the loaded list size
     * that getCommentSize gives; 0 for an unknown topic.
     */
    public int getUnreadCount(String topicId) {
        if (topicCache != null) {
            Topic comments = topicCache.getComment(topicId);
            return comments != null ? comments.getCommentCount() : 0;
        }

        return 0;
    }

    public Comment getFirstComment(String topicId) {
        Topic comments = topicCache.getComment(topicId);
        if (comments == null) {
            return null;
        }

        List<Comment> list = comments.getComments();
        if (list == null || list.isEmpty()) {
            return null;
        }

        return list.get(0);
    }

    public Comment getLastComment(String topicId) {
        Topic comments = topicCache.getComment(topicId);
        if (comments == null) {
            return null;
        }
        return comments.getLastComment();
    }

    /**
     * Goes through the registry's getIdByName; null when there is no registry or no entry.
     */
    public String getUserShortName(String userId) {
        String shortName = null;
        if (topicCache != null) {
            shortName = topicCache.getIdByName(userId);
        }
        return shortName;
    }

    public String getUserName(String userId) {
        String name = null;
        if (topicCache != null && userId != null) {
            name = topicCache.getCommentName(userId);
        }
        return name;
    }

    public int getNotificationCount() {
        Session store = getStore();
        return store != null ? store.getUnreadCount() : 0;
    }

    /**
     * Treats the last element of the store's list as the latest notification.
     */
    public Notification2 getLatestNotification() {
        Session store = getStore();
        if (store != null) {
            List<Notification2> notifications = store.getTopics();
            if (notifications != null && notifications.size() > 0) {
                return notifications.get(notifications.size() - 1);
            }
        }
        return null;
    }

    public boolean hasServerVersion() {
        return serverVersion != null && !serverVersion.isEmpty();
    }

    public boolean hasPrivilege() {
        return hasPrivilege;
    }

    /**
     * Requires a stored server version, then compares only the first two dotted parts of compare
     * with major.minor. Examples: "11.3.1" against 10.12 gives 11 > 10, true; "10.11" against
     * 10.12 gives 11 < 12, false; "10" has fewer than two parts, false.
     */
    public boolean isVersionAtLeast(int major, int minor, String compare) {
        if (!hasServerVersion()) {
            return false;
        }

        String[] parts = compare.trim().split("\\.");
        if (parts.length < 2) {
            return false;
        }

        return Integer.valueOf(parts[0]) > major
                || (Integer.valueOf(parts[0]) == major && Integer.valueOf(parts[1]) >= minor);
    }

    public boolean isAuthorized() {
        return authorized.get();
    }

    public boolean isCommentsEnabled() {
        return commentsEnabled;
    }

    public boolean isTopicsEnabled() {
        return topicsEnabled;
    }

    /**
     * Topic features need server 10.12 or later; authorizeUser, loadTopics, openTopic and
     * onAuthStatus branch on this.
     */
    public boolean supportsTopics() {
        return isVersionAtLeast(10, 12, serverVersion);
    }

    /**
     * Resets local session state first, so no queued request is emitted while the socket closes.
     */
    public void disconnect() {
        resetSession();
        socket.disConnect();
    }

    /**
     * The flag is cleared right after asking the socket to connect, before any connect event
     * arrives.
     */
    public void connect() {
        socket.connect();
        disconnected = false;
    }

    public void clearComments() {
        Session store = getStore();
        if (store != null) {
            store.clear();
        }
    }

    public boolean isReconnecting() {
        return reconnecting.get();
    }

    public void setReconnecting(boolean b) {
        reconnecting.set(b);
    }

    public void setRetryInterval(int interval) {
        if (socket != null) {
            socket.setTimeout(interval);
        }
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaConnect)
    public void authorizeUser(String accessToken) {
        clearPendingRequests();
        JSONObject args = new JSONObject();
        try {
            args.put("accessToken", accessToken);

            if (isVersionAtLeast(11, 3, this.serverVersion)) {
                args.put("version", 2);
            } else {
                if (isVersionAtLeast(10, 12, this.serverVersion)) {
                    args.put("version", 1);
                }
            }

            // org.json's lenient parser accepts the single quotes, and because true is quoted the
            // value is the string "true", not a boolean.
            JSONObject filter = new JSONObject("{'authFilter' : 'true'}");
            args.put("features", filter);

            if (supportsTopics()) {
                JSONArray atLogin = getAtLoginFeatures();
                args.put("sendAtLogin", atLogin);
            }
        } catch (JSONException ignored) {
            MstrLog.ignoreThrowable(ignored);
        }

        MstrLog.fine("authorize user with token");

        socket.emit("auth_request", args);
    }

    private JSONArray getAtLoginFeatures() {
        JSONArray features = new JSONArray();
        features.put("bookmarks");
        features.put("session");
        features.put("notification");
        return features;
    }

    /**
     * Clears queued requests and SubscriptionManager's queue before telling the server to end the
     * session.
     */
    public void logout() {
        clearPendingRequests();
        resetBookmarkState();
        socket.emit("logout", new JSONObject());
    }

    /**
     * Uses the shared request queue; the callback runs when an invitation.status with the same
     * operation arrives.
     */
    public void queryInvitations(JSONObject params, ResponseCallback callback) {
        enqueueRequest("invitation.query", params, callback);
    }

    public void queryGroups(JSONObject params, ResponseCallback callback) {
        enqueueRequest("group.query", params, callback);
    }

    public void createInvitation(JSONObject params, ResponseCallback callback) {
        enqueueRequest("invitation.new", params, callback);
    }

    /**
     * Sends the date as epoch milliseconds under notifications; a null date sends nothing.
     */
    public void updateBookmarks(Date date) {
        if (date == null) {
            return;
        }
        long timestamp = date.getTime();

        JSONObject args = new JSONObject();
        try {
            args.put("notifications", timestamp);
        } catch (JSONException ignored) {
            MstrLog.ignoreThrowable(ignored);
        }

        socket.emit("bookmarks.update", args);
    }

    public TopicNotifications getBookmarks() {
        return bookmarks;
    }

    /**
     * Takes a topic name and maps it to an id through getIdByName. The topic counts as loaded only
     * if some of its comments are already in memory.
     */
    public boolean isTopicLoaded(String topicId) {
        if (topicCache == null) {
            return false;
        }

        String id = topicCache.getIdByName(topicId);
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        Topic comments = topicCache.getComment(id);
        return comments != null && comments.getCommentSize() != 0;
    }

    /**
     * anchorTime and relation both -1 ask for the first page. In that case, or when offline or
     * mid-reconnect, local data is tried first: if the topic is loaded, or the client is online
     * and authorized, a non-empty in-memory list is reported, and so is any list when loading is
     * impossible; otherwise the disk cache is read. Example: online, authorized, first page, 0
     * comments in memory, so a comment.load is requested.
     */
    public void loadCommentsInTopic(String topicName, String topicId, int howMany, long anchorTime, int relation) {

        boolean load = MstrApplication.getInstance().isNetworkReachable()
                && !CollaborationManager.getInstance().isReconnectingNow();
        if ((anchorTime == -1 && relation == -1) || !load) {
            Topic comments = topicCache.getComment(topicId);
            if (isTopicLoaded(topicName) || (MstrApplication.getInstance().isNetworkReachable() && isAuthorized())) {
                if ((comments != null && comments.getCommentSize() != 0) || !load) {
                    if (listener != null) {
                        List<Comment> dataSource = comments != null ? comments.getComments() : null;
                        listener.onCommentsLoaded(dataSource);
                    }

                    return;
                }
            } else {
                loadCachedComments(topicName);
                return;
            }
        }

        // Remote loads need a topic id; without one nothing is requested or reported.
        if (TextUtils.isEmpty(topicId)) {
            return;
        }
        requestCommentLoad(topicId, anchorTime, relation);
    }

    /**
     * Sends the same bookmarks.update event as updateBookmarks, but keyed per topic, as topics:
     * {topicId: millis}.
     */
    public void updateTopicBookmarks(String topicId, Date date) {
        if (date == null) {
            return;
        }
        long timestamp = date.getTime();
        JSONObject args = new JSONObject();

        try {
            JSONObject jsonsts = new JSONObject();
            jsonsts.put(topicId, timestamp);
            args.put("topics", jsonsts);
        } catch (JSONException ignored) {
            MstrLog.ignoreThrowable(ignored);
        }

        socket.emit("bookmarks.update", args);
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaSendEvent)
    public void loadTopics(String[] keys, String op) {
        if (!supportsTopics()) {
            return;
        }

        if (keys == null || keys.length < 1 || TextUtils.isEmpty(op)) {
            return;
        }

        JSONObject args = new JSONObject();
        try {
            JSONArray dssIds = new JSONArray();
            for (int i = 0; i < keys.length; i++) {
                dssIds.put(keys[i]);
            }
            args.put("topicDssId", dssIds);
            args.put("topicDssIdOp", op);
        } catch (JSONException ignored) {
            MstrLog.ignoreThrowable(ignored);
        }

        socket.emit("topic.load", args);
    }

    /**
     * Acts only when topicId is the subscribed one. Offline, only the local id is cleared and no
     * unsubscribe is emitted.
     */
    public void unsubscribeIfCurrent(String topicId) {
        if (subscribedTopicId == null || topicId == null) {
            return;
        }
        if (!topicId.equals(subscribedTopicId)) {
            return;
        }

        if (!MstrApplication.getInstance().isNetworkReachable()) {
            subscribedTopicId = null;
            return;
        }

        unSubscribeTopic(subscribedTopicId);
        subscribedTopicId = null;

    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaSendEvent)
    public void newComment(String topicId, String message, JSONObject embedded) {
        JSONObject args = new JSONObject();
        try {
            args.put("topicId", topicId);
            args.put("message", message);
            args.put("embedded", embedded);
        } catch (JSONException ignored) {
            MstrLog.ignoreThrowable(ignored);
        }

        socket.emit("comment.new", args);
    }

    /**
     * Nothing is sent and no callback runs for a null or already-read notification. Read is sent
     * as examined true while the notification stays visible.
     */
    public void markNotificationRead(Notification2 notification, ResponseCallback callback) {
        if (notification == null) {
            return;
        }
        if (notification.isRead()) {
            return;
        }

        JSONObject args = new JSONObject();
        try {
            args.put("notificationId", notification.getNotificationId());
            JSONObject state = new JSONObject();
            state.put("invisible", false);
            state.put("examined", true);
            args.put("states", state);
        } catch (JSONException ignored) {
            MstrLog.ignoreThrowable(ignored);
        }

        enqueueRequest("notification.update", args, callback);
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaSendEvent)
    public void deleteNotification(Notification2 notification, ResponseCallback callback) {
        if (notification == null) {
            return;
        }

        JSONObject args = new JSONObject();
        try {
            args.put("notificationId", notification.getNotificationId());
            JSONObject state = new JSONObject();
            state.put("invisible", true);
            state.put("examined", true);
            args.put("states", state);
        } catch (JSONException ignored) {
            MstrLog.ignoreThrowable(ignored);
        }

        enqueueRequest("notification.update", args, callback);

        Session store = getStore();
        if (store != null) {
            store.removeNotification(notification);
        }
        removeNotificationFromCache(notification);
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaSendEvent)
    public void deleteComment(Comment comment) {
        if (comment == null) {
            return;
        }

        JSONObject args = new JSONObject();
        try {
            args.put("commentId", comment.getCommentId());
        } catch (JSONException ignored) {
            MstrLog.ignoreThrowable(ignored);
        }

        enqueueRequest("comment.delete", args, null);
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaSendEvent)
    public void updateSharedBookmarkNotification(Notification2 notification, ResponseCallback response) {
        if (notification == null || notification.getInvitation() == null) {
            return;
        }

        JSONObject param = new JSONObject();
        try {
            param.put("notificationId", notification.getNotificationId());
            JSONObject embedded = notification.getInvitation().getEmbedded();
            if (embedded != null) {
                embedded.put("ebdBmsExamined", true);
            }
            param.put("embedded", embedded);
        } catch (JSONException jsonException) {
            MstrLog.ignoreThrowable(jsonException);
        }
        enqueueRequest("invitation.update", param, response);
    }

    /**
     * Sessions are keyed by userDssId; a known one is updated in place rather than replaced.
     */
    public void onSession(JSONObject data) {
        if (data == null) {
            return;
        }
        String key = data.optString("userDssId");
        Session session = topicCache.getTopic(key);

        if (session == null) {
            session = new Session(data);
            topicCache.addTopic(session);
        } else {
            session.updateFromJson(data);
        }
    }

    /**
     * processTopic registers the topic and saves it to disk. The listener gets it first, and then
     * the store caches it.
     */
    public void onTopic(JSONObject data) {
        Topic comments = processTopic(data);
        if (listener != null) {
            listener.onTopicReceived(comments);
        }

        Session store = getStore();
        if (store != null) {
            store.cacheTopic(comments, true);
        }
    }

    /**
     * If SubscriptionManager is enabled, it is turned off and its status is set for this project.
     * All topics are registered before pending notifications are resolved against them, and then
     * the store caches the full topic list.
     */
    public void onTopicArray(JSONObject data) {
        if (SubscriptionManager.getInstance().isEnabled()) {
            SubscriptionManager.getInstance().setEnabled(false);
            SubscriptionManager.getInstance().setStatus(project, true);
        }

        JSONArray topics = data.optJSONArray("elements");
        if (topics != null) {
            for (int i = 0; i < topics.length(); i++) {
                processTopic(topics.optJSONObject(i));
            }
        }

        processPendingElements();

        Session store = getStore();
        if (store != null) {
            store.cacheTopics(topicCache.getComments());
        }

        if (listener != null) {
            listener.onTopicsLoaded();
            // Reached when an open is waiting but its dss id was already consumed by
            // onTopicStatus; the flag is reset and no status change is reported.
            if (awaitingTopicLoad && TextUtils.isEmpty(pendingTopicDssId)) {
                awaitingTopicLoad = false;
                return;
            }
            CollaborationManager.getInstance().onConnectStatusChanged(ConnectStatus.AUTHORIZE_SUCCESSFUL);
        }
    }

    /**
     * A successful topic.new, or a topic.load that answers a waiting open with at most one id,
     * leads to subscribing. If that load's topicId is not alphanumeric, a topic is created from
     * the pending dss id and tag, and the method returns without notifying the listener. Example:
     * pending open for D and a status with topicId "" gives count 1, fails the match, so
     * createTopic(D, tag) runs.
     */
    public void onTopicStatus(JSONObject data) {
        String operation = data.optString("operation");

        boolean success = data.optBoolean("success");
        String topicId = data.optString("topicId");
        // optString never returns null, and splitting an empty string yields one element, so an
        // empty id counts as 1.
        int count = topicId != null ? topicId.split(",").length : 0;

        if ((success && "topic.new".equals(operation))
                || (count <= 1 && "topic.load".equals(operation) && awaitingTopicLoad)) {

            if ("topic.load".equals(operation) && awaitingTopicLoad && !isAlphanumeric(topicId)) {
                createTopic(pendingTopicDssId, pendingTopicTag);
                pendingTopicDssId = null;
                pendingTopicTag = null;
                return;
            } else {
                if (awaitingTopicLoad) {
                    awaitingTopicLoad = false;
                }
            }

            // A topic that is already subscribed is not subscribed again.
            if (!TextUtils.isEmpty(topicId) && !topicId.equals(subscribedTopicId)) {
                subscribeTopic(topicId);
            }
        }

        if (listener != null) {
            listener.onTopicStatus(data);
        }
        // Every topic status that reaches here reports RESUBSCRIBE_SUCCESSFUL, whatever its
        // operation or success value.
        CollaborationManager.getInstance().onConnectStatusChanged(ConnectStatus.RESUBSCRIBE_SUCCESSFUL);
    }

    public void onTopicDeleted(JSONObject data) {
        String topicId = data.optString("topicId");
        topicCache.removeComment(topicId);
    }

    /**
     * Removes the registry session whose key contains the given sessionId.
     */
    public void onSessionDeleted(JSONObject data) {
        if (data == null) {
            return;
        }
        String sessionId = data.optString("sessionId", "");
        topicCache.removeTopicContaining(sessionId);
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaReceiveEvent)
    public void onNotification(JSONObject data) {
        String key = data.optString("notificationId");
        Session store = getStore();
        boolean newBubble = store == null || !store.hasTopic(key);

        Notification2 notification = parseNotification(data, true);

        if (listener != null && notification != null) {
            listener.onNotificationChanged(notification, newBubble);
        }
    }

    public void onNotificationStatus(JSONObject data) {
    }

    /**
     * Parsing waits until the registry holds topics, or the current library is empty; otherwise
     * the array stays pending and onTopicArray processes it later.
     */
    public void onNotificationArray(JSONObject data) {
        if (data == null) {
            return;
        }
        pendingElements = data.optJSONArray("elements");
        if ((topicCache.getComments() != null && topicCache.getComments().size() != 0)
                || LibraryCache.getInstance().isCurrentLibraryEmpty()) {
            processPendingElements();
        }
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaReceiveEvent)
    private void onNotificationDeleted(JSONObject data) {
        String key = data.optString("notificationId");
        Session store = getStore();
        if (store != null) {
            Notification2 target = store.findNotification(key);
            if (target != null) {
                target.setVisible(false);
                store.updateTopic(target);

                if (listener != null) {
                    listener.onNotificationChanged(target, false);
                }
            }
        }
    }

    /**
     * Parses the whole payload into a new TopicNotifications and replaces any previous bookmarks.
     */
    private void onBookmarks(JSONObject data) {
        bookmarks = new TopicNotifications(data);
        if (listener != null) {
            listener.onBookmarksReceived();
        }
    }

    /**
     * Forwards only the success flag; a null payload produces no callback.
     */
    private void onBookmarksStatus(JSONObject data) {
        if (data != null) {
            boolean success = data.optBoolean("success");
            if (listener != null) {
                listener.onBookmarksUpdated(success);
            }
        }
    }

    /**
     * The disk removal covers any topic, but the in-memory removal only searches the subscribed
     * topic's comments.
     */
    private void onCommentDeleted(JSONObject data) {
        String commentId = data.optString("commentId");
        CollaborationCacheHelper.deleteComment(project.computeKey(), commentId);

        Topic comments = topicCache.getComment(subscribedTopicId);
        if (comments != null) {
            comments.removeComment(commentId);
        }

        if (listener != null) {
            listener.onCommentDeleted(data);
        }
    }

    public void onComment(JSONObject data) {
        // A pushed comment is parsed with index 0, stored in its topic and on disk, and then
        // forwarded.
        Comment comment = parseComment(data, 0);
        if (listener != null) {
            listener.onCommentReceived(comment);
        }
    }

    /**
     * The topic and insertion index come from the last element's topicId and dateCreated, and
     * every comment is inserted at that one index. The list given to the listener is in reverse
     * array order. Example: elements [c1, c2, c3] give dataSource [c3, c2, c1]. An empty array
     * still reports an empty list.
     */
    public void onCommentArray(JSONObject data) {
        JSONArray comments = data.optJSONArray("elements");
        List<Comment> dataSource = new ArrayList<Comment>();
        if (comments != null && comments.length() > 0) {
            JSONObject last = comments.optJSONObject(comments.length() - 1);
            String topicId = last.optString("topicId");
            long dateCreated = last.optLong("dateCreated");
            Topic topic = topicCache.getComment(topicId);
            int index = topic != null ? topic.indexForDate(dateCreated) : 0;

            for (int i = 0; i < comments.length(); i++) {
                dataSource.add(0, parseComment(comments.optJSONObject(i), index));
            }
        }

        if (listener != null) {
            listener.onCommentsLoaded(dataSource);
            CollaborationManager.getInstance().onConnectStatusChanged(ConnectStatus.REFRESH_COMMENTS_SUCCESSFUL);
        }

        // Also completes a pending refreshComments, so the list reaches onCommentsRefreshed as
        // well.
        notifyCommentsRefreshed(dataSource);
    }

    public void onCommentStatus(JSONObject data) {
        if (listener != null) {
            listener.onCommentStatus(data);
        }
    }

    public List<Notification2> getNotifications() {
        Session store = getStore();
        if (store != null) {
            return store.getTopics();
        }
        return null;
    }

    /**
     * Finds the session whose key contains the session id from authorization; before authorization
     * the lookup uses a null id.
     */
    public Session getStore() {
        return topicCache.findTopicContaining(sessionId);
    }

    /**
     * Builds a Notification2 from the payload and drops it when the privilege check, if requested,
     * or canOpen fails. Otherwise the notification is stored, enriched, and its topic id recorded
     * for fetching. Both recording branches append to topicIdsToLoad, but only the second skips
     * duplicates.
     */
    private Notification2 parseNotification(JSONObject data, boolean checkPrivilege) {
        JSONObject commentData = data.optJSONObject("comment");
        String topicKey = null;
        if (commentData != null) {
            topicKey = commentData.optString("topicId");
        }

        // The topic id from the embedded comment is looked up through getUserName, that is the
        // registry's getCommentName, and the result is passed on as userDssId.
        String userDssId = getUserName(topicKey);

        Notification2 notification = new Notification2(data, userDssId);

        if (checkPrivilege) {
            if (!PrivilegeManager.getInstance().hasProjectPrivilege(getProject(), notification.getProjectId(), 263)) {
                return null;
            }
        }

        if (!notification.canOpen()) {
            return null;
        }

        Session store = getStore();
        if (store != null) {
            store.updateTopic(notification);
            enrichNotification(notification, userDssId);
        }

        // A notification missing its comment id or project id needs its topic fetched.
        if ((notification.getComment().getCommentId() == null || notification.getProjectId() == null) && topicKey != null) {
            if (topicIdsToLoad != null) {
                topicIdsToLoad.add(topicKey);
            }
        }

        if (com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().isCurrentProjectCollaborative()) {
            int type = notification.getType();
            String topicKeyToLoad = null;
            // Only types 1, 6 and 3 request their topic, and the comment's topic id is preferred
            // over the topic's own.
            if (type == 1 || type == 6 || type == 3) {
                if (notification.getComment() != null && notification.getComment().getTopicId() != null) {
                    topicKeyToLoad = notification.getComment().getTopicId();
                } else {
                    if (notification.getTopic() != null && notification.getTopic().getTopicId() != null) {
                        topicKeyToLoad = notification.getTopic().getTopicId();
                    }
                }
            }
            if (topicKeyToLoad != null && topicIdsToLoad.indexOf(topicKeyToLoad) == -1) {
                topicIdsToLoad.add(topicKeyToLoad);
            }
            notification.markTopicExamined();
        }

        return notification;
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaSendEvent)
    public void loadTopics(List<String> topicIds) {
        if (!supportsTopics() || topicIds == null || topicIds.size() == 0) {
            return;
        }

        JSONObject args = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            for (int i = 0; i < topicIds.size(); i++) {
                ids.put(topicIds.get(i));
            }
            args.put("topicId", ids);
        } catch (JSONException ignored) {
            MstrLog.ignoreThrowable(ignored);
        }

        socket.emit("topic.load", args);
    }

    /**
     * Applies only to visible notifications on the current server while a signed-in user is known.
     * It fills the user id, the author names from this project's library state and a resolved
     * topic name, then saves the notification to disk.
     */
    public void enrichNotification(Notification2 notification, String userName) {
        if (!notification.isVisible()
                || !project.isSameServer(MstrApplication.getInstance().getServerInfo())) {
            return;
        }

        User current = SessionUtils.getUserInfo(project);
        if (current == null) {
            return;
        }

        notification.putValue("topicDssId", userName);
        notification.setUserId(current.getUserId());
        User user = LibraryCache.getInstance().getState(project).getUser(notification.getTargetId());
        if (user != null) {
            String full = user.getDisplayName();
            String shortName = user.getInitials();
            notification.setAuthorName(full);
            notification.setShortName(shortName);
        }

        String message = getNotificationMessage(notification);
        if (!TextUtils.isEmpty(message)) {
            notification.setTopicName(message);
        }

        CollaborationCacheHelper.saveFeedback(project.computeKey(), notification);
    }

    public String getNotificationMessage(Notification2 notification) {
        return topicCache.resolveName(notification);
    }

    /**
     * Records the session id, then, when topics are supported, flushes SubscriptionManager's
     * pending work. After a disconnect it resubscribes instead. Otherwise AUTHORIZE_SUCCESSFUL is
     * reported only when flushPending returned false and a listener is set.
     */
    public void onAuthStatus(JSONObject data) {
        if (data == null) {
            return;
        }
        sessionId = data.optString("sessionId");

        if (supportsTopics()) {
            boolean hasQueue = SubscriptionManager.getInstance().flushPending(MstrApplication.getInstance()
                    .getServerInfo());
            if (reauthorizeOnConnect) {
                SubscriptionManager.getInstance().subscribe(MstrApplication.getInstance().getServerInfo());
                reauthorizeOnConnect = false;
            } else {
                if (!hasQueue && listener != null) {
                    CollaborationManager.getInstance().onConnectStatusChanged(ConnectStatus.AUTHORIZE_SUCCESSFUL);
                }
            }
        }
    }

    public boolean isConnected() {
        return socket.isConnected();
    }

    /**
     * putOpt leaves out a null dss id instead of failing.
     */
    public void createTopic(String dssId, String tag) {
        JSONObject args = new JSONObject();
        try {
            args.putOpt("topicDssId", dssId);
            args.put("name", tag);
        } catch (JSONException ignored) {
            MstrLog.ignoreThrowable(ignored);
        }

        socket.emit("topic.new", args);
    }

    /**
     * Returns early if the same topic is already subscribed in a collaborative project; otherwise
     * the previous topic is unsubscribed. Given an id, it subscribes directly; given only a dss
     * id, it starts a lookup on 10.12+ servers or creates a topic on older ones. Example:
     * openTopic(D, null, tag) on 11.x sets the pending fields, and onTopicStatus later subscribes
     * or creates.
     */
    public void openTopic(String dssId, String topicId, String tag) {
        if (com.ralrerix.android.collaboration.core.CollaborationManager.getInstance().isCurrentProjectCollaborative()) {
            if (!TextUtils.isEmpty(topicId)
                    && !TextUtils.isEmpty(subscribedTopicId)
                    && topicId.equals(subscribedTopicId)) {
                return;
            }
        }

        if (subscribedTopicId != null) {
            unSubscribeTopic(subscribedTopicId);
        }

        if (dssId == null || dssId.isEmpty()) {
            return;
        }

        if (!(topicId != null && !topicId.isEmpty())) {
            if (supportsTopics()) {
                awaitingTopicLoad = true;
                pendingTopicDssId = dssId;
                pendingTopicTag = tag;
                SubscriptionManager.getInstance().subscribeKey(dssId, "exact", project);
            } else {
                createTopic(dssId, tag);
            }
        } else {
            subscribeTopic(topicId);
        }
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaSendEvent)
    private void subscribeTopic(String topicId) {
        subscribedTopicId = topicId;

        if (!MstrApplication.getInstance().isNetworkReachable()) {
            return;
        }

        JSONObject args = new JSONObject();
        try {
            args.put("topicId", topicId);
        } catch (JSONException ignored) {
            MstrLog.ignoreThrowable(ignored);
        }
        MstrLog.fine("send message subscribe topic");
        socket.emit("topic.subscribe", args);

        refreshComments(topicId);
    }

    /**
     * The disk delete runs on the tagged executor, so it may finish after deleteNotification has
     * returned.
     */
    private void removeNotificationFromCache(final Notification2 toRemove) {
        TaskExecutor.getTaggedExecutor("Collaborator").execute(new Runnable() {
            @Override
            public void run() {
                if (toRemove != null) {
                    CollaborationCacheHelper.deleteNotification(project.computeKey(), toRemove.getNotificationId());
                }
            }
        });
    }

    /**
     * Examples: "abc123" gives true, "a,b" gives false, and an empty or null string gives false.
     */
    private boolean isAlphanumeric(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        Matcher matcher = PATTERN_ALPHANUMERIC.matcher(text);
        return matcher.matches();
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaSendEvent)
    private void unSubscribeTopic(String topicId) {
        JSONObject args = new JSONObject();
        try {
            args.put("topicId", topicId);
        } catch (JSONException ignored) {
            MstrLog.ignoreThrowable(ignored);
        }
        MstrLog.fine("send message unSubscribe topic");
        socket.emit("topic.unsubscribe", args);
    }

    /**
     * anchorTime is sent only when it is positive. Enqueueing is skipped when the active comment
     * load has an identical payload, so a repeated first-page request for the same topic collapses
     * into one. Only the active request is compared, not the ones still queued.
     */
    private void requestCommentLoad(String topicId, long anchorTime, int relation) {
        JSONObject args = new JSONObject();
        try {
            args.put("topicId", topicId);
            args.put("howMany", LIMIT_COMMENTS);
            args.put("relation", relation);

            if (anchorTime > 0) {
                args.put("anchorTime", anchorTime);
            }
        } catch (JSONException ignored) {
            MstrLog.ignoreThrowable(ignored);
        }

        if (commentRequest == null || !Objects.equals(commentRequest.operation, "comment.load") ||
                !args.toString().equals(commentRequest.payload.toString())) {
            enqueueRequest("comment.load", args, null);
        }
    }

    /**
     * Always registers the newly built Topic. For a topic other than the subscribed one, or during
     * a reconnect, a disk copy older than the server's dateModified has its comments deleted and
     * the in-memory comments cleared. Example: cached 1000, server 2000, so the cache is cleared;
     * equal values keep it. The topic is then saved to disk.
     */
    private Topic processTopic(JSONObject data) {
        Topic topic = new Topic(data);
        topicCache.addComment(topic);

        if (!topic.getTopicId().equals(subscribedTopicId) || CollaborationManager.getInstance().isReconnectingNow()) {
            com.ralrerix.android.dossier.collaboration.cache.Topic cached = CollaborationCacheHelper.findFirstMatch(project.computeKey(), topic.getTopicId());
            if (cached != null && cached.lastModifiedTime < topic.getDateModified()) {
                CollaborationCacheHelper.deleteTopicComments(project.computeKey(), topic.getTopicId());
                // Reads the topic back from the registry, so the entry registered for this id is
                // the one cleared and saved.
                topic = topicCache.getComment(topic.getTopicId());
                topic.clearComments();

                if (listener != null) {
                    listener.onTopicCacheCleared(cached.topicId);
                }
            }
        }

        CollaborationCacheHelper.saveTopic(project.computeKey(), topic, projectId);

        return topic;
    }

    /**
     * Author names come from the current library state's users; if the user is unknown, this
     * method sets none. The comment goes into its in-memory topic at the given index only if that
     * topic is registered, but it is always saved to disk.
     */
    private Comment parseComment(JSONObject data, int index) {
        Comment comment = new Comment(data);
        User user = LibraryCache.getInstance().getCurrentState().getUser(comment.getUserDssId());
        if (user != null) {
            String name = user.getDisplayName();
            String shortName = user.getInitials();
            comment.setAuthorName(name);
            comment.putValue("commentAuthorName", name);
            comment.setShortName(shortName);
            comment.putValue("commentShortName", shortName);
        }

        Topic topic = topicCache.getComment(comment.getTopicId());
        if (topic != null) {
            topic.addComment(index, comment);
        }

        CollaborationCacheHelper.saveComment(project.computeKey(), comment);
        return comment;
    }

    /**
     * An empty operation or payload is dropped without a callback. comment.load goes to its own
     * queue; every other operation shares requestQueue.
     */
    private void enqueueRequest(String operation, JSONObject args, ResponseCallback callback) {
        if (operation == null || operation.isEmpty()) {
            return;
        }

        if (args == null || args.length() == 0) {
            return;
        }

        PendingRequest request = createRequest(operation, args, callback);

        boolean isCommentRequest = "comment.load".equals(operation);

        if (isCommentRequest) {
            synchronized (commentRequestQueue) {
                commentRequestQueue.add(request);
            }
        } else {
            synchronized (requestQueue) {
                requestQueue.add(request);
            }
        }

        // Tries to emit at once; that happens only when the chosen queue has no active request.
        processNextRequest(isCommentRequest);
    }

    /**
     * Fills the active slot only when it is empty, under the queue's lock, so at most one request
     * per queue waits for an answer.
     */
    private void processNextRequest(boolean isCommentRequest) {
        if (isCommentRequest) {
            synchronized (commentRequestQueue) {
                if (commentRequest == null) {
                    commentRequest = dequeueRequest(commentRequestQueue, commentSemaphore);
                }
            }
        } else {
            synchronized (requestQueue) {
                if (activeRequest == null) {
                    activeRequest = dequeueRequest(requestQueue, requestSemaphore);
                }
            }
        }
    }

    /**
     * Returns null and emits nothing for an empty queue. Otherwise it polls the head and emits it
     * while holding the semaphore, and the returned request becomes the active one.
     */
    private PendingRequest dequeueRequest(Queue<PendingRequest> queue, Semaphore semaphore) {
        if (queue == null || queue.peek() == null) {
            return null;
        }

        try {
            semaphore.acquire();
        } catch (InterruptedException ie) {
            MstrLog.ignoreThrowable(ie);
        }

        PendingRequest request = null;
        synchronized (queue) {
            request = queue.poll();
        }

        if (request != null) {
            socket.emit(request.operation, request.payload);
        }

        semaphore.release();

        return request;
    }

    /**
     * With a pending array, it clears the user's cached notifications and the store, reparses
     * every element without the privilege check, then fetches the collected topic ids.
     * onNotificationsLoaded fires at this point only if no topics need fetching. Without a pending
     * array, it refreshes topic names and reports loaded.
     */
    private void processPendingElements() {
        if (pendingElements != null) {
            User currentUser = SessionUtils.getUserInfo(project);
            if (currentUser != null) {
                CollaborationCacheHelper.clearNotifications(project.computeKey(), currentUser.getUserId());
            }

            Session store = getStore();
            if (store != null) {
                store.clear();
            }
            for (int i = 0; i < pendingElements.length(); i++) {
                parseNotification(pendingElements.optJSONObject(i), false);
            }

            if (topicIdsToLoad == null || topicIdsToLoad.size() == 0) {
                if (listener != null) {
                    listener.onNotificationsLoaded();
                }
            }
            // Called even when the list is empty; loadTopics returns early in that case.
            loadTopics(topicIdsToLoad);
            topicIdsToLoad.clear();
            pendingElements = null;
        } else {
            resetComments();
            if (listener != null) {
                listener.onNotificationsLoaded();
            }
        }
    }

    /**
     * True only for an explicit success false combined with code 101.
     */
    private boolean isAccessDenied(JSONObject error) {
        if (error == null) {
            return false;
        }
        return !error.optBoolean("success", true) && error.optInt("code", 0) == 101;
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaConnect)
    private void onError(String event, JSONObject json) {
        String operation = json.optString("operation", "");
        int errorCode = json.optInt("code");

        // An auth error with code 100 marks a reset pending and treats the socket as connected
        // again; any other auth error drops authorization and pauses the manager. In both cases
        // the listener hears onSocketReady and SOCKET_CONNECTED is reported.
        boolean isAuthError = isAuthError(json);
        if (isAuthError) {
            if (isSuccessCode(errorCode)) {
                JSONObject original = json.optJSONObject("original");
                createRequest(operation, original, null);
                CollaborationManager.getInstance().setResetPending(true);
                markSocketConnected();
            } else {
                authorized.set(false);
                CollaborationManager.getInstance().setPaused(true);
            }
            listener.onSocketReady();
            CollaborationManager.getInstance().onConnectStatusChanged(ConnectStatus.SOCKET_CONNECTED);
        }

        // This local shadows the commentRequest field.
        boolean commentRequest = operation.equals("comment.new")
                || operation.equals("comment.delete");

        boolean notificationRequest = "notification.status".equals(event)
                && operation.equals("notification.update");

        if ("comment.status".equals(event) || commentRequest || notificationRequest) {
            if (listener != null) {
                listener.onRequestFailed(json);
            }
        }

        // A failed authorization always clears both flags; RECONNECTING_ERROR is reported only
        // when the failure was not classed as an auth error.
        if ("auth_request.status".equals(event)) {
            authorized.set(false);
            reconnecting.set(false);
            if (!isAuthError) {
                CollaborationManager.getInstance().onConnectStatusChanged(ConnectStatus.RECONNECTING_ERROR);
            }
        }

        // For topic operations, the privilege flag is recomputed on each failure and goes back to
        // true on any other error. The listener is told only when access is lost, and neither step
        // runs without a listener.
        if ("topic.subscribe".equals(event)
                || operation.equals("topic.subscribe")
                || operation.equals("topic.new")
                || operation.equals("topic.load")) {
            if (listener != null) {
                if (isAccessDenied(json)) {
                    MstrLog.fine("User do not have privilege to deal with collaboration server, access denied!");
                    hasPrivilege = false;
                    listener.onPrivilegeChanged(false);
                } else {
                    hasPrivilege = true;
                }
            }
        }

        // A failed topic array ends any open still waiting on topic.load.
        if ("topic.array".equals(event)) {
            awaitingTopicLoad = false;
        }
    }

    /**
     * Code 100 is also what isAuthError and onError's reset branch look for.
     */
    public static boolean isSuccessCode(int code) {
        return code == 100;
    }

    /**
     * Matches either of the two message texts or code 100, but returns false whenever no listener
     * is set.
     */
    public boolean isAuthError(JSONObject error) {
        if (error == null || error.length() == 0) {
            return false;
        }

        String status = error.optString("message");
        int errorCode = error.optInt("code");
        if ("Authentication Failed".equals(status) || "User is not authenticated".equals(status)
                || isSuccessCode(errorCode)) {
            if (listener != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fires at most once per refreshComments call, then clears the flag.
     */
    private void notifyCommentsRefreshed(List<Comment> dataSource) {
        if (awaitingCommentRefresh) {
            if (listener != null) {
                listener.onCommentsRefreshed(dataSource);
            }
            awaitingCommentRefresh = false;
        }
    }

    /**
     * Runs on the serial executor. It fills an empty in-memory topic from disk unless login is
     * required, arms the refresh flag, then requests the first page when no comments are loaded
     * but the count is non-zero, or otherwise reports the current list at once. Example: 0 loaded
     * with a count of 5 sends comment.load and reports on comment.array; 3 loaded reports
     * immediately.
     */
    private void refreshComments(final String topicId) {
        TaskExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                Topic comments = topicCache.getComment(topicId);
                if (comments != null && comments.getCommentSize() == 0 && !project.requiresLogin()) {
                    for (Comment cached : CollaborationCacheHelper.getComments(project.computeKey(), topicId)) {
                        comments.addComment(-1, cached);
                    }
                }
                awaitingCommentRefresh = true;

                if (comments != null && comments.getCommentSize() == 0 && comments.getCommentCount() > 0) {
                    requestCommentLoad(topicId, -1, -1);
                } else {
                    CollaborationManager.getInstance().onConnectStatusChanged(ConnectStatus.REFRESH_COMMENTS_SUCCESSFUL);
                    notifyCommentsRefreshed(comments == null ? null : comments.getComments());
                }
            }
        });
    }

    public ServerConnection getProject() {
        return project;
    }

    /**
     * Also used by onError to build a request from the failed payload's original field.
     */
    private PendingRequest createRequest(String operation, JSONObject payload, ResponseCallback callback) {
        PendingRequest request = new PendingRequest();
        request.operation = operation;
        request.payload = payload;
        request.callback = callback;
        return request;
    }

    @Override
    public void onTimeout() {
        CollaborationManager.getInstance().onTimeOut();
    }

    /**
     * Called from handleStatusUpdate with the status's success flag and its full JSON.
     */
    public interface ResponseCallback {
        void onResponse(boolean success, JSONObject response);
    }

    /**
     * Plain holder. operation is both the event name emitted and the key matched against a
     * status's operation field.
     */
    public static class PendingRequest {
        public String operation;
        public JSONObject payload;
        public ResponseCallback callback;
    }

    /**
     * Callbacks can arrive on the socket's thread or on executor threads, which serve array
     * events, cached comment loads and refreshes.
     */
    public interface CollaborationListener {
        void onSocketReady();

        void onTopicReceived(Topic topic);

        void onTopicCacheCleared(String topicKey);

        void onCommentsRefreshed(List<Comment> dataSource);

        void onCommentReceived(Comment comment);

        void onRequestFailed(JSONObject json);

        void onPrivilegeChanged(boolean hasPrivilege);

        /**
         * The boolean is the newBubble flag from onNotification, or false for deletions.
         */
        void onNotificationChanged(Notification2 notification, boolean visible);

        void onTopicsLoaded();

        void onBookmarksUpdated(boolean success);

        void onCommentDeleted(JSONObject json);

        void onCommentsLoaded(List<Comment> dataSource);

        void onNotificationsLoaded();

        void onCommentStatus(JSONObject json);

        void onBookmarksReceived();

        void onTopicStatus(JSONObject json);
    }
}
