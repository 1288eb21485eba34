/*
 * Records whether an item is certified, when, and by which certifier, with defaults throughout.
 */
package com.ralrerix.android.dossier.search.model

data class CertifiedInfo(
    val certified: Boolean = false,
    val dateCertified: String = "",
    val certifier: Certifier? = null,
)
