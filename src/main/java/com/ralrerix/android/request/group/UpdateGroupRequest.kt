/*
 * Sends a list of edits to one shortcut group through updateShortcutGroup. The group id is carried
 * in the call and the edits in the body. Callers queue replace and removeElements operations with
 * the public methods before the call is created. requestJson only wraps the queue without changing
 * it, so the body can be rebuilt repeatedly.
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

class UpdateGroupRequest(private val groupId: String) : BaseRequestTask() {

    /**
     * Operations serialize in the order the methods are called, and duplicates are not merged, so
     * calling replaceName twice sends both entries.
     */
    private val operations = JSONArray()

    override fun createCall(sessionID: String): Call<ResponseBody> {
        val retrofit = buildRetrofit(projectInfo)
        val service = retrofit.create(MstrRestApi::class.java)
        return service.updateShortcutGroup(buildHeaders(sessionID), groupId, requestBody)
    }

    private val requestBody: RequestBody
        get() = RequestBody.create(MediaType.parse("application/json"), requestJson)

    private val requestJson: String
        get() {
            val jsonObj = JSONObject()

            // An empty groupId yields "{}", with no operationList at all.
            if (groupId.isNotEmpty()) {

                try {
                    jsonObj.put("operationList", operations)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            return jsonObj.toString()
        }


    /**
     * Paths name only the field; the group comes from groupId in the call. Example:
     * replaceName("Q1") then replaceColor("blue") gives
     * [{"op":"replace","path":"/name","value":"Q1"},{"op":"replace","path":"/color","value":"blue"}].
     */
    fun replaceColor(color: String) {
        val jsonMap = JSONObject()
        jsonMap.put("op", "replace")
        jsonMap.put("path", "/color")
        jsonMap.put("value", color)

        operations.put(jsonMap)
    }

    fun replaceName(name: String) {
        val jsonMap = JSONObject()
        jsonMap.put("op", "replace")
        jsonMap.put("path", "/name")
        jsonMap.put("value", name)

        operations.put(jsonMap)
    }

    /**
     * All keys go into one removeElements entry, and null entries in the list are passed to
     * JSONArray.put as they are.
     */
    fun removeItems(itemKeys: ArrayList<String?>) {
        val jsonMap = JSONObject()
        jsonMap.put("op", "removeElements")
        jsonMap.put("path", "/itemKeys")

        val jsonArray = JSONArray()
        for (i in itemKeys) {
            jsonArray.put(i)
        }
        jsonMap.put("value", jsonArray)

        operations.put(jsonMap) // Add task to list
    }

    companion object {
        // PATCH request body:
        //{
        //    "operationList": [
        //        {
        //          "op": "replace",
        //          "path": "/targetGroup/name",
        //          "value": "aaa"
        //        }
        //        {
        //          "op": "replace",
        //          "path": "/targetGroup/color",
        //          "value": "aaa"
        //        }
        //        {
        //          "op": "removeElements",
        //          "path": "/itemKeys",
        //          "value": [
        //              "item1",
        //              "item2",
        //              "item3"
        //          ]
        //        }
        //    ]
        //}
    }
}
