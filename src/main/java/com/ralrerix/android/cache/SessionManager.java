/*
 * Keeps an in-memory map of session tokens per server, keyed by getServerKey (lowercased name,
 * port and protocol), and a second map holding the last login error per server. acquireAuthToken
 * is the main entry point: it returns a cached token, or it may run a start request through
 * connectServer, a one-at-a-time login through login, and finally a hand-off to LoginManager, with
 * putSessionWrapper recording the result of a successful login. saveSessions writes sessions and
 * their cookies as JSON under the "session_cleanup_cache" store key, and restoreSessions and
 * clearSessionsMatching read that JSON back. sessionLock guards whole persist, restore and clear
 * passes, while the two maps are locked on their own for each access.
 */
package com.ralrerix.android.cache;

import android.util.Log;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.DossierSyncTask;
import com.ralrerix.android.request.StartTask;
import com.ralrerix.android.config.Credentials2;
import com.ralrerix.android.config.DisplayModeSettings;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.infrastructure.AuthRequestManager;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.SessionManager.SessionInfo;
import com.ralrerix.android.infrastructure.login.LoginCustomization;
import com.ralrerix.android.network.HttpClientFactory;
import com.ralrerix.android.network.WebViewCookieJar;
import com.ralrerix.android.storage.KeyValueStore;
import com.ralrerix.android.ui.view.DragViewPager;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the sessions open for servers.
 */
public class SessionManager {

    /**
     * Told of each new token by putSessionWrapper, before the session is stored.
     */
    public interface SessionListener {
        void onSessionCreated(ServerConnection config, String sessionId);
    }

    /**
     * Gates debug logging in saveSessions and clearSessionsMatching; nothing in this class sets
     * it.
     */
    private boolean verbose = false;

    /**
     * Passed to setEnabled on every DossierSyncTask that openSession starts.
     */
    private boolean cancellable = true;

    /**
     * Only one listener is held; setSessionListener replaces any earlier one, and null turns the
     * callback off.
     */
    private SessionListener listener;

    /**
     * Every read and write synchronizes on this map itself. restoreSessions builds its keys
     * through toServerKey, which matches getServerKey whenever the stored URL parses.
     */
    private final HashMap<String, SessionInfo> sessions;

    /**
     * Entries are only overwritten by setSessionError, so getSessionError returns whatever the
     * latest attempt for that key recorded.
     */
    private final HashMap<String, InfrastructureException> sessionErrors;

    /**
     * A single permit, so at most one login runs at a time across all servers. login takes it and
     * gives it back on each early return or in the auth request callback.
     */
    private Semaphore loginSemaphore = new Semaphore(1);

    /** Per server key, the connection id that the server's start and login requests last ran under. */
    private final Map<String, String> connections = new ConcurrentHashMap<>(1);

    // For protecting multi-thread access to connect methods
    private Object createLock = new Object();
    /**
     * Held for whole save, restore, clear and refresh passes; refreshSessions takes it before the
     * sessions map lock, and saveSessions re-enters it from inside.
     */
    private Object sessionLock = new Object();

    /**
     * Only creates the two maps; persisted sessions are loaded later by restoreSessions.
     */
    public SessionManager() {
        new ConcurrentHashMap<>(1);
        new ConcurrentHashMap<>(1);
        sessions = new HashMap<String, SessionInfo>();
        sessionErrors = new HashMap<String, InfrastructureException>();
    }

    /**
     * Expects the changed connection under the "server" key. removeSession with flush re-adds the
     * server's cookies and rewrites the persisted cache; a null server does nothing at all.
     */
    public void onServerChanged(final Map<String, Object> map) {
        final ServerConnection server = (ServerConnection) map.get("server");
        removeSession(server, true);

        if (server != null) {
            // A device mode that passes isValidMode counts as online here; servers that fail it
            // also lose their cached library.
            boolean online = DisplayModeSettings.isValidMode(server.getAuthModes().getDeviceMode());
            if (!online) {
                // remove libraries of servers that are not online
                LibraryCache.getInstance().removeLibrary(server);
            }
        }
    }

