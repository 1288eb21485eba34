/*
 * Keeps an in-memory map of login sessions per project, keyed by project id, session name and
 * port, hands sessions to callers by reusing a stored state or logging in through SessionTask on a
 * LoginThread, and closes sessions on the server in bulk. Every store or removal rewrites a
 * preferences entry that maps each server URL to its joined session states, so that
 * restoreSessions can send close requests on the next start for sessions left from a crash.
 * Per-key semaphores serialize logins for the same key: a second LoginThread waits, then finds and
 * reuses the session stored by the first. A progress dialog covers the login and, when prompting
 * is allowed, a failed login leads to a credential prompt and a retry.
 */
package com.ralrerix.android.infrastructure;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.infrastructure.gcm.RegistrationIntentService;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.network.Credentials2;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.storage.ConfigDBAdapter;
import com.ralrerix.android.ui.activity.FolderBrowseActivity;
import com.ralrerix.android.utils.GooglePlayUtils;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {
    /**
     * Eagerly created singleton; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static SessionManager instance = new SessionManager();
    /**
     * These two package names are compared with the running application's package to decide
     * whether the compatibility toast is shown.
     */
    public static String webappPackage = "com.ralrerix.android.webapp";
    public static String dossierPackage = "com.ralrerix.android.dossier";
    /**
     * Keyed by buildKey; every read and write synchronizes on this map.
     */
    private Map<String, SessionInfo> sessions = new HashMap<String, SessionInfo>();

    // synchronize 1 thread/connection
    private Map<String, Semaphore> semaphores = new HashMap<String, Semaphore>();
    /**
     * The most recently created login dialog; createProgressDialog cancels it before making a new
     * one, and dismissProgressDialog clears it only when it dismisses this same dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Checked before the compatibility toast is posted and set when that toast runnable runs;
     * restoreSessions resets it.
     */
    private boolean compatibilityWarningShown = false;

    /**
     * Captured when the singleton is built, so the application instance must already exist when
     * this class is first used.
     */
    private MstrApplication app = MstrApplication.getInstance();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Example: project id "P1", session name "srv", port 443 give "P1@srv:443"; projects that
     * agree on all three share one session entry and one lock.
     */
    private String buildKey(Project p) {
        return p.getProjectId() + "@" + p.getSessionName() + ":" + p.getSessionPort();
    }

    private SessionInfo getSession(Project p) {
        synchronized (sessions) {
            return sessions.get(buildKey(p));
        }
    }

    /**
     * Each found session is also removed from the map through removeSession with its own state,
     * which rewrites the crash cache, so the returned sessions are no longer tracked; null
     * projects give an empty list.
     */
    private ArrayList<SessionInfo> collectSessions(Project[] projects) {
        ArrayList<SessionInfo> ss = new ArrayList<SessionInfo>();
        if (projects != null) {
            for (Project p : projects) {
                SessionInfo si = getSession(p);
                if (si != null) {
                    ss.add(si);
                    removeSession(p, si.getSessionState());
                }
            }
        }
        return ss;
    }

    /**
     * Collects the stored sessions of the server's projects without removing them.
     */
    private ArrayList<SessionInfo> collectCachedSessions(ServerConnection server) {
        // A null server yields null rather than an empty list; saveSessionCache skips both.
        if (server == null) {
            return null;
        }

        ArrayList<SessionInfo> ss = new ArrayList<SessionInfo>();
        Project[] projects = server.getProjects();
        if (projects != null) {
            for (Project p : projects) {
                SessionInfo si = getSession(p);
                if (si != null) {
                    ss.add(si);
                }
            }
        }
        return ss;
    }

    /**
     * The semaphore is created lazily under the map lock, but acquire blocks outside it, so
     * waiting on one key never holds up other keys. Trace: A holds S1 while B waits on S1; A
     * finishes, releases S1 and removes the key; C arrives, creates S2 and acquires it; B wakes
     * holding S1, sees S2 as current, releases S1 and retries, now waiting on S2.
     */
    private Semaphore acquireLock(Project p) {
        String name = buildKey(p);

        Semaphore s;
        synchronized (semaphores) {
            s = semaphores.get(name);
            if (s == null) {
                s = new Semaphore(1);
                semaphores.put(name, s);
            }
        }

        try {
            // If the thread is interrupted, the entry is dropped and null is returned; releaseLock
            // ignores a null lock.
            s.acquire();
            if (holdsCurrentLock(name, s)) {
                return s;
            }
            // The key now maps to a newer semaphore; wait on that one instead.
            s.release();
            return acquireLock(p);
        } catch (InterruptedException e) {
            MstrLog.ignoreThrowable(e);
            semaphores.remove(name);
        }
        return null;
    }

    /**
     * True when the acquired semaphore is the key's current one; a removed entry is restored.
     */
    private boolean holdsCurrentLock(String name, Semaphore s) {
        synchronized (semaphores) {
            Semaphore current = semaphores.get(name);
            // No entry means the previous holder's releaseLock removed it; putting this semaphore
            // back makes later callers wait on the one this thread holds.
            if (current == null) {
                semaphores.put(name, s);
                return true;
            }
            return current == s;
        }
    }

    /**
     * Store a record of login sessions to cleanup if crash. The data stores a JSONObject where:<br>
     * <b>key:</b> server url<br>
     * <b>value:</b> session states delimited by \\|
     */
    public synchronized void saveSessionCache() {
        // The JSON is rebuilt from the current map on each call, so servers that no longer have
        // sessions drop out; apply writes the preference without blocking. Example: one server
        // with states "a" and "b" is stored as that server's URL mapped to a\|b.
        ServerConnection[] servers = app.getAppConfig().getServers();
        JSONObject storage = new JSONObject();
        for (int i = 0; i < servers.length; i++) {
            ServerConnection s = servers[i];
            ArrayList<SessionInfo> sessions = collectCachedSessions(s);
            if (sessions == null || sessions.size() <= 0) {
                continue;
            }

            // This is the same base URL that closeServerSessions later posts to, so
            // restoreSessions reaches the right server.
            String url = s.getProjectBaseUrl(false);
            String states = joinSessionStates(sessions);

            try {
                storage.put(url, states);
            } catch (JSONException e) {
                // should never happen
            }
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        editor.putString("session_cleanup_cache", storage.toString());
        editor.apply();
    }

    /**
     * Any existing entry for the key is replaced, and the crash cache is rewritten afterwards.
     */
    private void storeSession(Project p, SessionInfo si) {
        if (p == null || si == null) {
            return;
        }

        synchronized (sessions) {
            sessions.put(buildKey(p), si);
        }

        saveSessionCache();
    }

    private interface SessionDialogHolder {
        public ProgressDialog getDialog();

        public void setDialog(ProgressDialog d);

        public Activity getActivity();

        public void cancel();
    }

    /**
     * The dialog is created and shown on the owner's UI thread; with no activity nothing is shown,
     * and it is not shown once the activity is finishing. Exceptions from the dialog are logged
     * and dropped so the login thread continues.
     */
    private void showProgressDialog(final SessionDialogHolder holder) {
        final Activity owner = holder.getActivity();
        if (owner != null) {
            owner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        createProgressDialog(holder);
                        final Activity a = holder.getActivity();
                        final ProgressDialog d = holder.getDialog();
                        if (d != null && a != null && !a.isFinishing()) {
                            d.show();
                        }
                    } catch (Exception e) {
                        MstrLog.ignoreThrowable(e);
                    }
                }
            });
        }
    }

    /**
     * Dismissal is also posted to the UI thread; the shared field is cleared only when it still
     * refers to this holder's dialog, so a dialog created later by another login stays tracked.
     */
    private void dismissProgressDialog(final SessionDialogHolder holder) {
        if (holder == null) {
            return;
        }

        final Activity owner = holder.getActivity();
        if (owner != null) {
            holder.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ProgressDialog d = holder.getDialog();
                    if (d != null) {
                        d.dismiss();
                        if (d == progressDialog) {
                            progressDialog = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Provides the stored session state for the Project.
     * 
     * @param p
     * @return the session state, or null if no session is stored
     */
    public String getSessionState(Project p) {
        if (p == null) {
            return null;
        }

        SessionInfo info = getSession(p);
        String state = null;
        // An empty stored state counts as no session; SessionInfo never holds a null state.
        if (info != null && info.getSessionState().length() > 0) {
            state = info.getSessionState();
        }

        return state;
    }

    /**
     * Removes a session to prevent it from closing later
     * 
     * @param project Project whose session is removed from the sessions list
     * @param sessionState The session state information. This value must match the value in the
     *            sessions list to proceed with removing it
     */
    public void removeSession(Project project, String sessionState) {
        // Removal happens only when the stored state equals the given one, so a caller holding an
        // old state cannot drop a newer session stored under the same key. The crash cache is
        // rewritten even when nothing was removed.
        if (project == null || sessionState == null) {
            return;
        }

        String projectKey = buildKey(project);
        synchronized (sessions) {
            SessionInfo info = sessions.get(projectKey);
            if (info != null && info.getSessionState().equals(sessionState)) {
                sessions.remove(projectKey);
            }
        }

        saveSessionCache();
    }

    /**
     * Close all sessions grouped by server
     */
    private String closeServerSessions(String url, String states, boolean sync) {
        // Without a URL or states no request is made and null is returned. In sync mode the
        // server's reply text is returned; async mode always returns null.
        String result = null;
        if (url != null && url.length() > 0 && states != null && states.length() > 0) {
            ServerRequest req = new ServerRequest("", url, "", "", "");
            req.appendParam("taskId", "closeSessions");
            req.appendParam("sessionStates", states);
            SynchronousHttpRequest hr = new SynchronousHttpRequest(req, null);
            if (sync) {
                result = hr.executeAsString();
            } else {
                hr.executeAsync();
            }
        }
        return result;
    }

    /**
     * Closes the sessions of all projects of the provided Server.
     * 
     * @param server
     */
    public void closeProjectSessions(ServerConnection server) {
        // The server must not be null. Sessions leave the in-memory map before the close request
        // is sent.
        ArrayList<SessionInfo> sessions = collectSessions(server.getProjects());
        if (sessions.size() == 0) {
            return;
        }

        closeGroupSessions(sessions, server);
    }

    public String resolveSessionState(ServerConnection s) {
        // Removes the server's sessions and closes them with a blocking request, returning the
        // server's reply; null when the server has no stored sessions or all their states are
        // empty.
        ArrayList<SessionInfo> sessions = collectSessions(s.getProjects());
        if (sessions.size() == 0) {
            return null;
        }

        return closeServerSessions(s.getProjectBaseUrl(false), joinSessionStates(sessions), true);
    }

    /**
     * Closes sessions in bulk
     * 
     * @param projects
     */
    public void closeSessions(Project[] projects) {
        // Every state is sent to the first project's server URL, so all the projects given are
        // expected to belong to that server.
        if (projects == null || projects.length == 0) {
            return;
        }

        ArrayList<SessionInfo> sessions = collectSessions(projects);
        ServerConnection server = projects[0].getServer();
        closeGroupSessions(sessions, server);
    }

    public void closeSession(Project p) {
        closeSessions(new Project[] { p });
    }

    public void closeAllSessions() {
        // Despite the variable name, these are the server connections of the server group.
        ServerConnection[] projects = app.getAppConfig().getServerGroup().getEntries();

        // close all sessions asynchronously
        ExecutorService service = Executors.newCachedThreadPool();
        // One task per server on a cached pool, so the servers are handled in parallel.
        for (final ServerConnection server : projects) {
            service.execute(new Runnable() {
                @Override
                public void run() {
                    closeProjectSessions(server);
                }
            });
        }

        // shutdown accepts no further tasks; the calling thread then blocks for up to an hour
        // while the tasks finish.
        service.shutdown();
        try {
            service.awaitTermination(3600L, TimeUnit.SECONDS);
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
            Log.e("SessionManager", e.getMessage(), e);
        }
    }

    /**
     * Restores data from unclean shutdown.
     */
    public synchronized void restoreSessions() {
        // clear all session information in memory, they should not have
        // survived the previous stop or crash
        synchronized (sessions) {
            sessions.clear();
        }

        // close session information from last crash
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        // A missing cache reads as an empty string, so nothing is closed and the key is simply
        // removed.
        String sessionCache = pref.getString("session_cleanup_cache", "");
        if (sessionCache.length() > 0) {
            JSONObject json = null;
            try {
                json = new JSONObject(sessionCache);
            } catch (JSONException e) {
                // do nothing
            }

            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String url = keys.next();

                String states = null;
                try {
                    // A URL whose value cannot be read as a string leaves states null and is
                    // skipped.
                    states = json.getString(url);
                } catch (Exception e) {
                    // just try to get next session
                }

                if (states != null) {
                    // send a close sessions request to server without
                    // waiting for answer
                    closeServerSessions(url, states, false);
                }
            }
        }

        // clear cached data about sessions (done with it)
        pref.edit().remove("session_cleanup_cache").apply();
        // Allows the compatibility toast to appear again after a restore.
        compatibilityWarningShown = false;
    }

    public int sessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /**
     * Holds what a login returned for one project key. The session state is never null; the
     * session id and the secondary state may be.
     */
    public static class SessionInfo {
        private String sessionState;
        private String sessionId;
        private String secondaryState;

        public SessionInfo(String sessionState, String sessionId) {
            setSessionState(sessionState);
            this.sessionId = sessionId;
        }

        public SessionInfo(String sessionState, String sessionId, String secondaryState) {
            setSessionState(sessionState);
            this.sessionId = sessionId;
            this.secondaryState = secondaryState;
        }

        private void setSessionState(String sessionState) {
            // A null state is stored as an empty string, which every reader in this class treats
            // as no session.
            if (sessionState == null) {
                // cannot be null, so callers need no null checks
                this.sessionState = "";
            } else {
                this.sessionState = sessionState;

            }
            new Date();
        }

        String getSessionState() {
            return sessionState;
        }

        /**
         * True for the empty string that a null state was replaced with.
         */
        boolean isEmpty() {
            return (sessionState == null) || sessionState.isEmpty();
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getSecondaryState() {
            return secondaryState;
        }

        public void setSecondaryState(String s) {
            this.secondaryState = s;
        }
    }

    /**
     * Synchronized on the manager, like saveSessionCache and restoreSessions. Cancelling the
     * previous dialog fires its cancel listener, so the earlier login's holder is cancelled as
     * well, its callback dropped, before the new dialog takes its place.
     */
    private synchronized void createProgressDialog(final SessionDialogHolder holder) {
        if (holder == null) {
            return;
        }

        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        Activity context = holder.getActivity();
        if (context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(context.getString(StringResourceIds.LOGIN));
            progressDialog.setMessage(context.getString(StringResourceIds.WAIT));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // The back key cancels the dialog and with it the login, while touches outside the
            // dialog do not.
            progressDialog.setCancelable(true);
            holder.setDialog(progressDialog);
            // On cancel, the holder stops delivering results; from a FolderBrowseActivity the user
            // is also taken back to the root.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (holder != null) {
                        holder.cancel();
                    }
                    final Activity activity = holder.getActivity();
                    if (activity != null && activity instanceof FolderBrowseActivity) {
                        ((FolderBrowseActivity) activity).navigateBackToRoot();
                    }
                }
            });
        }
    }

    /**
     * Empty states are skipped and the rest are joined with a backslash followed by a pipe.
     * Example: "a", "", "b" give a\|b; if every state is empty the result is empty and
     * closeServerSessions sends nothing.
     */
    private String joinSessionStates(ArrayList<SessionInfo> sessions) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sessions.size(); i++) {
            final String state = sessions.get(i).getSessionState();

            if (state == null || state.length() <= 0) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append("\\|");
            }

            sb.append(state);
        }
        return sb.toString();
    }

    /**
     * Closes all provided session states on the passed server without waiting for the answer
     * 
     * @param sessions
     * @param server
     */
    private void closeGroupSessions(ArrayList<SessionInfo> sessions, ServerConnection server) {
        // Nothing is sent without a server or without sessions.
        if (server == null || sessions == null || sessions.size() == 0) {
            return;
        }

        closeServerSessions(server.getProjectBaseUrl(false), joinSessionStates(sessions), false);
    }

    /**
     * The permit is returned first, then the map entry is removed if it still holds this
     * semaphore, so idle keys do not pile up. A thread already blocked on it still wakes, and
     * holdsCurrentLock registers it again.
     */
    private void releaseLock(Project p, Semaphore lock) {
        if (lock == null) {
            return;
        }

        lock.release();

        String name = buildKey(p);
        synchronized (semaphores) {
            Semaphore s = semaphores.get(name);
            if (s == lock) {
                semaphores.remove(name);
            }
        }
    }

    /**
     * On success the map carries sessionState and sessionID; the error maps built in this class
     * carry errorMessage instead.
     */
    public interface SessionCallback {
        public void onResult(Map result);
    }

    /**
     * Runs one login for one project and serves as both the SessionTask's callback and the dialog
     * holder. The lock taken in run is released on every way out: onSessionReady, onData, or
     * releaseIfCancelled when a cancelled task reports back.
     */
    private class LoginThread extends Thread implements ResultCallback, SessionDialogHolder {
        private Project projectInfo;
        private Activity activity;
        private SessionCallback callback;
        private ProgressDialog dialog;
        private boolean cancelled;
        private boolean allowAuthPrompt = false;
        /**
         * Null if acquireLock was interrupted.
         */
        Semaphore lock;

        public LoginThread(Project project, Activity context, SessionCallback callback, boolean allowPrompt) {
            super("LoginTask");
            this.projectInfo = project;
            this.activity = context;
            this.callback = callback;
            this.allowAuthPrompt = allowPrompt;
        }

        @Override
        public void setDialog(ProgressDialog d) {
            this.dialog = d;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        /**
         * @return true if the task was cancelled, in which case the lock is released
         */
        public boolean releaseIfCancelled() {
            if (cancelled) {
                releaseLock(projectInfo, lock);
            }
            return cancelled;
        }

        /**
         * Drops the callback so no result is delivered; the lock stays held until the running
         * SessionTask reports back.
         */
        public void cancel() {
            this.callback = null;
            cancelled = true;
            dismissProgressDialog(this);
        }

        public void run() {
            // The dialog is shown before the wait on the lock, so it stays visible while another
            // login for the same key finishes.
            showProgressDialog(this);
            lock = acquireLock(projectInfo);

            // Read again after the lock is held: a session stored by a concurrent login for the
            // same key is reused without a server call.
            SessionInfo sessionInfo = getSession(projectInfo);
            String sessionState = null;
            if (sessionInfo != null && sessionInfo.getSessionState().length() > 0) {
                sessionState = sessionInfo.getSessionState();
            }

            if (sessionState != null && sessionState.length() != 0) {
                // gone through login server call before in this session
                // no need to waste cycles now
                Map result = new HashMap<String, String>();
                result.put("sessionState", sessionState);
                result.put("sessionID", sessionInfo.getSessionId());
                // Releases the lock here; if the thread was cancelled, the callback is already
                // null and nothing is delivered.
                onSessionReady(result);
            } else {
                // This LoginThread is the task's callback, so its onMessage or onData releases the
                // lock.
                ServiceTask loginTask = new SessionTask();
                loginTask.callback = this;
                loginTask.session = projectInfo;
                loginTask.runAsync = false;
                loginTask.execute();
            }
        }

        public ProgressDialog getDialog() {
            return dialog;
        }

        public void onSessionReady(Map<?, ?> result) {
            dismissProgressDialog(this);
            releaseLock(projectInfo, lock);

            SessionCallback cb = callback;
            if (cb != null) {
                cb.onResult(result);
            }
        }

        @Override
        public void onMessage(String message) {
            if (releaseIfCancelled()) {
                return;
            }

            // With ignoreSessionState false the parsed session is also stored, so later requests
            // for this key reuse it.
            Map<?, ?> result = parseLoginResponse(message, projectInfo, false);
            // A reply that cannot be parsed produces an errorMessage map and goes through onData,
            // where a credential prompt may follow.
            if (result.containsKey("errorMessage")) {
                onData(result);
            } else {
                onSessionReady(result);
            }

            // show one alert if the compatibility status is error for
            // WebApp and Dossier only
            boolean isCompatible = result.containsKey("isCompatible") ? ((Boolean) result.get("isCompatible")) : true;
            // Checked after the result has already been delivered; a map without isCompatible,
            // such as a parse failure, counts as compatible. The flag is set when the runnable
            // runs, whatever the package.
            if (!isCompatible && !compatibilityWarningShown) {
                UiThread.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Context ctx = MstrApplication.getInstance();
                        if (webappPackage.equals(ctx.getPackageName()) || dossierPackage.equals(ctx.getPackageName())) {
                            SafeToast.makeText(ctx, ctx.getResources().getString(StringResourceIds.COMPATIBILITY_ERROR_DETAILS), Toast.LENGTH_SHORT).show();
                        }
                        compatibilityWarningShown = true;
                    }
                });
            }
        }

        @Override
        public void onData(Map result) {
            if (releaseIfCancelled()) {
                return;
            }

            // The dialog is dismissed before any credential prompt appears.
            dismissProgressDialog(this);
            // released when the session request after a successful prompt has finished
            final Semaphore showAlertResult = new Semaphore(0);

            int authType = Credentials2.combinedFlags(projectInfo);
            boolean hasCredentials = authType != 0;
            // A prompt appears only when allowAuthPrompt is set and combinedFlags is non-zero;
            // otherwise the original error map is passed to the callback unchanged.
            if (allowAuthPrompt && hasCredentials) {

                SessionInfo sessionInfo = null;
                final PromptManager pm = PromptManager.getInstance();
                final Map<String, Object> params = new HashMap<String, Object>();
                params.put("projectInfo", projectInfo);
                params.put("context", activity);
                int promptResult = pm.showPrompt(params);
                // 1: the prompt succeeded
                if (promptResult == 1) {
                    // A successful prompt may already have stored a session. If not, a new login
                    // is started, this thread blocks on the semaphore until that login's callback
                    // runs, and then reads the session it stored.
                    sessionInfo = getSession(projectInfo);
                    if (sessionInfo == null || sessionInfo.isEmpty()) {
                        requestSession(projectInfo, false, new SessionCallback() {
                            @Override
                            public void onResult(Map map) {
                                showAlertResult.release();
                            }
                        });
                        try {
                            showAlertResult.acquire();
                        } catch (InterruptedException e) {
                            MstrLog.ignoreThrowable(e);
                            // Interrupted waits give the permit back and continue, reading
                            // whatever session is stored at that point.
                            showAlertResult.release();
                        }
                        sessionInfo = getSession(projectInfo);
                    }
                    // Only one more prompt is offered; its session is used if it returns 1, and no
                    // further login request is made here.
                    if (sessionInfo == null || sessionInfo.isEmpty()) {
                        // Credentials are incorrect, and we can try again
                        promptResult = pm.showPrompt(params);
                        if (promptResult == 1) {
                            sessionInfo = getSession(projectInfo);
                        }
                    }
                }
                Map<String, String> data = new HashMap<String, String>();
                // Example: a cancelled prompt (2) yields the auth-required message; any other
                // outcome without a session, such as two successful prompts that still left no
                // session, yields "Invalid Project Credential".
                if (sessionInfo == null || sessionInfo.isEmpty()) {

                    // 2: the prompt was cancelled, so authentication is still required
                    if (promptResult == 2) {
                        data.put("errorMessage", app.getString(StringResourceIds.AUTH_REQUIRED_TO_PROCEED));
                    } else {
                        data.put("errorMessage", "Invalid Project Credential");
                    }
                } else {
                    data.put("sessionState", sessionInfo.getSessionState());
                    data.put("sessionID", sessionInfo.getSessionId());
                }
                result = data;
            }
            // Released only after the whole prompt exchange, so other logins for this key wait
            // through it.
            releaseLock(projectInfo, lock);
            SessionCallback cb = callback;
            if (cb != null) {
                cb.onResult(result);
            }
        }
    }

    /**
     * Stored sessions are posted to the main thread by default.
     */
    public void requestSession(Project projectInfo, Activity activity, SessionCallback callback, boolean allowAuthPrompt) {
        requestSession(projectInfo, activity, callback, allowAuthPrompt, true);
    }

    /**
     * Asynchronously requests a sessionState for the provided project and activity. A stored
     * session is passed to the callback directly; otherwise a login is started on a new thread.
     * 
     * @param project
     * @param activity
     * @param callback
     * @param allowAuthPrompt
     * @param sendAsync if true, a stored session is posted to the main thread instead of being
     *            passed on the caller's thread
     */
    public void requestSession(final Project project, final Activity activity, final SessionCallback callback, boolean allowAuthPrompt, final boolean sendAsync) {
        // Without a callback nothing happens, not even a login.
        if (callback == null) {
            return;
        }

        if (project == null) {
            callback.onResult(new HashMap<String, Object>() {
                {
                    put("errorMessage", "Project info is required");
                }
            });
            return;
        }

        SessionInfo sessionInfo = getSession(project);
        String sessionState = null;
        if (sessionInfo != null && sessionInfo.getSessionState().length() > 0) {
            sessionState = sessionInfo.getSessionState();
        }

        // No stored session starts a LoginThread; with a null activity it runs without a dialog.
        if (sessionState == null || sessionState.length() == 0) {
            new LoginThread(project, activity, callback, allowAuthPrompt).start();
        } else {
            final String sessionID = sessionInfo.getSessionId();
            // The handler targets the main looper, so a posted result always arrives on the main
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            final String state = sessionState;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onResult(new HashMap() {
                        {
                            put("sessionState", state);
                            put("sessionID", sessionID);
                        }
                    });
                }
            };
            // When posted, the callback runs later on the main thread; otherwise it runs on the
            // caller's thread before this method returns.
            if (sendAsync) {
                handler.post(runnable);
            } else {
                runnable.run();
            }
        }
    }

    public void requestSession(Project project, boolean ignoreSessionState, final SessionCallback callback) {
        requestSession(project, ignoreSessionState, callback, null);
    }

    /**
     * Skips LoginThread entirely: no lock, dialog or prompt. The SessionTask runs asynchronously,
     * and with ignoreSessionState true the reply is parsed but not stored.
     */
    public void requestSession(final Project project, final boolean ignoreSessionState, final SessionCallback callback, String secondaryState) {
        if (callback == null) {
            return;
        }

        SessionTask loginTask = new SessionTask();
        loginTask.session = project;
        // A non-empty secondaryState makes the SessionTask check that session with
        // keepSessionAlive instead of logging in.
        loginTask.sessionState = secondaryState;
        loginTask.runAsync = true;
        loginTask.callback = new ResultCallback() {
            @Override
            public void onMessage(String message) {
                callback.onResult(parseLoginResponse(message, project, ignoreSessionState));
            }

            @Override
            public void onData(Map data) {
                callback.onResult(data);
            }
        };
        loginTask.execute();
    }

    /**
     * A reply that cannot be parsed returns only errorMessage, and nothing is applied or stored.
     * Otherwise privileges are applied, the session is optionally stored, push is registered and
     * the reconciler is restarted.
     */
    private Map parseLoginResponse(String message, Project project, boolean ignoreSessionState) {
        Map<String, Object> result = new HashMap<String, Object>();
        JSONObject response = null;
        try {
            response = JsonUtils.parseJson(message);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
            result.put("errorMessage", "Failed to parse response");
            return result;
        }

        applyLoginInfo(project, response);

        // optString gives an empty string for a missing key, so a reply without sessionState
        // stores an empty state, which later reads treat as no session.
        String state = response.optString("sessionState");
        String sessionID = response.optString("sessionID");

        if (!ignoreSessionState) {
            storeSession(project, new SessionInfo(state, sessionID));
        }

        result.put("sessionState", state);
        result.put("sessionID", sessionID);
        // Missing isCompatible defaults to true.
        boolean isCompatible = response.optBoolean("isCompatible", true);

        result.put("isCompatible", isCompatible);
        registerPushSession(state, project);
        app.restartReconciler();
        return result;
    }

    private void registerPushSession(String sessionState, Project project) {
        // Registers only when push is enabled and Play services are available; the project's
        // server must be set, since its URL is read.
        if (app.getAppConfig().getGeneralSettings().isPushEnabled() && GooglePlayUtils.isPlayServicesAvailable(app) ) {
            final Intent gcmIntent = new Intent();
            gcmIntent.putExtra("serverUrl", project.getServer().getProjectBaseUrl(false));
            gcmIntent.putExtra("projectID", project.getProjectId());
            gcmIntent.putExtra("sessionState", sessionState);
            gcmIntent.putExtra("userID", project.getAuthLogin());

            RegistrationIntentService.enqueueRegistration(app, gcmIntent);
        }
    }

    /**
     * Applies the privileges from the login response to the configured project and saves the
     * configuration
     * 
     * @param projectInfo
     * @param response
     */
    private void applyLoginInfo(Project projectInfo, JSONObject response) {
        // The configured project with the same id, when found, receives the flag instead of the
        // given object, so the change lands on the instance that is saved to the database.
        if (projectInfo != null) {
            ServerConfig config = MstrApplication.getInstance().getAppConfig();
            if (config != null) {
                Project project = config.findObjectByName(projectInfo.getProjectId(), null, null, null);
                if (project != null && project != projectInfo) {
                    projectInfo = project;
                }
            }
            // optBoolean yields false when the key is missing, which clears the flag.
            projectInfo.setEspEnabled(response.optBoolean("hasEmailScreenPriv"));

            ConfigDBAdapter configDb = MstrApplication.getInstance().getSession();
            if (configDb != null) {
                configDb.updateConfigInDb();
            }
        }
    }
}
