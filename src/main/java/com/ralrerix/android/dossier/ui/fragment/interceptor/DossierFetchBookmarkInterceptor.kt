package com.ralrerix.android.dossier.ui.fragment.interceptor

import com.ralrerix.android.MstrApplication
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment
import com.ralrerix.android.dossier.ui.fragment.cache.CacheRequests
import com.ralrerix.android.dossier.ui.fragment.cache.DossierRepository
import com.ralrerix.android.dossier.ui.fragment.cache.DossierViewModel
import com.ralrerix.android.keyboard.UiThread
import kotlinx.coroutines.runBlocking

/**
 * A [RequestHandler] which checks if we are in offline mode before fetching bookmarks. If we are not offline
 * then we refresh the dossier.
 *
 * @property[dossierViewModel] The [DossierViewModel] corresponding to this request.
 */
class DossierFetchBookmarkInterceptor(val dossierViewModel: DossierViewModel) : RequestHandler() {

    /**
     * Check if the interceptor should handle the intercepted request. Here we intercept any requests for
     * bookmarks.
     *
     * @param[requestInfo] The [RequestInfo] containing information from the intercepted request.
     * @return `true` if we request is to intercept bookmarks, otherwise `false`.
     */
    override fun handle(requestInfo: RequestInfo?): Boolean {
        // The request must be non-null here, or `!!` throws.
        return CacheRequests.isBookmarksUrl(requestInfo!!.url);
    }

    /**
     * Handle the request:
     *
     *  1. If offline mode is enabled and net is not reachable, then we update the bookmark status of the fragment.
     *  2. Else, if the document is not in [DossierRepository.responseChannels], we refresh the dossier.
     *
     * @param[requestWrapper] The [RequestInfo] containing information about the intercepted request.
     */
    override fun onHandled(requestWrapper: RequestInfo) {
        val pagePath = requestWrapper.pagePath
        if (DossierWebFragment.offlineEnabled) {
            val isNetReachable = MstrApplication.getInstance().isNetworkReachable
            if (!isNetReachable) {
                val runnable = Runnable {
                    dossierViewModel.fragment.updateBookmarkStatus()
                }
                // The status update is posted to the UI thread after 50 ms. Returning here means
                // no refresh is attempted while offline.
                UiThread.postDelayed(runnable, 50)
                return
            }
        }
        // The refresh runs only when the request has no key or its key has no entry in `responseChannels`.
        if (pagePath == null || !DossierRepository.responseChannels.containsKey(pagePath)) {
            // runBlocking holds the intercepting thread until the refresh completes.
            runBlocking {
                dossierViewModel.refreshDossier()
            }
        }
    }
}
