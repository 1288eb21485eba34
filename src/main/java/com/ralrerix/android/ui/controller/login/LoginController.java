/*
 * Signs a user in from a params map holding username, password and project or server info. If the
 * isServerError flag is true, it runs a latency-check request against a cloned server connection
 * with the credentials applied. Otherwise it asks SessionManager for a session on a cloned project
 * carrying the credentials and any extra login parameters. Each path ends in notifyLoginSuccess or
 * notifyError, both of which finish with onFinished carrying the stored params.
 */
package com.ralrerix.android.ui.controller.login;

import com.ralrerix.android.config.Credentials2;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.PropertyBag;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.SingleValuePrompt;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.SubmitTransactions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginController extends BaseController {

    /**
     * Set by start; every helper reads it, so they all require start to have run.
     */
    private Map params;

    private boolean isServerError() {
        // A missing key counts as false and selects the session login.
        return params.containsKey("isServerError") && (Boolean) params.get("isServerError");
    }

    /**
     * Sends onFailed with the error map and then onFinished with the original params; nothing
     * happens without a listener.
     */
    void notifyError(Map error) {
        if (listener != null) {
            listener.onFailed(this, error);

            listener.onFinished(this, params);
        }
    }

    @Override
    public void start(Map params) {
        this.params = params;

        if (listener != null) {
            listener.onStarted(this,this.params);
        }

        if (isServerError()) {
            checkServerLatency();
        } else {
            loginToProject();
        }

    }

    /**
     * Success passes null to onSucceeded but the stored params to onFinished.
     */
    void notifyLoginSuccess() {
        if (listener != null) {
            listener.onSucceeded(this, null);

            listener.onFinished(this, this.params);
        }
    }

    /**
     * Being protected lets a subclass supply another task.
     */
    protected LoginLatencyTask createTask() {
        return new LoginLatencyTask();
    }

    private void applyServerInfo(ServerConnection serverInfo) {
        // set credentials.
        Credentials2 credentials = serverInfo.getCredentials();
        credentials.setLogin((String)params.get("username"));
        credentials.setPassword((String)params.get("password"));
    }

    /**
     * Uses the serverInfo entry, or the project's server when that entry is null. Credentials are
     * written onto the object returned by clone, not onto the one in params. Any failed response
     * gives the fixed message "Invalid UserName/Password", whatever the response body holds.
     */
    private void checkServerLatency() {

        final LoginLatencyTask request = createTask();

        ServerConnection serverInfo = (ServerConnection)params.get("serverInfo");
        if (serverInfo == null) {
            serverInfo = ((Project)params.get("projectInfo")).getServer();
        }


        ServerConnection serverConnection = (ServerConnection)serverInfo.clone();
        applyServerInfo(serverConnection);

        request.setServerInfo(serverConnection);
        request.setCallback(new SubmitTransactions.ResponseListener() {
            @Override
            public void reportProgress(int progress) {
            }

            @Override
            public void returnResponse(String responseData, boolean success) {
                if (!success) {
                    notifyError(new HashMap() {{
                        put("errorMessage", "Invalid UserName/Password");
                    }});
                } else {
                    notifyLoginSuccess();
                }
            }
        });
        // Runs on the shared executor; as with any AsyncTask, returnResponse arrives on the main
        // thread through onPostExecute.
        request.executeOnExecutor(TaskExecutor.getExecutor(), (Void) null);
    }

    void loginToProject() {
        // Credentials and extra parameters are applied to the object returned by clone, not to the
        // project in params.
        Project projectInfo = (Project)((Project)params.get("projectInfo")).clone();

        applyLoginCredentials(projectInfo);

        // try with current settings
        SessionManager.getInstance().requestSession(projectInfo, false, new SessionManager.SessionCallback() {
            @Override
            public void onResult(Map params) {
                final String sessionState = (String) params.get("sessionState");
                // A non-null sessionState means success; otherwise the session's own result map
                // goes to onFailed.
                if (sessionState != null) {
                    // successfully logged in
                    notifyLoginSuccess();
                } else {
                    // notify the listener of the error
                    notifyError(params);
                }
            }
        });
    }

    private void applyLoginCredentials(Project projectInfo) {
        // set credentials.
        String userName = (String)params.get("username");
        String password = (String)params.get("password");
        SingleValuePrompt prompt = projectInfo.getAuthInfo();
        prompt.setLogin(userName);
        prompt.setPassword(password);

        Map<String, String> additionalParams = (Map<String, String>) params.get("additionalMobileLoginParameters");
        // Extra login parameters go into the prompt's PropertyBag, and an empty one is created
        // when none exists. Each entry is passed as putValue(value, key).
        if (additionalParams != null && additionalParams.size() > 0) {
            PropertyBag bag = prompt.getPromptValue();
            if (bag == null) {
                bag = new PropertyBag(new JSONObject());
                prompt.setPromptValue(bag);
            }
            for (Map.Entry<String, String> element : additionalParams.entrySet()) {
                bag.putValue(element.getValue(), element.getKey());
            }
        }
    }


}
