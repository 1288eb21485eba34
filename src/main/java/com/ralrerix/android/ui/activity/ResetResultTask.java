/*
 * Applies the outcome of a reset on the UI thread. On success it restarts document execution for
 * the fragment, passing the returned message and page index. On failure it clears the activity's
 * hasReset flag and shows a reset-failed error dialog carrying the error code.
 */
package com.ralrerix.android.ui.activity;

import com.ralrerix.android.resources.StringResourceIds;

class ResetResultTask implements Runnable {
    final ResetCallback resetCallback;
    final boolean success;
    final String message;
    final int pageIndex;
    final int errorCode;

    ResetResultTask(ResetCallback resetCallback, boolean success, String message, int pageIndex, int errorCode) {
        this.resetCallback = resetCallback;
        this.success = success;
        this.message = message;
        this.pageIndex = pageIndex;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        if (this.success) {
            this.resetCallback.activity.startDocumentExecution(this.resetCallback.fragment, false, false, null, this.message, this.pageIndex, true, false);
        } else {
            this.resetCallback.activity.hasReset = false;
            this.resetCallback.activity.showErrorDialog(this.resetCallback.activity.getString(StringResourceIds.DOSSIER_RESET_FAILED), this.errorCode, true, false);
        }

    }
}
