/*
 * Requests privileges and returns the body as a string; the endpoint depends on filterId.
 */
package com.ralrerix.android.request;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class TypeFilteredTask extends BaseRequestTask {

    /**
     * -1 means no filter.
     */
    private int filterId = -1;

    @Override
    protected Call<ResponseBody> createCall(String authToken)
    {
        MstrRestApi restApi = this.buildRetrofit(getProjectInfo()).create(MstrRestApi.class);
        // Any value other than -1 asks for the session privileges filtered by that id; -1 asks for
        // all privileges.
        if(filterId != -1) {
            return restApi.getSessionPrivileges(this.buildHeaders(authToken), filterId);
        }

        return restApi.getPrivileges(this.buildHeaders(authToken));
    }


    @Override
    protected Object parseResponse(Response<ResponseBody> response) throws Exception
    {
        return readResponseBody(response);
    }
}
