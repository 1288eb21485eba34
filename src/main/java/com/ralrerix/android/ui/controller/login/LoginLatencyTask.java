/*
 * Background request that sends the stored credentials, auth mode and the device time zone with
 * taskId "checkLatency" to the project base URL. The response text and success flag go to the
 * callback on the main thread. setServerInfo must be called before execution; the callback is
 * optional.
 */
package com.ralrerix.android.ui.controller.login;

import android.os.AsyncTask;

import com.ralrerix.android.config.Credentials2;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.network.SynchronousHttpRequest;

import java.util.TimeZone;

public class LoginLatencyTask extends AsyncTask<Void, Void, Boolean> {

    private ServerConnection serverInfo;
    private SubmitTransactions.ResponseListener callback;
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground completes.
     */
    private String responseMessage;

    /**
     * Runs off the main thread and requires serverInfo to be set. It returns the request's success
     * flag and keeps the body for onPostExecute.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        String urlStr = serverInfo.getProjectBaseUrl(false);
        Credentials2 auth = serverInfo.getCredentials();
        String username = auth.getLogin();
        String password = auth.getPassword();

        ServerRequest request = new ServerRequest("", urlStr, "", "", "");
        request.appendParam("taskId", "checkLatency");
        request.appendParam("wsuid", username);
        request.appendParam("wspwd", password);
        request.appendParam("wsam", Integer.toString(auth.getAuthMode()));
        request.appendParam("timeZone", TimeZone.getDefault().getID());
        SynchronousHttpRequest taskRequest = new SynchronousHttpRequest(request, null);

        responseMessage = taskRequest.executeAsString();
        return taskRequest.isSuccess();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With no callback, the result is dropped.
        if (callback != null) {
            callback.returnResponse(responseMessage, result);
        }
    }

    public void setServerInfo(ServerConnection serverInfo) {
        this.serverInfo = serverInfo;
    }

    public void setCallback(SubmitTransactions.ResponseListener callback) {
        this.callback = callback;
    }


}
