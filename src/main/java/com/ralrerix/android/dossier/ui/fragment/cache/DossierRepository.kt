/*
 * Fetches dossier data from the server, tracks the message ID, bookmark and current page of one
 * dossier, and hands responses it has fetched ahead of time to the WebView request interceptor
 * through keyed channels. The load methods (getInitialPageData, changePageAndLoad,
 * reloadCurrentPage and the preload helpers) first register a channel under a request key, then
 * send a response or null into it. interceptRequest, running on the WebView's request thread,
 * blocks on the channel for its page path, then serves from the cache entry, saving a fresh or
 * network response into it first. responseChannels and toggleStates are shared by every repository
 * in the process, while page, bookmark, message and shortcut state belong to each instance and are
 * changed by many methods. A channel must exist before the interceptor asks for its key, or the
 * interceptor does not wait and goes to the network or cache instead.
 */
package com.ralrerix.android.dossier.ui.fragment.cache

import android.os.SystemClock
import android.text.TextUtils
import android.webkit.WebResourceResponse
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.request.BaseRequestTask
import com.ralrerix.android.request.JsonArrayRequest
import com.ralrerix.android.request.BookmarkStateTask
import com.ralrerix.android.request.BookmarkedDossierRequest
import com.ralrerix.android.request.CurrentBookmarkRequest
import com.ralrerix.android.common.request.DossierDefinitionRequest
import com.ralrerix.android.request.DossierInstanceRequest
import com.ralrerix.android.request.ModelRequestTask
import com.ralrerix.android.request.RequestTask
import com.ralrerix.android.request.SessionCheckTask
import com.ralrerix.android.request.ShortcutOwnerTask
import com.ralrerix.android.cache.SettingsManager
import com.ralrerix.android.cache.SelectedDossierState
import com.ralrerix.android.config.Project
import com.ralrerix.android.dossier.model.Dossier
import com.ralrerix.android.dossier.model.DossierItem
import com.ralrerix.android.dossier.ui.fragment.interceptor.RequestInfo
import com.ralrerix.android.dossier.ui.fragment.cache2.DossierCacheStatistics
import com.ralrerix.android.dossier.ui.fragment.cache2.CachedResponseHandler
import com.ralrerix.android.utils.FileUtils
import com.ralrerix.android.utils.logging.MstrLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages remote requests, messageId/bookmark tracking, and cache coordination.
 */
