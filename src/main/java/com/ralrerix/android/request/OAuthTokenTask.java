/*
 * Exchanges OIDC access and id tokens for a server session. The constructor stores the tokens and
 * a lifetime and marks the task as not needing a session. createCall posts the tokens as JSON,
 * with default headers and the shared request parameters, to the server key plus a slash.
 * parseResponse requires the X-MSTR-AuthToken header and returns a JSON string holding that token.
 * The identity token is added to that string only when its header is non-empty.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.utils.ServerRequestParams;
import com.ralrerix.android.utils.logging.MstrLog;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class OAuthTokenTask extends BaseRequestTask {
    private String idToken = null;
    private String accessToken = null;
    public long expiresIn = 3600;
    private String tokenType = "Bearer";
    public OAuthTokenTask(String accessToken, String idToken, long expiresIn){
        requiresSession = false;
        this.accessToken = accessToken;
        this.idToken = idToken;
        // A zero or negative lifetime falls back to 3600. For example, -5 becomes 3600 while 120
        // stays 120.
        if(expiresIn <= 0){
            this.expiresIn = 3600;
        }else{
            this.expiresIn = expiresIn;
        }
    }

    @Override
    protected Call<ResponseBody> createCall(String baseUrl) {
        return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).requestOidcToken(buildDefaultHeaders(),
                buildRequestBody(), ServerRequestParams.getRequestParams());
    }

    @Override
    protected String buildBaseUrl(Project projInfo) {
        return  getServerInfo().getServerKey() + "/";
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        String mstrAuthToken = response.headers().get("X-MSTR-AuthToken");
        String identityToken = response.headers().get("X-MSTR-IdentityToken");

        if(mstrAuthToken == null)
            throw new InfrastructureException("session is null");

        JSONObject sessionImp = new JSONObject();
        sessionImp.put("X-MSTR-AuthToken", mstrAuthToken);

        // An empty identity header is treated like a missing one and left out.
        if(identityToken != null && identityToken.length() > 0){
            sessionImp.put("X-MSTR-IdentityToken", identityToken);
        }

        return sessionImp.toString();
    }

    protected RequestBody buildRequestBody() {
        return RequestBody.create(MediaType.parse("application/json"), buildTokenJson());
    }

    public String buildTokenJson() {
        JSONObject json = new JSONObject();

        try {
            // put with a null value removes the key in org.json, so a null token simply does not
            // appear in the body.
            json.put("access_token", accessToken);
            json.put("id_token", idToken);
            json.put("expires_in", expiresIn);
            json.put("token_type", tokenType);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }

        return json.toString();
    }
}
