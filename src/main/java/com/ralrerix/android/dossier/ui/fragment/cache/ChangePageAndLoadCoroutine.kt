/*
 * Wraps one synchronous page-change request for a given page key.
 */
package com.ralrerix.android.dossier.ui.fragment.cache

class ChangePageAndLoadCoroutine(
    private val repository: DossierRepository,
    private val pageKey: String
) {
    fun run() {
        repository.changePageRequest(pageKey)
    }
}
