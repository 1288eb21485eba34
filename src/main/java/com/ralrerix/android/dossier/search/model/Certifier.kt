/*
 * Identifies a certifier by id, username and full name, all defaulting to empty strings.
 */
package com.ralrerix.android.dossier.search.model

data class Certifier(
    val id: String = "",
    val username: String = "",
    val fullName: String = "",
)
