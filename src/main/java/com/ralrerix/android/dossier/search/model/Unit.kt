/*
 * Holds one returned search result and its mutable highlight list.
 */
package com.ralrerix.android.dossier.search.model

/**
 * 返回的搜索结果
 */
data class Unit(val name: String = "",
                val id: String = "",
                val tp: Int = 0,
                val pageKey: String) {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    val highlights = mutableListOf<Index>()
}
