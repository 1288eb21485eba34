/*
 * Builds an operation list for shortcut groups and sends it through updateShortcutGroups. Callers
 * queue removeElements entries with removeItems before the call is created. Building the body then
 * appends one addElements entry for targetGroupId, so keys can be removed from one group and added
 * to another in a single request.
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

class AddItemsRequest(private val targetGroupId: String?, private val itemKeys: List<String>?) : BaseRequestTask() {
    /**
     * Shared by removeItems and requestJson; entries are serialized in the order they were
     * appended.
     */
    private val operations = JSONArray()
    override fun createCall(sessionID: String): Call<ResponseBody> {
        val retrofit = buildRetrofit(projectInfo)
        val service = retrofit.create(MstrRestApi::class.java)
        return service.updateShortcutGroups(buildHeaders(sessionID), requestBody)
    }

    private val requestBody: RequestBody
        get() = RequestBody.create(MediaType.parse("application/json"), requestJson)

    private val requestJson: String
        get() {
            val jsonObj = JSONObject()

            // Without a target group or item keys, only the queued remove operations are sent; an
            // empty queue gives {"operationList":[]}.
            if (targetGroupId != null && !targetGroupId.isEmpty()) {
                if (itemKeys == null || itemKeys.isEmpty()) {
                    jsonObj.put("operationList", operations)
                } else {
                    try {
                        val jsonMap = JSONObject()
                        jsonMap.put("op", "addElements")
                        jsonMap.put("path", "/{targetGroupId}/itemKeys".replace("{targetGroupId}", targetGroupId))

                        val itemsArray = JSONArray()
                        for (itemKey in itemKeys) {
                            itemsArray.put(itemKey)
                        }
                        jsonMap.put("value", itemsArray)

                        // This appends to the shared operations array, so each read of requestJson
                        // adds another addElements entry.
                        operations.put(jsonMap)
                        jsonObj.put("operationList", operations)

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            } else {
                jsonObj.put("operationList", operations)
            }

            return jsonObj.toString()
        }

    /**
     * Only entries queued before the body is built are sent. Example: removeItems("g1", ["k"])
     * followed by target "g2" with keys ["k"] yields operationList
     * [{"op":"removeElements","path":"/g1/itemKeys","value":["k"]},{"op":"addElements","path":"/g2/itemKeys","value":["k"]}].
     */
    fun removeItems(sourceGroupId: String, itemKeys: ArrayList<String>) {
        val jsonMap = JSONObject()
        jsonMap.put("op", "removeElements")
        jsonMap.put("path", "/{sourceGroupId}/itemKeys".replace("{sourceGroupId}", sourceGroupId))

        val removeArray = JSONArray()
        for (itemKey in itemKeys) {
            removeArray.put(itemKey)
        }
        jsonMap.put("value", removeArray)

        operations.put(jsonMap)
    }

    companion object {

        //
        // POST request body:
        //{
        //    "operationList": [
        //        {
        //          "op": "addElements",
        //          "path": "/{targetGroupId}/itemKeys",
        //          "value": [
        //              "item1",
        //              "item2",
        //              "item3"
        //          ]
        //        }
        //        {
        //          "op": "replace",
        //          "path": "/{targetGroupId}/color",
        //          "value": "aaa"
        //        }
        //        {
        //          "op": "removeElements",
        //          "path": "/{targetGroupId}/itemKeys",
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
