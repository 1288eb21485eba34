/*
 * Coordinates one collaboration client per server connection and routes that client's events to
 * the app's listeners. It holds a single instance that keeps a map from ServerConnection to
 * CollaborationClient, plus the current project and its client. Most forwarding methods act on
 * that current client. startCollaboration begins setup: a BaseUrlTask result goes through
 * postGetServerUrl, which builds and stores the client and applies its settings. A VersionTask
 * follows, and its result leads to refreshAuthToken, which either connects or authorizes with a
 * stored or freshly requested identity token. Client callbacks are passed on to one comment
 * listener, one notification listener and a list of topic listeners.
 */
package com.ralrerix.android.collaboration.core;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.CollaborationCounter;
import com.ralrerix.android.collaboration.CollaborationClient;
import com.ralrerix.android.collaboration.Comment;
import com.ralrerix.android.collaboration.Notification2;
import com.ralrerix.android.collaboration.Session;
import com.ralrerix.android.collaboration.Topic;
import com.ralrerix.android.cache.NotificationHelper;
import com.ralrerix.android.cache.SubscriptionManager;
import com.ralrerix.android.collaboration.CollaborationClient.ResponseCallback;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.BaseUrlTask;
import com.ralrerix.android.request.IdentityTokenTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.VersionTask;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.TopicNotifications;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.logging.MSTRLogDetailFeature;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives the results of its own request tasks, which the onRequestSucceeded and onRequestFailed
 * overrides sort by task class, and receives the client's events as its CollaborationListener.
 */
@MSTRLogInclude(tag = MSTRLogFeature.Collaboration)
public class CollaborationManager implements RequestListener, CollaborationClient.CollaborationListener {
    
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static CollaborationManager instance = new CollaborationManager();

    /**
     * Lookups depend on ServerConnection equality. Entries are added only in postGetServerUrl, and
     * nothing here removes them, so stopped or reset clients stay available for reuse.
     */
    Map<ServerConnection, CollaborationClient> sessions = new HashMap<>(1);

    /**
     * Only one notification listener is held at a time; a newer registration replaces the older
     * one.
     */
    NotificationListener notificationListener;

    CommentListener commentListener;

    /**
     * Holds no duplicates by equals, because addTopicListener checks contains before adding.
     */
    ArrayList<TopicListener> topicListeners = new ArrayList<>();

    /**
     * Passed to setEnabled on the base URL request. Nothing here assigns it after initialization,
     * so it stays true.
     */
    private boolean pendingLoad = true;

    /**
     * Reassigned from the map in startCollaboration, where it may become null, and replaced in
     * postGetServerUrl. stopCollaboration does not clear it.
     */
    private CollaborationClient currentSession;

    /**
     * Compared by reference when responses arrive, so a response for a different ServerConnection
     * object is ignored.
     */
    private ServerConnection currentProject;

    /**
     * One-shot action consumed by the next VersionTask result. It runs on success and is dropped
     * on failure, and a newer checkServerVersion call overwrites it.
     */
    Runnable pendingAction;

    /**
     * Each callback is delivered to every registered topic listener.
     */
    public interface TopicListener {
        void onCommentsLoaded(List<Comment> comments);

        void onAccessChanged(boolean sessionReady);

        void onTopicsChanged();

        void onTopicSubscribed(JSONObject subscription);
    }

    public interface CommentListener {
        void onBookmarksLoaded();

        void onCommentReceived(Comment comment);

        void onTopicReceived(Topic topic);

        void onTopicIdChanged(String topicId);

        void onStatusReceived(JSONObject status);

        void onCommentsRefreshed(List<Comment> comments);

        void onCommentDeletedEvent(JSONObject content);

        void onTopicStatusUpdated(JSONObject result);
    }

    public interface NotificationListener {

        void onBookmarksLoaded();

        void onNotificationRemoved(Notification2 n);

        void onNotificationResponse(boolean successful, String ticketId);

        void onBookmarksStatusChanged(boolean ready);

        void onCommentsCleared();

        void onResetRequested();
    }

    public static CollaborationManager getInstance() {
        return instance;
    }

