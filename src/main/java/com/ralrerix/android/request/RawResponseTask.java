/*
 * Fetches user info with the current token and returns the response body as a string.
 */
package com.ralrerix.android.request;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class RawResponseTask extends BaseRequestTask {




    @Override
    protected Call<ResponseBody> createCall(String authToken)
    {
        // Only headers are sent, so the base checkParameters, which needs a server, is the only
        // precondition.
        return this.buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getUserInfo(this.buildHeaders(authToken));
    }
    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception
    {
        return readResponseBody(response);
    }

}
