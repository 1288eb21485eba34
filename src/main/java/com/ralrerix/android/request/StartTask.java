/*
 * Fetches the server's authentication modes with default headers and returns the raw reply body.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.config.Project;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class StartTask extends BaseRequestTask {

    @Override protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        return readResponseBody(response);
    }

    @Override public void run() {
        startSessionRefresh(true);
        // A cancel during the session refresh stops the task before any request is sent.
        if (isCancelled()) {
            return;
        }
        call = buildRetrofit((Project) null).create(MstrRestApi.class).getAuthModes(buildDefaultHeaders());
        performRequest();
    }
}
