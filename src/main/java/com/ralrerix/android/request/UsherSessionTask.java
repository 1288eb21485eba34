/*
 * Exchanges a usher session for an access token through getAccessToken and returns the response
 * body as a plain string. run builds the call with no project and default headers. The
 * buildHeaders override adds the usher session as an X-MSTR-UsherSession header on top of the base
 * headers.
 */
package com.ralrerix.android.request;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;

import com.ralrerix.android.config.Project;

/**
 * 根据usher session获取 access token
 */
public class UsherSessionTask extends BaseRequestTask {

    private String usherSession;

    public UsherSessionTask(String usherSession) {
        this.usherSession = usherSession;
    }

    @Override
    protected Map<String, Object> buildHeaders(String sessionId) {
        Map<String, Object> params = super.buildHeaders(sessionId);
        params.put("X-MSTR-UsherSession", usherSession);
        return params;
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        return readResponseBody(response);
    }

    @Override
    public void run() {
        call = buildRetrofit((Project) null).create(MstrRestApi.class).getAccessToken(buildDefaultHeaders());
        performRequest();
    }

}
