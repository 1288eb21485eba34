/*
 * Fetches the plugin visualization list and returns the raw body. It overrides run to build the
 * call itself instead of supplying createCall, and its headers get a null session ID.
 */
package com.ralrerix.android.request

import okhttp3.ResponseBody
import retrofit2.Response

class RunOnceRequest : BaseRequestTask() {

    override fun parseResponse(response: Response<ResponseBody?>): Any? {

        // Parse response
        return readResponseBody(response)
    }

    override fun run() {
        if (isCancelled) {
            return
        }

        val retrofit = buildRetrofit(null)
        val service = retrofit.create(MstrRestApi::class.java)

        // Make call
        call = service.getPluginVisList(buildHeaders(null))

        performRequest()
    }
}
