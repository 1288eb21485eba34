/*
 * Pairs a cache ID with a last-update timestamp string, built either from JSON, where each field
 * falls back to a second key name, or from epoch milliseconds formatted by one shared thread-safe
 * formatter.
 */
package com.ralrerix.android.dossier.ui.fragment.cache2

import org.apache.commons.lang3.time.FastDateFormat
import java.util.Locale
import org.json.JSONObject

class CacheInfo(val cacheID:String, val lastUpdateTime:String) {
    companion object {
        private val DATE_TIME_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
    }

    constructor(jsonObject: JSONObject): this (
            jsonObject.optString("cacheid", jsonObject.optString("id")),
            jsonObject.optString("lut", jsonObject.optString("lastUpdateTime"))
    )
    @JvmOverloads
    constructor(cacheID:String, lastUpdateTime:Long = System.currentTimeMillis()): this (cacheID, DATE_TIME_FORMAT.format(lastUpdateTime))

    override fun equals(other: Any?): Boolean {
        return other is CacheInfo && cacheID == other.cacheID && lastUpdateTime == other.lastUpdateTime
    }

    override fun hashCode(): Int {
        // Hashing the cacheID@lastUpdateTime text keeps hashCode consistent with equals, which
        // compares the same two fields.
        return toString().hashCode()
    }

    override fun toString(): String {
        return "$cacheID@$lastUpdateTime"
    }
}
