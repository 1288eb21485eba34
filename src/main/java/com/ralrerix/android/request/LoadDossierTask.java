/*
 * Resolves a shared link. If DossierUrl recognises baseUrl together with the file URI as a dossier
 * link, its config JSON is delivered directly and no request is made. Otherwise the URL is
 * downloaded and the raw response body returned.
 */
package com.ralrerix.android.request;

import android.net.Uri;

import com.ralrerix.android.share.DossierUrl;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.config.Project;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class LoadDossierTask extends BaseRequestTask {
    private String baseUrl;
    private Uri fileUri = null;

    public LoadDossierTask(String baseUrl, Uri fileUri) {
        this.baseUrl = baseUrl;
        this.fileUri = fileUri;
    }

    @Override
    protected boolean checkParameters() {
        return true;
    }

    @Override
    protected String buildBaseUrl(Project projInfo) {
        // Appends the slash to the field itself, so baseUrl stays changed after the first call.
        if (!this.baseUrl.endsWith("/")) {
            this.baseUrl += "/";
        }
        return this.baseUrl;
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        return readResponseBody(response);
    }

    @Override
    public void run() {
        DossierUrl dossierUrl = new DossierUrl(this.baseUrl, this.fileUri);
        if (dossierUrl.isDossierUrl()) {
            // Success is reported synchronously inside run, with no network call.
            this.notifySuccess(dossierUrl.getConfigJson());
        } else {
            dossierUrl.getMatchesPattern().booleanValue();

            try {
                // Any exception thrown while building or performing the call is reported through
                // notifyFailure rather than propagated.
                call = buildRetrofit((Project) null).create(MstrRestApi.class).downloadUrl(this.baseUrl);
                performRequest();
            } catch (Exception e) {
                notifyFailure(new InfrastructureException(e));
            }
        }
    }
}