    /**
     * Returns the entry whatever its session id is; hasSession also requires a non-null id.
     */
    public SessionInfo getSession(ServerConnection server) {
        if (server == null) {
            return null;
        }
        String id = getServerKey(server);
        SessionInfo ret;
        synchronized (sessions) {
            ret = sessions.get(id);
        }
        return ret;
    }

    public boolean hasSession(ServerConnection config) {
        if (config == null) {
            return false;
        }
        SessionInfo info = getSession(config);
        return info != null && info.getSessionId() != null;
    }

    /**
     * Loads only while memory holds no sessions, so a call made after logins cannot overwrite
     * fresh tokens. Entries are stored without flush, so the store is not rewritten while it is
     * being read.
     */
    public void restoreSessions() {
        synchronized (sessionLock) {
            if (sessions != null && sessions.size() > 0) {
                return;
            }

            KeyValueStore store = MstrApplication.getInstance().getServerConnection();
            String caches = store.getValue("session_cleanup_cache");
            if ((caches != null) && (caches.length() > 0)) {
                try {
                    JSONObject jobj = new JSONObject(caches);
                    Iterator<String> ids = jobj.keys();
                    while (ids.hasNext()) {
                        String serverKey = ids.next();
                        JSONObject entry = jobj.getJSONObject(serverKey);

                        // getString throws JSONException when the token is absent, and the catch
                        // sits outside the loop, so that also ends the loop for every entry after
                        // it.
                        String token = entry.getString("X-MSTR-AuthToken");
                        entry.optString("cookie", null);
                        String identityTokenString = entry.optString("X-MSTR-IdentityToken", null);

                        if (token != null) {
                            // The stored key is the connection's own getServerKey value, which
                            // saveSessions also parses as a URL. Adding "/api/" lets toServerKey
                            // read it as a link and give the name:port/protocol key that
                            // getSession uses; a path it cannot parse stays as the raw string.
                            storeSession(SessionManager.toServerKey(serverKey + "/api/"), token, identityTokenString, false);
                        }
                    }
                } catch (JSONException ex) {
                    Log.d(DragViewPager.TAG, ex.toString());
                }
            }
        }
    }

    /**
     * Rebuilds the whole cache from the configured servers only. Servers not in the app config, or
     * with no session id, are left out of the store. Each entry holds the token, the optional
     * identity token and the cookie strings loaded for that server's URL.
     */
    public void saveSessions() {
        synchronized (sessionLock) {
            if (verbose) {
                Log.d(DragViewPager.TAG, "Storing " + sessions.size() + " open session(s)");
            }

            ServerConfig config = MstrApplication.getInstance().getAppConfig();
            ServerConnection[] servers = config.getServers();

            WebViewCookieJar cm = HttpClientFactory.getCookieStore();
            JSONObject jobj = new JSONObject();

            for (int idx = 0; idx < servers.length; ++idx) {
                ServerConnection server = servers[idx];
                SessionInfo connInfo = getSession(server);

                if ((connInfo == null) || (connInfo.getSessionId() == null)) {
                    continue;
                }

                String id = server.getServerKey();

                try {
                    // Get cookies associated with the URL
                    List<Cookie> cookies = cm.loadCookies(HttpUrl.parse(id));
                    JSONArray cookiesValues = new JSONArray();

                    if (cookies != null) {
                        for (int i = 0; i < cookies.size(); i++) {
                            cookiesValues.put(i, cookies.get(i).toString());
                        }
                    }

                    // Save the tokens and cookies
                    JSONObject entry = new JSONObject();
                    entry.put("X-MSTR-AuthToken", connInfo.getSessionId());
                    if (connInfo.getSecondaryState() != null) {
                        entry.put("X-MSTR-IdentityToken", connInfo.getSecondaryState());
                    }
                    entry.put("cookie", cookiesValues);
                    jobj.put(id, entry);
                } catch (JSONException ex) {
                    Log.d(DragViewPager.TAG, ex.toString());
                }
            }

            KeyValueStore store = MstrApplication.getInstance().getServerConnection();
            // With a null store, the earlier cache stays as it was.
            if (store != null) {
                store.putValue("session_cleanup_cache", jobj.toString());
            }
        }
    }

