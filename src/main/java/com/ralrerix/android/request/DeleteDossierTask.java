/*
 * Deletes a personal view described by a DossierItem and a name. The constructor rejects a null
 * item and takes the project from it. createCall builds the request without a project and sends a
 * JSON body holding the first colon-separated part of the item's display id and the given name.
 * The forced flag is only stored and read back through isForced.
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

public class DeleteDossierTask extends BaseRequestTask {

    private DossierItem dossierInfo;
    private String dossierName;
    private boolean forced;

    /**
     * Throws IllegalArgumentException for a null item before any field is set.
     */
    public DeleteDossierTask(DossierItem info, String dossierName, boolean forced) {
        if (null == info) {
            throw new IllegalArgumentException("DossierInfo should not be null");
        }

        this.dossierInfo = info;
        this.dossierName = dossierName;
        this.forced = forced;

        setProjectName(info.getProjectID());
    }

    @Override
    protected Call<ResponseBody> createCall(String baseUrl) {
        return buildRetrofit((Project) null).create(MstrRestApi.class).deletePersonalView(buildHeaders(baseUrl), buildRequestBody());
    }
    public DossierItem getDossierInfo() {
        return dossierInfo;
    }

    public String getDossierName() {
        return dossierName;
    }

    protected RequestBody buildRequestBody() {
        return RequestBody.create(MediaType.parse("application/json"), buildRequestJson());
    }

    protected String buildRequestJson() {
        JSONObject json = new JSONObject();
        try {
            // A display id made only of colons splits into an empty array, and an empty id is sent
            // then; "abc:1" sends "abc".
            String[] tmp = dossierInfo.getDisplayId().split(":");
            json.putOpt("id", tmp.length > 0 ? tmp[0] : "");
            // putOpt skips a null value, so a null dossierName leaves the name key out.
            json.putOpt("name", dossierName);
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned.
            Log.e("DeleteDossierService", "getRequestJSON error" + e.getMessage());
        }

        return json.toString();
    }

    public boolean isForced() {
        return forced;
    }
}
