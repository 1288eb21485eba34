/*
 * Requests the cache information of one page within a dossier instance. The dossier, instance and
 * page keys go in as path segments, and an additional key, fixed flags and a JSON result type go
 * in as query parameters.
 */
package com.ralrerix.android.request;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class DossierInstanceRequest extends BaseRequestTask {

    String dossierId;
    String dossierInstanceId;
    String pageKey;
    String additionalKey;

    public DossierInstanceRequest(String dossierId, String dossierInstanceId, String kPageKey, String additionalKey) {
        this.dossierId = dossierId;
        this.dossierInstanceId = dossierInstanceId;
        this.pageKey = kPageKey;
        this.additionalKey = additionalKey;
    }

    @Override
    protected Call<ResponseBody> createCall(String session) {
        MstrRestApi mstrApi = buildRetrofit(getProjectInfo()).create(MstrRestApi.class);

        // The three literals fill resultFlags, detailsFlags and resultType in that order. Retrofit
        // leaves a null additionalKey out of the query string.
        return mstrApi.getPageCacheInfo(buildHeaders(session), dossierId, dossierInstanceId, pageKey, additionalKey,
                3, 16, "json");
    }
}
