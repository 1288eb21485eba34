/*
 * Base for tasks that send a JSON body built by getBody and read a JSON object back. Subclasses
 * fill the four string parameters for their endpoint and supply the body.
 */
package com.ralrerix.android.request;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Response;

public class BodyTask extends BaseRequestTask {

    @Override protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        String body = readResponseBody(response);
        // An absent or zero-length body gives null instead of a JSONObject, so callers must accept
        // null as a successful result.
        if (body == null || body.length() == 0) {
            return null;
        } else {
            return new JSONObject(body);
        }
    }

    protected String firstParam;
    protected String secondParam;
    protected String thirdParam;
    protected String fourthParam;

    public void setFirstParam(String firstParam) {
        this.firstParam = firstParam;
    }

    public void setSecondParam(String secondParam) {
        this.secondParam = secondParam;
    }

    public void setFourthParam(String fourthParam) {
        this.fourthParam = fourthParam;
    }

    public void setThirdParam(String thirdParam) {
        this.thirdParam = thirdParam;
    }

    protected RequestBody buildRequestBody() {
        // OkHttp encodes the string as UTF-8, since the media type names no charset.
        return RequestBody.create(MediaType.parse("application/json"), getBody());
    }

    // subclasses provide the body
    public String getBody() {
        // throw null raises NullPointerException, so buildRequestBody fails in any subclass that
        // does not override this method.
        throw null;
    }
}