    /**
     * Returns false when the application or its server info is missing; otherwise the server
     * version check decides.
     */
    public boolean isCurrentProjectCollaborative() {
        MstrApplication app = MstrApplication.getInstance();
        if (app == null) return false;

        ServerConnection sc = MstrApplication.getInstance().getServerInfo();
        return sc == null ? false : sc.isVersion11_3();
    }

    /**
     * Requires currentSession and currentProject to be set, and does nothing offline or when the
     * project has no login session. If the socket is not connected, or the shared connection state
     * says it is reconnecting, it only connects, and authorization follows later through
     * onSocketReady. Otherwise a stored token is sent directly, and an empty or null token
     * triggers an identity token request.
     */
    private void refreshAuthToken() {
        if (!MstrApplication.getInstance().isNetworkReachable()) {
            return;
        }

        SessionManager.SessionInfo sessionInfo = LoginManager.getInstance().getSessionRegistry().getSession(currentProject);
        if (sessionInfo != null) {
            String token = sessionInfo.getSecondaryState();
            if (!currentSession.isConnected() || com.ralrerix.android.cache.CollaborationManager.getInstance().isReconnectingNow()) {
                // Not connected yet: trigger connecting
                currentSession.connect();
            } else {
                if (token == null || token.equals("")) {
                    // No token available: request a new identity token
                    updateToken();
                } else {
                    // send token directly
                    currentSession.authorizeUser(token);
                }
            }
        }
    }

    private void checkServerVersionSilently(ServerConnection sc) {
        checkServerVersion(sc, null);
    }

    /**
     * True only when needsServerSetup allows it and the user holds privilege 263 on that server
     * key.
     */
    public boolean isCollaborationSupported(ServerConnection sc) {
        if (sc == null) {
            return false;
        }

        // privilege id required for collaboration
        return needsServerSetup(sc) && PrivilegeManager.getInstance().hasPrivilege(sc.getServerKey(), 263);
    }

    public CollaborationClient getCurrentSession() {
        return currentSession;
    }

