/*
 * Creates a dossier instance for the ID given to setDossierId and returns the server's reply as a
 * JSONObject. The ID must be set before the call is built.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.infrastructure.InfrastructureException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class DossierIdTask extends BaseRequestTask {

    private String dossierId;

    @Override protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        String body = readResponseBody(response);
        // An empty body makes the JSONObject constructor throw JSONException, so only a non-empty
        // JSON reply succeeds.
        return new JSONObject(body);
    }

    @Override protected Call<ResponseBody> createCall(String authToken) {
        // Without an ID, the failure is reported here and a null call is returned.
        if (dossierId == null) {
            notifyFailure(new InfrastructureException("Dossier ID didn't set yet"));
            return null;
        }

        return buildRetrofit(projectInfo).create(MstrRestApi.class)
                                          .createDossierInstance(buildHeaders(authToken), dossierId);
    }

    public void setDossierId(String dossierId) {
        this.dossierId = dossierId;
    }
}
