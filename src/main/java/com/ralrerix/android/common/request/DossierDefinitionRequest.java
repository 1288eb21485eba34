package com.ralrerix.android.common.request;

import com.ralrerix.android.request.BaseRequestTask;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;

/**
 * Loads the definition of a dossier (GET api/v2/dossiers/{id}/definition), which the dossier web
 * view asks for while it opens; DossierRepository fetches it ahead and hands it to the interceptor.
 */
public class DossierDefinitionRequest extends BaseRequestTask {

    interface DefinitionApi {
        @GET("v2/dossiers/{dossierId}/definition")
        Call<ResponseBody> getDossierDefinition(@HeaderMap Map<String, Object> headerMap, @Path("dossierId") String dossierId);
    }

    private final String projectId;
    private final String dossierId;

    public DossierDefinitionRequest(String projectId, String dossierId) {
        this.projectId = projectId;
        this.dossierId = dossierId;
    }

    @Override
    protected Call<ResponseBody> createCall(String authToken) {
        Map<String, Object> headers = buildHeaders(authToken);
        if (projectId != null) {
            headers.put("X-MSTR-ProjectID", projectId);
        }
        return buildRetrofit(getProjectInfo()).create(DefinitionApi.class).getDossierDefinition(headers, dossierId);
    }
}
