/*
 * Holds an embedded bookmark's id, name, owner and update date. It is built either from JSON,
 * which carries only the id and name, or from explicit values. The explicit constructor reformats
 * the timestamp into month/day/year text before storing it, so getUpdateDate returns display text
 * rather than the raw value.
 */
package com.ralrerix.android.dossier.model

import com.ralrerix.android.utils.StringUtils
import org.apache.commons.lang3.time.FastDateFormat
import org.json.JSONObject

class EmbeddedBookmark {
    private val bookmarkId: String
    private var name: String?
    private var owner: String?
    private var updateDate: String?

    constructor(json: JSONObject) {
        // Owner and update date are not in this JSON, so they stay null for bookmarks built this
        // way.
        bookmarkId = json.optString("ebdBmId")
        name = json.optString("ebdBmName")
        owner = null
        updateDate = null
    }

    constructor(bookmarkId: String, name: String?, owner: String?, updateDate: String?, isCurrent: Boolean) {
        this.bookmarkId = bookmarkId
        this.name = name
        this.owner = owner
        this.updateDate = formatDate(updateDate)
    }

    fun getBookmarkId(): String {
        return bookmarkId
    }

    fun getName(): String? {
        return name
    }

    fun getOwner(): String? {
        return owner
    }

    fun getUpdateDate(): String? {
        return updateDate
    }

    /**
     * Null or blank input gives an empty string. Other input must match the millisecond timestamp
     * pattern with a zone offset, or FastDateFormat.parse throws a ParseException out of the
     * constructor.
     */
    private fun formatDate(updateDate: String?): String {
        if (StringUtils.isNullOrBlank(updateDate)) {
            return ""
        }
        val newUpdateDate = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ").parse(updateDate)
        return FastDateFormat.getInstance("MM/dd/yyyy").format(newUpdateDate)
    }

}
