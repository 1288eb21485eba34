/*
 * Drives a dossier shown in a web fragment by wiring request interceptors to a shared
 * DossierRepository (pageState) and turning an incoming URL or link into the JSON body for the
 * first page load. The init block registers the handlers before any request can reach
 * dispatchRequest. loadDossier checks authentication and starts the definition preload and
 * bookmark fetch in parallel. It then matches the URL against DossierLink patterns to choose the
 * bookmark, target page key and body for pageState.getInitialPageData. WebView requests pass
 * through interceptRequest, which runs the handler chain and then returns the repository's
 * response.
 */
package com.ralrerix.android.dossier.ui.fragment.cache

import android.text.TextUtils
import android.webkit.WebResourceResponse
import com.google.common.collect.ImmutableMap
import com.ralrerix.android.document.DossierLink as LinkParameter
import com.ralrerix.android.config.Project
import com.ralrerix.android.config.ServerConnection
import com.ralrerix.android.dossier.model.DossierItem
import com.ralrerix.android.dossier.model.DossierLink
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment
import com.ralrerix.android.dossier.ui.fragment.interceptor.CpkInterceptor
import com.ralrerix.android.dossier.ui.fragment.interceptor.DossierExecutingInterceptor
import com.ralrerix.android.dossier.ui.fragment.interceptor.DossierFetchBookmarkInterceptor
import com.ralrerix.android.dossier.ui.fragment.interceptor.DossierInitialPageDataInterceptor
import com.ralrerix.android.dossier.ui.fragment.interceptor.DossierPersonalViewInterceptor
import com.ralrerix.android.dossier.ui.fragment.interceptor.InstanceRequestInterceptor
import com.ralrerix.android.dossier.ui.fragment.interceptor.MidInterceptor
import com.ralrerix.android.dossier.ui.fragment.interceptor.DossierPageDataInterceptor
import com.ralrerix.android.dossier.ui.fragment.interceptor.PageStateInterceptor
import com.ralrerix.android.dossier.ui.fragment.interceptor.DossierPromptManipulationInterceptor
import com.ralrerix.android.dossier.ui.fragment.interceptor.RequestHandler
import com.ralrerix.android.dossier.ui.fragment.interceptor.RequestInfo
import com.ralrerix.android.infrastructure.LoginManager
import com.ralrerix.android.utils.logging.MstrLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.regex.Matcher

/**
 * pageState is built from project and dossierInfo, and every interceptor built here shares it, so
 * state written by one handler is visible to the others and to the load path.
 */
