/*
 * Fetches recommendations for one object and loads the JSON reply into a new DossierManager, which
 * becomes the task result. load must be called first to set the object and the project.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.dossier.model.DossierManager;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class DossierInfoTask extends BaseRequestTask {

    private String objectId;

    @Override protected Object parseResponse(Response<ResponseBody> response) throws Exception {

        DossierManager dossierManager = new DossierManager();
        dossierManager.loadFromJson(new JSONObject(readResponseBody(response)));
        return dossierManager;
   }

    public void load(String objectId, String projectId) {
        this.objectId = objectId;
        // The second argument goes to setProjectName as it stands.
        setProjectName(projectId);
    }

    @Override protected Call<ResponseBody> createCall(String authToken) {
        return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getRecommendations(buildHeaders(authToken),
                objectId);
    }

    /**
     * Cookies are enabled for this request, as they are in RetryableTask.
     */
    @Override protected boolean useCookies() {
        return true;
    }
}
