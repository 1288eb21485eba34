/*
 * Loads either a user group's details or its member list into the UserGroup it is given, chosen
 * once at construction by useArray.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.dossier.model.UserGroup;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class DossierModelTask extends BaseRequestTask {

    UserGroup dossierModel;

    /**
     * Fixed at construction: true asks for the member list and parses a JSON array; false asks for
     * the group itself and parses a JSON object.
     */
    boolean useArray = false;

    public DossierModelTask(boolean useArray)
    {
        this.useArray = useArray;
    }

    @Override
    protected Call<ResponseBody> createCall(String authToken)
    {
        if(this.useArray) {
            // The extra arguments 0, -1 and true are passed to the members endpoint as they stand.
            return this.buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getUserGroupMembers(this.buildHeaders(authToken), dossierModel.getUserId(), 0, -1, true);
        }else{
            return this.buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getUserGroup(this.buildHeaders(authToken), dossierModel.getUserId());
        }
    }

    @Override
    protected boolean checkParameters()
    {
        // Needs a model with a non-empty user id; the base server check is not applied here.
        return (dossierModel != null && dossierModel.getUserId() != null && !dossierModel.getUserId().isEmpty());
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception
    {
        // Must match the branch chosen in createCall, because the member list is a JSON array and
        // the group is a JSON object.
        if (useArray) {
            dossierModel.loadMembers(new JSONArray(readResponseBody(response)));
        } else {
            dossierModel.loadGroupFromJson(new JSONObject(readResponseBody(response)));
        }
        // Returns the updated model itself, not a copy.
        return dossierModel;
    }

    public void setDossierModel(UserGroup dossier)
    {
        this.dossierModel = dossier;
    }
}
