/*
 * Requests QR login data. A background request sends the server's credentials, auth mode and time
 * zone with taskId "usherQR". A JSON reply that holds both clientID and code passes those two
 * values to onSucceeded. Any other reply reports an error using the reply's "message", or "Server
 * Error". Every path that reaches onPostExecute ends with onFinished(null).
 */
package com.ralrerix.android.ui.controller.login;

import android.os.AsyncTask;

import com.ralrerix.android.config.Credentials2;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class UsherQrController extends BaseController {

    public void notifyError(Map params) {
        if (listener != null) {
            listener.onFailed(this, params);
            listener.onFinished(this, null);
        }
    }

    @Override
    public void start(Map params) {

        if (listener != null) {
            listener.onStarted(this, params);
        }

        // Must be present, since the background step calls it without a check; the anonymous task
        // captures it.
        ServerConnection serverInfo = (ServerConnection) params.get("serverInfo");

        // doInBackground runs on the shared executor off the main thread; onPostExecute runs on
        // the main thread.
        new AsyncTask<Void, Void, String>() {
            private SynchronousHttpRequest httpRequest;
            @Override
            protected String doInBackground(Void... voids) {
                String urlStr = serverInfo.getProjectBaseUrl(false);
                Credentials2 auth = serverInfo.getCredentials();
                String username = auth.getLogin();
                String password = auth.getPassword();


                ServerRequest request = new ServerRequest("", urlStr, "", "", "");
                request.appendParam("taskId", "usherQR");
                request.appendParam("wsuid", username);
                request.appendParam("wspwd", password);
                request.appendParam("wsam", Integer.toString(auth.getAuthMode()));
                request.appendParam("timeZone", TimeZone.getDefault().getID());
                httpRequest = new SynchronousHttpRequest(request, null);
                return httpRequest.executeAsString();

            }

            @Override
            public void onPostExecute(String responseData) {

                Map map = new HashMap();

                JSONObject json = null;
                try {
                    // Any exception while parsing, including a null body, is logged and leaves
                    // json null.
                    json = new JSONObject(responseData);
                } catch (Exception e) {
                    MstrLog.ignoreThrowable(e);
                }

                // When the response does not parse, notifyError reports "Server Error".
                if (json != null) {
                    // For example, {"message":"Denied"} reports "Denied", while {} reports "Server
                    // Error".
                    if (!json.has("clientID") || !json.has("code")) {
                        map.put("errorMessage", json.optString("message", "Server Error"));
                        notifyError(map);
                        return;
                    }

                    map.put("clientID", json.optString("clientID"));
                    map.put("code", json.optString("code"));
                    notifySuccess(map);
                } else {
                    map.put("errorMessage", "Server Error");
                    notifyError(map);
                }

            }

        }.executeOnExecutor(TaskExecutor.getExecutor());

    }
    /**
     * Sends the clientID and code map to onSucceeded, then onFinished with null.
     */
    public void notifySuccess(Map params) {

        if (listener != null) {
            listener.onSucceeded(this, params);

            listener.onFinished(this, null);
        }
    }

}