    /**
     * Runs from login's success callback with the auth response map. In order, it makes sure an
     * iSession cookie exists, notifies the listener, resets library state, then stores and
     * persists the session. Privileges, collaboration, user and projects are refreshed only after
     * the token is stored.
     */
    @MSTRLogInclude(tag = MSTRLogFeature.Login)
    public void putSessionWrapper(ServerConnection server, Map<String, Object> authSessionInfo) {
        MstrLog.info("Create and save session for Server : " + server.getName());

        // A missing key gives null. A null token makes storeSession store nothing, but the
        // listener is still called with it.
        String token = (String) authSessionInfo.get("X-MSTR-AuthToken");
        String identityToken = (String) authSessionInfo.get("X-MSTR-IdentityToken");
        Cookie sessionCookie = null;

        // Add an iSession cookie only if none already holds this token.
        for (Cookie cookie : HttpClientFactory.getCookieStore().loadCookies(HttpUrl.parse(server.getServerKey()))) {
            // The cookie name is compared ignoring case, but the value must equal the token
            // exactly; any match stops a second cookie from being added.
            if (cookie.name().equalsIgnoreCase("iSession") && cookie.value().equals(token)) {
                sessionCookie = cookie;
            }
        }

        if (sessionCookie == null) {
            // The new cookie is host-only for the server name, and its path is "/" followed by the
            // connection's protocol string.
            Cookie cookie = new Cookie.Builder()
                    .name("iSession")
                    .value(token)
                    .hostOnlyDomain(server.getName())
                    .path("/" + server.getProtocol()).build();

            HttpClientFactory.getCookieStore().saveCookies(HttpUrl.parse(server.getServerKey()), ImmutableList.of(cookie));
        }

        if (this.listener != null) {
            this.listener.onSessionCreated(server, token);
        }

        // Library state for this server is reset on every new session.
        LibraryCache.getInstance().getState(server).reset();

        // save the session
        storeSession(getServerKey(server), token, identityToken, true);

        // update privileges
        PrivilegeManager.getInstance().fetchPrivileges(server);

        // Restart collaboration
        CollaborationManager.getInstance().stopCollaboration(server);
        // Stopping first means the start call begins from a stopped state, even when collaboration
        // was already running for an earlier session.
        CollaborationManager.getInstance().startCollaboration(server);

        CollaborationManager.getInstance().verifyServerVersion(server);

        SessionUtils.refreshUser(server);

        // sync project infomation
        ServerConnection.syncProjects(server);
    }

