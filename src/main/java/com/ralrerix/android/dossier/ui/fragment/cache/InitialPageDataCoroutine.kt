package com.ralrerix.android.dossier.ui.fragment.cache

class InitialPageDataCoroutine(
    private val repository: DossierRepository,
    private val requestJSON: String
) {
    /**
     * Not suspending; the request JSON goes straight to getMessageID synchronously.
     */
    fun run() {
        repository.getMessageID(requestJSON)
    }
}
