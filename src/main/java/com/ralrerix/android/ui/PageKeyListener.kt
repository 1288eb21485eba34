package com.ralrerix.android.ui

// Callback triggered when dossier page key is updated
interface PageKeyListener {
    /**
     * The page key is never null, but the ids may be.
     */
    fun onPageKeyUpdated(projectId: String?, dossierId: String?, pageKey: String)
}
