/*
 * Requests a session endpoint with two flags and returns the response body as a string. It
 * replaces run, so it sends the call without a token or session acquisition.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.config.Project;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class FlaggedRequestTask extends BaseRequestTask {

    boolean forceRefresh = false;
    boolean includeHidden = false;

    public FlaggedRequestTask(boolean forceRefresh, boolean includeHidden)
    {
        this.forceRefresh = forceRefresh;
        this.includeHidden = includeHidden;
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception
    {
        return readResponseBody(response);
    }

    @Override
    public void run()
    {
        // No cancellation check and no token: the default headers carry only the requested-with
        // and project id headers. The null project is ignored by buildBaseUrl.
        call = this.buildRetrofit((Project)null).create(MstrRestApi.class).getUsherSession(this.buildDefaultHeaders(), forceRefresh, includeHidden);
        performRequest();
    }
}
