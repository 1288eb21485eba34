package com.ralrerix.android.dossier.ui.fragment.interceptor

import com.ralrerix.android.dossier.model.DossierLink
import com.ralrerix.android.dossier.ui.fragment.cache.DossierRepository

/**
 * A [RequestHandler] that encapsulates the logic for handling message ID requests.
 *
 * @property[repository] The [DossierRepository] containing the current page state.
 * @property[bookmarkId] The id taken from the URL of the last matched request.
 */
class MidInterceptor(private val repository: DossierRepository) : RequestHandler() {
    /**
     * `handle()` sets this value as a side effect. `onHandled()` relies on `handle()` having just
     * run for the same request.
     */
    private var bookmarkId: String = ""

    /**
     * Check if the interceptor should handle the intercepted request. Here we intercept requests whose URL
     * matches [DossierLink.instanceApiPattern] and whose project is the target of the current dossier.
     *
     * @param[requestInfo] A [RequestInfo] containing information about the intercepted request.
     * @return `true` if the request matches, otherwise `false`.
     */
    override fun handle(requestInfo: RequestInfo?): Boolean {
        val url = requestInfo?.url
        // The matcher throws on a null URL. Group 2 of the pattern supplies the ID.
        val matcher = DossierLink.instanceApiPattern.matcher(url)
        if (matcher.matches()) {
            val projectId = requestInfo?.projectId
            // Only requests for the current dossier's target project are taken. If there is no
            // dossier info, the comparison is against null.
            if (projectId == repository.dossierInfo.getTargetID()) {
                bookmarkId = matcher.group(2)
                return true
            }
        }
        return false
    }

    /**
     * Handle the request. If we are deleting and the id from the URL is the current message ID, then the
     * message id in the repository is set to previousMessageId, and previousMessageId is reset. Otherwise a
     * deleting request gets previousMessageId in its URL.
     *
     * Any other request gets the current message ID in its URL, and the message ID is injected.
     *
     * @param[requestInfo] The [RequestInfo] containing information about the intercepted request.
     */
    override fun onHandled(requestInfo: RequestInfo?) {
        if (requestInfo!!.request.method.equals("DELETE")) {
            // The ID comparison ignores case.
            if (bookmarkId.equals(repository.messageId, ignoreCase = true)) {
                repository.messageId = repository.previousMessageId
                repository.previousMessageId = ""
            } else {
                val url = requestInfo.url
                // `replace` substitutes every occurrence, with case taken into account. For
                // example, with ID `abc`, `/instances/abc/x` becomes
                // `/instances/<previousMessageId>/x`.
                requestInfo.url = url.replace(bookmarkId, repository.previousMessageId, false)
            }
        } else {
            repository.cacheStore.keyResolver.setPhrase(repository.targetId, repository.currentBookmark)
            val url = requestInfo.url
            // The URL is rewritten to carry the current message ID before that ID is also injected
            // into the request.
            requestInfo.url = url.replace(bookmarkId, repository.messageId, false)
            repository.injectMessageId(requestInfo, "mid")
        }
    }
}