class DossierViewModel(
    val project: Project,
    val dossierInfo: DossierItem,
    val fragment: DossierWebFragment
) {
    /**
     * First-match chain: dispatchRequest stops at the first handler here whose handle returns
     * true.
     */
    private val requestHandlers: MutableList<RequestHandler> = mutableListOf()
    /**
     * Every handler in this list runs on each request, before the first-match chain and whatever
     * that chain does.
     */
    private val initialRequestHandlers: MutableList<RequestHandler> = mutableListOf()
    val pageState: DossierRepository = DossierRepository(project, dossierInfo)
    val tracker: PageTracker = fragment.tracker
    /**
     * Starts as an empty array and is replaced only by fetchBookmarkInfos when the repository
     * returns a non-empty result.
     */
    var bookmarkInfos: JSONArray = JSONArray()
        private set

    private val sessionClient = LoginManager.getInstance().sessionRegistry

    init {
        initRequestHandlers()
    }

    /**
     * Both lists are only appended to, so calling this again after init adds a second copy of each
     * handler.
     */
    @Synchronized
    fun initRequestHandlers() {
        initialRequestHandlers.add(MidInterceptor(pageState))
        // Insertion order is precedence: for a request that several handlers accept, only the
        // earliest one gets onHandled.
        requestHandlers.apply {
            add(CpkInterceptor(pageState))
            add(PageStateInterceptor(pageState))
            add(InstanceRequestInterceptor(pageState))
            add(DossierExecutingInterceptor(pageState))
            add(DossierPromptManipulationInterceptor(this@DossierViewModel))
            add(DossierPersonalViewInterceptor(pageState))
            add(DossierPageDataInterceptor(pageState))
            add(DossierInitialPageDataInterceptor(this@DossierViewModel))
            add(DossierFetchBookmarkInterceptor(this@DossierViewModel))
        }
    }

    /**
     * Only asks the fragment to show its loading state; no repository state is touched.
     */
    fun reloadFragment() {
        this.fragment.showLoading()
    }

    fun resetPageState() {
        pageState.clearResponseChannels()
    }

    /**
     * Asks the session registry for auth headers for this server; returns true only when the
     * returned map is non-null and holds the auth token key.
     */
    fun isAuthenticated(serverSettings: ServerConnection): Boolean {
        val invocationContext = ImmutableMap.of<String, Any>("server", serverSettings)
        val result = sessionClient.acquireAuthToken(invocationContext)
        return result != null && result.containsKey("X-MSTR-AuthToken")
    }

    fun loadDossier(
        url: String?,
        parameter: LinkParameter?,
        pageKey: String?,
        sharedBookmarkIds: MutableList<String>?
    ) {
        // A null or empty URL returns at once, without logging or starting any coroutine.
        if (url.isNullOrEmpty()) return

        MstrLog.fineWithTag("DVM", "start load dossier")
        // The work runs on the main dispatcher, and each coroutine here uses the same exception
        // handler, so a thrown JSON or parse error ends that coroutine only.
        GlobalScope.launch(getExceptionHandler()) {
            withContext(Dispatchers.Main) {
                val serverSettings = project.server
                // Without an auth token nothing is loaded, not even the preload or the bookmark
                // fetch.
                if (!isAuthenticated(serverSettings)) return@withContext
                // These two children run alongside the body building below, and withContext waits
                // for them before it completes.
                launch(getExceptionHandler()) {
                    pageState.preloadDossierDefinition()
                }
                launch(getExceptionHandler()) {
                    fetchBookmarkInfos()
                }
                // Only the app-URL branch changes the bookmark; every other branch keeps the
                // repository's current one.
                var bookmark = pageState.currentBookmark
                var targetPageKey = pageKey
                val bookmarkMatcher = DossierLink.bookmarksPattern.matcher(url)
                val commentMatcher = DossierLink.commentPattern.matcher(url)
                val filtersMatcher = DossierLink.filtersPattern.matcher(url)
                val dossierURLMatcher = DossierLink.appPattern.matcher(url)

                // Branch order decides the body: a non-null link parameter wins even if the URL
                // also matches a bookmark, comment, filter or app pattern.
                val jsonBody = if (parameter != null) {
                    val linkJson = buildLinkJson(url, parameter, targetPageKey)
                    // When pageKey is non-empty, buildLinkJson puts it inside linkingInfo, so the
                    // separate key is dropped to avoid sending it twice; with pageKey "" nothing
                    // is added and the key passes through unchanged.
                    targetPageKey = if (linkJson.contains("targetPageKey")) null else targetPageKey
                    linkJson
                } else if (bookmarkMatcher.matches()) {
                    val ids = buildBookmarkIdsJson(sharedBookmarkIds)
                    // Shared bookmark loads never target a specific page.
                    targetPageKey = null
                    ids
                } else if (commentMatcher.matches()) {
                    // The comment URL's second group overrides the caller's page key when present;
                    // the body stays empty.
                    targetPageKey = commentMatcher.group(2) ?: targetPageKey
                    ""
                } else if (filtersMatcher.matches()) {
                    // An unknown chapter name abandons the whole load. pageState.getInitialPageData is not
                    // called.
                    val filtersPayload = buildChapterFiltersJson(filtersMatcher) ?: return@withContext
                    filtersPayload
                } else if (dossierURLMatcher.matches()) {
                    // Group 5 is the bookmark id, and the same group also feeds
                    // buildBookmarkInfoJson.
                    bookmark = dossierURLMatcher.group(5) ?: pageState.currentBookmark
                    buildBookmarkInfoJson(dossierURLMatcher)
                } else {
                    ""
                }

                // Reached on every path except a failed auth check or an unknown chapter name;
                // jsonBody may be an empty string here.
                pageState.getInitialPageData(
                    bookmark,
                    targetPageKey,
                    jsonBody
                )

            }
        }
    }

    /**
     * Returns null only when the URL names a chapter the repository cannot resolve; with no
     * chapter group, the body simply has no currentChapterKey.
     */
    private fun buildChapterFiltersJson(matcher: java.util.regex.Matcher): String? {
        val jsonObject = JSONObject()
        val chapterName = matcher.group(2)
        if (chapterName != null) {
            val chapterKey = pageState.findChapterKey(chapterName) ?: return null
            jsonObject.put("currentChapterKey", chapterKey)
        }

        // Group 3 is URL-decoded and must then parse as a JSON array; a JSONException is not
        // caught here and ends the load coroutine. Unlike the other builders, persistViewState is
        // always true here.
        val filters = URLDecoder.decode(matcher.group(3), "UTF-8")
        val filterJsonArray = JSONArray(filters)
        jsonObject.put("filters", filterJsonArray)
        jsonObject.put("persistViewState", true)
        return jsonObject.toString()
    }

    /**
     * A null or empty result leaves the previous bookmarkInfos in place.
     */
    suspend fun fetchBookmarkInfos() {
        pageState.getBookmarkInfos()?.let {
            if (it.isNotEmpty()) bookmarkInfos = JSONArray(it)
        }
    }

    /**
     * For example, with MidInterceptor accepting and CpkInterceptor accepting, both get onHandled
     * and no later chain handler is consulted.
     */
    fun dispatchRequest(requestWrapper: RequestInfo) {
        for (handler in initialRequestHandlers) {
            if (handler.handle(requestWrapper)) {
                handler.onHandled(requestWrapper)
            }
        }
        loop@ for (handler in requestHandlers) {
            if (handler.handle(requestWrapper)) {
                handler.onHandled(requestWrapper)
                break@loop
            }
        }
    }

    fun refreshDossier() {
        fragment.scheduleBookmarkRefresh()
    }

    /**
     * The linkingInfo value comes from the link parameters when present; otherwise it is built
     * from the message id, the prompt answers and the selector mode. For example, selectorMode 3
     * becomes "3" and selectorMode 0 becomes "NONE".
     */
    fun buildLinkJson(
        url: String,
        link: LinkParameter?,
        pageKey: String?
    ): String {
        val jsonObjectOut = JSONObject()
        if (link != null) {
            val params = link.linkParams
            var linkingInfoStr: String? = params?.get("linkingInfo")
            if (TextUtils.isEmpty(linkingInfoStr)) {
                val jsonObject = JSONObject()
                jsonObject.putOpt("sourceInstanceId", link.messageID)
                if (!link.linkAnswers.isNullOrEmpty()) {
                    jsonObject.putOpt("promptsAnswers", link.linkAnswers)
                }
                jsonObject.putOpt(
                    "selectorMode",
                    if (link.selectorMode != 0) "" + link.selectorMode else "NONE"
                )
                linkingInfoStr = jsonObject.toString()
            }
            if (!TextUtils.isEmpty(linkingInfoStr)) {
                // A linkingInfo string taken from the parameters must be a valid JSON object, or
                // this constructor throws out of the method.
                val jsonObject = JSONObject(linkingInfoStr!!)
                if (!TextUtils.isEmpty(pageKey)) {
                    jsonObject.put("targetPageKey", PageCache.stripSuffix(pageKey!!))
                }
                jsonObjectOut.put("linkingInfo", jsonObject)
            }
            // The "dossier.filters" parameter takes precedence over "filters". Malformed filter
            // JSON is printed and skipped, so the body just lacks filters.
            var filterJson: String? = link.linkParams?.get("dossier.filters")
            if (filterJson == null) {
                filterJson = link.linkParams?.get("filters")
            }
            if (filterJson != null) {
                val error = filterJson.length
                try {
                    val filterJsonArray = JSONArray(filterJson)
                    jsonObjectOut.put("filters", filterJsonArray)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Added even when link is null, giving a body that holds only persistViewState.
        jsonObjectOut.put("persistViewState", pageState.needsRefresh)
        return jsonObjectOut.toString()
    }


    /**
     * A null or empty id list yields a body with only persistViewState.
     */
    private fun buildBookmarkIdsJson(sharedBookmarkIds: MutableList<String>?): String {
        val jsonObject = JSONObject()
        jsonObject.put("persistViewState", pageState.needsRefresh)
        if (sharedBookmarkIds != null) {
            val ids = JSONArray(sharedBookmarkIds)
            if (ids.length() > 0) {
                jsonObject.put("bookmarkIds", ids)
            }
        }
        return jsonObject.toString()
    }

    fun buildBookmarkInfoJson(matcher: java.util.regex.Matcher): String {
        val jsonObject = JSONObject()
        jsonObject.put("persistViewState", pageState.needsRefresh)
        // The getter is read but its result does not decide anything here.
        dossierInfo.isUseAsHomeScreen
        // The bookmarkInfo object is added only when the URL carries group 5.
        val bookmarkId = matcher.group(5)
        if (bookmarkId != null) {
            val bookmarkInfo = JSONObject()
            bookmarkInfo.put("id", bookmarkId)
            // resetManipulation is true only for the one fixed id compared here.
            bookmarkInfo.put("resetManipulation", bookmarkId == "00000000000000000000000000000000")
            jsonObject.put("bookmarkInfo", bookmarkInfo)
        }
        dossierInfo.isUseAsHomeScreen
        return jsonObject.toString()
    }

    /**
     * Page changes also run on the main dispatcher in the global scope, so they are not cancelled
     * with the fragment.
     */
    fun changePage(pageKey: String) {
        GlobalScope.launch(getExceptionHandler()) {
            withContext(Dispatchers.Main) {
                pageState.changePageAndLoad(pageKey)
            }
        }
    }

    /**
     * The handlers only act on the request. The response returned always comes from
     * DossierRepository.interceptRequest, which runs after all handlers.
     */
    fun interceptRequest(requestWrapper: RequestInfo): WebResourceResponse? {
        dispatchRequest(requestWrapper)
        return DossierRepository.interceptRequest(requestWrapper)
    }

    /**
     * Readiness is whatever the repository reports when comparing its target with the shortcut.
     */
    fun isPageStateReady(): Boolean {
        return pageState.isTargetDifferentFromShortcut()
    }

}
