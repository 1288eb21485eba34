/*
 * Refreshes sessions, settings and cookies for a server's connections when a dossier is opened, or
 * when loadDossier is given a server (the isLogoutAll case). The static loadDossier finds the
 * current connection and copies the connection list. Unless the current connection can open
 * offline, it resets each connection and may log it out, then it starts the task. onPreExecute
 * fetches privileges and may refresh settings on the UI thread, doInBackground clears or refreshes
 * sessions in the session registry, and onPostExecute may queue cookie clearing before it reports
 * to the listener. Whether the current connection can open offline (it uses auth modes and online
 * was not forced) decides which of these steps run.
 */
package com.ralrerix.android.share;

import android.os.AsyncTask;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.config.DisplayModeSettings;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.SettingsManager;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.network.HttpClientFactory;
import com.ralrerix.android.utils.PrivilegeManager;

import java.util.Arrays;

public class DossierLoadTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * dossier is the current connection and may be null; dossiers is the full connection list or
     * null; clearAll is the isLogoutAll flag from loadDossier.
     */
    private ServerConnection dossier;
    private ServerConnection[] dossiers;
    private LoadListener listener;
    private boolean clearAll;
    private boolean forceOnline = false;

    public interface LoadListener {
        public void onStart();

        public void onResult(Boolean success);
    }

    public DossierLoadTask(boolean clearAll, ServerConnection dossier, ServerConnection[] dossiers, LoadListener listener) {
        super();

        this.dossier = dossier;
        this.dossiers = dossiers;
        this.listener = listener;

        this.clearAll = clearAll;
    }

    public DossierLoadTask(boolean clearAll, ServerConnection dossier, ServerConnection[] dossiers, boolean forceOnline, LoadListener listener) {
        this(clearAll, dossier, dossiers, listener);
        this.forceOnline = forceOnline;
    }

    /**
     * Dereferences dossier, so callers must rule out null first; every condition that calls it
     * tests dossier == null before it.
     */
    private boolean canOpenOffline() {
        return dossier.usesAuthModes() && !forceOnline;
    }

    @Override
    protected void onPreExecute() {
        if (this.dossier != null) {
            PrivilegeManager.getInstance().fetchPrivileges(this.dossier);
        }

        // Settings are refreshed only when there is a connection list and the task is not an
        // offline reopen of the current dossier with clearAll false.
        if (this.dossiers != null && (clearAll || dossier == null || !canOpenOffline())) {
            SettingsManager.getInstance().refreshAll();
        }

        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs on the background thread and always returns true, so onResult never receives false
        // from this task.
        this.invalidateCache();

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The runnable is queued unless this is an offline reopen with no connection list. Inside
        // it, cookies are cleared only when clearAll is false.
        if (dossier == null || !canOpenOffline() || this.dossiers != null) {
            TaskExecutor.getTaggedExecutor("dossier_service_serial").submit(new Runnable() {
                @Override
                public void run() {
                    if (!DossierLoadTask.this.clearAll) {
                        HttpClientFactory.getCookieStore().clearAllCookies();
                    }
                }
            });
        }

        if (listener != null) {
            listener.onResult(result);
        }
    }

    private void invalidateCache() {
        // With clearAll, every session is cleared and then any connection list is refreshed.
        // Otherwise, an offline-capable current dossier refreshes only its own session. With no
        // dossier and no list, nothing happens.
        if (clearAll || dossier == null || !canOpenOffline()) {
            if(clearAll) {
                LoginManager.getInstance().getSessionRegistry().clearSessions();
            }

            if (dossiers != null) {
                LoginManager.getInstance().getSessionRegistry().refreshSessions(dossiers);
            }

        } else {
            LoginManager.getInstance().getSessionRegistry().refreshSession(dossier);
        }
    }

    /**
     * A null server makes loadDossier fall back to the app configuration and treat the call as not
     * isLogoutAll.
     */
    public static void openCurrentDossier(final LoadListener listener) {
        openDossier(null, listener);
    }


    public static void openDossier(ServerConfig server, final LoadListener listener) {
        loadDossier(server, listener, false);
    }

    /**
     * isLogoutAll is true whenever a server is passed in. In that case server status and the
     * library cache are left alone, offline opening is ruled out, and every connection in the list
     * is logged out.
     */
    public static void loadDossier(ServerConfig server, final LoadListener listener, boolean forceOnline) {
        ServerConnection dossier = null;
        ServerConnection[] dossiers = null;

        boolean isLogoutAll = server != null;

        ServerConfig appServers = MstrApplication.getInstance().getAppConfig();
        if (!isLogoutAll && appServers != null) {
            appServers.updateServerStatus();
        }

        if (!isLogoutAll) {
            LibraryCache.getInstance().clear();
        }

        if (server == null) {
            server = appServers;
        }

        if (server != null) {
            dossier = server.getCurrentServer();

            final ServerConnection[] servers = server.getServers();

            if (servers != null) {
                // The copy lets the task work on its own array rather than the one the config
                // holds.
                dossiers = Arrays.copyOf(servers, servers.length);
            }
        }

        boolean canOpenOffline = !isLogoutAll && dossier != null && dossier.usesAuthModes() && !forceOnline;
        // When the current connection cannot open offline, this second call updates server status
        // again after the first one above.
        if (!isLogoutAll && appServers != null && !canOpenOffline) {
            appServers.updateServerStatus();
        }

        if (!canOpenOffline && dossiers != null) {
            for (int s = 0; s < dossiers.length; s++) {
                ServerConnection dossierInServer = dossiers[s];
                // A connection with no auth modes falls back to mode 1 for the validity check
                // below.
                int authMode = 1;
                if (dossierInServer.getAuthModes() != null) {
                    authMode = dossierInServer.getAuthModes().getMode();
                }
                // remember the current user as the previous logout user
                SessionUtils userInfoMgr = LibraryCache.getInstance().getState(dossierInServer);
                if (userInfoMgr != null) {
                    User currentUser = userInfoMgr.getCurrentUserInfo();
                    if (currentUser != null) {
                        userInfoMgr.savePreviousLogoutUser(currentUser.getUserId(), currentUser.getAbbreviation());
                    }
                }
                // A connection is logged out when its auth mode is not valid for
                // DisplayModeSettings, or on isLogoutAll. The previous-user record is cleared and
                // the banner reset for every connection, logged out or not.
                if (!DisplayModeSettings.isValidMode(authMode) || isLogoutAll) {
                    SessionUtils.logout(dossierInServer);
                }
                SessionUtils.clearPreviousUser(dossierInServer);

                ServerConnection.setBannerStatus(dossierInServer, ServerConnection.MODE_DEFAULT);
            }
        }

        DossierLoadTask task = new DossierLoadTask(isLogoutAll, dossier, dossiers, forceOnline, listener);
        task.execute();
    }

    /**
     * Does nothing unless the connection uses auth modes. Otherwise it drops the connection's
     * library cache entry and runs a task with no list and clearAll false, which refreshes only
     * that session and queues no cookie clearing.
     */
    public static void openOfflineDossier(ServerConnection dossier, final LoadListener listener) {
        ServerConnection[] dossiers = null;
        boolean canOpenOffline = dossier != null && dossier.usesAuthModes();

        if(canOpenOffline) {
            LibraryCache.getInstance().removeLibrary(dossier);
            DossierLoadTask task = new DossierLoadTask(false, dossier, dossiers, listener);
            task.execute();
        }
    }
}
