/*
 * Probes the current server's session by calling getSession and yields the HTTP status code rather
 * than the body. run replaces the inherited flow: it looks up the session itself and fails early,
 * with no request, when there is none.
 */
package com.ralrerix.android.request;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.SessionManager;

/**
 * 获取status code
 */
public class StatusCodeTask extends BaseRequestTask {

    @Override
    protected Call<ResponseBody> createCall(String sessionId) {
        return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getSession(buildHeaders(sessionId));
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        // Any completed response becomes its status code, boxed as an Integer.
        return response.code();
    }

    @Override
    public void run() {
        SessionManager.SessionInfo sessionInfo = sessionStore.getSession(getServerInfo());
        // A missing session or session id is reported through notifyFailure, and no call is made.
        if (sessionInfo == null || sessionInfo.getSessionId() == null) {
            notifyFailure(new InfrastructureException("session is null"));
            return;
        }
        call = createCall(sessionInfo.getSessionId());
        performRequest();
    }
}
