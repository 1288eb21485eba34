/*
 * Pairs an id with a name, both defaulting to empty strings.
 */
package com.ralrerix.android.dossier.search.model

data class Path(
    val id: String = "",
    val name: String = "",
)
