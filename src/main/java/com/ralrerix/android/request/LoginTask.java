/*
 * Logs in with an identity token. It posts a JSON body holding the token, reads the auth token
 * from the reply headers and returns both tokens as a JSON string. It runs with requiresSession
 * false and sends default headers rather than session headers.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.utils.logging.MstrLog;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginTask extends BaseRequestTask {

    private String identityToken = null;

    public LoginTask(String identityToken) {

        requiresSession = false;
        this.identityToken = identityToken;
    }

    @Override
    protected Call<ResponseBody> createCall(String authToken) {

        return buildRetrofit(getProjectInfo()).create(MstrRestApi.class)
                                               .delegateAuth(buildDefaultHeaders(), buildLoginRequestBody());
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response)
            throws Exception {

        String authToken = response.headers().get("X-MSTR-AuthToken"); // get headerinfo
        if (authToken == null) {
            // Without this header there is no session to return, so the task fails instead of
            // returning a partial result.
            throw new InfrastructureException("session is null");
        }
        JSONObject sessionJson = new JSONObject();
        sessionJson.put("X-MSTR-AuthToken", authToken);
        // A null identity token leaves this key out, because org.json removes a key that is put
        // with null.
        sessionJson.put("X-MSTR-IdentityToken", identityToken);

        return sessionJson.toString();
    }

    protected RequestBody buildLoginRequestBody() {

        return RequestBody.create(MediaType.parse("application/json"), buildLoginJson());
    }

    public String buildLoginJson() {

        JSONObject json = new JSONObject();
        try {
            json.put("loginMode", -1);
            // With a null token the body is {"loginMode":-1}. Otherwise it also carries
            // "identityToken".
            json.put("identityToken", identityToken);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        return json.toString();
    }
}
