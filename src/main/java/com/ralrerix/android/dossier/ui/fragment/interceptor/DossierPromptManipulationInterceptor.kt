/*
 * Watches prompt requests in two steps: handle picks a mode from the URL prefix, and onHandled
 * attaches a response callback for that mode. For a rePrompt response the callback stores the
 * returned message id. For a promptsAnswers response it resets the page state and reloads.
 */
package com.ralrerix.android.dossier.ui.fragment.interceptor

import com.ralrerix.android.dossier.ui.fragment.cache.CappedCachingStream
import com.ralrerix.android.dossier.ui.fragment.cache.DossierViewModel
import com.ralrerix.android.dossier.ui.fragment.xwalkview.dossierDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class DossierPromptManipulationInterceptor(val viewModel: DossierViewModel) : RequestHandler() {

    /**
     * Set by handle and read by the next onHandled, so both must run in that order. With 0,
     * no listener is added.
     */
    private var mode: Int = 0

    override fun handle(request: RequestInfo): Boolean {
        val url = request.url
        return when {
            // Prefix matching, so any URL beginning with these words is claimed; a URL with
            // neither prefix returns false and leaves mode as it was.
            url.startsWith("rePrompt") -> {
                mode = rePromptMode
                true
            }
            url.startsWith("promptsAnswers") -> {
                mode = promptAnswersMode
                true
            }
            else -> false
        }
    }

    override fun onHandled(request: RequestInfo) {
        if (mode == rePromptMode) {
            // The response body is read as text and parsed as one JSON object.
            request.setHandler { response ->
                if (response is CappedCachingStream) {
                    val json = response.buffer.toString()

                    // Malformed JSON is only logged, leaving messageId unchanged.
                    try {
                        JSONObject(json).let {
                            // messageId is overwritten only when the response actually carries a
                            // mid key.
                            if (it.has("mid")) {
                                val mid = it.optString("mid")
                                viewModel.pageState.messageId = mid
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        } else if (mode == promptAnswersMode) {
            request.setHandler { response ->
                if (response is CappedCachingStream) {
                    // These updates run later on dossierDispatcher, so they can finish after the
                    // fragment reload below has already started.
                    GlobalScope.launch(dossierDispatcher) {
                        viewModel.pageState.messageStatus = 1
                        viewModel.pageState.updateCurrentBookmark("")
                        viewModel.pageState.reloadCurrentPage()
                    }
                }

                // Runs for every response, cached or not, unlike the dispatcher block above.
                viewModel.reloadFragment()
                viewModel.fragment.pageState = 1
            }
        }
    }

    companion object {
        /**
         * Distinct non-zero values, so neither can be confused with the initial mode of 0.
         */
        private var rePromptMode = 1
        private var promptAnswersMode = 2
    }
}
