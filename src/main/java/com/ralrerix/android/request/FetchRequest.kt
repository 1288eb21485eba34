/*
 * Requests the client settings with the session headers and returns the response body as read by
 * readResponseBody, without parsing it.
 */
package com.ralrerix.android.request

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

class FetchRequest : BaseRequestTask() {

    override fun createCall(sessionID: String): Call<ResponseBody> {
        val retrofit = buildRetrofit(null)
        val service = retrofit.create(MstrRestApi::class.java)
        return service.getClientSettings(buildHeaders(sessionID))
    }

    override fun parseResponse(response: Response<ResponseBody?>): Any? {
        return readResponseBody(response)
    }

}
