/*
 * Coordinates logins to servers, through two separate paths. login() switches to a server and
 * tracks each attempt under a connection id built from the server key and the current time. It may
 * run a StatusCodeTask to probe the session and fall back to attemptLogin, and it reports through
 * LoginCallback on the UI thread unless cancelConnection marked the id first. enqueue() and
 * processQueue handle requests that need a login screen one at a time: processQueue starts
 * DossierLoginActivity and blocks on loginSignal until releaseWaiter is called. The shared state
 * field records the last outcome and is read both by enqueue's callers and by the login path.
 */
package com.ralrerix.android.infrastructure;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.RefreshNotifier;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.RecentDossierCache;
import com.ralrerix.android.cache.SessionManager;
import com.ralrerix.android.infrastructure.SessionManager.SessionInfo;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.StatusCodeTask;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DossierLoginActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class LoginManager {
    /**
     * One tracked login attempt. cancelConnection stops listeners that are BaseRequestTask or
     * AuthRequestManager and ignores any other kind.
     */
    public static class PendingConnection {
        public ArrayList<Object> listeners;

        public String connectionId;

        public PendingConnection(String connectionId) {
            this.connectionId = connectionId;
            this.listeners = new ArrayList<Object>(3);
        }
    }

    public interface LoginCallback {
        void onError(ServerConnection server, InfrastructureException ex);

        void onFailure(ServerConnection server, InfrastructureException ex);

        void onSuccess(ServerConnection server);
    }

    private static LoginManager instance;

    /**
     * Holds sessions per server; both paths consult it to decide whether a login screen or token
     * request is needed.
     */
    private SessionManager sessionRegistry = new SessionManager();
    /**
     * Starts with no permits, so processQueue blocks right after opening the login screen until
     * releaseWaiter adds one.
     */
    private Semaphore loginSignal = new Semaphore(0);
    /**
     * Override for getServer; while null, the application's current server is returned.
     */
    private ServerConnection server;
    /**
     * Outcome of the last request processed by processQueue: 0 while waiting on the login screen,
     * 1 when a session already existed, and 3 when there was no server and no full-screen login. A
     * value of 2 is set by processQueue or through setState, and makes the login path report
     * errors instead of failures.
     */
    private int state;

    /**
     * Requests waiting for a login decision; processQueue reads the keys "server",
     * "fullScreenLogin", "needShowSessionTimeOutError", "needSwitchServerHint" and "fromLogout".
     */
    private Queue<Map<String, Object>> pendingQueue;
    /**
     * Single permit, so only one thread processes a queued request at a time.
     */
    private Semaphore queueLock;
    /**
     * Requests that ended in state 2 during the current drain; cleared once the queue is empty.
     */
    private List<Map<String, Object>> recentRequests;
    /**
     * Set true in the constructor and not changed in this class; it decides whether attemptLogin
     * runs on the executor and whether the StatusCodeTask runs asynchronously.
     */
    private boolean asyncEnabled;
    /**
     * Weak references let finished login screens be collected; countActivities drops the cleared
     * ones.
     */
    private ArrayList<WeakReference<DossierLoginActivity>> activityRefs;
    private ArrayList<PendingConnection> pendingConnections;
    /**
     * Ids of cancelled attempts; the notify methods skip their callbacks for these, and
     * finishConnection removes the id again.
     */
    private ArrayList<String> cancelledIds;
    /** Set while a started login screen has not registered yet. */
    private volatile boolean loginScreenStarting;

    /**
     * Removes only the first match; the break is needed because continuing the for-each after a
     * removal would throw ConcurrentModificationException.
     */
    private void removePending(String connectionId) {
        if (TextUtils.isEmpty(connectionId)) {
            return;
        }
        synchronized (this.pendingConnections) {
            for (PendingConnection pending : this.pendingConnections) {
                if (connectionId.equals(pending.connectionId)) {
                    this.pendingConnections.remove(pending);
                    break;
                }
            }
        }
    }

    /**
     * Copies the list under its lock and cancels outside the loop, because cancelConnection
     * removes entries from the same list.
     */
    private void cancelAllPending() {
        if (this.pendingConnections.size() > 0) {
            PendingConnection[] conns;
            synchronized (this.pendingConnections) {
                conns = new PendingConnection[this.pendingConnections.size()];
                this.pendingConnections.toArray(conns);
            }
            for (int i = 0; i < conns.length; i++) {
                PendingConnection conn = conns[i];
                if (conn != null) {
                    cancelConnection(conn.connectionId);
                }
            }
        }
    }

    public LoginManager() {
        this.pendingQueue = new LinkedList<Map<String, Object>>();
        this.queueLock = new Semaphore(1);
        this.recentRequests = new ArrayList<Map<String, Object>>(1);
        this.asyncEnabled = true;
        this.activityRefs = new ArrayList<WeakReference<DossierLoginActivity>>(1);
        this.pendingConnections = new ArrayList<PendingConnection>();
        this.cancelledIds = new ArrayList<String>(1);
    }

    private void clearRecentRequests() {
        synchronized (this.recentRequests) {
            this.recentRequests.clear();
        }
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            // Lazy double-checked creation of the shared instance.
            synchronized (PromptManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    /**
     * Drains the queue recursively: each call takes one request, decides its state, releases
     * queueLock and calls itself again until the queue is empty, then clears recentRequests. It
     * runs on the caller's thread and blocks for every request that opens a login screen.
     */
    private void processQueue() {
        boolean fullScreenLogin;
        if (this.pendingQueue.peek() == null) {
            clearRecentRequests();
            return;
        }
        // If no login screen is alive or on its way, free any thread still blocked on
        // loginSignal; otherwise nothing is left to release it.
        if (countActivities() == 0 && !loginScreenStarting) {
            releaseWaiter();
        }
        try {
            this.queueLock.acquire();
        } catch (Exception excep) {
            excep.getStackTrace();
        }
        Map<String, Object> map = null;
        synchronized (this.pendingQueue) {
            map = this.pendingQueue.poll();
        }
        // Null or duplicate requests are skipped without changing state. The lock is released
        // before recursing because the semaphore is not reentrant and the next call must acquire
        // it.
        if (map == null || isDuplicateRequest(map)) {
            this.queueLock.release();
            processQueue();
            return;
        }
        ServerConnection server = (ServerConnection) map.get("server");
        Object fullScreenLoginObj = map.get("fullScreenLogin");
        if (fullScreenLoginObj == null) {
            fullScreenLogin = false;
        } else {
            fullScreenLogin = ((Boolean) fullScreenLoginObj).booleanValue();
        }
        if (server != null || fullScreenLogin) {
            SessionInfo session = getSessionRegistry().getSession(server);
            if (session == null || server.needsRelogin()) {
                // State 0 marks the wait while the login screen is shown.
                this.state = 0;
                startLoginActivity(server, map, fullScreenLogin);
                try {
                    this.loginSignal.acquire();
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // State 2 is set through setState while this thread waits. A login screen that ends on
                // another server (the user switched on it) leaves this server without a session: its
                // requests are cancelled too, not sent with an empty token that asks for a login again,
                // and the refresh listener (the library) loads the server now current.
                // Remembering the request makes later requests for the same server in this drain count
                // as duplicates.
                if (server != null && !server.equals(MstrApplication.getInstance().getServerInfo())) {
                    this.state = 2;
                    UiThread.runOnUiThread(() -> RefreshNotifier.getInstance().refresh());
                }
                if (this.state == 2) {
                    addRecentRequest(map);
                }
            } else {
                this.state = 1;
            }
        } else {
            this.state = 3;
        }
        // Released before recursing for the same reason as above: a second acquire while still
        // holding the only permit would block forever.
        this.queueLock.release();
        processQueue();
    }

    public SessionManager getSessionRegistry() {
        return this.sessionRegistry;
    }

    /**
     * Returns the last value set by any request, not a per-request result.
     */
    public int getState() {
        return this.state;
    }

    public boolean hasWaitingThreads() {
        return this.loginSignal.hasQueuedThreads();
    }

    /**
     * Requests without a ServerConnection are never duplicates. For example, if two queued
     * requests name server A and the first ends in state 2, the second matches by isSameServer and
     * is skipped.
     */
    private boolean isDuplicateRequest(Map<String, Object> request) {
        if (request == null || request.isEmpty() || this.recentRequests == null || this.recentRequests.isEmpty()) {
            return false;
        }
        Object serverObj = request.containsKey("server") ? request.get("server") : null;
        if (!(serverObj instanceof ServerConnection)) {
            return false;
        }
        ServerConnection server = (ServerConnection) serverObj;
        synchronized (this.recentRequests) {
            for (int i = 0; i < this.recentRequests.size(); i++) {
                if (server.isSameServer((ServerConnection) this.recentRequests.get(i).get("server"))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Called at the end of every notify path. Removing the id from cancelledIds means a later
     * isCancelled for the same id returns false.
     */
    public void finishConnection(String connectionId) {
        if (TextUtils.isEmpty(connectionId)) {
            return;
        }
        removePending(connectionId);
        synchronized (this.cancelledIds) {
            this.cancelledIds.remove(connectionId);
        }
    }

    /**
     * Callbacks run only when the attempt was not cancelled, and the library cache is preloaded
     * first; the connection is finished in both cases.
     */
    private void notifyError(final String connId, final ServerConnection server, final LoginCallback callback, final InfrastructureException ex) {
        if (!isCancelled(connId)) {
            LibraryCache.preload(server);
            final ServerConnection serverConnection = server;
            final LoginCallback loginCallback = callback;
            final InfrastructureException infrastructureException = ex;
            UiThread.runOnUiThread(new Runnable() {
                public void run() {
                    if (loginCallback != null) {
                        loginCallback.onError(serverConnection, infrastructureException);
                    }
                }
            });
        }
        finishConnection(connId);
    }

    /**
     * Same flow as notifyError, but calls onFailure.
     */
    private void notifyFailure(final String connId, final ServerConnection server, final LoginCallback callback, final InfrastructureException ex) {
        if (!isCancelled(connId)) {
            LibraryCache.preload(server);
            final ServerConnection serverConnection = server;
            final LoginCallback loginCallback = callback;
            final InfrastructureException infrastructureException = ex;
            UiThread.runOnUiThread(new Runnable() {
                public void run() {
                    if (loginCallback != null) {
                        loginCallback.onFailure(serverConnection, infrastructureException);
                    }
                }
            });
        }
        finishConnection(connId);
    }

    /**
     * Cancellation is read before finishConnection because finishing removes the id from
     * cancelledIds; in the reverse order a cancelled attempt would still report success.
     */
    private void notifySuccess(String connId, final ServerConnection server, final LoginCallback callback) {
        boolean cancelled = isCancelled(connId);
        finishConnection(connId);
        if (cancelled) {
            return;
        }
        final ServerConnection serverConnection = server;
        final LoginCallback loginCallback = callback;
        UiThread.runOnUiThread(new Runnable() {
            public void run() {
                // Re-enables the recent-dossier cache that login() disabled when the switch began.
                RecentDossierCache.getInstance().setCacheEnabled(true);
                if (loginCallback != null) {
                    loginCallback.onSuccess(serverConnection);
                }
                CollaborationManager.getInstance().updateBadge(serverConnection);
            }
        });
    }

    /**
     * A null server, or the current server without isSwitchNeeded, returns without calling the
     * callback.
     */
    public void login(ServerConnection server, LoginCallback callback, boolean isSwitchNeeded) {
        ServerConnection currentServer = MstrApplication.getInstance().getServerInfo();
        ScreenUtils.update(MstrApplication.getInstance().getAppContext());
        if (server == null) {
            return;
        }
        if (!server.equals(currentServer) || isSwitchNeeded) {
            // The cache is disabled and other attempts are cancelled before the new server is
            // selected, so no earlier attempt can report back for the old server.
            RecentDossierCache.getInstance().setCacheEnabled(false);
            cancelAllPending();
            MstrApplication.getInstance().getAppConfig().addAndSelectServer(server);
            LinkDrillManager.INSTANCE.reset();
            // Servers that do not require login succeed at once with a null id, so the attempt is
            // not tracked and cannot be cancelled.
            if (!server.requiresLogin()) {
                notifySuccess(null, server, callback);
                return;
            }
            // Appending the current time gives repeated logins to the same server distinct ids.
            final String connectionId = buildConnectionId(server);
            addPendingConnection(connectionId);
            SessionInfo currSessionInfo = LoginManager.getInstance().getSessionRegistry().getSession(server);
            // Three cases: authentication required with no session id goes to attemptLogin; no
            // authentication required succeeds at once; otherwise the existing session is probed
            // with a StatusCodeTask.
            if (MstrApplication.getInstance().isAuthenticationRequired() && (currSessionInfo == null || currSessionInfo.getSessionId() == null)) {
                attemptLogin(connectionId, server, callback);
            } else if (!MstrApplication.getInstance().isAuthenticationRequired()) {
                notifySuccess(connectionId, server, callback);
            } else {
                BaseRequestTask task = new StatusCodeTask();
                task.setServerInfo(server);
                task.setAsync(this.asyncEnabled);
                final ServerConnection serverConnection = server;
                final LoginCallback loginCallback = callback;
                BaseRequestTask.EmptyRequestListener listener = new BaseRequestTask.EmptyRequestListener() {
                    @Override
                    public void onRequestSucceeded(BaseRequestTask task, Object result) {
                        LoginManager.this.removeListener(connectionId, task);
                        int statusCode = ((Integer) result).intValue();
                        // A 200 response keeps the session; 401 or 404 means it is gone, so a
                        // fresh login is attempted.
                        if (statusCode == 200) {
                            LoginManager.this.notifySuccess(connectionId, serverConnection, loginCallback);
                        } else if (statusCode == 401 || statusCode == 404) {
                            LoginManager.this.attemptLogin(connectionId, serverConnection, loginCallback);
                        }
                    }

                    @Override
                    public void onRequestEnd(BaseRequestTask task) {
                        LoginManager.this.removeListener(connectionId, task);
                        LoginManager.this.notifyFailure(connectionId, serverConnection, loginCallback, null);
                    }

                    @Override
                    public void onRequestFailed(BaseRequestTask task, InfrastructureException ex) {
                        LoginManager.this.removeListener(connectionId, task);
                        // Failures with 401 or 404 also retry the login. Other failures report an
                        // error in state 2 and a failure otherwise.
                        if (ex.statusCode == 401 || ex.statusCode == 404) {
                            LoginManager.this.attemptLogin(connectionId, serverConnection, loginCallback);
                        } else if (LoginManager.this.getState() == 2) {
                            LoginManager.this.notifyError(connectionId, serverConnection, loginCallback, ex);
                        } else {
                            LoginManager.this.notifyFailure(connectionId, serverConnection, loginCallback, ex);
                        }
                    }
                };
                task.setListener(listener);
                // Registering the task lets cancelConnection cancel it while the probe is in
                // flight.
                addListener(connectionId, task);
                task.execute();
            }
        }
    }

    public ServerConnection getServer() {
        return this.server != null ? this.server : MstrApplication.getInstance().getServerInfo();
    }

    private void addRecentRequest(Map<String, Object> request) {
        // Only requests carrying a ServerConnection are kept, matching what isDuplicateRequest can
        // compare.
        if (request != null && (request.get("server") instanceof ServerConnection)) {
            synchronized (this.recentRequests) {
                this.recentRequests.add(request);
            }
        }
    }

    /**
     * Matches by identity against the referent, so each screen object maps to at most one
     * reference.
     */
    private WeakReference<DossierLoginActivity> findActivityReference(DossierLoginActivity activity) {
        if (activity == null) {
            return null;
        }
        for (int i = 0; i < this.activityRefs.size(); i++) {
            WeakReference<DossierLoginActivity> ref = this.activityRefs.get(i);
            if (ref.get() == activity) {
                return ref;
            }
        }
        return null;
    }

    public void unregisterActivity(DossierLoginActivity activity) {
        if (activity == null) {
            return;
        }
        WeakReference<DossierLoginActivity> ref = findActivityReference(activity);
        if (ref != null) {
            synchronized (this.activityRefs) {
                this.activityRefs.remove(ref);
            }
        }
    }

    /**
     * Empty ids are ignored, so attempts without an id are never tracked.
     */
    private void addPendingConnection(String connectionId) {
        if (TextUtils.isEmpty(connectionId)) {
            return;
        }
        synchronized (this.pendingConnections) {
            this.pendingConnections.add(new PendingConnection(connectionId));
        }
    }

    /**
     * Removes cleared references while counting; the i-- offsets the shift after a removal. For
     * example, with [A, cleared, B] the entry at 1 is removed, i returns to 1, B is counted, and
     * the result is 2.
     */
    public int countActivities() {
        int count = 0;
        synchronized (this.activityRefs) {
            int i = 0;
            while (i < this.activityRefs.size()) {
                if (this.activityRefs.get(i).get() == null) {
                    this.activityRefs.remove(i);
                    i--;
                } else {
                    count++;
                }
                i++;
            }
        }
        return count;
    }

    private String buildConnectionId(ServerConnection server) {
        if (server == null) {
            return null;
        }
        return server.computeKey() + System.currentTimeMillis();
    }

    /**
     * Attaches only to an already tracked connection; unknown ids are ignored and the same
     * listener is not added twice.
     */
    public void addListener(String connectionId, Object listener) {
        if (TextUtils.isEmpty(connectionId) || listener == null) {
            return;
        }
        synchronized (this.pendingConnections) {
            for (PendingConnection pending : this.pendingConnections) {
                if (connectionId.equals(pending.connectionId)) {
                    if (!pending.listeners.contains(listener)) {
                        pending.listeners.add(listener);
                    }
                    break;
                }
            }
        }
    }

    public void removeListener(String connectionId, Object listener) {
        if (TextUtils.isEmpty(connectionId) || listener == null) {
            return;
        }
        synchronized (this.pendingConnections) {
            for (PendingConnection pending : this.pendingConnections) {
                if (connectionId.equals(pending.connectionId)) {
                    pending.listeners.remove(listener);
                    break;
                }
            }
        }
    }

    /**
     * Adds the request, then drains the queue on the calling thread, so the call may block until
     * releaseWaiter. The returned state is that of the last request processed, which may belong to
     * another caller; a null request still triggers a drain.
     */
    public int enqueue(Map<String, Object> request) {
        if (request != null) {
            synchronized (this.pendingQueue) {
                this.pendingQueue.add(request);
            }
        }
        processQueue();
        return this.state;
    }

    /**
     * An empty id is never cancelled, so untracked logins always notify.
     */
    public boolean isCancelled(String connectionId) {
        if (TextUtils.isEmpty(connectionId)) {
            return false;
        }
        return this.cancelledIds.contains(connectionId);
    }

    /**
     * serverIndex is 0 with no server and -1 for a server missing from the configured list.
     * NEW_TASK is needed because the start uses the application context.
     */
    private void startLoginActivity(final ServerConnection server, final Map<String, Object> request, boolean fullScreenLogin) {
        if (request == null) {
            return;
        }
        Context context = MstrApplication.getInstance().getAppContext();
        Intent intent = new Intent(context, DossierLoginActivity.class);
        intent.putExtra("serverIndex", server == null ? 0 : indexOfServer(MstrApplication.getInstance().getAppConfig().getServers(), server));
        if (request.containsKey("needShowSessionTimeOutError")) {
            intent.putExtra("needShowSessionTimeOutError", (Boolean) request.get("needShowSessionTimeOutError"));
        }
        if (request.containsKey("needSwitchServerHint")) {
            intent.putExtra("needSwitchServerHint", (Boolean) request.get("needSwitchServerHint"));
        }
        intent.putExtra("fromLogout", request.get("fromLogout") != null ? ((Boolean) request.get("fromLogout")).booleanValue() : false);
        intent.putExtra("fullScreenLogin", fullScreenLogin);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        RecentDossierCache.getInstance().captureCurrentDossier();
        RecentDossierCache.getInstance().updateCurrent(true);
        RecentDossierCache.getInstance().setRecentEnabled(true);
        // Set before starting the screen so that processQueue does not release the waiter in the
        // gap before the screen calls registerActivity.
        loginScreenStarting = true;
        context.startActivity(intent);
    }

    /**
     * Releases only when a thread is waiting; a spare permit would let the next login-screen
     * request pass acquire without waiting.
     */
    public void releaseWaiter() {
        if (hasWaitingThreads()) {
            this.loginSignal.release();
        }
    }

    /**
     * Once a screen registers, countActivities covers it and the starting flag is no longer
     * needed.
     */
    public void registerActivity(DossierLoginActivity activity) {
        if (activity == null) {
            return;
        }
        loginScreenStarting = false;
        if (findActivityReference(activity) == null) {
            synchronized (this.activityRefs) {
                this.activityRefs.add(new WeakReference<>(activity));
            }
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    private int indexOfServer(ServerConnection[] servers, ServerConnection server) {
        if (servers == null || servers.length <= 0 || server == null) {
            return -1;
        }
        for (int i = 0; i < servers.length; i++) {
            if (server.equals(servers[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks cancellation first, then requests an auth token and reads the session registry
     * afterwards. State 2 reports an error; otherwise a session id means success and its absence
     * means failure.
     */
    private void attemptLogin(final String connectionId, final ServerConnection server, final LoginCallback callback) {
        Runnable task = new Runnable() {
            public void run() {
                if (LoginManager.this.isCancelled(connectionId)) {
                    LoginManager.this.notifyFailure(connectionId, server, callback, null);
                    return;
                }
                SessionManager sessionMgr = LoginManager.this.getSessionRegistry();
                Map<String, Object> request = ImmutableMap.<String, Object>of("server", server, "connectingID", connectionId);
                sessionMgr.acquireAuthToken(request);
                if (LoginManager.this.getState() == 2) {
                    LoginManager.this.notifyError(connectionId, server, callback, null);
                    return;
                }
                SessionInfo currSessionInfo = sessionMgr.getSession(server);
                if (currSessionInfo == null || currSessionInfo.getSessionId() == null) {
                    LoginManager.this.notifyFailure(connectionId, server, callback, null);
                } else {
                    LoginManager.this.notifySuccess(connectionId, server, callback);
                }
            }
        };
        if (this.asyncEnabled) {
            // Runs on the shared executor, or inline when asyncEnabled is false.
            TaskExecutor.runNowOrExecute(task);
        } else {
            task.run();
        }
    }

    /**
     * The id is marked cancelled before the listeners are stopped, so notify calls triggered by
     * the cancellation skip their callbacks. The entry is then removed from the pending list.
     */
    public void cancelConnection(String connectionId) {
        if (TextUtils.isEmpty(connectionId) || isCancelled(connectionId)) {
            return;
        }
        synchronized (this.cancelledIds) {
            if (!this.cancelledIds.contains(connectionId)) {
                this.cancelledIds.add(connectionId);
            }
        }
        ArrayList<Object> listeners = null;
        if (this.pendingConnections.size() > 0) {
            synchronized (this.pendingConnections) {
                Iterator<PendingConnection> it = this.pendingConnections.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    PendingConnection pending = it.next();
                    if (connectionId.equals(pending.connectionId)) {
                        listeners = pending.listeners;
                        break;
                    }
                }
            }
        }
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                Object listener = listeners.get(i);
                if (listener instanceof BaseRequestTask) {
                    ((BaseRequestTask) listener).cancel();
                } else if (listener instanceof AuthRequestManager) {
                    ((AuthRequestManager) listener).cancelAll();
                }
            }
        }
        removePending(connectionId);
    }

    /**
     * A silent status probe outside connection tracking, so cancelConnection cannot reach it; the
     * caller keeps the returned task. It returns null without a server or when both runnables are
     * null. onSuccess runs on any succeeded result, whatever its status code.
     */
    public StatusCodeTask loginAsync(ServerConnection server, final Runnable onSuccess, final Runnable onFailure) {
        if (server == null || (onSuccess == null && onFailure == null)) {
            return null;
        }
        StatusCodeTask task = new StatusCodeTask();
        task.setServerInfo(server);
        task.setSilent(true);
        BaseRequestTask.EmptyRequestListener listener = new BaseRequestTask.EmptyRequestListener() {
            @Override
            public void onRequestSucceeded(BaseRequestTask task, Object result) {
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onRequestFailed(BaseRequestTask task, InfrastructureException ex) {
                if (onFailure != null) {
                    onFailure.run();
                }
            }

            @Override
            public void onRequestEnd(BaseRequestTask task) {
            }
        };
        task.setListener(listener);
        task.execute();
        return task;
    }

    public void setServer(ServerConnection server) {
        this.server = server;
    }
}
