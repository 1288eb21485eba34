/*
 * Carries a list of results of type T together with a totalItems count.
 */
package com.ralrerix.android.dossier.search.model

data class SearchResponse<T>(
    val totalItems: Int,
    val result: List<T>,
)
