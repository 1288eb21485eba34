package com.ralrerix.android.dossier.ui.fragment.interceptor

import android.text.TextUtils
import com.ralrerix.android.dossier.ui.fragment.cache.CappedCachingStream
import com.ralrerix.android.dossier.ui.fragment.cache.DossierRepository
import com.ralrerix.android.dossier.ui.fragment.cache.ObservableInputStream
import com.ralrerix.android.dossier.ui.fragment.cache.PageTracker
import org.json.JSONObject

/**
 * A [RequestHandler] for requests sent to bookmark `instances`. Depending on the HTTP method it updates the
 * offline cache info, picks up a newly created bookmark, or clears the current bookmark. The pattern that
 * matches the URLs can be found in [PageTracker].
 *
 * @property[repository] The [DossierRepository] containing the current page state.
 */
class InstanceRequestInterceptor(val repository: DossierRepository) : RequestHandler() {

    /**
     * Check if the interceptor should handle the intercepted request. Here we intercept the API's `instances`
     * requests.
     *
     * @param[requestInfo] A [RequestInfo] containing information from the intercepted request.
     * @return `true` if the request is for `instances`, otherwise `false`.
     */
    override fun handle(requestInfo: RequestInfo?): Boolean {
        // The request must be non-null here, or `!!` throws. `matches()` needs the whole URL to
        // fit the pattern, not just a part of it.
        return PageTracker.BOOKMARK_PATTERN.matcher(requestInfo!!.url).matches()
    }

    /**
     * Handle the request. Request will be handled differently depending on the HTTP method, so this function
     * handles `PUT`, `POST`, and `DELETE` seperately.
     *
     * @param[requestWrapper] The [RequestInfo] containing information about the intercepted request.
     */
    override fun onHandled(requestWrapper: RequestInfo) {
        val method = requestWrapper.request.method
        // The method comparisons are case-sensitive. A method other than exactly PUT, POST or
        // DELETE falls through every branch, and nothing changes.
        if (method.equals("PUT")) {
            // A PUT whose body has no `instanceId`, or an empty one, leaves the offline cache info
            // untouched.
            if (!TextUtils.isEmpty(requestWrapper.jsonBody.optString("instanceId"))) {
                // Store the cpk of the current bookmark in the offline cache info.
                repository.injectMessageId(requestWrapper, "instanceId")
                val cacheInfo = repository.cacheStore.getOfflineCacheInfo()
                val targetId = repository.targetId
                // The cpk entry is keyed by the target ID and records the bookmark and page key
                // current at this moment. It is saved right away so the change persists.
                cacheInfo.setCpk(targetId, repository.currentBookmark, repository.currentPageKey)
                repository.cacheStore.saveCacheInfo()
            }
        } else if (method.equals("POST")) {
            // Provide the message ID. Once the response is cached, the new bookmark ID is read from its json.
            repository.injectMessageId(requestWrapper, "instanceId")

            requestWrapper.setHandler(object : ObservableInputStream.OnStreamClosedListener {
                override fun onClosed(stream: ObservableInputStream) {
                    if (stream is CappedCachingStream) {
                        // The whole cached body is parsed as JSON. A body that fails to parse
                        // lands in the catch, and the current bookmark stays unchanged.
                        val response = stream.buffer.toString()
                        try {
                            val jsonResponse = JSONObject(response)
                            val bookmarkId = jsonResponse.optString("id")
                            repository.updateCurrentBookmark(bookmarkId)
                            repository.cacheEnabled = true
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            })
        } else if (method.equals("DELETE")) {
            // A DELETE clears the bookmark immediately, without waiting for the response.
            repository.updateCurrentBookmark("")
            repository.cacheEnabled = true
        }
    }
}
