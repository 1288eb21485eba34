/*
 * Asks the server for the collaboration service with redirects turned off, so a redirect reply can
 * be read directly instead of being followed.
 */
package com.ralrerix.android.request;

import android.text.TextUtils;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 该请求用于获取getCollabService
 */
public class BaseUrlTask extends BaseRequestTask {
    @Override
    protected Call<ResponseBody> createCall(String sessionId) {
        return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getCollabService(buildHeaders(sessionId));
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        // A JSON body with a baseURL field is returned as that JSONObject. An empty body, or JSON
        // without baseURL, yields the Location header, which may be null. A non-empty body that is
        // not JSON makes the JSONObject constructor throw.
        String result = readResponseBody(response);
        if (!TextUtils.isEmpty(result)) {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has("baseURL")) {
                return jsonObject;
            }
        }
        return response.headers().get("location");
    }

    @Override
    protected boolean followRedirects() {
        return false;
    }
}
