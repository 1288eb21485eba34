/*
 * Base class for server calls. Subclasses implement performRequest plus the success and error
 * handlers, and execute runs performRequest either on TaskExecutor's pool or on the calling
 * thread. The helpers build the standard request parameters from the session's server, credentials
 * and auth info. sendRequest issues the call on the main thread, blocks until the response
 * arrives, and routes it to handleSuccess or handleError. parseResponse turns a response body into
 * an error map and, for some codes, marks the session or credentials invalid and saves the config.
 */
package com.ralrerix.android.infrastructure;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.storage.ConfigDBAdapter;
import com.ralrerix.android.config.Credentials2;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.PropertyBag;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.SingleValuePrompt;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServiceTask {
    /**
     * Must be set before buildRequestParams or parseResponse, because both dereference it.
     */
    public Project session;
    /**
     * When false, execute runs on the calling thread, and that thread must not be the main thread.
     */
    public boolean runAsync = true;
    public ResultCallback callback;
    private String responseBody;
    private boolean responseSuccess;

    public void execute() { // Please run this on background thread
        if(!runAsync) {
            // Refused on the main thread because sendRequest posts work to the main looper and
            // then waits. Blocking that same thread would deadlock.
            if( Looper.getMainLooper() == Looper.myLooper() ) {
                Log.e("Service", "Run Service on main thread");
                return;
            }
            performRequest();
        } else {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    performRequest();
                    return null;
                }
            };
            task.executeOnExecutor(TaskExecutor.getExecutor());
        }
    }

    protected abstract void performRequest();
    public abstract void handleSuccess(String responseBody);
    public abstract void handleError(String responseBody);

    /**
     * Requires a session whose server, credentials and auth info are all non-null.
     */
    public Map<String, Object> buildRequestParams() {
        ServerConnection server = this.session.getServer();
        MstrApplication mstr = MstrApplication.getInstance();
        Map<String, Object> params = new HashMap<>();

        Credentials2 credential = server.getCredentials();
        params.put("wsuid", credential.getLogin());
        params.put("wspwd", credential.getPassword());
        params.put("wsam", credential.getAuthMode());

        SingleValuePrompt authInfo = session.getAuthInfo();

        params.put("iServer", session.getSessionName());
        params.put("iServerPort", session.getSessionPort());
        params.put("hostUrl", session.getServer().getProjectBaseUrl(false));

        params.put("project", session.getProjectName());
        params.put("projectID", session.getProjectId());

        params.put("userid", authInfo.getLogin());
        params.put("password", authInfo.getPassword());

        params.put("wsSize", 10);

        PropertyBag propertiesBag = authInfo.getPromptValue();
        // The prompt values are added as "svp" only when the bag has at least one key.
        if (propertiesBag != null && propertiesBag.getKeys() != null && propertiesBag.getKeys().length > 0) {
            params.put("svp", propertiesBag.getJson());
        }

        params.put("authMode", authInfo.getAuthMode());

        // Sends 4 for tablets and 3 otherwise.
        params.put("clientType", mstr.isTablet() ? 4 : 3);
        // Make sure version name get returned
        try {
            PackageManager manager = mstr.getPackageManager();
            String packageName = mstr.getPackageName();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            params.put("clientVersion", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            MstrLog.ignoreThrowable(e);
        }

        // Locales
        Locale l = StyleUtils.currentLocale();
        String currentLocale = l.getLanguage();
        params.put("metadataLocale", currentLocale);
        params.put("displayLocale", currentLocale );
        params.put("warehouseDataLocale", currentLocale);
        // Unlike the other locale fields, this one uses the JVM default locale rather than
        // StyleUtils.
        params.put("messagesLocale", Locale.getDefault().getLanguage());
        // For example, a locale with language "en" and country "US" yields "en_US", while a locale
        // with no country yields just "en".
        params.put("numberLocale", currentLocale + (l.getCountry().isEmpty() ? "" : ("_" + l.getCountry())));
        params.put("numberLocaleOverride", "true");
        params.put("hostUrl", server.getProjectBaseUrl(false));
        params.put("timeZone", TimeZone.getDefault().getID());

        return params;
    }

    /**
     * Blocks the calling thread, so call it off the main thread. The request is made on the main
     * thread, and the semaphore is released by the response listener or by the JSONException path.
     */
    public void sendRequest(final String request, final Map<String, Object> params) {
        final Semaphore semaphore = new Semaphore(0);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestHelper.sendRequest(MstrApplication.getInstance(), request, params, null, false, new SubmitTransactions.ResponseListener() {
                        @Override
                        public void returnResponse(String response, boolean success) {
                            responseBody = response;
                            responseSuccess = success;
                            semaphore.release();
                        }
                        @Override
                        public void reportProgress(int i) {}
                    });
                } catch (JSONException e) {
                    MstrLog.ignoreThrowable(e);
                    // On a send failure the callback, if set, receives an error map before the
                    // waiting thread is released.
                    if (callback != null) {
                        callback.onData(new HashMap<String, Object>() {
                            {
                                put("errorMessage", "Failed to send Request");
                            }
                        });
                    }
                    semaphore.release();
                }
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            MstrLog.ignoreThrowable(e);
        }
        // Dispatches on the success flag that the listener stored.
        if (responseSuccess) {
            handleSuccess(responseBody);
        }
        else {
            handleError(responseBody);
        }
    }

    public Map parseResponse(String responseBody) {
        Application application = MstrApplication.getInstance();
        Map<String, Object> result = new HashMap<>();

        String errorMessage;
        long errorStatus = 0;
        long errorCode = 0;

        // A null or empty body gives the EMPTY_RESPONSE message, with status and code left at 0
        // and no statusCode entry.
        if (responseBody == null || responseBody.isEmpty()) {
            errorMessage = application.getString(R.string.EMPTY_RESPONSE);
        } else {
            try {
                JSONObject jsonBody = new JSONObject(responseBody);
                errorMessage = jsonBody.optString("message", "");
                errorStatus = jsonBody.optLong("status",0l);
                errorCode = jsonBody.optLong("code", 0l);
                result.put("statusCode", errorStatus);
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
                errorMessage = "Failed to parse response";
            }
        }

        // A non-empty message is wrapped in the localized failed-to-login text. An empty message
        // stays empty.
        if (!errorMessage.isEmpty()) {
            errorMessage = String.format(application.getString(R.string.FAILED_TO_LOGIN_X), errorMessage);
        }

        result.put("errorCode", errorCode);
        result.put("errorMessage", errorMessage);

        boolean needRefresh = false;
        // Server error codes invalidate the session, and two specific codes also set revision 5 or
        // 3. Only when the code is not a server error do a 401 status or an auth error code mark
        // the credentials invalid.
        if (com.ralrerix.android.network.Credentials2.isServerErrorCode(errorCode)) {
            session.setInvalidated(true);
            if (errorCode == -2147216963L) {
                session.setInvalidationRevision(5l);
            }
            else if (errorCode == -2147216960L) {
                session.setInvalidationRevision(3l);
            }
            needRefresh = true;
        }
        else if (errorStatus == 401L || com.ralrerix.android.network.Credentials2.isAuthErrorCode(errorCode)) {
            session.getServer().setCredentialsInvalid(true);
            needRefresh = true;
        }
        // Either change is saved to the config database, if one is available.
        if (needRefresh) {
            ConfigDBAdapter configDB = MstrApplication.getInstance().getSession();
            if (configDB != null) {
                configDB.updateConfigInDb();
            }
        }

        return result;
    }
}
