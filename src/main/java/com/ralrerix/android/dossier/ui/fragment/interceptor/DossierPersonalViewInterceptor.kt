package com.ralrerix.android.dossier.ui.fragment.interceptor

import com.ralrerix.android.dossier.ui.fragment.cache.CappedCachingStream
import com.ralrerix.android.dossier.ui.fragment.cache.DossierRepository
import com.ralrerix.android.dossier.ui.fragment.cache.ObservableInputStream

/**
 * A [RequestHandler] for requests to the `dossierPersonalView` URL. It sets the current bookmark, injects
 * the message ID into the request and updates the shortcut from the server once the response is cached.
 *
 * @property[repository] The [DossierRepository] containing the current page state.
 */
class DossierPersonalViewInterceptor(val repository: DossierRepository) : RequestHandler() {

    /**
     * Check if the interceptor should handle the intercepted request. Here we intercept requests whose URL
     * contains the sub-path `dossierPersonalView`.
     *
     * @param[requestInfo] The [RequestInfo] containing information from the intercepted request.
     * @return `true` if the request is for `dossierPersonalView`, otherwise `false`.
     */
    override fun handle(requestInfo: RequestInfo?): Boolean {
        // A null request is declined rather than failing. The match is a plain substring test, so
        // the text may appear anywhere in the URL.
        return requestInfo != null && requestInfo.url.contains("dossierPersonalView")
    }

    /**
     * Handle the request. Here we set the current bookmark of the repository, we inject the message ID,
     * and finally we add a handler that updates the shortcut once the response has been cached.
     *
     * @param[requestWrapper] The [RequestInfo] containing information about the intercepted request.
     */
    override fun onHandled(requestWrapper: RequestInfo) {
        repository.cacheStore.keyResolver.setPhrase(repository.targetId, repository.currentBookmark)
        repository.injectMessageId(requestWrapper, "srcId")

        // The listener runs when the response stream is closed, so the shortcut is updated only
        // after the response has been read.
        requestWrapper.setHandler(object : ObservableInputStream.OnStreamClosedListener {
            override fun onClosed(stream: ObservableInputStream) {
                // Only a caching stream triggers the update; any other stream type closes without
                // touching the shortcut.
                if (stream is CappedCachingStream) {
                    repository.updateShortcutFromServer()
                }
            }
        })
    }
}
