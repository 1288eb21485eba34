/*
 * Fetches the cache listing for a shortcut from dossiers/{shortcutId}/caches. It sends fixed flag
 * values, a JSON result type and, when one is given, a bookmark id as query parameters.
 */
package com.ralrerix.android.request;

import android.text.TextUtils;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class BookmarkedDossierRequest extends BaseRequestTask {

    String shortcutId;
    String bookmarkId;

    public BookmarkedDossierRequest(String shortcutId, String bookmarkId) {
        this.shortcutId = shortcutId;
        this.bookmarkId = bookmarkId;
    }

    @Override
    protected Call<ResponseBody> createCall(String session) {
        HashMap<String, Object> queries = new HashMap<>();
        queries.put("resultFlags", 33554435);
        queries.put("detailsFlags", 16);
        queries.put("resultType","json");
        // A null or empty bookmarkId keeps the key out of the query map, so no bookmarkId
        // parameter is sent at all.
        if (!TextUtils.isEmpty(bookmarkId) && !"".equals(bookmarkId)){
            queries.put("bookmarkId", bookmarkId);
        }

        MstrRestApi call = buildRetrofit(getProjectInfo()).create(MstrRestApi.class);
        return call.getShortcutCaches(buildHeaders(session), shortcutId, queries);
    }
}
