/*
 * Fetches an object by token with cookies and returns the raw body. One specific server error code
 * triggers a single rerun with a different attempt value.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.config.Project;
import com.ralrerix.android.infrastructure.InfrastructureException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class RetryableTask extends BaseRequestTask {


    private String token = null;
    private int attempt = 55;

    public RetryableTask(String project, String token) {
        this.token = token;
        setProjectName(project);
    }

    @Override
    protected boolean useCookies() {
        return true;
    }

    @Override protected Call<ResponseBody> createCall(String authToken) {
        // The cast selects the buildRetrofit overload that takes a Project and passes null to it.
        return buildRetrofit((Project) null).create(MstrRestApi.class).getObject(buildHeaders(authToken), token,
                attempt);
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> response)
            throws Exception {

        return readResponseBody(response);
    }

    @Override
    protected void notifyFailure(InfrastructureException error) {

        if (isCancelled()) {
            // Failures that arrive after cancellation are dropped without notifying the listener.
            return;
        }

        // on this server error code, retry once with 3 instead of the initial 55
        if (InfrastructureException.extractServerCode(error) == -2147216373 &&
                attempt == 55) {
            // Because attempt is no longer 55, a second failure with the same code goes to the
            // listener.
            attempt = 3;
            executeParallel();
        } else {

            super.notifyFailure(error);
        }
    }
}
