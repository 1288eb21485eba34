/*
 * Deletes one shortcut group, identified only by groupId in the call; no body is sent, and
 * parseResponse keeps the base behavior.
 */
package com.ralrerix.android.request.group

import com.ralrerix.android.request.BaseRequestTask
import com.ralrerix.android.request.MstrRestApi
import okhttp3.ResponseBody
import retrofit2.Call

class DeleteGroupRequest(private val groupId: String) : BaseRequestTask() {

    override fun createCall(sessionID: String): Call<ResponseBody> {
        val retrofit = buildRetrofit(projectInfo)
        val service = retrofit.create(MstrRestApi::class.java)
        return service.deleteShortcutGroup(buildHeaders(sessionID), groupId)
    }

}
