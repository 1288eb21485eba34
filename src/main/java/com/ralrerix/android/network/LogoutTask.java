/*
 * Logs the user out in the background. For every configured server it may update the GCM
 * registrations of its projects and then resolves the session state. After that it refreshes the
 * HTTP client, saves the config when needed and may clear the binary caches. confirmLogout asks
 * the user first and starts the task on a shared executor. onPostExecute then sends the activity
 * to the startup screen or shows a failure toast, and the weak reference means a closed screen is
 * skipped.
 */
package com.ralrerix.android.network;

import com.ralrerix.android.utils.toast.SafeToast;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.storage.ConfigDBAdapter;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.utils.GcmUtils;
import com.ralrerix.android.utils.ToastUtils;

import java.lang.ref.WeakReference;

public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
    private WeakReference<MstrActivity> activityRef;

    public LogoutTask(MstrActivity activity) {
        this.activityRef = new WeakReference<MstrActivity>(activity);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        MstrActivity activity = this.activityRef.get();
        MstrApplication app = MstrApplication.getInstance();
        // Without network or a live activity nothing is changed, and the failure toast follows.
        if (!app.isNetworkReachable() || null == activity) {
            return false;
        }

        ServerConfig config = app.getAppConfig();
        boolean clearDocuments = config.getGeneralSettings().isClearDocuments();
        // When documents are to be cleared, each project's session state is read in restoreItem
        // before resolveSessionState runs for its server.
        for (ServerConnection server : config.getServers()) {
            if (clearDocuments) {
                Project[] items = server.getProjects();
                if (items != null) {
                    for (Project item : items) {
                    	restoreItem(item, activity);
                    }
                }
            }
            SessionManager.getInstance().resolveSessionState(server);
        }
        HttpClientManager.getInstance().refreshConfig();

        clearSessionState(config, app);

        // Binary-transport caches are cleared only when the Ccl setting is on.
        if (config.getGeneralSettings().isCclEnabled()) {
            app.getBinaryTransport().clearCaches();
        }
        // The result depends only on the checks at the start, not on the per-project registration
        // results.
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success) {
            MstrActivity activity = this.activityRef.get();

            // The activity may have been destroyed while the task ran, and then nothing is done.
            if (null != activity) {
                // Go back to start page
                activity.redirectToStarupActivity();
            }
        } else {
            SafeToast.makeText(MstrApplication.getInstance(), StringResourceIds.LOGOUT_FAILURE_MESSAGE, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One pass over all documents decides which saves are needed. A login-required document, or a
     * standard-auth document on an OIDC server, sets updateConfig, and a secure-auth document sets
     * updateHttpClient. For example, a single secure document that needs no login triggers only
     * the HTTP client refresh.
     */
    private void clearSessionState(ServerConfig config, MstrApplication app) {
        boolean updateConfig = false;
        boolean updateHttpClient = false;
        for (Project document : config.getAllDocuments()) {
            if (document.isLoginRequired()) {
                updateConfig = true;
            }
            if (document.isAuthTypeStandard()) {
                if (document.getServer().isOidcRequired()) {
                    updateConfig = true;
                }
            } else if (document.isAuthTypeSecure()) {
                updateHttpClient = true;
            }
        }

        if (updateConfig) {
            ConfigDBAdapter session = app.getSession();
            // The config is written to the database only when a session adapter exists.
            if (session != null) {
                session.updateConfigInDb();
            }
        }

        if (updateHttpClient) {
            HttpClientManager.getInstance().refreshConfig();
        }
    }
    
    private boolean restoreItem(Project item, MstrActivity activity) {
    	String sessionState = SessionManager.getInstance().getSessionState(item);
    	// Projects with no session state are skipped and count as success.
    	if (null != sessionState) {
        	return GcmUtils.updateGcmRegistration(activity, PreferenceManager.getDefaultSharedPreferences(activity),
                    item.getServer().getProjectBaseUrl(false), item.getProjectId(),
                    item.getAuthLogin(), sessionState, true);
    	}
    	return true;
    }

    /**
     * Must be called on the UI thread, since it builds and shows a dialog; only Yes starts a
     * LogoutTask.
     */
    public static void confirmLogout(final MstrActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringResourceIds.LOGOUT).setMessage(StringResourceIds.LOG_OUT_CONFIRM).setPositiveButton(StringResourceIds.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                new LogoutTask(activity).executeOnExecutor(TaskExecutor.getExecutor());
            }
        }).setNegativeButton(StringResourceIds.NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        }).show();
    }
}
