/*
 * Requests the server's default settings without any project context and returns the response body
 * as read by readResponseBody.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.config.Project;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class FetchProjectTask extends BaseRequestTask {

    @Override
    protected Call<ResponseBody> createCall(String baseUrl) {
        return buildRetrofit((Project) null).create(MstrRestApi.class).getServerDefault(buildHeaders(baseUrl));
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        return readResponseBody(response);
    }
}
