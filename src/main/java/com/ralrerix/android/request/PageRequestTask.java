/*
 * Updates a page by sending the string given to setBody as the JSON body. The four inherited
 * parameters are passed to updatePage in order.
 */
package com.ralrerix.android.request;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class PageRequestTask extends BodyTask {

    private String body;

    @Override protected Call<ResponseBody> createCall(String authToken) {
        return buildRetrofit(projectInfo).create(MstrRestApi.class)
                                          .updatePage(buildHeaders(authToken), firstParam, secondParam, thirdParam, fourthParam, buildRequestBody());
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String getBody() {
        return body;
    }

}
