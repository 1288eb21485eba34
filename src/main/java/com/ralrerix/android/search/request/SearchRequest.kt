/*
 * Builds a Retrofit search call from the query parameters gathered so far and deserializes the
 * response with Gson into a `SearchResponse` of `SearchModel`.
 */
package com.ralrerix.android.search.request

import com.ralrerix.android.dossier.search.model.SearchModel
import com.ralrerix.android.dossier.search.model.SearchResponse
import com.ralrerix.android.request.BaseRequestTask
import com.ralrerix.android.request.MstrRestApi
import com.ralrerix.android.utils.JsonHelper
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import java.lang.reflect.Type

class SearchRequest : BaseRequestTask() {
    private val queryParams = mutableMapOf<String, Any>()
    /**
     * Existing keys are overwritten. The map is read in `createCall`, so parameters added after
     * the call is built are not sent.
     */
    fun addQueryParams(q: Map<String, Any>) {
        queryParams.putAll(q)
    }
    override fun createCall(sessionID: String?): Call<ResponseBody> {
        val retrofit = buildRetrofit(projectInfo)
        val cPrepare = retrofit.create(MstrRestApi::class.java)
        return cPrepare.getSearchResults(buildHeaders(sessionID), queryParams)
    }

    override fun parseResponse(response: Response<ResponseBody>): Any {
        // The element type is passed explicitly because generics are erased at runtime; without
        // it, Gson would build its own map objects instead of `SearchModel` items.
        val type: Type = JsonHelper.createParameterizedType(SearchResponse::class.java, SearchModel::class.java)
        return JsonHelper.getInstance().gson.fromJson(readResponseBody(response), type)
    }
}
