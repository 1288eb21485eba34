/*
 * Identifies an owner by id and name, both defaulting to empty strings.
 */
package com.ralrerix.android.dossier.search.model

data class Owner(
    val id: String = "",
    val name: String = "",
)
