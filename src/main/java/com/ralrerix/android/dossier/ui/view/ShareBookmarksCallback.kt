package com.ralrerix.android.dossier.ui.view

import com.ralrerix.android.request.BaseRequestTask
import com.ralrerix.android.request.RequestListener
import com.ralrerix.android.dossier.ui.view.share.ShareDossierDialog
import com.ralrerix.android.infrastructure.InfrastructureException
import com.ralrerix.android.keyboard.UiThread
import com.ralrerix.android.utils.logging.MstrLog
import org.json.JSONArray

/**
 * Feeds the bookmark request result into the share dialog. Only JSONArray data is used; other
 * data, cancelled requests and failures are only logged.
 */
class ShareBookmarksCallback(private val dialog: ShareDossierDialog) : RequestListener {

    override fun onRequestStart(service: BaseRequestTask) {}
    override fun onRequestProgress(service: BaseRequestTask, current: Long, total: Long) {}

    override fun onRequestSucceeded(service: BaseRequestTask, data: Any) {
        if (service.isCancelled()) {
            MstrLog.errorWithTag("ShareDossierDialog", "Getting bookmarks service cancelled!")
            return
        }

        if (data is JSONArray) {
            // Updates the list only while the dialog is added. Queued behind the main thread's pending
            // work, so a dialog whose showing is still pending is added by then.
            UiThread.post { dialog?.let { if (it.isAdded) it.updateDossiers(data) } }
        } else {
            MstrLog.errorWithTag("ShareDossierDialog", "Bookmarks data error!")
        }
    }

    override fun onRequestFailed(service: BaseRequestTask, error: InfrastructureException) {
        // The dialog keeps its initial empty list.
        MstrLog.errorWithTag("ShareDossierDialog", "Getting bookmarks failed!")
    }

    override fun onRequestEnd(service: BaseRequestTask) {}
}
