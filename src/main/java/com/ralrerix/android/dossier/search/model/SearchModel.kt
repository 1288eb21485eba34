/*
 * Describes one search result item: its identity, type flags, owner and certification. Weight,
 * units, dateAdded and dateViewed sit outside the constructor, so equals, hashCode and copy ignore
 * them.
 */
package com.ralrerix.android.dossier.search.model

import com.ralrerix.android.cache.LibraryCache

data class SearchModel(
    val id: String = "",
    var name: String = "",
    val description: String = "",
    val abbreviation: String = "",
    val type: Int = 0,
    val subtype: Int = 0,
    val dateCreated: String = "",
    val dateModified: String = "",
    val acg: Int = 0,
    val version: String = "",
    val iconPath: String = "",
    val viewMedia: Int = 0,
    val projectId: String = "",
    val owner: Owner = Owner(),
    val certifiedInfo: CertifiedInfo = CertifiedInfo(),
) {
    var weight: Int = 0
    val units: MutableList<Unit> = arrayListOf()

    var dateAdded = ""
    var dateViewed = ""

    /**
     * return whether this dossier item is already in the cache of the current library
     */
    fun isCached(): Boolean {
        // Looks up this id and projectId in the shared cache's current library; the result is
        // false when there is no current library or no matching item.
        return LibraryCache.getInstance().currentLibrary
            ?.getItemByKeys(id, projectId)
            ?.canAccess() ?: false
    }

    fun isCertified(): Boolean {
        return certifiedInfo.certified
    }


    private var isRSDByOuter: Boolean? = null

    // An explicit override wins; otherwise decided by type and view media flags
    val isRSD: Boolean
        get() {
            val outer = isRSDByOuter
            if (outer != null) {
                return outer
            }

            // Example: type 55 with viewMedia 0x0800 gives 0x0800 and 0x2800 = 0x0800, so the
            // result is false; with viewMedia 0 the result is true.
            return type == 3
                    || (type == 55
                    && viewMedia and 0x2800 <= 0)
        }

    /**
     * Once set, the override cannot be cleared back to null.
     */
    fun setRsdByOuter(isRSD: Boolean) {
        isRSDByOuter = isRSD
    }
}
