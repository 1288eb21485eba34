/*
 * Adds or removes a set of item keys in the favorites through updateFavorites. It uses a list with
 * a single operation, whose op is chosen by addElements.
 */
package com.ralrerix.android.request.group

import com.ralrerix.android.request.BaseRequestTask
import com.ralrerix.android.request.MstrRestApi
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call

class UpdateFavoritesRequest
(private val addElements: Boolean, private val favoritesItems: List<String>) : BaseRequestTask() {

    override fun createCall(sessionID: String): Call<ResponseBody> {
        val retrofit = buildRetrofit(projectInfo)
        val service = retrofit.create(MstrRestApi::class.java)

        return service.updateFavorites(buildHeaders(sessionID), requestBody)
    }

    private val requestBody: RequestBody
        get() = RequestBody.create(MediaType.parse("application/json"), requestJson)

    private val requestJson: String
        get() {

            // Built fresh on every read, so repeated reads produce the same body.
            val jsonObj = JSONObject()

            try {
                val jsonArray = JSONArray()

                val jsonMap = JSONObject()
                // Example: addElements false and items ["a","b"] give
                // {"operationList":[{"op":"removeElements","path":"/itemKeys","value":["a","b"]}]}.
                jsonMap.put("op", if (addElements) "addElements" else "removeElements")
                jsonMap.put("path", "/itemKeys")
                val itemKeysArray = JSONArray()
                // An empty list is still sent, as an operation with an empty value array.
                for (itemKey in favoritesItems) {
                    itemKeysArray.put(itemKey)
                }
                jsonMap.put("value", itemKeysArray)

                jsonArray.put(jsonMap)

                jsonObj.put("operationList", jsonArray)
            } catch (e: JSONException) {
                // A JSONException is only logged, and the object built so far is returned.
                e.printStackTrace()
            }

            return jsonObj.toString()
        }

    companion object {
        // Request body json:
        // {
        //  "operationList": [
        //      {
        //        "op": "addElements",//"removeElements",
        //        "path": "/itemKeys",
        //        "value": [
        //            "item2",
        //            "item3",
        //            "item3"
        //            ]
        //      }
        //  ]
        // }
    }
}
