/*
 * Deletes this device's push-notification registration for a token on the server and logs the
 * outcome after normal listener delivery. A caller that already holds an auth token skips session
 * acquisition and sends that token; otherwise the usual session flow supplies one.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

@MSTRLogInclude(tag = MSTRLogFeature.PushNotification)
public class FcmUnregisterTask extends BaseRequestTask {
    private String fcmToken;
    private String authToken;

    public FcmUnregisterTask(String authToken, String fcmToken) {
        this.fcmToken = fcmToken;
        this.authToken = authToken;
        // A session is acquired only when no token was given; run then sends the call with an
        // empty token, which createCall replaces with its own.
        this.requiresSession = this.authToken == null || this.authToken.isEmpty();
    }

    @Override
    protected Call<ResponseBody> createCall(String authToken) {
        MstrRestApi api = buildRetrofit(getProjectInfo()).create(MstrRestApi.class);
        // A non-empty token given at construction wins over the token run passes in.
        return api.deleteDeviceRegistration(buildHeaders(this.authToken != null && !this.authToken.isEmpty() ? this.authToken : authToken), fcmToken);
    }

    @Override
    protected boolean checkParameters() {
        // Only the push token is checked; without a server, the logging in notifySuccess and
        // notifyFailure would have no server name to read.
        return (fcmToken != null && !fcmToken.isEmpty());
    }

    @Override
    protected void notifySuccess(Object result) {
        super.notifySuccess(result);
        MstrLog.info(String.format("FCM unregister token success, sever name: \"%s\"", getServerInfo().getName()));
    }

    @Override
    protected void notifyFailure(InfrastructureException ex) {
        // The base method runs first and may start a relogin retry on a 401, so this warning is
        // also logged for failures that are retried.
        super.notifyFailure(ex);
        MstrLog.warn(String.format("FCM unregister token fail, sever name: \"%s\", message: \"%s\"", getServerInfo().getName(), ex == null ? "" : ex.toString()));
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        // The listener's success callback receives null; the response body is never read.
        return null;
    }
}