    /**
     * Returns a map with the token under the auth-token key, or one with an "error"
     * InfrastructureException. It returns null when a direct login failed and no error was
     * recorded. Steps, in order: the cached session, a start request for servers with no auth
     * modes, a direct login, and then LoginManager.enqueue as the fallback. A direct login runs
     * when the server has credentials, a single auth mode, auth modes on a retry, or login
     * customization. Cancellation of the connect id is checked after each of these steps.
     */
    public Map<String, Object> acquireAuthToken(Map<String, Object> info) {

        InfrastructureException exception;

        // Check if required server information is in the map
        if (!info.containsKey("server")) {
            exception = new InfrastructureException("server is null");
            return ImmutableMap.of("error", exception);
        }

        ServerConnection server = (ServerConnection) info.get("server");

        // Does session cache already have a usable session?
        SessionInfo si = getSession(server);
        // Any cached entry skips all network work.
        if (si != null) {
            return ImmutableMap.of("X-MSTR-AuthToken", si.getSessionId());
        }

        // Prefer the configured server matching the project base URL
        ServerConnection libraryServer = MstrApplication.getInstance().getAppConfig().findServer(server.getProjectBaseUrl(true));
        // When the app config has a server for the project base URL, that configured instance
        // replaces the caller's, and its auth settings decide every step below.
        if (libraryServer != null) {
            server = libraryServer;
        }
        String connectID = info.containsKey("connectingID") ? (String) info.get("connectingID") : null;
        if (connectID != null) {
            // Recorded so that finishConnection can later finish this id in LoginManager.
            connections.put(getServerKey(server), connectID);
        }
        if (server.getAuthModes().hasNoModes()) {
            // Runs the start request, whose success updates this server's auth config;
            // cancellation is checked right after.
            connectServer(connectID, server, false);
            if (LoginManager.getInstance().isCancelled(connectID)) {
                exception = new InfrastructureException("Service cancelled");
                return ImmutableMap.of("error", exception);
            }
        }

        // An absent flag counts as false; a value present but not Boolean would throw
        // ClassCastException.
        boolean retryAfterSessionInvalid = info.containsKey("retryAfterSessionInvalid")
                ? (Boolean) info.get("retryAfterSessionInvalid") : false;
        if (server.hasLogin() || server.hasSingleAuthMode()
                || (server.usesAuthModes() && retryAfterSessionInvalid)
                || LoginCustomization.getInstance().isCustomized()) {
            // If the server has login enabled, login now
            login(connectID, server);
            if (LoginManager.getInstance().isCancelled(connectID)) {
                exception = new InfrastructureException("Service cancelled");
                return ImmutableMap.of("error", exception);
            }

            // Rekey session cache, and return the token
            si = getSession(server);
            // State 1 is also what the enqueue path below reads as success.
            if (si != null) {

                LoginManager.getInstance().setState(1);

                return ImmutableMap.of("X-MSTR-AuthToken", si.getSessionId());
            } else {
                // Check for an error state while logging in
                exception = getSessionError(server);

                boolean noAccess = InfrastructureException.isUnauthorized(exception)
                        || InfrastructureException.isSpecificServerError(exception);

                // A server with explicit credentials that were rejected falls through to the
                // LoginManager path below. Other failures return the recorded error, or null when
                // none was recorded.
                if (server.hasLogin() && noAccess) {
                    // if has specified credentials and still no access, try parallel login
                } else {
                    return exception != null ? ImmutableMap.of("error", this.getSessionError(server)) : null;

                }
            }
        }

        if (LoginManager.getInstance().isCancelled(connectID)) {
            exception = new InfrastructureException("Service cancelled");
            return ImmutableMap.of("error", exception);
        }

        // Hand the request to the login manager and act on its resulting state
        LoginManager manager = LoginManager.getInstance();
        // After enqueue, state 1 returns the session token, or an empty string when no session
        // exists. State 3 returns the recorded error, and any other state is treated as a
        // cancellation.
        manager.enqueue(info);

        if (manager.getState() == 1) {
            return ImmutableMap.of("X-MSTR-AuthToken", (getSession(server) == null ? "" : getSession(server).getSessionId()));
        } else if (manager.getState() == 3) {
            return ImmutableMap.of("error", getSessionError(server));
        } else {
            exception = new InfrastructureException("Service cancelled");
            return ImmutableMap.of("error", exception);
        }
    }

    public int getSessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /**
     * Uses the same key as sessions, so an error set through one connection is seen by any
     * connection with the same name, port and protocol.
     */
    public InfrastructureException getSessionError(ServerConnection server) {
        String id = getServerKey(server);
        synchronized (sessionErrors) {
            return sessionErrors.get(id);
        }
    }

    /**
     * With no app config this passes null, and refreshSessions then clears sessions without
     * reopening any.
     */
    public void resetSessions() {
        ServerConfig config = MstrApplication.getInstance().getAppConfig();
        ServerConnection[] servers = (config == null) ? null : config.getServers();

        refreshSessions(servers);
    }

    /**
     * Turns a link into the session key through DossierLink; a path that cannot be parsed is
     * returned unchanged as its own key.
     */
    public static String toServerKey(String pathURL) {
        ServerConnection server = DossierLink.toConnectionInfo(pathURL);
        return (server != null) ? getServerKey(server) : pathURL;
    }

