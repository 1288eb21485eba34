package com.ralrerix.android.dossier.ui.fragment.interceptor

import com.ralrerix.android.cache.SelectedDossierState
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment
import com.ralrerix.android.dossier.ui.fragment.cache.CappedCachingStream
import com.ralrerix.android.dossier.ui.fragment.cache.getExceptionHandler
import com.ralrerix.android.dossier.ui.fragment.cache.DossierViewModel
import com.ralrerix.android.dossier.ui.fragment.cache.ObservableInputStream
import com.ralrerix.android.dossier.ui.fragment.cache.PageTracker
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A [RequestHandler] that gets the data for the initial dossier page, then it uses the status code along
 * with the offline setting to either reload the dossier, or update the cached data and the selected dossier state.
 *
 * @property[dossierViewModel] The [DossierViewModel] corresponding to this request.
 */
class DossierInitialPageDataInterceptor(val dossierViewModel: DossierViewModel) : RequestHandler() {

    /**
     * Check if the interceptor should handle the intercepted request. Here we intercept the `TOC` or [PageTracker.TOC_PATTERN]
     * requests.
     *
     * @param[request] The [RequestInfo] containing information from the intercepted request.
     * @return `true` if the request is for a [PageTracker.TOC_PATTERN], otherwise `false`.
     */
    override fun handle(request: RequestInfo): Boolean {
        // The whole URL must match the pattern. The parameter is non-null, so a null request is
        // rejected at the call.
        return PageTracker.TOC_PATTERN.matcher(request.url).matches()
    }

    /**
     * Handle the request. Adds a [InitialPageDataListener] to the [RequestInfo].
     * It then calls the appropriate functions when the response is received. See [InitialPageDataListener.onClosed].
     *
     * @param[requestWrapper] The [RequestInfo] containing information about the intercepted request.
     */
    override fun onHandled(requestWrapper: RequestInfo) {
        // Each request gets its own listener, so the project ID used for the cache update is the
        // one from this request.
        requestWrapper.setHandler(InitialPageDataListener(requestWrapper))
    }

    /**
     * A listener that reads the data for the initial dossier page once the stream is closed.
     *
     * @property[requestInfo] The [RequestInfo] corresponding to this request.
     */
    private inner class InitialPageDataListener(private val requestInfo: RequestInfo) : ObservableInputStream.OnStreamClosedListener {

        /**
         * Decide on the correct operation based on the data from the server. There are two possible scenarios here:
         *
         *   1. The response has status 2, so we reload the dossier.
         *   2. Offline mode is enabled, so we update the cache if it needs a refresh, and store the current page key
         *   as the selected dossier state of a home screen dossier that has none yet.
         *
         * @param[stream] The [ObservableInputStream] which contains the data for the initial dossier page.
         */
        override fun onClosed(stream: ObservableInputStream) {
            // The tracker is told about every closed stream, before the type check, so non-caching
            // streams are counted too.
            dossierViewModel.tracker.onReceive(stream.name)

            if (stream is CappedCachingStream) {
                val bytes = stream.buffer.toByteArray()
                try {
                    val responseString = bytes.toString(Charsets.UTF_8)
                    // This is a plain text search, not a JSON parse. For example, `{"status":2}`
                    // matches, while `{"status": 2}` with a space does not. A `status` field at
                    // any nesting depth also counts.
                    val needsRefresh = responseString.contains("\"status\":2")

                    if (needsRefresh) {
                        // Tracking is switched on before the reload starts, so the reload's
                        // requests are tracked.
                        dossierViewModel.tracker.setTracking(true)
                        dossierViewModel.fragment.reloadPage()
                        dossierViewModel.fragment.setPageState(0)
                        dossierViewModel.fragment.registerDrillBackListener()
                    } else if (DossierWebFragment.offlineEnabled) {
                        if (dossierViewModel.pageState.needsRefresh) {
                            // The cache update runs in GlobalScope, detached from the view model.
                            // Its errors go to the given handler, not to the catch below.
                            GlobalScope.launch(getExceptionHandler()) {
                                dossierViewModel.pageState.cacheStore.updateCache(requestInfo.projectId)
                            }
                        }

                        val dossierInfo = dossierViewModel.dossierInfo
                        if (dossierInfo.isUseAsHomeScreen()) {
                            var shortcut = SelectedDossierState.getValueFor(dossierInfo)
                            // The state is written only when none exists, so an existing selected
                            // state is never overwritten.
                            if (shortcut.isNullOrEmpty()) {
                                SelectedDossierState.setValueFor(dossierInfo, dossierViewModel.pageState.currentPageKey)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception while reading the response is printed and swallowed. The
                    // stream still counts as received.
                    e.printStackTrace()
                }
            }
        }
    }
}
