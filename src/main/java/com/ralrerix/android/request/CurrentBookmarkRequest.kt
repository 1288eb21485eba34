/*
 * Asks the server for a dossier instance's shortcut with includeCurrentBookmark set, then extracts
 * the current bookmark's id from the JSON reply.
 */
package com.ralrerix.android.request

import com.ralrerix.android.config.Project
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response

class CurrentBookmarkRequest(private val dossierId: String, private val dossierInstanceId: String) : BaseRequestTask() {

    /**
     * Kept across parses: if a later response has no currentBookmark object, the id from an
     * earlier parse is returned again.
     */
    private var currentBookmarkId = ""

    override fun createCall(sessionID: String): Call<ResponseBody> {
        val retrofit = buildRetrofit(null as Project?)
        val webAPIs = retrofit.create(MstrRestApi::class.java)
        val queryMap = mapOf("includeCurrentBookmark" to true)
        return webAPIs.getShortcut(buildHeaders(sessionID), dossierId, dossierInstanceId, queryMap)
    }

    /**
     * For a non-empty body this returns a String id, which is empty when the bookmark object has
     * no id. For a null or empty body it returns Boolean false, so callers must check the type. A
     * malformed body makes the JSONObject constructor throw JSONException, which is not caught
     * here.
     */
    override fun parseResponse(response: Response<ResponseBody?>): Any {

        // Parse response
        val source = readResponseBody(response)

        if (source != null && source.isNotEmpty()) {

            // Create json object from the response string
            val responseObject = JSONObject(source)

            // Parse boolean if we own this dossier:
            responseObject.optBoolean("ownedByCurrentUser", true)


            val currentBookmark = responseObject.optJSONObject(CURRENT_BOOKMARK_KEY)

            if (currentBookmark != null) {
                currentBookmark.optString("name")
                currentBookmarkId = currentBookmark.optString("id")
            }
            return currentBookmarkId
        }
        return false
    }

    companion object {
        private var CURRENT_BOOKMARK_KEY = "currentBookmark"
        fun getCurrentBookmarkKey(): String {
            return CURRENT_BOOKMARK_KEY
        }
    }
}
