package com.ralrerix.android.dossier.ui.fragment.interceptor

import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.dossier.ui.fragment.cache.DossierRepository
import com.ralrerix.android.infrastructure.ErrorDialogs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * A [RequestHandler] that encapsulates the logic for handling bookmarked executions. This function starts by
 * checking for persistent execution and loads the appropriate page.
 *
 * @property[repository] The [DossierRepository] containing the current page state.
 */
class DossierExecutingInterceptor(val repository: DossierRepository) : RequestHandler() {

    /**
     * Check if the interceptor should handle the intercepted request. Here we intercept any key that contains
     * the substring `_E`.
     *
     * @param[requestInfo] The [RequestInfo] containing information from the intercepted request.
     * @return `true` if the request key contains the substring `_E`, otherwise `false`.
     */
    override fun handle(requestInfo: RequestInfo?): Boolean {
        // A null request or null key is declined. `_E` may appear anywhere in the key.
        val key = requestInfo?.pagePath
        return key != null && key.contains("_E")
    }

    /**
     * Determine the correct page to load. If `persistViewState` is `false`, then the empty bookmark is loaded.
     * Otherwise a bookmark ID from `bookmarkInfo` is used, or the current bookmark of the repository.
     * The page is only loaded when [DossierRepository.responseChannels] does not contain the data for this page.
     *
     * @param[requestWrapper] The [RequestInfo] containing information about the intercepted request.
     */
    override fun onHandled(requestWrapper: RequestInfo) {
        // The page is skipped when `responseChannels` already holds an entry for this coroutine scope, so
        // repeated requests do not reload it.
        if (!DossierRepository.responseChannels.containsKey(repository.instancesKey)) {
            var newData = requestWrapper.requestParams
            val jsonBody = requestWrapper.jsonBody
            val bookmarkInfo = jsonBody.optJSONObject("bookmarkInfo")
            var loadingKey: String? = null

            // `persistViewState` defaults to true when absent, so only an explicit false takes
            // this branch.
            if (!jsonBody.optBoolean("persistViewState", true)) {
                repository.updateCurrentBookmark("00000000000000000000000000000000")
                loadingKey = "00000000000000000000000000000000"
            } else if (bookmarkInfo != null) {
                val isNetReachable = MstrApplication.getInstance().isNetworkReachable
                // This cast throws if the current activity is not a FragmentActivity. It runs
                // before either inner branch needs the activity.
                val activity = MstrApplication.getInstance().currentActivity as FragmentActivity

                if (bookmarkInfo.has("id")) {
                    val bookmarkId = bookmarkInfo.optString("id")
                    if (!isNetReachable && !repository.cacheStore.isCached(repository.targetId, bookmarkId)) {
                        // After the dialog, `loadingKey` stays null, so the current bookmark is
                        // loaded below.
                        ErrorDialogs.showNoConnectionDialog(activity)
                    } else {
                        repository.updateCurrentBookmark(bookmarkId)
                        loadingKey = bookmarkId
                    }
                } else if (bookmarkInfo.has("resetManipulation")) {
                    // Offline, a reset is allowed only when `resetManipulation` is false.
                    if (isNetReachable || !bookmarkInfo.optBoolean("resetManipulation")) {
                        repository.updateCurrentBookmark("")
                        loadingKey = "00000000000000000000000000000000"
                    } else {
                        ErrorDialogs.showNoConnectionDialog(activity)
                    }
                }
            } else if (repository.dossierInfo.isUseAsHomeScreen()) {
                // Only a home-screen dossier without `bookmarkInfo` gets `persistViewState`
                // rewritten from `needsRefresh`. The rewritten body is what gets posted.
                jsonBody.put("persistViewState", repository.needsRefresh)
                newData = jsonBody.toString()
            }

            // The message ID is cleared before every load, whichever branch ran.
            repository.messageId = ""
            // Any branch that leaves the key null or empty falls back to the current bookmark.
            if (TextUtils.isEmpty(loadingKey)) {
                loadingKey = repository.currentBookmark
            }

            // runBlocking holds the intercepting thread until `getInitialPageData` finishes, so the
            // intercepted request waits for the page.
            runBlocking {
                repository.getInitialPageData(loadingKey!!, requestJSON = newData)
            }
        }
    }
}
