/*
 * Keeps up to 20 recent search keywords for each pair of server key and session user id. The lists
 * are cached in memory and stored in shared preferences as one newline-joined string per pair.
 * Reading recentSearches picks the current pair and loads its list when the pair changes.
 * addSearch and clearSearches act only on the pair set by that last read. The returned list is the
 * same LinkedList those calls later change.
 */
package com.ralrerix.android.dossier.search.persist

import android.content.Context
import android.text.TextUtils
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.cache.SessionUtils
import com.ralrerix.android.config.ServerConnection
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicInteger

object RecentSearchStore {
    private val application = MstrApplication.getInstance()


    /**
     * Maps server key to user id to keywords, newest first.
     */
    private val searchesByServer = mutableMapOf<String, MutableMap<String, LinkedList<String>>>()
    private var currentServerId = ""
    private var currentProjectId = ""

    private val lines = LinkedHashMap<String?, String?>()
    private val count = AtomicInteger(-1)

    /**
     * Appends the stored entries for this pair; a missing or empty string adds nothing.
     */
    private fun loadSearches(serverId: String, projectId: String, searches: MutableList<String>) {
        val p = application.getSharedPreferences("LIBRARY_RECENTLY_SEARCHED", Context.MODE_PRIVATE)
        val searchesString = p.getString("recently_searched_key_" + serverId + projectId, "")
        if (!TextUtils.isEmpty(searchesString)) {
            searches.addAll(searchesString!!.split("\n"))
        }
    }

    val recentSearches: List<String>
        get() {
            val serverConnection = application.serverInfo
            val serverId = serverConnection.computeKey()
            val projectId = getProjectId(serverConnection)
            // Without both ids an empty list is returned and the current pair stays as it was.
            if (TextUtils.isEmpty(serverId) || TextUtils.isEmpty(projectId)) return listOf()

            val serverMap: MutableMap<String, LinkedList<String>>? = searchesByServer.get(serverId)
            var result = serverMap?.get(projectId)

            // Uses the cache only when the pair matches the previous read; switching away and back
            // reloads from preferences and replaces the cached list.
            if (serverId != null && serverId == currentServerId && projectId == currentProjectId && result != null) {
                return result
            }

            currentServerId = serverId
            currentProjectId = projectId

            if (searchesByServer[currentServerId] == null) {
                searchesByServer[currentServerId] = mutableMapOf()
            }

            result = LinkedList<String>()
            searchesByServer[currentServerId]!!.put(currentProjectId, result)
            loadSearches(currentServerId, currentProjectId, result)
            return result
        }

    fun addSearch(keyword: String) {
        if (keyword.length > 0) {
            // Storage joins entries with "\n", so a newline would split the keyword into several
            // entries on reload.
            val singleLine = keyword.replace('\n', ' ')
            // Does nothing until recentSearches has created a list for the current pair.
            val result = searchesByServer[currentServerId]?.get(currentProjectId) ?: return
            result.remove(singleLine)
            // Checked after the removal, so a repeated keyword only moves to the front; a new 21st
            // keyword drops the oldest entry.
            if (result.size == 20) {
                result.removeLast()
            }
            result.addFirst(singleLine)

            // persistence
            val p = application.getSharedPreferences("LIBRARY_RECENTLY_SEARCHED", Context.MODE_PRIVATE)
            val editor = p.edit()
            editor.putString("recently_searched_key_" + currentServerId + currentProjectId, result.joinToString("\n"))
            editor.apply()
        }
    }

    /**
     * Writes the empty string only when the list had entries.
     */
    fun clearSearches() {
        val result = searchesByServer[currentServerId]?.get(currentProjectId)
        if (result != null && !result.isEmpty()) {
            result.clear()
            // persistence
            val p = application.getSharedPreferences("LIBRARY_RECENTLY_SEARCHED", Context.MODE_PRIVATE)
            val editor = p.edit()
            editor.putString("recently_searched_key_" + currentServerId + currentProjectId, "")
            editor.apply()
        }
    }

    /**
     * Returns the session user's id for this connection, or an empty string when the connection,
     * user or id is missing.
     */
    private fun getProjectId(serverConnection: ServerConnection?): String {
        if (serverConnection != null) {
            val user = SessionUtils.getUserInfo(serverConnection)
            if (user != null) {
                val id = user.getUserId()
                return id ?: ""
            }
        }

        return ""
    }
}
