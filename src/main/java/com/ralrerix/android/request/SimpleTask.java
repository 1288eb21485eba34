/*
 * Fetches the OIDC configuration with default headers and returns the raw reply body.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.config.Project;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class SimpleTask extends BaseRequestTask {

    @Override protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        return readResponseBody(response);
    }

    @Override public void run() {
        // run sets the call directly instead of through createCall and then performs it.
        call = buildRetrofit((Project) null).create(MstrRestApi.class).getOidcConfig(buildDefaultHeaders());
        performRequest();
    }
}
