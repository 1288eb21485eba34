/*
 * Watches PUT requests that save a dossier instance's page state, and adjusts the repository cache
 * from the request body. A chapter field turns caching on. The widget actions are checked against
 * a fixed list of allowed acts with regex rules for their sub-actions. If any action is not
 * allowed and the network is reachable, the cached instance page and any panel named by the
 * actions are invalidated. When offline, attachToDossierActivity is called instead.
 */
package com.ralrerix.android.dossier.ui.fragment.interceptor

import android.text.TextUtils
import com.google.common.collect.ImmutableMap
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.dossier.model.DossierLink
import com.ralrerix.android.dossier.ui.fragment.cache.DossierRepository
import org.json.JSONArray
import org.json.JSONObject

class PageStateInterceptor(private val repository: DossierRepository) : RequestHandler() {
    override fun handle(request: RequestInfo): Boolean {
        val jsonObject = request.jsonBody
        // All three conditions must hold: a PUT method, an instance URL, and a pageState key in
        // the body.
        return "PUT".equals(
            request.request.method,
            ignoreCase = true
        ) && DossierLink.instancePattern.matcher(request.url).matches() && jsonObject.has(
            "pageState"
        )
    }

    override fun onHandled(request: RequestInfo) {
        val jsonObject: JSONObject = request.jsonBody
        val hasChapter = jsonObject.has("chapter")
        // Any chapter field turns caching on, whether or not anything is invalidated afterwards.
        if (hasChapter) {
            repository.cacheEnabled = true
        }

        val pageStateJsonObject = jsonObject.optJSONObject("pageState")
        val widgetJsonObject =
            if (pageStateJsonObject != null) pageStateJsonObject.optJSONObject("widgetState") else null
        // The cache is touched only when at least one action is not allowed; with no widgetState
        // or no actions array, nothing more happens.
        if (hasDisallowedAction(widgetJsonObject)) {
            val mstrApplication: MstrApplication = MstrApplication.getInstance()
            // When offline, cached pages are kept and attachToDossierActivity is called instead of
            // invalidating.
            if (!mstrApplication.isNetworkReachable) {
                attachToDossierActivity()
            } else {
                val matcher = DossierLink.instancePattern.matcher(request.url)
                if (matcher.matches()) {
                    // Group 6 of the instance pattern serves as the page key; a null or empty
                    // group skips this invalidation.
                    val instanceId = matcher.group(6)
                    if (!instanceId.isNullOrEmpty()) {
                        repository.invalidatePage(instanceId)
                    }
                }

                // Both the instance page and the panel named by the actions can be invalidated in
                // the same call.
                val panelKey = findPanelKey(widgetJsonObject)
                if (!panelKey.isNullOrEmpty()) {
                    repository.invalidatePage(panelKey)
                }
            }
        }
    }

    /**
     * Returns the key from the first setCurrentPanel (unitKey) or setCurrentLayout (panelUnitKey)
     * action, and ignores any later matches. An empty string means no panel key was found, which
     * includes a matching action that lacks the field, because optString then returns an empty
     * string.
     */
    private fun findPanelKey(widgetState: JSONObject?): String {
        val actionsArray = widgetState?.optJSONArray("actions")
        actionsArray?.let {
            for (index in 0 until it.length()) {
                val action = it.optJSONObject(index).optString("act")
                if (TextUtils.equals(action, "setCurrentPanel")) {
                    return it.optJSONObject(index).optString("unitKey")
                } else if (TextUtils.equals(action, "setCurrentLayout")) {
                    return it.optJSONObject(index).optString("panelUnitKey")
                }
            }
        }
        return ""
    }

    companion object {
        /**
         * Arguments come in key/value pairs: setProperty and format accept any sub-action, while
         * updateTemplate accepts only sub-actions whose act contains setOutlineExpanding.
         */
        private val actionPatterns: ImmutableMap<String, String> =
            ImmutableMap.of(
                "setProperty",
                ".*",
                "updateTemplate",
                "setOutlineExpanding",
                "format",
                ".*"
            )

        fun hasDisallowedAction(widgetState: JSONObject?): Boolean {
            if (widgetState != null) {
                val actions = widgetState.optJSONArray("actions")
                if (actions != null) {
                    var disallow = false
                    var i = 0
                    // Stops at the first action that fails allActionsAllowed, so a single failing
                    // action makes the result true.
                    while (i < actions.length() && !disallow) {
                        val action = actions.optJSONObject(i)
                        disallow = !allActionsAllowed(action)
                        ++i
                    }

                    return disallow
                }
            }

            return false
        }

        /**
         * An empty act, or one missing from actionPatterns, fails at once. For a known act, each
         * non-empty sub-action act is checked with containsMatchIn, which is a partial match. For
         * example, updateTemplate with a setOutlineExpanding sub-action passes, but one with a
         * sort sub-action fails. A known act with no sub-actions array passes.
         */
        private fun allActionsAllowed(action: JSONObject): Boolean {
            val act = action.optString("act")
            if (!TextUtils.isEmpty(act) && actionPatterns.containsKey(act)) {
                val actionPattern = PageStateInterceptor.actionPatterns[act]
                val actions: JSONArray? = action.optJSONArray("actions")
                if (actions != null && actionPattern != null) {
                    val length = actions.length()
                    for (i in 0 until length) {
                        val subAction = actions.optJSONObject(i).optString("act")
                        if (!TextUtils.isEmpty(subAction) && !actionPattern.toRegex()
                                .containsMatchIn(subAction)
                        ) {
                            return false
                        }
                    }
                }

                return true
            } else {
                return false
            }
        }
    }
}
