/*
 * Fetches one user by id and fills the User model it is given from the JSON response, then returns
 * that same instance to the listener.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.dossier.model.User;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class DossierInfoTask2 extends BaseRequestTask {

    private User dossierModel;

    @Override
    protected Call<ResponseBody> createCall(String authToken)
    {
        // The model's user id is both the required parameter and the path argument of the request.
        return this.buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getUser(this.buildHeaders(authToken), dossierModel.getUserId());
    }

    @Override
    protected boolean checkParameters()
    {
        // Blocks the request when the model or its user id is missing or empty; this replaces the
        // base server check.
        return (dossierModel != null && dossierModel.getUserId() != null && !dossierModel.getUserId().isEmpty());
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception
    {
        // Fills the caller's model in place, so the caller and the listener share one updated
        // object.
        dossierModel.loadFromJson(new JSONObject(readResponseBody(response)));
        return dossierModel;
    }

    public void setDossierModel(User dossier)
    {
        this.dossierModel = dossier;
    }
}
