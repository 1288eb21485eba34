package com.ralrerix.android.dossier.ui.fragment.interceptor

import android.text.TextUtils
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.dossier.ui.fragment.cache.DossierRepository
import com.ralrerix.android.dossier.ui.fragment.cache.ResourceTypes

/**
 * A [RequestHandler] that encapsulates the logic for updating the cpk in the cache store to the correct page.
 *
 * @property[repository] The [DossierRepository] containing the current page state.
 */
class CpkInterceptor(private val repository: DossierRepository) : RequestHandler() {

    /**
     * Check if the interceptor should handle the intercepted request. Here we intercept any key that contains
     * the substring `_M`.
     *
     * @param[request] The [RequestInfo] containing information from the intercepted request.
     * @return `true` if the request key contains "_M", otherwise `false`.
     */
    override fun handle(request: RequestInfo): Boolean {
        val key = request.pagePath
        // A null key is declined. `_M` may appear anywhere in the key.
        return key != null && key.contains("_M")
    }

    /**
     * Update the cpk in the cache store for the current page. When net is not reachable and no entry exists
     * for the cpk, nothing is updated.
     *
     * @param[request] The [RequestInfo] containing information about the intercepted request.
     */
    override fun onHandled(request: RequestInfo) {
        val pagePath = request.pagePath
        val cpk = request.jsonBody.optString("cpk")
        // A missing or empty cpk leaves everything unchanged.
        if (!TextUtils.isEmpty(cpk)) {
            val session = request.session
            val projectId = request.projectId

            // Offline, with no stored entry for this cpk, the page is not initialised.
            if (!MstrApplication.getInstance().isNetworkReachable && !ResourceTypes.checkEntry(session,
                    projectId, cpk)) {
                attachToDossierActivity()
            } else {
                repository.cacheStore.initPage(projectId, cpk)

                // The page key changes only when this request key has no entry in `responseChannels`, and
                // only to a key the server accepts: the request is sent here and its answer queued for the
                // page. The page itself is initialised either way.
                if(!DossierRepository.responseChannels.containsKey(pagePath)) {
                    val response = DossierRepository.requestExecutor.intercept(request)
                    DossierRepository.createChannel(pagePath).trySend(response)
                    if (response?.isSuccessful == true) {
                        repository.updatePageKey(cpk)
                    }
                }

            }
        }


    }

}
