/*
 * Requests a page stream with a username, password and source. The password is passed both second
 * and last in the argument list.
 */
package com.ralrerix.android.request;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class RequestTask extends BaseRequestTask {

    String username;
    String password;
    String source;

    public RequestTask(String username, String password, String source) {
        this.username = username;
        this.password = password;
        this.source = source;
    }

    @Override protected Call<ResponseBody> createCall(String authToken) {
        return buildRetrofit(getProjectInfo()).create(MstrRestApi.class).getPageStream(buildHeaders(authToken), username, password, source, password);
    }
}