open class DossierRepository(
    private val project: Project,
    val dossierInfo: DossierItem
) {
    /**
     * State here is shared by all repositories: a channel registered by one instance can be
     * consumed by a request intercepted for another.
     */
    companion object {
        private var logTag = "DossierRepo"
        /**
         * Keyed by request key or page path; each key is read at most once by receiveResponse,
         * which then drops it from the map.
         */
        val responseChannels: MutableMap<String, Channel<Response?>> = ConcurrentHashMap()
        /**
         * Keyed by buildCacheKey(targetID, messageId); an entry is created or updated every time
         * messageId is assigned.
         */
        @JvmStatic val toggleStates: MutableMap<String, ToggleState> = ConcurrentHashMap()
        /**
         * Used for both paths: executeRequest calls process() for the repository's own requests,
         * and interceptRequest calls intercept() when no channel response arrived.
         */
        @JvmField
        var requestExecutor = CachedResponseHandler()

        /**
         * Returns null at once when no channel is registered for the key; otherwise blocks the
         * calling thread until a producer sends a value, which may itself be null.
         */
        private fun receiveResponse(key: String?): Response? {
            var response: Response? = null
            if (key != null && responseChannels.containsKey(key)) {
                val channel = responseChannels[key]
                MstrLog.fineWithTag(logTag, "start call receive $key from channel")
                runBlocking { response = channel?.receive() }
                MstrLog.fineWithTag(logTag, "end call receive $key from channel")
                // Only the map entry is removed, and the channel is not closed, so a later request
                // with the same key finds no channel and does not wait.
                responseChannels.remove(key)
            }
            return response
        }

        /**
         * A key ending in "_A" gets an empty JSON answer, and any other key gets the offline
         * failure; for example, "x_A" gets an empty JSON answer and "x_B" gets the failure.
         */
        private fun buildFallbackResponse(key: String): WebResourceResponse = if (key.endsWith("_A")) CacheRequests.emptyJsonResponse() else CacheRequests.offlineFailure()

        /**
         * Joins both parts with an underscore, so ("t1", "m2") gives "t1_m2"; if either part is
         * null or empty, the result is "", not a partial key.
         */
        @JvmStatic fun buildCacheKey(a: String?, b: String?): String = if (a.isNullOrEmpty() || b.isNullOrEmpty()) "" else "${a}_$b"

        /**
         * With a buffer of 2, the producer's first two sends complete even if no one is receiving
         * yet. A channel already registered under the same key is replaced and can no longer be
         * reached through the map.
         */
        fun createChannel(key: String): Channel<Response?> {
            val channel = Channel<Response?>(2)
            responseChannels[key] = channel
            return channel
        }

        /**
         * Decides in order: a 2xx preloaded answer wins. Otherwise the channel response for the
         * page path is taken, and if a cache entry matches and is invalid or unusable, the channel
         * or network response is saved into it. A non-2xx response is passed through without
         * caching. With no response at all, the fallback is returned when the network is reachable
         * or the entry is invalid. Offline with a valid but unusable entry, the stored content is
         * still served.
         */
        @JvmStatic
        fun interceptRequest(requestWrapper: RequestInfo): WebResourceResponse? {
            val url = requestWrapper.getUrl().toString()
            val preloaded = preloadResponse(requestWrapper)
            // Only 200–299 short-circuits; any other preloaded status is ignored and the normal
            // path runs.
            if (preloaded != null && preloaded.statusCode >= 200 && preloaded.statusCode < 300) {
                return preloaded
            }
            try {
                val key = requestWrapper.getPagePath()
                MstrLog.fineWithTag(logTag, "request key=$key")
                // May block until the load method that registered this key sends its result.
                var response = receiveResponse(key)
                val entry = ResourceTypes.findEntry(requestWrapper)
                if (entry != null) {
                    if (!entry.isValid || !entry.isUsable) {
                        MstrLog.fineWithTag(logTag, "start call okhttp: $url")
                        if (response == null) {
                            // The network is called only when the load method sent nothing or
                            // null.
                            response = requestExecutor.intercept(requestWrapper)
                        }
                        if (response != null) {
                            if (!response.isSuccessful) {
                                return CachedResponseHandler.toWebResourceResponse(response)
                            }
                            // Only successful responses reach the cache entry.
                            entry.saveNetworkResponse(response)
                        } else if (MstrApplication.getInstance().isNetworkReachable || !entry.isValid) {
                            MstrLog.warningWithTag(logTag, "call okhttp failed, request skipped, url=$url")
                            return buildFallbackResponse(key)
                        }
                    } else {
                        // The cached entry is already fresh, so the prefetched response is
                        // released unread.
                        response?.close()
                    }
                    val result = entry.buildResponse()
                    if (result != null && requestWrapper.getHandler() != null) {
                        // When the request carries a handler, the body is wrapped in
                        // CappedCachingStream with the URL, the value 100 and that handler.
                        result.data = CappedCachingStream(url, result.data, 100, requestWrapper.getHandler())
                    }
                    return result
                }
                // No cache entry matches this request, so any channel response is released.
                response?.close()
            } catch (e: Exception) {
                MstrLog.ignoreThrowable(e)
            }
            MstrLog.fineWithTag(logTag, "request skipped, url=$url")
            // Reached when no entry matched or any step above threw.
            return CacheRequests.offlineFailure()
        }

        /**
         * Each server from the request's session has its own preloader.
         */
        private fun preloadResponse(requestWrapper: RequestInfo): WebResourceResponse? {
            val settings = requestWrapper.session
            val preloader = ResourcePreloader.getInstance(settings.server)
            return preloader.interceptRequest(requestWrapper)
        }
    }

    /**
     * Each runBlocking(dispatcher) blocks the caller and runs the block on this one thread, so
     * such blocks from one repository run one at a time; getMessageID's second emptiness check
     * relies on this.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    val cacheStore: PageCache = ResourceTypes.getCache(project)
    /**
     * Empty means no page is chosen yet; updateCacheInfo expects a key made of two parts joined by
     * "--".
     */
    var currentPageKey: String = ""
    var currentBookmark: String = ""
        private set
    var previousMessageId: String = ""
    /**
     * Each assignment keeps the old value in previousMessageId and stores needsRefresh, as it is
     * at that moment, into the toggle state for the new target/message key.
     */
    var messageId: String = ""
        set(value) {
            previousMessageId = field
            field = value
            SelectedDossierState.setNameFor(dossierInfo, value)
            val cacheKey = buildCacheKey(dossierInfo.targetID, value)
            val state: ToggleState?
            if (!toggleStates.containsKey(cacheKey)) {
                state = ToggleState()
                toggleStates[cacheKey] = state
            } else {
                state = toggleStates[cacheKey]
            }
            state?.enabled = needsRefresh
        }
    var messageStatus: Int = 0
    /**
     * Read by canSkipLoad, requestMessageId and the cache-clearing logic; when true, stored TOC
     * and page cache are rebuilt rather than reused.
     */
    var needsRefresh: Boolean = true
    var ready: Boolean = false
    /**
     * One-shot flag: getCacheInfosIfNeeded clears it before loading cache infos, so only the first
     * call after it is set does the work.
     */
    var cacheEnabled: Boolean = false
    /**
     * Stored shortcut TOC, loaded lazily by loadShortcutToc; stays null while no valid TOC file
     * exists, which turns saveShortcut and saveShortcutId into no-ops.
     */
    private var tocJson: JSONObject? = null
    /**
     * Used only as the label for download and hit statistics.
     */
    private val dossierName: String = dossierInfo.getName() ?: dossierInfo.targetID
    val targetId: String = dossierInfo.targetID
    /**
     * Compared with targetId by isTargetDifferentFromShortcut to choose between the shortcut path
     * and the direct-target path; server answers may replace it.
     */
    private var shortcutId: String? = dossierInfo.objectID
    /**
     * Page requested while the message was not ready; reloadCurrentPage passes it on, and a
     * successful page switch in selectPage clears it.
     */
    private var pendingKey: String? = null

    /**
     * Null or empty keys count as "not different"; otherwise keys are compared after
     * PageCache.stripSuffix, so two keys differing only in what stripSuffix removes are treated as
     * the same page.
     */
    private fun isPageKeyDifferent(key: String?): Boolean = !key.isNullOrEmpty() && PageCache.stripSuffix(key) != PageCache.stripSuffix(currentPageKey)

    /**
     * One TOC file per target, independent of bookmark and message.
     */
    private fun getShortcutCacheKey(): String {
        return PageCache.join(targetId, "00000000000000000000000000000000", "shortcut_toc")
    }

    /**
     * Reads the file only once per repository; afterwards the in-memory tocJson is authoritative
     * and is written back by saveShortcutToc.
     */
    private fun loadShortcutToc() {
        if (tocJson == null) {
            val cacheKey = getShortcutCacheKey()
            val tocEntry = cacheStore.openCacheFile(cacheKey)
            if (tocEntry.isValid) {
                tocJson = JSONObject(FileUtils.readStreamToString(tocEntry.getReader(1)))
            }
        }
    }

    /**
     * Fetches the current page, stores it under the page cache key for the current bookmark and
     * refreshes the page record; a null response is passed to saveResponse unchanged.
     */
    private fun cachePageResponse() {
        val response: Response? = getPageDataFromServer(currentPageKey)
        val key = cacheKeyForPage(currentPageKey)
        val cacheFile = cacheStore.openCacheFile(key)
        cacheFile.saveResponse(response)
        cacheStore.refreshPage(targetId, currentPageKey)
    }

    /**
     * Callers invoke this only after checking that tocJson is not null.
     */
    private fun saveShortcutToc() {
        cacheStore.openCacheFile(getShortcutCacheKey()).writeText(1, tocJson.toString())
    }

    /**
     * Removes the page from the online cache info. If a prefetched response is still queued for
     * it, the channel is unregistered and drained in the background so the response body gets
     * closed.
     */
    fun invalidatePage(pageKey: String) {
        cacheStore.getOnlineCacheInfo().removePage(targetId, currentBookmark, pageKey)
        val cacheKey = cacheKeyForPage(pageKey)
        if (cacheKey != null && responseChannels.containsKey(cacheKey)) {
            val oldChannel = responseChannels[cacheKey]
            responseChannels.remove(cacheKey)
            // drain the pending response so its body gets released
            CoroutineScope(Dispatchers.IO).launch(getExceptionHandler()) {
                oldChannel?.receive()?.close()
            }
        }
    }

    fun isPageCached(key: String): Boolean = cacheStore.isPageCached(targetId, currentBookmark, key)

    /**
     * Polls the session with 202 retries; the answer itself is discarded.
     */
    open fun requestSession() {
        handle202Response(SessionCheckTask(targetId, messageId))
    }

    /**
     * False only when the repository is ready and no refresh is needed; several load paths delete
     * the cached page and go to the server in that case.
     */
    fun canSkipLoad(): Boolean = needsRefresh || !ready

    /** Repeats the request while the server answers 202, until the configured timeout. */
    private fun handle202Response(service: BaseRequestTask): Response? {
        // The timeout setting is in seconds; for example, a value of 30 gives a deadline 30000 ms
        // after the first try.
        val settings = SettingsManager.getInstance()
        val timeout = settings.getLogTimeout() * 1000L
        val deadline = System.currentTimeMillis() + timeout
        // Sleep between tries grows 40, 80, 160, 320, 640 ms and then stays at 640, because
        // doubling stops once the delay reaches 500 or more.
        var delay = 40L
        while (true) {
            var response: Response? = null
            runBlocking(dispatcher) {
                response = executeRequest(service)
            }
            val current = response
            // A null response or any code other than 202 ends the loop at once, so errors are
            // returned rather than retried.
            if (current == null || current.code() != 202) {
                return response
            }
            current.close()
            SystemClock.sleep(delay)
            if (delay < 500) {
                delay *= 2
            }
            // Checked after sleeping, so at least one retry happens even with a zero timeout; on
            // expiry the result is null.
            if (System.currentTimeMillis() >= deadline) {
                return null
            }
        }
    }

    /** A chapter key resolves to the key of its first page; anything else is returned as is. */
    private fun resolvePageKey(key: String?): String? {
        // Chapters are searched in order, and a chapter match returns its first page, which
        // requires the chapter to have at least one page.
        for (chapter in dossierInfo.getChapters()) {
            if (key == chapter.chapterKey) {
                return chapter.pages[0].id
            }
            for (page in chapter.pages) {
                if (key == page.id) {
                    return key
                }
            }
        }
        return key
    }

    /**
     * Writes only when a TOC is stored and the id differs from the saved one. A missing "shortcut"
     * object is created and marked as owned by the current user.
     */
    private fun saveShortcutId(id: String?) {
        if (!id.isNullOrEmpty()) {
            loadShortcutToc()
            val toc = tocJson
            if (toc != null) {
                var shortcut = toc.optJSONObject("shortcut")
                if (id != shortcut?.optString("id")) {
                    if (shortcut == null) {
                        shortcut = JSONObject()
                        shortcut.put("ownedByCurrentUser", true)
                        tocJson?.put("shortcut", shortcut)
                    }
                    shortcut.put("id", id)
                    saveShortcutToc()
                }
            }
        }
    }

    /**
     * Returns null for a dossier opened directly. The channel is registered under the request URL
     * before the call, so the WebView's matching request waits for this response. The body is read
     * with a peek so the response is still readable when the interceptor receives it.
     */
    suspend fun getBookmarkInfos(): String? {
        if (!isTargetDifferentFromShortcut()) {
            return null
        }
        val service = JsonArrayRequest(shortcutId)
        val channel = createChannel(CacheRequests.keyFor(service.buildRequest().url().toString()))
        val response = executeRequest(service)
        val json = readResponse(response, true)
        channel.send(response)
        return json
    }

    /**
     * Registers the definition response for its URL so the WebView's own definition request is
     * answered without a second network call.
     */
    suspend fun preloadDossierDefinition() {
        val service = DossierDefinitionRequest(project.projectId, targetId)
        val key = CacheRequests.keyFor(service.buildRequest().url().toString())
        createChannel(key).send(executeRequest(service))
    }

    /**
     * Offline, the page key comes from the stored cache for the bookmark, or "" when there is
     * none. Online, only the shortcut path queries the server and rebuilds cache info, which also
     * sets the current page key.
     */
    fun getCacheInfos(bookmarkId: String = currentBookmark) {
        if (!MstrApplication.getInstance().isNetworkReachable) {
            val key = cacheStore.getPageKey(targetId, bookmarkId)
            currentPageKey = key ?: ""
            return
        }
        if (isTargetDifferentFromShortcut()) {
            // Reads without peeking, so this response body is consumed here.
            val json = readResponse(requestBookmark(bookmarkId))
            currentPageKey = cacheStore.restoreCacheInfo(targetId, currentBookmark, json)
        }
    }

    open fun requestBookmark(bookmarkId: String): Response? {
        val instancesRequest = BookmarkedDossierRequest(shortcutId, bookmarkId)
        return executeRequest(instancesRequest)
    }

    /**
     * Reads the stored TOC, which must contain "toc" with "chapters" and "cpk" or a JSONException
     * is thrown. applyChapterPages also resets currentPageKey and evicts that page. Returns the
     * key of the chapter listing pageKey; for example, "p2" inside
     * {"key":"c1","page":[{"key":"p1"},{"key":"p2"}]} gives "c1", and an unlisted page gives null.
     */
    fun findChapterKey(pageKey: String): String? {
        val tocText = FileUtils.readStreamToString(cacheStore.openCacheFile(getShortcutCacheKey()).getReader(1))
        val toc = JSONObject(tocText)
        val chapterJson = toc.getJSONObject("toc")
        val chaptersArr = chapterJson.getJSONArray("chapters")
        val key = chapterJson.getString("cpk")
        applyChapterPages(key, chapterJson.optJSONArray("chapters"))
        for (i in 0 until chaptersArr.length()) {
            val child = chaptersArr.get(i) as JSONObject
            val chapterKey = child.getString("key")
            val pageJson = child.getJSONArray("page")
            for (j in 0 until pageJson.length()) {
                val pair = pageJson.get(j) as JSONObject
                if (pageKey == pair.getString("key")) {
                    return chapterKey
                }
            }
        }
        return null
    }

    /**
     * A non-empty body is sent as is; otherwise the request only carries whether the view state
     * should persist, taken from needsRefresh.
     */
    open fun requestMessageId(requestBody: String): Response? {
        val request = BookmarkStateTask()
        request.setSessionKey(targetId)
        if (!TextUtils.isEmpty(requestBody)) {
            request.setRawBody(requestBody)
        } else {
            request.setPersistViewState(needsRefresh)
        }
        return executeRequest(request)
    }

    /**
     * A 404 is closed and reported as null; other failures are returned to the caller, who sends
     * them to the initial-page channel.
     */
    open fun getInitialPageDataFromServer(messageID: String): Response? {
        val stats = DossierCacheStatistics.instance
        stats.recordDownload(dossierName, currentPageKey)
        var response: Response? = null
        runBlocking(dispatcher) {
            response = executeRequest(SessionCheckTask(targetId, messageId))
            val current = response
            if (current != null && !current.isSuccessful && current.code() == 404) {
                current.close()
                response = null
            }
        }
        return response
    }

    /**
     * Offline, a placeholder ID with status 1 is set so the rest of the load can go on from the
     * cache. Once an ID is known, the caller gets a synthetic 201 response built from it instead
     * of the server response. If the request fails or returns no JSON, the ID stays empty and the
     * raw response (possibly null) is returned.
     */
    fun getMessageID(requestBody: String = ""): Response? {
        if (!MstrApplication.getInstance().isNetworkReachable) {
            messageId = "00000000000000000000000000000000"
            messageStatus = 1
        }
        var response: Response? = null
        if (TextUtils.isEmpty(messageId)) {
            MstrLog.fineWithTag(logTag, "start get message ID")
            runBlocking(dispatcher) {
                // Checked again on the single-thread dispatcher, so callers queued behind the
                // first one do not request a second ID.
                if (TextUtils.isEmpty(messageId)) {
                    response = requestMessageId(requestBody)
                    val json = readResponseJSON(response)
                    if (json != null) {
                        messageId = json.optString("mid")
                        messageStatus = json.optInt("status")
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(messageId)) {
            return buildMessageResponse(messageId, messageStatus)
        }
        return response
    }

    /**
     * The key argument is used only for statistics; the request itself is built from
     * currentPageKey, which callers set beforehand.
     */
    open fun getPageDataFromServer(key: String): Response? {
        val stats = DossierCacheStatistics.instance
        stats.recordDownload(dossierName, key)
        MstrLog.fineWithTag(logTag, "start getPageDataFromServer")
        var response: Response? = null
        runBlocking(dispatcher) {
            val task = RequestTask(targetId, messageId, currentPageKey)
            response = executeRequest(task)
        }
        return response
    }

    /**
     * Registers the owner response under its URL for the interceptor, reading it by peek first. On
     * success, the returned shortcut is stored, the bookmark is reset to "", the shortcut ID is
     * switched and cache infos are reloaded for it.
     */
    fun updateShortcutFromServer() {
        val ownerTask = ShortcutOwnerTask(targetId, messageId, true)
        val cacheKey = CacheRequests.keyFor(ownerTask.buildRequest().url().toString())
        val channel = createChannel(cacheKey)
        val ownerResponse = executeRequest(ownerTask)
        val ownerJson = readResponseJSON(ownerResponse, true)
        GlobalScope.launch(getExceptionHandler()) {
            channel.send(ownerResponse)
        }
        ownerJson?.let {
            saveShortcut(it)
            updateCurrentBookmark("")
            shortcutId = it.optString("id")
            getCacheInfos()
        }
    }

    fun isTargetDifferentFromShortcut(): Boolean = targetId != shortcutId

    /**
     * Clears the map for every repository in the process; queued responses are dropped without
     * being closed.
     */
    fun clearResponseChannels() {
        responseChannels.clear()
    }

    /**
     * Acts only when the requested key names another page. Because isPageKeyDifferent rejects
     * null, the resolved key is not null here. On success the page becomes current, its cached
     * copy is evicted and the pending key is cleared.
     */
    private fun selectPage(pageKey: String?) {
        if (isPageKeyDifferent(pageKey)) {
            val resolved = resolvePageKey(pageKey)!!
            // A key the server doesn't know (an error answer) leaves the current page as it is.
            if (changePageRequest(resolved)?.isSuccessful != true) {
                return
            }
            currentPageKey = resolved
            cacheStore.evictPage(targetId, currentBookmark, currentPageKey)
            pendingKey = null
        }
    }

    /**
     * Makes sure a message ID exists first, then sends a model carrying the target page ("cpk"),
     * the message ID ("mid") and the chapter list.
     */
    open fun changePageRequest(pageKey: String): Response? {
        getMessageID()
        MstrLog.fineWithTag(logTag, "start changePageRequest")
        val request = ModelRequestTask()
        val body = JSONObject()
        body.put("cpk", pageKey)
        body.put("mid", messageId)
        body.put("chapters", dossierInfo.getChaptersJson())
        val model = Dossier(targetId)
        model.load(body)
        request.setModel(model)
        var response: Response? = null
        runBlocking(dispatcher) {
            response = executeRequest(request)
        }
        return response
    }

    fun updateCacheInfo() {
        // Only a key that splits into exactly two parts is sent; for example, "a--b" sends "a" and
        // "b", while "a" or "a--b--c" does nothing.
        val pair = currentPageKey.split("--")
        if (pair.size == 2) {
            val cacheRequest = DossierInstanceRequest(targetId, messageId, pair[0], pair[1])
            // Uses the 202 retry loop; a null or unparsable answer is stored as null.
            val jsonObject = readResponseJSON(handle202Response(cacheRequest))
            cacheStore.storePageInfo(targetId, currentBookmark, pair[0], jsonObject)
        }
    }

    /**
     * Returns null for missing, failed, empty or non-JSON responses; b is passed through to
     * readResponse to choose peeking.
     */
    fun readResponseJSON(response: Response?, b: Boolean = false): JSONObject? {
        val str = readResponse(response, b)
        if (!TextUtils.isEmpty(str)) {
            try {
                return JSONObject(str)
            } catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * For target "T", this is "T/manipulation_M", the channel key for the answer to a page change.
     */
    val manipulationKey: String
        get() = "${targetId}${"/manipulation_M"}"

    /**
     * Includes currentBookmark, so the key changes when the bookmark changes.
     */
    fun getIpCacheKey(): String {
        return CacheRequests.joinKey(targetId, "00000000000000000000000000000000", currentBookmark) + "_IP"
    }

    fun updatePageKey(key: String) {
        currentPageKey = key
        // Cache infos are reloaded only on the shortcut path and only when the load is not
        // skipped.
        if (canSkipLoad() && isTargetDifferentFromShortcut()) {
            getCacheInfosIfNeeded(key)
        }
    }

    /**
     * The TOC is fetched only when no chapters are parsed yet or no page is current.
     */
    private fun ensureCacheInfos(b: Boolean) {
        if (dossierInfo.getChaptersJson().length() == 0 || currentPageKey.isEmpty()) {
            fetchToc(b)
        }
    }

    /**
     * The key resolver is told only when the bookmark actually changes.
     */
    fun updateCurrentBookmark(id: String) {
        if (currentBookmark != id) {
            currentBookmark = id
            cacheStore.getKeyResolver().setPhrase(targetId, currentBookmark)
        }
    }

    fun getCacheInfosIfNeeded(pageKey: String, bookmarkId: String = currentBookmark) {
        // After getCacheInfos overwrites currentPageKey, the requested key is restored.
        runBlocking(dispatcher) {
            if (cacheEnabled) {
                cacheEnabled = false
                getCacheInfos(bookmarkId)
                currentPageKey = pageKey
            }
        }
    }

    /**
     * With fromShortcut, the shortcut owner call is tried first; a JSON answer updates the
     * shortcut ID, current page and chapters, and null is returned. Otherwise, or if that call
     * fails, the owner call with TOC is made. Its "toc", plus any SKIPPED_KEYS, is merged into the
     * stored TOC, which is reused only when valid and no refresh is needed. The merged text is
     * written back and returned.
     */
    fun fetchToc(fromShortcut: Boolean): String? {
        if (fromShortcut) {
            val shortcutTask = ShortcutOwnerTask(targetId, messageId, true)
            shortcutTask.setIncludeDefaults(true)
            val json = readResponseJSON(executeRequest(shortcutTask))
            if (json != null) {
                // Missing fields keep the current values.
                shortcutId = json.optString("id", shortcutId)
                currentPageKey = json.optString("currentPageKey", currentPageKey)
                val target = json.optJSONObject("target")
                if (target != null) {
                    applyChapterPages(currentPageKey, target.optJSONArray("chapters"))
                }
                saveShortcut(json)
                return null
            }
        }
        val ownerTask = ShortcutOwnerTask(targetId, messageId, false)
        ownerTask.setIncludeDefaults(true)
        ownerTask.setIncludeTOC(true)
        val json = readResponseJSON(executeRequest(ownerTask))
        if (json != null) {
            if (json.has("shortcut")) {
                val shortcut = json.optJSONObject("shortcut")
                shortcutId = shortcut?.optString("id", shortcutId)
            }
            if (json.has("toc")) {
                val tocEntry = cacheStore.openCacheFile(getShortcutCacheKey())
                val stored = if (tocEntry.isValid && !needsRefresh) {
                    JSONObject(FileUtils.readStreamToString(tocEntry.getReader(1)))
                } else {
                    JSONObject()
                }
                val toc = json.getJSONObject("toc")
                stored.put("toc", toc)
                for (key in PageCache.SKIPPED_KEYS) {
                    if (json.has(key)) {
                        stored.put(key, json.opt(key))
                    }
                }
                applyChapterPages(toc.getString("cpk"), toc.optJSONArray("chapters"))
                val text = stored.toString()
                tocEntry.writeText(1, text)
                return text
            }
        }
        return null
    }

    fun applyProjectSettings(service: BaseRequestTask) {
        service.setServerInfo(project.server)
        service.setProjectInfo(project)
    }

    /**
     * Parses the chapters, then picks the current page: a key containing '-' is used as is, and
     * any other key is looked up with findPage, falling back to the key itself. The chosen page is
     * evicted, and with needsRefresh the whole cache is cleared. Callers should expect
     * currentPageKey to change.
     */
    private fun applyChapterPages(chapterKey: String, pages: JSONArray?) {
        dossierInfo.parseChapters(pages)
        currentPageKey = if (chapterKey.contains('-')) {
            chapterKey
        } else {
            dossierInfo.findPage(chapterKey)?.id ?: chapterKey
        }
        cacheStore.evictPage(targetId, currentBookmark, currentPageKey)
        if (needsRefresh) {
            cacheStore.clearCache()
        }
    }

    /**
     * The current-bookmark entry is removed from json itself before it is stored, so the caller's
     * object is changed; nothing is saved without a stored TOC.
     */
    private fun saveShortcut(json: JSONObject) {
        loadShortcutToc()
        if (tocJson != null) {
            json.remove(CurrentBookmarkRequest.getCurrentBookmarkKey())
            tocJson?.put("shortcut", json)
            saveShortcutToc()
        }
    }

    /**
     * Null for a missing or non-2xx response. With b set, the body is peeked, so the same response
     * can still be sent to a channel and read by the interceptor. Without it the body is consumed.
     * Read errors give null.
     */
    fun readResponse(response: Response?, b: Boolean = false): String? {
        if (response == null || !response.isSuccessful) {
            return null
        }
        return try {
            val body = if (b) response.peekBody(Long.MAX_VALUE) else response.body()
            body?.string()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Registers the instances and initial-page channels before any work, so intercepted requests
     * wait for them. Every path, including the failure path, sends to both channels so no
     * interceptor stays blocked; the buffer of 2 absorbs a second value when a failure follows an
     * earlier send. A null on the initial-page channel lets the interceptor use the cache or
     * network.
     */
    open suspend fun getInitialPageData(
        bookmarkId: String = currentBookmark,
        pageKey: String? = null,
        requestJSON: String = "",
        fromShortcut: Boolean = false
    ) {
        val instanceChannel = createChannel(instancesKey)
        val initialPageChannel = createChannel(getIpCacheKey())
        try {
            if (!isTargetDifferentFromShortcut()) {
                // Opened directly: stored online info for the target is dropped, and the page is
                // chosen again from the server.
                cacheStore.getOnlineCacheInfo().getDossier(targetId)?.clear()
                currentPageKey = ""
            } else {
                saveShortcutId(shortcutId)
            }
            var bookmark = bookmarkId
            var useShortcut = fromShortcut
            // A bookmark list needs a message ID first, because getAppliedBookmark only asks the
            // server when one exists. A non-empty applied bookmark replaces the given one and
            // forces a session check.
            if (requestJSON.isNotEmpty() && requestJSON.contains("bookmarkIds")) {
                getMessageID(requestJSON)
                val bookmarks = JSONObject(requestJSON).getJSONArray("bookmarkIds")
                val appliedBookmark = getAppliedBookmark(bookmarks)
                if (!appliedBookmark.isNullOrEmpty()) {
                    bookmark = appliedBookmark
                    useShortcut = true
                }
            }
            if (isTargetDifferentFromShortcut()) {
                if (useShortcut) {
                    requestSession()
                }
                getCacheInfos(bookmark)
                // Served from cache only when a shortcut is stored, the requested page is the
                // current one, and that page is cached.
                if (cacheStore.hasShortcut(targetId) && !isPageKeyDifferent(pageKey) && isPageCached(currentPageKey)) {
                    // served from cache; the message ID is fetched in the background
                    instanceChannel.send(buildMessageResponse("00000000000000000000000000000000", 1))
                    DossierCacheStatistics.instance.recordHit(dossierName, currentPageKey)
                    initialPageChannel.send(null)
                    GlobalScope.launch(getExceptionHandler()) {
                        getMessageID(requestJSON)
                    }
                    return
                }
            }
            instanceChannel.send(getMessageID(requestJSON))
            MstrLog.fineWithTag(logTag, "get message successful:$messageId,$messageStatus")
            if (!TextUtils.isEmpty(messageId) && messageStatus == 1) {
                // Ready with no refresh and no page asked for: the stored initial-page file is
                // deleted and a fresh copy is fetched.
                if (!canSkipLoad() && pageKey.isNullOrEmpty()) {
                    cacheStore.openCacheFile(getIpCacheKey()).deleteFiles()
                    initialPageChannel.send(getInitialPageDataFromServer(messageId))
                    return
                }
                // On the direct-target path, fetchToc may set a shortcut ID that differs from the
                // target, so the difference is checked again before loading bookmark cache info.
                if (!isTargetDifferentFromShortcut()) {
                    if (useShortcut && canSkipLoad()) {
                        requestSession()
                    }
                    ensureCacheInfos(needsRefresh)
                    if (isTargetDifferentFromShortcut()) {
                        getCacheInfos(bookmark)
                    }
                }
                selectPage(pageKey)
                if (!isTargetDifferentFromShortcut() && cacheStore.lookupPage(targetId, currentBookmark, currentPageKey) == null) {
                    updateCacheInfo()
                }
                // On the shortcut path, an uncached page goes straight to the channel from the
                // server. On the direct-target path, it is written to the cache and the
                // interceptor reads it from there.
                if (!isPageCached(currentPageKey)) {
                    if (isTargetDifferentFromShortcut()) {
                        initialPageChannel.send(getInitialPageDataFromServer(messageId))
                        return
                    }
                    cachePageResponse()
                } else {
                    DossierCacheStatistics.instance.recordHit(dossierName, currentPageKey)
                }
                initialPageChannel.send(null)
                return
            }
            // The message is not ready, so the requested page is remembered for reloadCurrentPage.
            pendingKey = pageKey
            initialPageChannel.send(null)
        } catch (e: Exception) {
            instanceChannel.send(null)
            initialPageChannel.send(null)
            throw e
        }
    }

    open suspend fun reloadCurrentPage() {
        // The channel key uses the page current before the reload, even if the reload changes
        // currentPageKey.
        val pageChannel = createChannel(cacheKeyForPage(currentPageKey))
        if (!canSkipLoad()) {
            cacheStore.openCacheFile(cacheKeyForPage(currentPageKey)).deleteFiles()
        }
        getInitialPageData(currentBookmark, pendingKey, fromShortcut = true)
        // No consumer waits for the instances answer on a reload, so its channel is dropped.
        responseChannels.remove(instancesKey)
        if (canSkipLoad() && cacheStore.lookupPage(targetId, currentBookmark, currentPageKey) == null) {
            if (isTargetDifferentFromShortcut()) {
                getCacheInfos()
            } else {
                updateCacheInfo()
            }
        }
        // Null lets the interceptor for this page fall back to its cache or network logic.
        pageChannel.send(null)
    }

    /**
     * Depends on currentBookmark, so a bookmark change moves pages to different keys.
     */
    fun cacheKeyForPage(pageKey: String) =
        CacheRequests.buildPageKey(targetId, pageKey, currentBookmark)

    val instancesKey: String
        get() = "${targetId}${"/instances_E"}"

    /**
     * Offline or without a message ID, the first listed bookmark that is cached becomes current,
     * and "" means none. Online, the server's current bookmark is used, with null on failure or
     * none. A returned shortcut ID replaces the local one. When the shortcut is not owned by the
     * current user, the peeked response is queued under its URL for the WebView's identical
     * request.
     */
    private suspend fun getAppliedBookmark(bookmarks: JSONArray): String? {
        if (!MstrApplication.getInstance().isNetworkReachable || TextUtils.isEmpty(messageId)) {
            for (a in 0 until bookmarks.length()) {
                if (cacheStore.isCached(targetId, bookmarks.getString(a))) {
                    updateCurrentBookmark(bookmarks.getString(a))
                    return bookmarks.getString(a)
                }
            }
            return ""
        }
        val bookmarkRequest = CurrentBookmarkRequest(targetId, messageId)
        val bookmarkResponse = executeRequest(bookmarkRequest)
        val json = readResponseJSON(bookmarkResponse, true) ?: return null
        val ownedByCurrentUser = json.optBoolean("ownedByCurrentUser", true)
        val current = json.optJSONObject(CurrentBookmarkRequest.getCurrentBookmarkKey())?.optString("id")
        if (current.isNullOrEmpty()) {
            return null
        }
        val shortcutIdValue = json.optString("id")
        if (!shortcutIdValue.isNullOrEmpty()) {
            shortcutId = shortcutIdValue
            saveShortcut(json)
        }
        updateCurrentBookmark(current)
        var requestKey: String? = null
        if (!ownedByCurrentUser) {
            requestKey = CacheRequests.keyFor(bookmarkRequest.buildRequest().url().toString())
            val channel = createChannel(requestKey!!)
            channel.send(bookmarkResponse)
        }
        MstrLog.fineWithTag(logTag, "get AppliedBookmark successful, ownedByCurrentUser: $ownedByCurrentUser, currentBookmark: $currentBookmark" + if (!ownedByCurrentUser) ", request added to cache, key:$requestKey" else "")
        return current
    }

    /**
     * When the load is not skipped, only the stale cached page is deleted and no request is made.
     * On the shortcut path with the page cached, the manipulation channel gets a synthetic 200 at
     * once and the real page change runs in the background. Otherwise the page-change answer goes
     * to the manipulation channel and the page itself goes to the page channel, directly or
     * through the cache.
     */
    suspend fun changePageAndLoad(pageKey: String) {
        currentPageKey = pageKey
        if (!canSkipLoad()) {
            cacheStore.openCacheFile(cacheKeyForPage(pageKey)).deleteFiles()
            return
        }
        val manipulationChannel = createChannel(manipulationKey)
        if (isTargetDifferentFromShortcut()) {
            getCacheInfosIfNeeded(pageKey)
            if (isPageCached(pageKey)) {
                manipulationChannel.send(CachedResponseHandler.createCachedResponse(200, ""))
                GlobalScope.launch(getExceptionHandler()) {
                    changePageRequest(pageKey)
                }
                DossierCacheStatistics.instance.recordHit(dossierName, pageKey)
                return
            }
        }
        val pageChannel = createChannel(cacheKeyForPage(pageKey))
        manipulationChannel.send(changePageRequest(pageKey))
        // On the direct-target path, missing page info is loaded first; the page is then served
        // from cache, freshly cached, or, if info already existed, fetched from the server below.
        if (!isTargetDifferentFromShortcut() && cacheStore.lookupPage(targetId, currentBookmark, pageKey) == null) {
            updateCacheInfo()
            if (isPageCached(pageKey)) {
                DossierCacheStatistics.instance.recordHit(dossierName, pageKey)
                pageChannel.send(null)
                return
            }
            cachePageResponse()
            pageChannel.send(null)
            return
        }
        pageChannel.send(getPageDataFromServer(pageKey))
    }

    /**
     * Every request gets the project's server and project settings before it is built.
     */
    fun executeRequest(service: BaseRequestTask): Response? {
        applyProjectSettings(service)
        val request = service.buildRequest()
        return requestExecutor.process(request)
    }

    /**
     * The value is replaced only when the key is already in the JSON body.
     */
    fun injectMessageId(requestWrapper: RequestInfo, key: String) {
        val params = requestWrapper.getJsonBody()
        if (params.has(key)) {
            params.put(key, messageId)
            requestWrapper.setRequestParams(params.toString())
        }
    }

    /**
     * Synthetic 201 answer; for example, ("m1", 1) gives {"mid":"m1","status":1}.
     */
    fun buildMessageResponse(messageId: String, a: Int): Response {
        val body = "{\"mid\":\"" + messageId + "\",\"status\":" + a + "}"
        return CachedResponseHandler.createCachedResponse(201, body)
    }
}