    /**
     * Saving after clearing writes an empty JSON object, because saveSessions skips servers that
     * have no session.
     */
    public void clearSessions() {
        if (sessions == null) {
            return;
        }
        synchronized (sessions) {
            sessions.clear();
        }
        saveSessions();
    }

    /**
     * Keeps the part before the first colon. For a parsed path with key "host:443/lib" this gives
     * "host"; for an unparsed path the raw URL is cut at its first colon instead. A null path
     * gives an empty string.
     */
    public static String toHostKey(String pathURL) {
        String id;
        if (pathURL != null) {
            id = toServerKey(pathURL);
            int index = id.indexOf(":");
            if ((index >= 0) && (index < id.length())) {
                id = id.substring(0, index);
            }
        } else {
            id = "";
        }
        return id;
    }

    /**
     * Looks the server up by name through ServerConnection.fromName, so the key depends on the
     * port and protocol that this connection reports.
     */
    public String getAuthToken(String server) {
        ServerConnection connection = ServerConnection.fromName(server);
        if (getSession(connection) != null) {
            return getSession(connection).getSessionId();
        }

        return null;
    }

    /**
     * Holds loginSemaphore from entry until the auth request callback fires, and each early return
     * releases it first. A second caller waits at acquire, and after a success it finds the stored
     * session and returns.
     */
    private void login(String connectID, final ServerConnection server) {
        // Use a semaphore to block and wait for the login request to return
        try {
            loginSemaphore.acquire();
        } catch (InterruptedException e) {
            MstrLog.ignoreThrowable(e);
            return;
        }

        if (getSession(server) != null) {
            // A parallel request already got a successful login, just immediately
            // return in that case.
            loginSemaphore.release();
            return;
        }

        // A server with no login, no auth modes and no login customization needs no login here.
        if (!server.hasLogin() && !server.usesAuthModes() && !LoginCustomization.getInstance().isCustomized()) {
            loginSemaphore.release();
            return;
        }
        if (LoginManager.getInstance().isCancelled(connectID)) {
            loginSemaphore.release();
            return;
        }

        int authMode = 0;
        String user = null;
        String pass = null;

        // Auth-mode servers log in with the device mode and no user name or password; any other
        // server takes all three from its stored credentials.
        if (server.usesAuthModes()) {
            // Use the server's default authentication mode
            authMode = server.getAuthModes().getDeviceMode();
        } else {
            Credentials2 credentials = server.getCredentials();
            if (credentials == null) {
                // This is a major error, can't proceed
                setSessionError(server, new InfrastructureException("Credential error"));
                loginSemaphore.release();
                return;
            }

            authMode = credentials.getAuthMode();
            user = credentials.getLogin();
            pass = credentials.getPassword();
        }

        // Attempt to login and cache that session
        AuthRequestManager manager = new AuthRequestManager();
        manager.setInteractive(false);
        manager.setCacheable(false);

        final String connectingID = connectID;
        // Each of the three callbacks records the outcome, detaches the request from the
        // connection id's listeners and releases the permit. onComplete is recorded as a
        // cancellation.
        AuthRequestManager.RequestCallback cb = new AuthRequestManager.RequestCallback() {
            @Override
            public void onSuccess(AuthRequestManager requestManager, int requestId, Map<String, Object> authSessionInfo) {

                putSessionWrapper(server, authSessionInfo);
                LoginManager.getInstance().removeListener(connectingID, requestManager);
                loginSemaphore.release();
            }

            @Override
            public void onFailure(AuthRequestManager requestManager, int requestId, InfrastructureException ex) {
                setSessionError(server, ex);
                LoginManager.getInstance().removeListener(connectingID, requestManager);
                loginSemaphore.release();
            }

            @Override
            public void onComplete(AuthRequestManager requestManager, int requestId) {
                setSessionError(server, new InfrastructureException("Service cancelled"));
                LoginManager.getInstance().removeListener(connectingID, requestManager);
                loginSemaphore.release();
            }
        };

        // Registered before the request is sent, so the connection id's listeners include it for
        // the whole request.
        LoginManager.getInstance().addListener(connectingID, manager);
        manager.requestDossierLogin(false, user, pass, null, null, authMode, server, cb);
    }

