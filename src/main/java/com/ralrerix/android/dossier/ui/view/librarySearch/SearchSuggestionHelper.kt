/*
 * Returns the lowercased typed text, followed by at most four server suggestions, through a caller
 * callback. fetchSuggestion starts a parallel SuggestionRequest and a two-second timer on the main
 * scope. Whichever finishes first calls deliverSuggestions. That method invokes the callback, then
 * reset clears the request, the timer and the text, so a later arrival is ignored. A new fetch
 * made while one is pending resets the old one first. After cancel the scope itself is cancelled,
 * so neither the timer nor a response can deliver again.
 */
package com.ralrerix.android.dossier.ui.view.librarySearch

import com.ralrerix.android.MstrApplication
import com.ralrerix.android.infrastructure.InfrastructureException
import com.ralrerix.android.request.BaseRequestTask
import com.ralrerix.android.request.RequestListener
import com.ralrerix.android.search.request.SuggestionRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

class SearchSuggestionHelper(
    private val searchDelegate: LibrarySearchPresenter
) {
    /**
     * Starts as a no-op and is replaced on each non-blank fetch, so only the latest caller is
     * answered.
     */
    private var callback: (List<String>) -> Unit = {}

    private var searchText: String? = null
    private var isFetching = false

    private val scope = MainScope()
    private var fetchJob: Job? = null

    private var service: SuggestionRequest? = null

    /**
     * One map is shared across fetches; each fetch overwrites its "key" entry in place.
     */
    private val requestParams = mutableMapOf<String, Any>(
        "count" to AUTO_SUGGESTION_RESULT_LIMIT,
        "isCrossCluster" to true
    )
    private val autoSuggestionServiceHandler = AutoSuggestionServiceHandler()

    fun fetchSuggestion(
        text: String,
        callback: (List<String>) -> Unit
    ) {
        val trimmedText = text.trim()
        // Blank or whitespace-only text does nothing, leaving any pending fetch and its callback
        // untouched.
        if (trimmedText.isNotEmpty()) {
            if (isFetching) {
                reset()
            }
            this.searchText = trimmedText
            this.callback = callback
            val isOffline = !MstrApplication.getInstance().isNetworkReachable
            // Offline or with global search disabled, the callback fires synchronously with only
            // the typed text, e.g. "  Sales " gives ["sales"].
            if (isOffline || !searchDelegate.isGlobalSearchEnabled()) {
                deliverSuggestions(listOf())
            } else {
                service = SuggestionRequest()
                service!!.apply {
                    this.addQueryParams(
                        requestParams.apply {
                            set("key", trimmedText)
                        }
                    )
                    isEnabled = true
                    setListener(autoSuggestionServiceHandler)
                    executeParallel()
                }
                isFetching = true
                // If no suggestions arrive in time, deliver only the typed text.
                fetchJob = scope.launch {
                    delay(2000)
                    deliverSuggestions(listOf())
                }
            }
        }
    }

    private fun deliverSuggestions(list: List<String>) {
        searchText?.let { searchText ->
            if (searchText.isNotEmpty()) {
                val suggestedText = mutableListOf<String>().apply {
                    add(searchText.lowercase(Locale.getDefault()))
                    // Example: six suggestions are cut to the first four, so the callback gets
                    // five entries counting the typed text.
                    if (list.size > AUTO_SUGGESTION_RESULT_LIMIT) {
                        addAll(list.subList(0, AUTO_SUGGESTION_RESULT_LIMIT))
                    } else {
                        addAll(list)
                    }
                }
                // When reached from the timeout or a response, this runs on the main thread.
                callback(suggestedText)
            }
        }
        // Runs even when searchText is already null, so a late delivery only clears state again.
        reset()
    }

    private fun reset() {
        service?.cancel()
        service = null

        fetchJob?.cancel()
        fetchJob = null

        searchText = null
        isFetching = false
    }

    fun cancel() {
        reset()
        scope.cancel()
    }

    companion object {
        private const val AUTO_SUGGESTION_RESULT_LIMIT = 4
    }

    /**
     * Only success is handled; failure, start, end and progress are ignored, so a failed request
     * is answered by the two-second timeout with just the typed text.
     */
    private inner class AutoSuggestionServiceHandler : RequestListener {
        override fun onRequestFailed(service: BaseRequestTask, e: InfrastructureException) = Unit
        override fun onRequestStart(service: BaseRequestTask) = Unit
        override fun onRequestEnd(service: BaseRequestTask) = Unit
        override fun onRequestProgress(
            service: BaseRequestTask,
            bytesCompleted: Long,
            bytesTotal: Long
        ) = Unit

        override fun onRequestSucceeded(service: BaseRequestTask, result: Any) {
            scope.launch {
                // The identity check drops responses from requests that were reset or replaced by
                // a newer fetch, and isFetching drops those arriving after a delivery.
                if (isFetching && result is List<*> && service === this@SearchSuggestionHelper.service) {
                    fetchJob?.cancel()

                    // Non-string items are skipped, and entries are trimmed and lowercased;
                    // duplicates and the typed text itself are dropped, e.g. typed "sales" with
                    // ["Sales ", "sales", "Q1"] yields ["q1"].
                    val stringList = result.fold(mutableListOf<String>()) { list, each ->
                        if (each is String) {
                            val eachKey = each.trim().lowercase(Locale.getDefault())
                            if (!list.contains(eachKey) && eachKey != searchText?.lowercase(Locale.getDefault())) {
                                list.add(eachKey)
                            }
                        }
                        list
                    }
                    deliverSuggestions(stringList)
                }
            }
        }
    }
}
