/*
 * Handles push-token registration work on a JobIntentService queue with job ID 2. A true
 * "refreshToken" extra selects a full refresh. Otherwise the intent's server URL, project ID,
 * session state and user ID register one project through GcmUtils. A full refresh without app
 * config marks every "tokenSentToServer:" preference false. With config, it clears each project's
 * sent flag on every server and, when general settings enable push, re-registers each project that
 * has a session state.
 */
package com.ralrerix.android.infrastructure.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.utils.GcmUtils;

/**
 * JobIntentService implementation for handling token registration.
 */
public class RegistrationIntentService extends JobIntentService {

    /**
     * Schedules a new device token registration action.
     */
    public static void enqueueRegistration(Context context, Intent intent) {
        // Job ID 2 identifies this queue; DossierRegistrationIntentService uses 3.
        JobIntentService.enqueueWork(context, RegistrationIntentService.class, 2, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing extra counts as false, so the single-project path is the default.
        final boolean bRefreshToken = intent.getBooleanExtra("refreshToken", false);

        if (bRefreshToken) {
            refreshAllTokens();
        } else {
            String serverUrl = intent.getStringExtra("serverUrl");
            String projectID = intent.getStringExtra("projectID");
            String sessionState = intent.getStringExtra("sessionState");
            String userID = intent.getStringExtra("userID");
            // userID may be null. If any of the other three extras is missing, the work does
            // nothing and reports nothing.
            if (serverUrl != null && projectID != null && sessionState != null) {
                GcmUtils.updateGcmRegistration(
                        this,
                        PreferenceManager.getDefaultSharedPreferences(this),
                        serverUrl,
                        projectID,
                        userID,
                        sessionState,
                        false);
            }
        }

    }
    /**
     * Refreshes all known tokens.
     */
    private void refreshAllTokens() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        ServerConfig serverConfig = MstrApplication.getInstance().getAppConfig();

        if (serverConfig == null) {
            // With no configuration there are no projects to iterate, so every stored sent flag is
            // reset by its key prefix instead.
            for (String key : sharedPreferences.getAll().keySet()) {
                if (key.startsWith("tokenSentToServer:")) {
                    // Each key gets its own apply(), which queues one asynchronous write per flag.
                    sharedPreferences.edit().putBoolean(key, false).apply();
                }
            }
        } else {
            // Despite the variable's name, it holds the general push setting; re-registration
            // below happens only when push is enabled.
            boolean unregisterOnMobileBackground = serverConfig.getGeneralSettings().isPushEnabled();
            ServerConnection[] connections = serverConfig.getServers();

            for (ServerConnection connection : connections) {
                Project[] projects = connection.getProjects();

                // Servers whose project list is null are skipped.
                if (projects != null) {
                    for (Project project : projects) {
                        String projectID = project.getProjectId();
                        String userID = project.getAuthLogin();
                        String token_key = GcmUtils.getTokenSentKey(userID, projectID);
                        // The sent flag is cleared for every project, whether or not push is
                        // enabled or a session exists.
                        sharedPreferences.edit().putBoolean(token_key, false).apply();

                        if (unregisterOnMobileBackground) {
                            SessionManager sessionManager = SessionManager.getInstance();
                            String sessionState = sessionManager.getSessionState(project);
                            // Projects without a session state keep only the cleared flag.
                            if (sessionState != null) {
                                GcmUtils.updateGcmRegistration(this,
                                        sharedPreferences,
                                        connection.getProjectBaseUrl(false),
                                        projectID,
                                        userID,
                                        sessionState,
                                        false);
                            }
                        }
                    }
                }
            }
        }
    }

}
