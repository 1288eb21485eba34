/*
 * Fetches the server status without a session, using the collaboration client's getProjectId value
 * as the base URL. It stores the reported version on that client and returns the parsed JSON;
 * redirects are not followed.
 */
package com.ralrerix.android.request;

import android.net.Uri;
import android.text.TextUtils;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import com.ralrerix.android.config.Project;
import com.ralrerix.android.collaboration.CollaborationClient;

/**
 * 获取server的版本信息
 */
public class VersionTask extends BaseRequestTask {

    public VersionTask(CollaborationClient serverInfo) {
        collaborationClient = serverInfo;
        baseUrl = serverInfo != null ? serverInfo.getProjectId() : null;
        requiresSession = false;
    }

    /**
     * Set only by the constructor; parseResponse writes the version back to this client.
     */
    CollaborationClient collaborationClient;
    String              baseUrl;

    @Override
    protected Call<ResponseBody> createCall(String sessionId) {
        return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getStatus();
    }

    @Override
    protected String buildBaseUrl(Project projectInfo) {
        // A null or empty URL is returned unchanged, and the projectInfo argument is never used.
        if (TextUtils.isEmpty(baseUrl)) {
            return baseUrl;
        }
        Uri uri = Uri.parse(baseUrl);
        if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }
        }
        return baseUrl;
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        JSONObject object = new JSONObject(readResponseBody(response));
        // A missing version field stores an empty string.
        String version = object.optString("version", "");
        collaborationClient.setServerVersion(version);
        return object;
    }

    @Override
    protected boolean followRedirects() {
        return false;
    }
}
