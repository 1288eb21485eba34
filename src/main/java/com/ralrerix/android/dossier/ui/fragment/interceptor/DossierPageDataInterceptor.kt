package com.ralrerix.android.dossier.ui.fragment.interceptor

import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment
import com.ralrerix.android.dossier.ui.fragment.cache.CappedCachingStream
import com.ralrerix.android.dossier.ui.fragment.cache.DossierRepository
import com.ralrerix.android.dossier.ui.fragment.cache.PageTracker
import com.ralrerix.android.dossier.ui.fragment.xwalkview.dossierDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Matches page-instance requests. When the response stream closes, it invalidates that page's
 * cached entry.
 */
class DossierPageDataInterceptor(val repository: DossierRepository) : RequestHandler() {
    var pageId: String = ""
        private set
    var pageKey: String = ""
        private set

    /**
     * Keeps both capture groups of the page URL for onHandled. A URL that doesn't match
     * leaves the earlier values in place.
     */
    override fun handle(requestInfo: RequestInfo?): Boolean {
        val matcher = PageTracker.INSTANCE_PAGE_PATTERN.matcher(requestInfo?.url)
        if (matcher.matches()) {
            pageId = matcher.group(1)
            pageKey = matcher.group(2)
            return true
        } else {
            return false
        }
    }

    override fun onHandled(requestWrapper: RequestInfo) {
        // Once the page data response has been read, drop the cached entry for this page.
        val key = pageKey
        requestWrapper.setHandler { response ->
            if (repository.canSkipLoad() && DossierWebFragment.currentDossier != null && response is CappedCachingStream) {
                // Invalidation runs on dossierDispatcher, not on the thread that closes the
                // stream.
                GlobalScope.launch(dossierDispatcher) {
                    repository.invalidatePage(key)
                }
            }
        }
    }
}
