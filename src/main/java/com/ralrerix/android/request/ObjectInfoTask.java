/*
 * Builds a cache-creation request for one object id and type; with no parseResponse override, the
 * listener receives the raw Retrofit response.
 */
package com.ralrerix.android.request;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class ObjectInfoTask extends BaseRequestTask {

    private String objectId;
    private String objectType;

    public ObjectInfoTask(String objectId, String objectType) {
        super();
        this.objectId = objectId;
        this.objectType = objectType;
    }


    @Override
    protected Call<ResponseBody> createCall(String authToken) {
        // Reads the project field directly, so a project name set through setProjectName is used
        // for the project id header.
        MstrRestApi api = buildRetrofit(this.projectInfo).create(MstrRestApi.class);

        // The two numeric arguments are passed to the endpoint as they stand.
        return api.createJsonCache(this.buildHeaders(authToken),objectId,objectType,33554435, 16);
    }
}
