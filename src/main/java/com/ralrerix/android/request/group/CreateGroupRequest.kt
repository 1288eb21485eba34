/*
 * Creates a shortcut group from a name and a color and returns the server's reply body unparsed.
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
import retrofit2.Response

class CreateGroupRequest(private val name: String, private val color: String) : BaseRequestTask() {

    override fun createCall(sessionID: String): Call<ResponseBody> {
        val retrofit = buildRetrofit(projectInfo)
        val service = retrofit.create(MstrRestApi::class.java)
        return service.createShortcutGroup(buildHeaders(sessionID), requestBody)
    }

    override fun parseResponse(response: Response<ResponseBody?>): Any? {
        return readResponseBody(response)
    }

    private val requestBody: RequestBody
        get() = RequestBody.create(MediaType.parse("application/json"), requestJson)
    private val requestJson: String
        get() {
            // Both fields are required: if either is empty, the body is an empty string instead of
            // JSON.
            if (name.isEmpty() || color.isEmpty()) {
                return ""
            }
            val jsonObj = JSONObject()
            try {
                jsonObj.put("name", name)
                jsonObj.put("color", color)
                // The group is always created with an empty item list. Example: name "Sales" and
                // color "red" give {"name":"Sales","color":"red","itemKeys":[]}.
                jsonObj.put("itemKeys", JSONArray())
            } catch (e: JSONException) {
                // A JSONException is only logged, and the partly filled object is still returned.
                e.printStackTrace()
            }
            return jsonObj.toString()
        }

    companion object {
        // POST request body:
        // {
        //   "name": "name example",
        //   "color": "color example",
        //   "itemKeys": [
        //       "item1",
        //       "item2"
        //      ]
        // }
    }
}