    /**
     * For example, name "Host.Example", port "443" and protocol "lib" give "host.example:443/lib".
     * A null server or name gives an empty string, which storeSession refuses as a key.
     */
    public static String getServerKey(ServerConnection server) {
        if (server == null) {
            return "";
        }
        String name = server.getName();
        if (name == null) {
            return "";
        }
        String port = server.getPort();
        return name.toLowerCase() + ":" + port + "/" + server.getProtocol();
    }

    // Runs a start request for servers whose auth modes require one.
    public void connectServer(String connectID, final ServerConnection server, boolean enabled) {
        // createLock serializes setting up and starting the task. Servers that have auth modes,
        // and cancelled connection ids, skip the start request.
        synchronized (createLock) {
            if (!server.getAuthModes().hasNoModes()) {
                return;
            }
            if (LoginManager.getInstance().isCancelled(connectID)) {
                return;
            }

            StartTask task = new StartTask();
            task.setServerInfo(server);
            task.setAutoRelogin(false);
            task.setEnabled(enabled);

            final String connectingID = connectID;

            task.setListener(new BaseRequestTask.EmptyRequestListener() {

                @Override
                public void onRequestSucceeded(BaseRequestTask requestTask, Object object) {
                    LoginManager.getInstance().removeListener(connectingID, requestTask);
                    // The task result is cast to String and applied to the server's auth config.
                    server.updateAuthConfig((String) object);
                }

                @Override
                public void onRequestFailed(BaseRequestTask requestTask, InfrastructureException e) {
                    LoginManager.getInstance().removeListener(connectingID, requestTask);
                }
            });

            LoginManager.getInstance().addListener(connectID, task);

            task.executeParallel();
        }
    }

    /**
     * Ends the server's connection attempt: LoginManager drops its pending and cancelled marks, so no
     * later cancel reaches its start or login request. The server's session stays.
     */
    public void finishConnection(ServerConnection server) {
        // remove returns null when no id was recorded or it was already finished, so a repeated
        // call does nothing.
        String connectID = connections.remove(getServerKey(server));
        if (connectID != null) {
            LoginManager.getInstance().finishConnection(connectID);
        }
    }

    /**
     * A null exception stores null, which getSessionError then returns as "no error".
     */
    public void setSessionError(ServerConnection server, InfrastructureException ex) {
        String id = getServerKey(server);
        synchronized (sessionErrors) {
            sessionErrors.put(id, ex);
        }
    }

    public void clearAllSessions() {
        clearSessionsMatching(true, null);
    }

    /**
     * pathURL must equal a stored key exactly.
     */
    public void clearSession(String pathURL) {
        clearSessionsMatching(false, pathURL);
    }

