/*
 * Requests search suggestions with the gathered query parameters and turns the JSON body's
 * "suggestions" array into a list of strings.
 */
package com.ralrerix.android.search.request

import com.ralrerix.android.request.BaseRequestTask
import com.ralrerix.android.request.MstrRestApi
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response

class SuggestionRequest : BaseRequestTask() {
    private val queryParams = mutableMapOf<String, Any>()

    fun addQueryParams(paramsMap: Map<String, Any>) {
        queryParams.putAll(paramsMap)
    }
    override fun createCall(sessionID: String?): Call<ResponseBody> {
        val retrofit = buildRetrofit(projectInfo)
        val cPrepare = retrofit.create(MstrRestApi::class.java)
        return cPrepare.getSearchSuggestions(buildHeaders(sessionID), queryParams)
    }

    override fun parseResponse(response: Response<ResponseBody>?): Any {
        // If the array is missing, the range is empty and so is the result. A body that does not
        // parse as JSON also yields an empty list rather than an exception. The list is typed as
        // nullable strings because `array` is read through safe calls.
        return try {
            val json: JSONObject = JSONObject(readResponseBody(response))
            val array: JSONArray? = json.optJSONArray("suggestions")
            (0 until (array?.length() ?: 0)).map { array?.optString(it) }
        } catch (e: JSONException) {
            listOf<String>()
        }
    }

    companion object
}
