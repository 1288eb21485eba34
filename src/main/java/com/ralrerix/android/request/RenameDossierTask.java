/*
 * Renames a personal view described by a DossierItem. The constructor rejects a null item and
 * takes the project from it. createCall builds the request without a project and sends a JSON body
 * with the first colon-separated part of the display id as sourceObjID, the new name as
 * targetName, and the overwrite flag as override.
 */
package com.ralrerix.android.request;

import android.util.Log;

import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.config.Project;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class RenameDossierTask extends BaseRequestTask {

    private DossierItem dossierInfo;
    private String newName;
    private boolean overwrite = false;

    /**
     * Throws IllegalArgumentException for a null item before any field is set.
     */
    public RenameDossierTask(DossierItem info, String newName, boolean overwrite) {
        if (null == info) {
            throw new IllegalArgumentException("DossierInfo should not be null");
        }

        this.dossierInfo = info;
        this.newName = newName;
        this.overwrite = overwrite;

        setProjectName(info.getProjectID());
    }

    @Override
    protected Call<ResponseBody> createCall(String baseUrl) {
        return buildRetrofit((Project) null).create(MstrRestApi.class).updatePersonalView(buildHeaders(baseUrl), buildRequestBody());
    }
    public DossierItem getDossierInfo() {
        return dossierInfo;
    }

    public String getNewName() {
        return newName;
    }

    protected RequestBody buildRequestBody() {
        return RequestBody.create(MediaType.parse("application/json"), buildRequestJson());
    }

    protected String buildRequestJson() {
        JSONObject json = new JSONObject();
        try {
            // "abc:1" sends "abc"; a display id made only of colons splits into an empty array,
            // and an empty id is sent.
            String[] tmp = dossierInfo.getDisplayId().split(":");
            json.putOpt("sourceObjID", tmp.length > 0 ? tmp[0] : "");
            // putOpt skips a null value, so a null newName leaves targetName out.
            json.putOpt("targetName", newName);
            // A primitive boolean is never null, so override is always present.
            json.putOpt("override", overwrite);
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned.
            Log.e("RenameDossierService", "getRequestJSON error" + e.getMessage());
        }

        return json.toString();
    }
}