    /**
     * Acts only when no session is held in memory; otherwise it returns without touching the
     * store. Each matching stored entry is reopened through openSession. When the store held any
     * text, it is emptied afterwards, including entries that did not match pathURL.
     */
    private void clearSessionsMatching(boolean matchAll, String pathURL) {
        synchronized (sessionLock) {
            if (verbose) {
                Log.d(DragViewPager.TAG, String.format("Clean %d sessions", sessions.size()));
            }

            if ((sessions != null) && (sessions.size() > 0)) {
                return;
            }

            KeyValueStore store = MstrApplication.getInstance().getServerConnection();
            String caches = store.getValue("session_cleanup_cache");
            if ((caches != null) && (caches.length() > 0)) {
                try {
                    JSONObject jobj = new JSONObject(caches);
                    Iterator<String> ids = jobj.keys();
                    while (ids.hasNext()) {
                        String serverKey = ids.next();
                        JSONObject entry = jobj.getJSONObject(serverKey);

                        String token = entry.getString("X-MSTR-AuthToken");
                        String cookie = entry.optString("cookie", null);
                        String identityToken = entry.optString("X-MSTR-IdentityToken", null);

                        if (token != null) {
                            if (matchAll || (serverKey.equals(pathURL))) {
                                openSession(serverKey, token, identityToken);

                                // A single-key clear stops at its first match.
                                if (!matchAll) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException ex) {
                    Log.d(DragViewPager.TAG, ex.toString());
                }

                // clear
                store.putValue("session_cleanup_cache", "");
            }
        }
    }

    /**
     * Clears and then attempts to reopen sessions for all the servers in the list.
     */
    public void refreshSessions(ServerConnection[] servers) {
        // Takes a snapshot of the sessions under both locks and clears them, which rewrites the
        // store. It then asks openSession to sync each listed server whose old session had an id.
        HashMap<String, SessionInfo> copy = null;
        synchronized (sessionLock) {
            synchronized (sessions) {
                copy = new HashMap<String, SessionInfo>(sessions);
                clearSessions();
            }
        }

        if ((servers != null) && (servers.length > 0)) {
            for (int i = 0; i < servers.length; i++) {
                ServerConnection config = servers[i];
                // Old sessions are looked up by the static key, but reopened under the
                // connection's own getServerKey value.
                SessionInfo connInfo = copy.get(SessionManager.getServerKey(config));
                String sessionID = (connInfo == null) ? null : connInfo.getSessionId();

                if ((config != null) && (sessionID != null)) {
                    // The identity token is not carried over; openSession gets null.
                    openSession(config.getServerKey(), sessionID, null);
                }
            }
        }
    }

    /**
     * Removes without flush, so no cookies are re-added, but saveSessions still rewrites the store
     * before the old token is synced again.
     */
    public void refreshSession(ServerConnection server) {
        if (server != null) {
            SessionInfo connInfo = getSession(server);
            removeSession(server, false);

            String sessionId = (connInfo == null) ? null : connInfo.getSessionId();

            if ((server != null) && (sessionId != null)) {
                openSession(server.getServerKey(), sessionId, null);
            }
        }
    }

    /**
     * Parses the stored JSON cookies for the given URL; the parsed list is not applied.
     */
    public static void restoreCookies(String pathURL, String jsonCookies) {
        String id = toHostKey(pathURL);

        if ((jsonCookies != null) && (jsonCookies.length() > 0)) {
            if ((id != null) && (id.length() > 0)) {
                List<Cookie> cookies = new ArrayList<>();

                try {
                    JSONArray cookiesValues = new JSONArray(jsonCookies);

                    for (int idx = 0; idx < cookiesValues.length(); idx++) {
                        String cookieValue = cookiesValues.getString(idx);
                        cookies.add(Cookie.parse(HttpUrl.parse(pathURL), cookieValue));
                    }
                } catch (JSONException e) {
                }

                cookies.size();
            }
        }
    }

    /**
     * Starts a session sync request for the given server key and token.
     *
     * @param serverKey - Key for the server
     * @param token     - Auth Token
     */
    public void openSession(String serverKey, String token, String identityToken) {
        // A null or empty key or token does nothing.
        if ((serverKey == null) || (serverKey.length() <= 0) || (token == null) || (token.length() <= 0)) {
            return;
        }

        DossierSyncTask syncTask = new DossierSyncTask(serverKey, token, identityToken);
        syncTask.setEnabled(cancellable);
        syncTask.executeSerial();
    }

    /**
     * The first SessionInfo argument is always empty here. Flush persists through saveSessions;
     * restoreSessions passes false.
     */
    private void storeSession(String id, String token, String identityToken, boolean flush) {
        if (token == null || token.isEmpty() || id == null || id.isEmpty()) {
            return;
        }

        SessionInfo info = new SessionInfo("", token, identityToken);
        synchronized (sessions) {
            sessions.put(id, info);
        }

        if (flush) {
            saveSessions();
        }
    }

    /**
     * flush only adds the server's cookies through HttpClientFactory; the store is rewritten
     * either way.
     */
    private void removeSession(ServerConnection server, boolean flush) {
        if (server != null) {
            String id = getServerKey(server);
            synchronized (sessions) {
                sessions.remove(id);
            }
            if (flush) {
                HttpClientFactory.addCookies(server);
            }
            saveSessions();
        }
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }
}
