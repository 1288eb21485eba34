/*
 * Reads the server status without a session, saves the server versions from it through
 * ServerConnection and returns the JSON object.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.config.ServerConnection;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * SettingsTask.
 *
 */
public class SettingsTask extends BaseRequestTask {

    public SettingsTask() {
        super();

        requiresSession = false;
    }

    @Override protected Call<ResponseBody> createCall(String authToken) {
        // getStatus takes no headers, so authToken is not used.
        return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getStatus();
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> httpResponse)
            throws Exception {

        JSONObject response = new JSONObject(readResponseBody(httpResponse));
        // The versions are saved before the result is returned to the caller.
        ServerConnection.saveServerVersions(getServerInfo(), response);

        return response;
    }
}
