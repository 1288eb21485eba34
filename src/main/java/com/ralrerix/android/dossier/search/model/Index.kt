/*
 * Holds a start and end index, both defaulting to -1.
 */
package com.ralrerix.android.dossier.search.model

data class Index(
    val startIdx: Int = -1,
    val endIdx: Int = -1,
)
