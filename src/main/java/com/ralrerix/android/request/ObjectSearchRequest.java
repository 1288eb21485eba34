/*
 * Searches collaboration recipients by name. It reuses ObjectListRequest's parsing of the response
 * into group and user lists, but with its own endpoint, query parameters and Accept header.
 */
package com.ralrerix.android.request;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class ObjectSearchRequest extends ObjectListRequest {

    private String searchPattern = "CONTAINS";
    private String enabledStatus = "ENABLED_ONLY";

    public ObjectSearchRequest(String name) {
        super(name);
    }

    /**
     * Calls collaboration/recipients instead of searches/results, and the response still goes
     * through the inherited parseResponse.
     */
    @Override
    protected Call<ResponseBody> createCall(String session) {
        MstrRestApi mstrApi = buildRetrofit(getProjectInfo()).create(MstrRestApi.class);
        return mstrApi.getRecipients(buildHeaders(session), buildSearchParams());
    }

    /**
     * Adds a JSON Accept header on top of the inherited headers, replacing any Accept value they
     * already held.
     */
    @Override
    protected Map<String, Object> buildHeaders(String session) {
        Map<String, Object> headers = super.buildHeaders(session);
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * Builds a fresh map, so the parent's pattern, domain, type and getAncestors are not sent.
     * name travels as searchTerm, with CONTAINS and ENABLED_ONLY as the fixed pattern and status.
     */
    @Override
    Map<String, Object> buildSearchParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("searchTerm", name);
        params.put("searchPattern", searchPattern);
        params.put("enabledStatus", enabledStatus);
        params.put("offset", offset);
        params.put("limit", limit);
        return params;
    }
}