    /**
     * The success flag and result are only logged. Both outcomes continue to token refresh.
     */
    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaConnect)
    private void postGetCollaborationServerVersion(boolean sucess, BaseRequestTask task, Object result) {
        MstrLog.info(" Collaboration server Version response success: " + sucess
                + ", " + (result == null ? "empty" : result));
        refreshAuthToken();
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaConnect)
    private void postGetServerUrl(boolean success, BaseRequestTask task, Object result) {
        ServerConnection sc = task.getServerInfo();
        // Drops a late reply when the user has moved to another connection object while the
        // request was in flight.
        if (currentProject != sc) return;
        MstrLog.info(" Collaboration server URL response " + (result != null ? result : "empty"));


        // A String result is taken as the URL as-is. A JSON result uses its baseURL field, which
        // optString makes "" when absent. A failure leaves the URL null.
        String url = null;
        if (success) {
            if (result instanceof  String) {
                url = (String) result;
            } else if (result instanceof JSONObject) {
                url = ((JSONObject) result).optString("baseURL");

            }
        }

        // The client is built even on failure or without a URL, so the feature flags set below
        // remain recorded for this connection.
        currentSession = new CollaborationClient(sc, url, this);

        // Only this exact code and message pair disables all three features. Any other error,
        // including a message that is not JSON, which the catch swallows, leaves the client's
        // flags as the constructor set them.
        if (!success && result instanceof InfrastructureException) {
            InfrastructureException ex = (InfrastructureException)result;

            // disable collaboration when the service is not enabled on the server
            try {
                JSONObject obj = new JSONObject(ex.errorMessage);
                String code = obj.optString("code");
                String message = obj.optString("message");
                if ("ERR004".equals(code) && "Service not enabled".equals(message)) {
                    currentSession.setCommentsEnabled(false);
                    currentSession.setTopicsEnabled(false);
                    currentSession.setNotificationsEnabled(false);
                    MstrLog.info("Collaboration service not enabled:  " + obj);
                }
            } catch (Exception e) {
                MstrLog.ignoreThrowable(e);
            }

        } else {
            // Also reached when a failure result is not an InfrastructureException; the settings
            // are then applied only if the result is a JSONObject.
            currentSession.setCommentsEnabled(true);
            applyCollaborationSettings(result);
        }

        notifyTopicListeners();
        // Stored so that a later startCollaboration for this connection reuses the client instead
        // of repeating setup.
        sessions.put(sc, currentSession);

        // An empty or null URL ends setup with a reconnecting error. Otherwise a version check
        // runs with no pending action, so its result flows into postGetCollaborationServerVersion.
        if (TextUtils.isEmpty(url)) {
            // no URL: report the connection error
            com.ralrerix.android.cache.CollaborationManager.getInstance().onConnectStatusChanged(com.ralrerix.android.cache.CollaborationManager.ConnectStatus.RECONNECTING_ERROR);
        } else {
            // check the server version
            checkServerVersionSilently(sc);
        }
    }

    /**
     * Marks the client as reconnecting so that onSocketReady does not start a second token
     * request. The token reply is handled in onRequestSucceeded, and on failure the flag is
     * cleared in onRequestFailed.
     */
    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaConnect)
    private void updateToken() {
        if (currentSession != null) {
            MstrLog.info(" renew identity token for server: " + currentSession.getProjectId());
            currentSession.setReconnecting(true);
            BaseRequestTask identityTokenRequest = new IdentityTokenTask();
            identityTokenRequest.setServerInfo(currentProject);
            identityTokenRequest.setListener(this);
            identityTokenRequest.executeParallel();
        }
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaConnect)
    public void startCollaboration(ServerConnection sc) {
        if (sc == null) return;

        MstrLog.info("Start collaboration: " + sc.buildUrl());

        if (currentProject != null) {
            if (!currentProject.getServerKey().equals(sc.getServerKey())) {
                stopCollaboration(currentProject);
            }
        }
        // Looked up before the early return, so currentSession points at this connection's client
        // even when nothing else happens.
        currentSession =  sessions.get(sc);
        if (currentProject != null && currentProject.getServerKey().equals(sc.getServerKey())) {
            if (currentSession != null && currentSession.isConnected()) {
                // Already connected
                return;
            }
        }

        currentProject = sc;
        if (currentSession == null || currentSession.getProjectId() == null) {
            startServerSetup(sc);
        } else if (currentSession.isCommentsEnabled()) {
            refreshAuthToken();
        }
    }

    @MSTRLogInclude(detailTag = MSTRLogDetailFeature.CollaConnect)
    public void stopCollaboration(ServerConnection sc) {
        // currentProject is cleared only when it is the connection being stopped; stopping some
        // other server leaves it as it is.
        if (sc != null && sc.isSameConnection(currentProject)) {
            // Only clear the current server.
            currentProject = null;
        }

        CollaborationClient session = sessions.get(sc);
        MstrLog.info("Stop collaboration: " + (session == null ? "" : session.getProjectId()));
        // Disconnects only a live or reconnecting client. The client stays in the map for later
        // reuse.
        if (session != null && (session.isConnected() || com.ralrerix.android.cache.CollaborationManager.getInstance().isReconnectingNow())) {
            session.disconnect();
        }
    }

    /**
     * True when there is no current client or it lacks privilege.
     */
    public boolean isSessionUnavailable() {
        if (currentSession == null) {
            return true;
        }
        return !currentSession.hasPrivilege();
    }

    /**
     * Logs out before disconnecting. The map entry is kept, so startCollaboration can reuse the
     * same client.
     */
    public void resetSession(ServerConnection sc) {
        CollaborationClient session = sessions.get(sc);
        if (session != null) {
            session.logout();
            session.disconnect();
        }
    }

    /**
     * Does nothing until the client is authorized. The topic type comes from getServerSetting
     * using the topic id as key, and no message content is sent.
     */
    public void setCurrentTopic(String topicId) {
        if (currentSession != null && currentSession.isAuthorized()) {
            currentSession.openTopic(topicId, getServerSetting(currentProject, topicId), null);
        }
    }

    public void removeCommentListener(CommentListener listener) {
        if (listener == commentListener) {
            commentListener = null;
        }
    }

    public void setCommentListener(CommentListener commentListener) {
        this.commentListener = commentListener;
    }

    public CommentListener getCommentListener() {
        return commentListener;
    }

    /**
     * Null is ignored, so clearing must go through removeNotificationListener with the same
     * instance.
     */
    public void setNotificationListener(NotificationListener listener) {
        if (listener != null) {
            notificationListener = listener;
        }
    }

    public void removeNotificationListener(NotificationListener listener) {
        if (notificationListener == listener) {
            notificationListener = null;
        }
    }

    public void addTopicListener(TopicListener listener) {
        if (listener != null && !topicListeners.contains(listener)) {
            topicListeners.add(listener);
        }
    }

    /**
     * Removes by identity, while addTopicListener checks duplicates with equals.
     */
    public void removeTopicListener(TopicListener listener) {
        for (int i = 0; i < topicListeners.size(); i++) {
            if (topicListeners.get(i) == listener) {
                topicListeners.remove(i);
            }
        }
    }

    /**
     * Each per-connection getter below returns null, or 0 for counts, when the connection or its
     * client is missing.
     */
    public Notification2 getSharedNotification(ServerConnection sc) {
        if (sc == null) return null;
        CollaborationClient session = sessions.get(sc);
        return session != null ? session.getLatestNotification() : null;
    }

    public List<Notification2> getNotifications(ServerConnection sc) {
        if (sc == null) return null;
        CollaborationClient session = sessions.get(sc);
        if (session != null) {
            return session.getNotifications();
        }
        return null;
    }

    public int getUnreadCount(ServerConnection sc) {
        if (sc == null) return 0;
        CollaborationClient session = sessions.get(sc);
        if (session != null) {
            return session.getNotificationCount();
        }
        return 0;
    }

    /**
     * Returns the client's first comment for this id, whereas findCommentByKey asks for the last
     * one under a key.
     */
    public Comment findComment(String commentId) {
        return currentSession == null ? null : currentSession.getFirstComment(commentId);
    }

    public Comment findCommentByKey(String key) {
        return currentSession == null ? null : currentSession.getLastComment(key);
    }

    public String getNotificationText(Notification2 notification) {
        return currentSession == null ? null : currentSession.getNotificationMessage(notification);
    }

    public boolean isActive(ServerConnection serverConnection) {
        CollaborationClient session = sessions.get(serverConnection);
        return session != null && session.isConnected();
    }

    /**
     * Uses the application's current server info rather than currentProject, so it can answer even
     * after stopCollaboration.
     */
    public String getCurrentUserId() {
        ServerConnection sc = MstrApplication.getInstance().getServerInfo();
        if (sc == null) {
            return null;
        }
        CollaborationClient session = sessions.get(sc);
        if (session == null) {
            return null;
        }
        Session store = session.getStore();
        return store == null ? null : store.getUserDssId();
    }

    /**
     * Collaboration starts only from the login callback, so token refresh finds a login session
     * for the server.
     */
    public void openCollaboration(final ServerConnection sc) {
        LoginManager.getInstance().loginAsync(sc, new Runnable() {
            @Override
            public void run() {
                startCollaboration(sc);
            }
        }, null);
    }

    /**
     * Example: an invisible notification gives false. A type 1 notification whose topic is private
     * gives true. A type 1 notification with a public or missing topic falls through to the type 3
     * test and gives false. Only type 3 is shown regardless of its topic.
     */
    public boolean isNotificationVisible(Notification2 notification) {
        if (!notification.isVisible()) {
            return false;
        }

        if (notification.getType() == 1) {
            Topic topic = notification.getTopic();
            if (topic != null && topic.isPrivate()) {
                return true;
            }
        }
        return notification.getType() == 3;
    }

    /**
     * Reports the client's topics-enabled flag, not the socket state.
     */
    public boolean isServerConnected() {
        return currentSession == null ? false : currentSession.isTopicsEnabled();
    }

    /**
     * True offline when no client exists yet, or when a client has comments enabled. Example:
     * online with no client gives false, so isCollaborationSupported stays false until setup
     * stores a client.
     */
    public boolean needsServerSetup(ServerConnection sc) {
        if (sc == null) {
            return false;
        }
        boolean connected = MstrApplication.getInstance().isNetworkReachable();
        CollaborationClient session = sessions.get(sc);
        return (!connected && session == null) || (session != null && session.isCommentsEnabled());
    }

    /**
     * Passing a null action clears any action still waiting. The VersionTask reply comes back
     * through onRequestSucceeded or onRequestFailed.
     */
    public void checkServerVersion(ServerConnection sc, Runnable action) {
        pendingAction = action;
        BaseRequestTask versionRequest = new VersionTask(currentSession);
        versionRequest.setServerInfo(sc);
        versionRequest.setListener(this);
        versionRequest.setEnabled(true);
        versionRequest.executeParallel();
    }

    /**
     * Null entries are skipped.
     */
    public void notifyTopicListeners() {
        for (int i = 0; i < topicListeners.size(); i++) {
            TopicListener l = topicListeners.get(i);
            if (l != null) {
                l.onTopicsChanged();
            }
        }
    }

    /**
     * A loaded notification list is reported to the notification listener as onCommentsCleared.
     */
    @Override
    public void onNotificationsLoaded() {
        if (notificationListener != null) {
            notificationListener.onCommentsCleared();
        }
    }

    /**
     * A cleared topic cache is reported to the comment listener as a topic id change.
     */
    @Override
    public void onTopicCacheCleared(String currentTopicId) {
        if (commentListener != null) {
            commentListener.onTopicIdChanged(currentTopicId);
        }
    }

    @Override
    public void onCommentReceived(Comment comment) {
        if (commentListener != null) {
            commentListener.onCommentReceived(comment);
        }
    }

    @Override
    public void onTopicReceived(Topic topic) {
        if (commentListener != null && topic != null) {
            commentListener.onTopicReceived(topic);
        }
    }

    /**
     * The listener is asked to reset even when no client exists for the connection.
     */
    public void resetCollaboration(ServerConnection sc) {
        if (sc == null) return;

        CollaborationClient session = sessions.get(sc);
        if (session != null) {
            session.clearComments();
        }

        if (notificationListener != null) {
            notificationListener.onResetRequested();
        }
    }

    /**
     * When a token request is already running, the connection is left to it; otherwise a socket
     * that has just connected is authorized with a fresh identity token.
     */
    @Override
    public void onSocketReady() {
        if (currentSession != null && currentSession.isReconnecting()) {
            return;
        }
        updateToken();
    }

    /**
     * The comment listener receives every status. Topic listeners are told only about
     * "topic.subscribe" operations.
     */
    @Override
    public void onTopicStatus(JSONObject result) {
        if (commentListener != null) {
            commentListener.onTopicStatusUpdated(result);
        }
        for (int i = 0; i < topicListeners.size(); i++) {
            TopicListener l = topicListeners.get(i);
            if (result != null && result.optString("operation").equals("topic.subscribe")) {
                l.onTopicSubscribed(result);
            }
        }
    }

    /**
     * Comment statuses reach the comment listener through the same callback as topic statuses.
     */
    @Override
    public void onCommentStatus(JSONObject content) {
        if (commentListener != null) {
            commentListener.onTopicStatusUpdated(content);
        }
    }

    @Override
    public void onTopicsLoaded() {
    }

    /**
     * Both listeners are told about loaded bookmarks.
     */
    @Override
    public void onBookmarksReceived() {
        if (notificationListener != null) {
            notificationListener.onBookmarksLoaded();
        }
        if (commentListener != null) {
            commentListener.onBookmarksLoaded();
        }
    }

    /**
     * The comment listener receives every failure. The notification listener hears only about
     * failed "notification.update" operations, matched case-insensitively, and gets "" as the id
     * when notificationId is absent.
     */
    @Override
    public void onRequestFailed(JSONObject status) {
        if (commentListener != null) {
            commentListener.onStatusReceived(status);
        }

        if (notificationListener != null) {
            String operation = null;
            if (status != null) {
                // The null default keeps a missing operation null rather than "", so the check
                // below skips it.
                operation = status.optString("operation", null);
            }
            if (operation != null && operation.equalsIgnoreCase("notification.update")) {
                notificationListener.onNotificationResponse(false, status.optString("notificationId"));
            }

        }
    }

    @Override
    public void onBookmarksUpdated(boolean connected) {
        if (notificationListener != null) {
            notificationListener.onBookmarksStatusChanged(connected);
        }
    }

    @Override
    public void onCommentDeleted(JSONObject content) {
        if (commentListener != null) {
            commentListener.onCommentDeletedEvent(content);
        }
    }

    /**
     * Without a client, the callback is answered at once with failure and no data, so callers
     * never wait. sendNotification behaves the same way.
     */
    public void fetchNotifications(JSONObject content, ResponseCallback callback) {
        if (currentSession == null) {
            if (callback != null) {
                callback.onResponse(false, null);
            }
            return;
        }
        currentSession.queryGroups(content, callback);
    }

    public void sendNotification(JSONObject content, ResponseCallback callback) {
        if (currentSession == null) {
            if (callback != null) {
                callback.onResponse(false, null);
            }
            return;
        }
        currentSession.queryInvitations(content, callback);
    }

    /**
     * Returns silently without calling the callback when either argument is missing.
     */
    public void updateSharedBookmark(Notification2 notification, ResponseCallback callback) {
        if (notification == null || currentSession == null) return;
        currentSession.updateSharedBookmarkNotification(notification, callback);
    }

    public void deleteNotification(Notification2 notification, ResponseCallback callback) {
        if (notification == null || currentSession == null) return;
        currentSession.deleteNotification(notification, callback);
    }

    /**
     * Unlike most forwarding methods here, this does not check currentSession, so it must only be
     * called after a client exists. updateNotification and deleteComment have the same
     * requirement.
     */
    public void newComment(String topicId, String text, JSONObject data) {
        currentSession.newComment(topicId, text, data);
    }

    public void updateNotification(JSONObject content, ResponseCallback callback) {
        currentSession.createInvitation(content, callback);
    }

    public void updateTopicData(String topicId, String timeMark, int count, long pageMark, int page) {
        if (currentSession == null) return;
        currentSession.loadCommentsInTopic(topicId, timeMark, count, pageMark, page);
    }

    public int getCommentCount(String topicId) {
        return currentSession == null ? 0 : currentSession.getUnreadCount(topicId);
    }

    public void loadTopic(String topicId, String topicType, ServerConnection sc) {
        loadTopics(new String[]{topicId}, topicType, sc);
    }

    /**
     * Topics load at once on an authorized client for this connection. Otherwise the ids are
     * queued in SubscriptionManager.
     */
    public void loadTopics(String[] topicIds, String topic, ServerConnection sc) {
        CollaborationClient session = sessions.get(sc);
        if (session != null && session.isAuthorized()) {
            session.loadTopics(topicIds, topic);
        } else {
            SubscriptionManager.getInstance().enqueue(topicIds, topic);
        }
    }

    public void updateTopicDate(String documentId, Date date) {
        if (currentSession == null) return;
        currentSession.updateTopicBookmarks(documentId, date);
    }

    public void updateDate(Date dateTime) {
        if (currentSession != null) {
            currentSession.updateBookmarks(dateTime);
        }
    }

    public TopicNotifications getDossierModel(ServerConnection sc) {
        if (sc == null) return null;
        CollaborationClient session = sessions.get(sc);
        return session != null ? session.getBookmarks() : null;
    }

    public void deliverNotification(Notification2 notification, ResponseCallback callback) {
        if (notification == null || currentSession == null) return;
        currentSession.markNotificationRead(notification, callback);
    }

    public void deleteComment(Comment comment) {
        if (comment == null) return;
        currentSession.deleteComment(comment);
    }

    public void updateIndex(int projectPageIndex) {
        if (currentSession != null) {
            currentSession.setRetryInterval(projectPageIndex);
        }
    }

    public void removeNotification(Notification2 notification) {
        if (notificationListener != null) {
            notificationListener.onNotificationRemoved(notification);
        }
    }

    /**
     * The banner is always refreshed, showing 0 when the connection or its client is missing.
     */
    public void updateBadge(ServerConnection sc) {
        int unread = 0;
        if (sc != null) {
            CollaborationClient session = sessions.get(sc);
            if (session != null) {
                unread = session.getNotificationCount();
            }
        }
        ScreenUtils.updateBanner(MstrApplication.getInstance().getAppContext(), unread);
    }

    /**
     * The same as setCurrentTopic, but the given content goes with the open request.
     */
    public void sendMessage(String topicId, String content) {
        if (currentSession != null && currentSession.isAuthorized()) {
            String topicType = getServerSetting(currentProject, topicId);
            currentSession.openTopic(topicId, topicType, content);
        }
    }

    /**
     * Uses its own anonymous listener, so these results bypass this class's task dispatch and
     * postGetServerUrl. Success re-enables comments and applies settings to the current client. A
     * service-not-enabled failure stops collaboration for the task's server, disables every
     * feature and clears the topic cache. Any other parsed failure re-enables comments. Exceptions
     * from parsing or from these updates are logged and ignored.
     */
    public void verifyServerVersion(ServerConnection sc) {
        BaseRequestTask versionRequest = new BaseUrlTask();
        versionRequest.setServerInfo(sc);

        versionRequest.setListener(new RequestListener() {

            @Override
            public void onRequestStart(BaseRequestTask req) {

            }

            @Override
            public void onRequestSucceeded(BaseRequestTask task, Object result) {
                if (currentSession != null) {
                    currentSession.setCommentsEnabled(true);
                    applyCollaborationSettings(result);
                  }
            }

            @Override
            public void onRequestProgress(BaseRequestTask task, long bytesDownloaded, long size) {

            }

            @Override
            public void onRequestFailed(BaseRequestTask task, InfrastructureException error) {

                try {

                    JSONObject obj = new JSONObject(error.errorMessage);
                    String code = obj.optString("code");
                    String message = obj.optString("message");
                    if ("ERR004".equals(code) && "Service not enabled".equals(message)) {
                        stopCollaboration(task.getServerInfo());
                        if (currentSession != null) {
                            currentSession.setCommentsEnabled(false);
                            currentSession.setTopicsEnabled(false);
                            currentSession.setNotificationsEnabled(false);
                            if (currentSession.getStore() != null) {
                                currentSession.getStore().clearTopicCache();
                                CollaborationCounter.getInstance().setStatus(true, "");
                            }
                        }

                    } else {
                        currentSession.setCommentsEnabled(true);
                        CollaborationCounter.getInstance().setStatus(true, "");
                    }

                } catch (Exception e) {
                    //JSON error
                    MstrLog.ignoreThrowable(e);
                }
            }

            @Override
            public void onRequestEnd(BaseRequestTask task) {

            }
        });
        versionRequest.executeParallel();
    }

    /**
     * Returns the client's short name for the key. Callers pass a topic id, and the result is used
     * as the topic type when opening it.
     */
    public String getServerSetting(ServerConnection sc, String key) {
        if (sc == null) return null;
        CollaborationClient session = sessions.get(sc);
        return session != null ? session.getUserShortName(key) : null;
    }

    /**
     * The reply reaches postGetServerUrl through onRequestSucceeded or onRequestFailed.
     */
    private void startServerSetup(ServerConnection sc) {
        BaseRequestTask urlRequest = new BaseUrlTask();
        urlRequest.setServerInfo(sc);
        urlRequest.setListener(this);
        urlRequest.setEnabled(pendingLoad);
        urlRequest.executeParallel();
    }

    @Override
    public void onRequestStart(BaseRequestTask task) {

    }

    @Override
    public void onRequestEnd(BaseRequestTask task) {

    }

    @Override
    public void onRequestProgress(BaseRequestTask task, long bytesDownloaded, long current) {

    }

    /**
     * Replies are routed by task class. A token is applied only if the task's server is still
     * currentProject by reference and a client exists. A version reply runs and clears a waiting
     * action in place of the normal token refresh.
     */
    @Override
    public void onRequestSucceeded(BaseRequestTask task, Object result) {
        if (task instanceof BaseUrlTask) {
            postGetServerUrl(true, task, result);
        } else if (task instanceof IdentityTokenTask) {
            String token = (String) result;
            if (task.getServerInfo() == currentProject && currentSession != null) {
                currentSession.authorizeUser(token);
            }
        } else if (task instanceof VersionTask) {
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            } else {
                postGetCollaborationServerVersion(true, task, result);
            }
        }
    }

    /**
     * A timeout is reported first for every task type. A URL failure still goes through
     * postGetServerUrl, so a client is stored. A token failure clears reconnecting and reports an
     * error only when it was not a timeout, since the timeout was already reported. A version
     * failure discards a waiting action without running it, and otherwise continues to token
     * refresh.
     */
    @Override
    public void onRequestFailed(BaseRequestTask task, InfrastructureException error) {
        // report a timeout
        boolean timeout = InfrastructureException.isTimeout(error);
        if (timeout) {
            com.ralrerix.android.cache.CollaborationManager.getInstance().onTimeOut();
        }

        if (task instanceof BaseUrlTask) {
            postGetServerUrl(false, task, error);
        }else if (task instanceof IdentityTokenTask) {
            // report the reconnecting error to the screen
            if (currentSession != null) {
                currentSession.setReconnecting(false);
            }
            if (!timeout){
                com.ralrerix.android.cache.CollaborationManager.getInstance().onConnectStatusChanged(com.ralrerix.android.cache.CollaborationManager.ConnectStatus.RECONNECTING_ERROR);
            }
        } else if (task instanceof VersionTask) {
            if (pendingAction != null) {
                pendingAction = null;
            } else {
                postGetCollaborationServerVersion(false, task, error);
            }
        }
    }

    /**
     * Every topic listener is told whether access is now available.
     */
    @Override
    public void onPrivilegeChanged(boolean connected) {
        for (int i = 0; i < topicListeners.size(); i++) {
            TopicListener l = topicListeners.get(i);
            l.onAccessChanged(connected);
        }
    }

    /**
     * A system notification is shown when the change came with interaction or passes
     * isNotificationVisible. The notification listener is told of the removal in every case.
     */
    @Override
    public void onNotificationChanged(Notification2 notification, boolean withInteraction) {
        if (withInteraction || isNotificationVisible(notification)) {

            NotificationHelper.getInstance().showFromPush(MstrApplication.getInstance().getAppContext(), notification);
        }
        removeNotification(notification);
    }

    /**
     * The loaded comments go to every topic listener.
     */
    @Override
    public void onCommentsLoaded(List<Comment> filtered) {
        for (int i = 0; i < topicListeners.size(); i++) {
            TopicListener l = topicListeners.get(i);
            l.onCommentsLoaded(filtered);
        }
    }

    @Override
    public void onCommentsRefreshed(List<Comment> comments) {
        if (commentListener != null) {
            commentListener.onCommentsRefreshed(comments);
        }
    }

    /**
     * Results that are not JSON are ignored, missing keys count as true, and currentSession must
     * be set. Example: commentsEnabled false and discussionsEnabled true give topics false and
     * notifications true. Both false gives both true, and enabled false gives both false.
     */
    private void applyCollaborationSettings(Object result) {
        if (result instanceof JSONObject) {
            JSONObject obj = (JSONObject) result;
            boolean enabled = obj.optBoolean("enabled", true);
            boolean comments = enabled && (obj.optBoolean("commentsEnabled", true) || !obj.optBoolean("discussionsEnabled", true));
            boolean notifications = enabled && (obj.optBoolean("discussionsEnabled", true) || !obj.optBoolean("commentsEnabled", true));
            currentSession.setTopicsEnabled(comments);
            currentSession.setNotificationsEnabled(notifications);
        }
    }

}
