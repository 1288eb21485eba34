/*
 * Manages the Firebase push token and its registration with each configured server. The device
 * token is cached in default SharedPreferences under "firebase_token", and the token last
 * registered with each server is kept under "tokenSentToServer:" plus the server key.
 * handleServerToken compares the two and starts FcmUnregisterTask or PushRegisterTask requests,
 * whose shared callback then stores or clears the per-server record. unregisterTokens links each
 * unregister task to the token it sent. refreshServers and sendTokenToServer return early when
 * fcmDisabled is set or system notifications are off.
 */
package com.ralrerix.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.SessionManager;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.FcmUnregisterTask;
import com.ralrerix.android.request.PushRegisterTask;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.fcm.DossierRegistrationIntentService;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionUtils {
    /**
     * Only gates the output of logFcm.
     */
    public static boolean debugLogging = false;
    /**
     * When set, areNotificationsEnabled reports false whatever the system setting is, which stops
     * the paths that check it.
     */
    public static boolean fcmDisabled = false;

    // token each pending unregister task was started with
    private static final Map<BaseRequestTask, String> unregisterTokens =
            Collections.synchronizedMap(new WeakHashMap<BaseRequestTask, String>());

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    /**
     * Calls Firebase only when the key is absent and then returns the stored value, so the cache
     * wins over a newer Firebase token until resetToken or deleteFirebaseToken removes the key.
     */
    public static String getFirebaseToken() {
        SharedPreferences pref = getPrefs();
        if (!pref.contains("firebase_token")) {
            pref.edit().putString("firebase_token", retrieveFirebaseToken()).apply();
        }

        return pref.getString("firebase_token", null);
    }

    /**
     * Any exception from Firebase is logged and turned into null.
     */
    protected static String retrieveFirebaseToken() {
        try {
            String firebaseToken = FirebaseInstanceId.getInstance().getToken();
            logFcm("retrieveFirebaseToken=" + firebaseToken);
            return firebaseToken;
        } catch (Exception ex) {
            MstrLog.ignoreThrowable(ex);
        }
        return null;
    }

    /**
     * Returns the token this device last registered with the server, or null when none is
     * recorded.
     */
    public static String getServerToken(ServerConnection server) {
        SharedPreferences prefs = getPrefs();
        String key = getTokenSentKey(server);
        return prefs != null ? prefs.getString(key, null) : null;
    }

    public static boolean areNotificationsEnabled() {
        if (fcmDisabled) {
            return false;
        } else {
            return NotificationManagerCompat.from(getAppContext()).areNotificationsEnabled();
        }
    }

    /**
     * Deletes the Firebase instance id only when a cached token exists, then drops the cache.
     */
    public static void deleteFirebaseToken() {
        SharedPreferences pref = getPrefs();
        if (pref.contains("firebase_token")) {
            deleteToken();
            pref.edit().remove("firebase_token").apply();
        }
    }

    /**
     * Dropping the cache (only while notifications are enabled) makes the next getFirebaseToken
     * fetch a new token, and refreshAllServers then compares it with each server's stored token.
     */
    public static void resetToken() {
        if (areNotificationsEnabled()) {
            SharedPreferences pref = getPrefs();
            pref.edit().remove("firebase_token").apply();
        }
        refreshAllServers();
    }

    /**
     * An IOException is logged and ignored, and the log line is written either way.
     */
    private static void deleteToken() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException ex) {
            MstrLog.ignoreThrowable(ex);
        }
        logFcm("Token: has been deleted");
    }

    /**
     * Normal refresh: forceCheck false, isTest true.
     */
    public static void refreshAllServers() {
        refreshServers(false, true);
    }

    /**
     * forceCheck true unregisters each signed-in server's stored token without registering a new
     * one.
     */
    public static void forceRefreshServers(boolean isTest) {
        refreshServers(true, isTest);
    }

    private static void refreshServers(boolean forceCheck, boolean isTest) {
        if (!areNotificationsEnabled()) {
            return;
        }

        ServerConfig appConfig = MstrApplication.getInstance().getAppConfig();
        if (appConfig != null) {
            refreshServerList(forceCheck, isTest, appConfig.getServers());
        }
    }

    /**
     * Only servers that have a session in the LoginManager registry are handled.
     */
    private static void refreshServerList(boolean forceCheck, boolean isTest, ServerConnection[] servers) {
        if (!areNotificationsEnabled()) {
            return;
        }
        SessionManager sessionRegistry = LoginManager.getInstance().getSessionRegistry();
        if (servers != null) {
            for (ServerConnection server : servers) {
                if (sessionRegistry.getSession(server) != null) {
                    handleServerToken(server, false, forceCheck, isTest);
                }
            }
        }
    }

    /**
     * forceCheck only unregisters the stored token. Otherwise, with a stored token and sendToken
     * false, an equal fresh token ends the call, and a different one is unregistered before the
     * fresh token is registered. With sendToken true or no stored token, only registration
     * happens; for example, stored "A" and fresh "B" give unregister A, then register B.
     */
    private static void handleServerToken(ServerConnection server,
                                          boolean sendToken, boolean forceCheck, boolean isTest) {
        if (server == null) {
            return;
        }
        String serverToken = getServerToken(server);
        if (forceCheck) {
            dispatchToken(server, true, serverToken, isTest);
        } else {
            String freshToken = getFirebaseToken();

            if (serverToken != null && !sendToken) {
                if (serverToken.equals(freshToken)) {
                    //do nothing
                    return;
                }
                //unregister for old token
                dispatchToken(server, true, serverToken, isTest);
            }
            //register the new token
            dispatchToken(server, false, freshToken, isTest);
        }
    }

    /**
     * isDeleted true selects an unregister task; no user is passed on this path.
     */
    private static void dispatchToken(ServerConnection server,
                                      boolean isDeleted, String serverToken, boolean isTest) {
        startTokenService(null, server, isDeleted, serverToken, isTest);
    }

    /**
     * A null or empty token starts nothing. Unregister tasks are remembered with their token for
     * persistToken, and every task runs with auto-relogin off and enabled set to isTest.
     */
    private static void startTokenService(String user, ServerConnection server,
                                          boolean isDeleted, String token, boolean isTest) {
        if (token != null && !token.isEmpty()) {
            BaseRequestTask task;
            if (isDeleted) {
                task = new FcmUnregisterTask(user, token);
                unregisterTokens.put(task, token);
            } else {
                task = new PushRegisterTask(token);
            }
            task.setServerInfo(server);
            task.setListener(requestCallback);
            task.setAutoRelogin(false);
            task.setEnabled(isTest);
            task.executeParallel();
            logFcm("server=" + server.getServerKey() + ": start service =" + task);
        }
    }

    /**
     * Shared listener for every register and unregister task started by startTokenService.
     */
    private static BaseRequestTask.EmptyRequestListener requestCallback =
            new BaseRequestTask.EmptyRequestListener() {
                @Override
                public void onRequestSucceeded(BaseRequestTask requestTask, Object result) {
                    persistToken(requestTask);
                }

                @Override
                public void onRequestFailed(BaseRequestTask requestTask, InfrastructureException errorObj) {
                    // The error message is parsed as JSON only for unregister tasks; text that is
                    // not JSON is ignored and only logged.
                    if (errorObj != null) {
                        if (errorObj.errorMessage != null && requestTask instanceof FcmUnregisterTask) {
                            try {
                                final JSONObject jsonObject = new JSONObject(errorObj.errorMessage);
                                // this error code drops the locally stored token for the server
                                if ("E100001".equals(jsonObject.get("code"))) {
                                    getPrefs().edit().remove(getTokenSentKey(requestTask.getServerInfo())).apply();
                                }
                            } catch (JSONException ignored) {
                            }
                        }
                        logFcm("server=" + requestTask.getServerInfo().getServerKey()
                                + " service failure with error:" + errorObj.errorMessage);
                    }
                }

                private void persistToken(BaseRequestTask requestTask) {
                    logFcm("server=" + requestTask.getServerInfo().getServerKey()
                            + ": service=" + requestTask);
                    ServerConnection server = requestTask.getServerInfo();
                    SharedPreferences prefs = getPrefs();

                    // A successful register stores the token that was actually sent. A successful
                    // unregister clears the record if it still holds the unregistered token, so
                    // the next refresh registers again.
                    if (requestTask instanceof PushRegisterTask) {
                        // The stored value is the token the task was built with, not the current
                        // cache.
                        String token = ((PushRegisterTask) requestTask).getDeviceToken();
                        prefs.edit().putString(getTokenSentKey(server), token).apply();
                    } else if (requestTask instanceof FcmUnregisterTask) {
                        // A task not found in the weak map (sent is null) clears the record
                        // unconditionally. An unregister of "A" that finishes after "B" was stored
                        // leaves "B" in place.
                        String sent = unregisterTokens.remove(requestTask);
                        if (sent == null || sent.equals(prefs.getString(getTokenSentKey(server), null))) {
                            prefs.edit().remove(getTokenSentKey(server)).apply();
                        }
                    }
                }
            };

    /**
     * Writes at error level under tag "FCM", only while debugLogging is set.
     */
    public static void logFcm(String str) {
        if (debugLogging) {
            Log.e("FCM", str);
        }
    }

    /**
     * A null server yields an empty string instead of a prefixed key.
     */
    public static String getTokenSentKey(ServerConnection server) {
        return server == null ? "" : "tokenSentToServer:" + server.getServerKey();
    }

    /**
     * sendToken true registers the current Firebase token even when the server already holds the
     * same one, and never unregisters first.
     */
    public static void sendTokenToServer(ServerConnection serverInfo) {
        if (!areNotificationsEnabled()) {
            return;
        }

        handleServerToken(serverInfo, true, false, true);
    }

    private static Context getAppContext() {
        MstrApplication application = MstrApplication.getInstance();
        return application.getApplicationContext();
    }

    /**
     * Hands the server key to DossierRegistrationIntentService with action 4; notification state
     * is not checked here.
     */
    public static void updateServerToken(ServerConnection serverInfo) {
        MstrApplication application = MstrApplication.getInstance();
        Context context = application.getApplicationContext();
        Intent refreshIntent = new Intent();
        refreshIntent.putExtra("updateTokenAction", 4);
        refreshIntent.putExtra("serverUrl", serverInfo.getServerKey());
        DossierRegistrationIntentService.dispatch(context, refreshIntent);
    }

    /**
     * Enqueues action 1 when notifications are off and action 3 when they are on.
     */
    public static void startRegistration() {
        MstrApplication application = MstrApplication.getInstance();
        Context context = application.getApplicationContext();

        if (!areNotificationsEnabled()) {
            DossierRegistrationIntentService.enqueueAction(context, 1);
        } else {
            DossierRegistrationIntentService.enqueueAction(context, 3);
        }
    }

    /**
     * Always unregisters: it starts an FcmUnregisterTask with the user and the server's stored
     * token, and does nothing when no token is stored.
     */
    public static void sendTokenForServer(ServerConnection serverInfo,
                                          String user, boolean isTest) {
        if (serverInfo == null) {
            return;
        }

        startTokenService(user, serverInfo, true
                , getServerToken(serverInfo), isTest);
    }

    /**
     * Stores the server keys, each followed by "|"; keys k1 and k2 give "k1|k2|". A null or empty
     * server list leaves the previous value untouched.
     */
    public static void saveServerUrlList(ServerConfig config) {
        if (config == null) {
            return;
        }
        ServerConnection[] servers = config.getServers();
        if (servers != null && servers.length != 0) {
            StringBuilder sb = new StringBuilder();
            for (ServerConnection ser : servers) {
                sb.append(ser.getServerKey());
                sb.append("|");
            }
            SharedPreferences prefs = getPrefs();
            prefs.edit().putString("server_base_url_list", sb.toString()).apply();
        }
    }

    /**
     * With a loaded config, baseUrl is looked up through findServer. Without one, the saved list
     * is searched for tenantKey as a substring.
     */
    public static boolean hasServerUrl(String baseUrl, String tenantKey) {
        if (baseUrl == null) {
            return false;
        }
        ServerConfig config = MstrApplication.getCurrentConfig();
        if (config != null) {
            return config.findServer(baseUrl) != null;
        } else {
            SharedPreferences prefs = getPrefs();
            if (prefs != null && prefs.contains("server_base_url_list")) {
                String servers = prefs.getString("server_base_url_list", "");
                return servers != null && servers.contains(tenantKey);
            }
        }

        return false;

    }
}
