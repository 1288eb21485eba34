/*
 * Requests an identity token and reads it from the X-MSTR-IdentityToken response header. The token
 * is stored as the secondary state of the server's registered session, when one exists, and then
 * returned. followRedirects returns false for this request.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.SessionManager.SessionInfo;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class IdentityTokenTask extends BaseRequestTask {

    @Override
    protected Call<ResponseBody> createCall(String baseUrl) {
        return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).requestIdentityToken(buildHeaders(baseUrl));
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        // If the header is absent, null is both stored and returned.
        String identityToken = response.headers().get("X-MSTR-IdentityToken");

        SessionInfo sessionInfo = LoginManager.getInstance().getSessionRegistry().getSession(this.serverInfo);

        if (sessionInfo != null) {
            sessionInfo.setSecondaryState(identityToken);
        }

        return identityToken;
    }

    @Override
    protected boolean followRedirects() {
        return false;
    }
}
