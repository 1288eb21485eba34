/*
 * Keeps an in-memory index from dossier ID to bookmark ID to page key to CacheInfo, plus one cpk
 * string per bookmark, and saves or loads it as JSON through JsonHelper. Every lookup creates
 * missing dossier and bookmark entries, so reads as well as writes grow the maps. Page keys pass
 * through stripSuffix, so keys that differ only in the part it removes share one entry.
 */
package com.ralrerix.android.dossier.ui.fragment.cache2

import android.text.TextUtils
import com.ralrerix.android.dossier.ui.fragment.cache.PageCache.stripSuffix
import com.ralrerix.android.utils.FileUtils
import com.ralrerix.android.utils.JsonHelper
import java.io.File

class PageCache {
    private var dossiers: MutableMap<String,DossierCache> = HashMap()

    class DossierCache(
            private val bookmarks: MutableMap<String,BookmarkCache> = HashMap()
    ) {
        // Creates an empty bookmark on first access, so the result is present after insertion and
        // the ?. chains in PageCache go on to the bookmark.
        fun getBookmark(bookmarkID: String):BookmarkCache? {
            if(!bookmarks.containsKey(bookmarkID)){
                bookmarks[bookmarkID] = BookmarkCache()
            }
            return bookmarks[bookmarkID]
        }

        fun clear() {
            bookmarks.clear()
        }
    }

    class BookmarkCache(
            var cpk: String = "",
            val caches: MutableMap<String,CacheInfo> = HashMap()
    ) {
        // page keys are stored in their shortened form
       fun put(pageKey: String, pageCacheInfo: CacheInfo ){
           caches[stripSuffix(pageKey)] = pageCacheInfo
        }

        fun get(pageKey: String):CacheInfo? {
            return caches[stripSuffix(pageKey)]
        }

    }

    fun putPage(dossierID: String,bookmarkID: String,pageKey: String, cacheInfo: CacheInfo) {
        getDossier(dossierID)?.run {
            getBookmark(bookmarkID)?.let {
                it.put(pageKey,cacheInfo)
            }
        }
    }

    fun setCpk(dossierID: String,bookmarkID: String,cpk:String){
        getDossier(dossierID)?.run {
            getBookmark(bookmarkID)?.let {
                it.cpk = cpk
            }
        }
    }

    /**
     * A bookmark that was never given a cpk returns the empty default, not null.
     */
    fun getCpk(dossierID: String, bookmarkID: String):String? {
        return getDossier(dossierID)?.getBookmark(bookmarkID)?.cpk
    }

    fun getPage(dossierID: String,bookmarkID: String,pageKey: String):CacheInfo? {
        getDossier(dossierID)?.getBookmark(bookmarkID)?.let {
                return it.get(pageKey)
        }

        return null
    }

    fun removePage(dossierID: String,bookmarkID: String,pageKey:String) {
        getDossier(dossierID)?.getBookmark(bookmarkID)?.caches?.let {
            it.remove(stripSuffix(pageKey))
        }
    }

    fun getDossier(dossierID: String): DossierCache? {
        if(!dossiers.containsKey(dossierID)) {
            dossiers[dossierID] = DossierCache()
        }
        return dossiers[dossierID]
    }

    /**
     * saveToFile writes this JSON text, and fromJson reads it back into the same structure.
     */
    override fun toString(): String {
        return JsonHelper.getInstance().toJson(this)
    }

    /**
     * Write failures are printed and ignored, so callers get no signal that the file was not
     * saved.
     */
    fun saveToFile(path: String) {
        try {
            FileUtils.writeStringToPath(path, toString())
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }


    companion object PageCacheLoader {
        @JvmStatic
        fun loadFromFile(path:String): PageCache? {
            val json = FileUtils.readFileText(File(path))
            if(!TextUtils.isEmpty(json)) {
                return fromJson(json)
            }

            return null
        }

        fun fromJson(json: String): PageCache? {
            return JsonHelper.getInstance().fromJson(json,PageCache::class.java)
        }
    }
}
