/*
 * Decides, on the UI thread, how a failed or unreadable link load is shown, using the flags
 * LinkLoadCallback computed. It shows a mapped server error dialog or a plain open-failure
 * message, each of which runs the LinkRefreshRunnable when dismissed, or it runs that refresh
 * straight away.
 */
package com.ralrerix.android.dossier.model;

import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.share.ClipboardUtils;
import com.ralrerix.android.dossier.error.ErrorMessage;
import com.ralrerix.android.dossier.error.ErrorServer;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.infrastructure.InfrastructureException;

class LinkErrorHandler implements Runnable {
    final LinkLoadCallback callback;
    final boolean linkDrillActive;
    final boolean hasError;
    final boolean hasErrorText;
    final boolean sameConnection;
    final InfrastructureException error;
    final ErrorMessage errorMessage;
    final ErrorServer serverError;
    final BaseRequestTask task;
    final String errorText;

    LinkErrorHandler(
            LinkLoadCallback callback, final boolean linkDrillActive, final boolean hasError,
            final boolean hasErrorText,
            final boolean sameServer,
            final InfrastructureException error,
            final ErrorMessage errorMessage,
            final ErrorServer serverError,
            final BaseRequestTask task,
            final String errorText) {
        this.callback = callback;
        this.linkDrillActive = linkDrillActive;
        this.hasError = hasError;
        this.hasErrorText = hasErrorText;
        this.sameConnection = sameServer;
        this.error = error;
        this.errorMessage = errorMessage;
        this.serverError = serverError;
        this.task = task;
        this.errorText = errorText;
    }

    @Override
    public void run() {
        // onLibrary is true only for a DossierLibraryActivity with no outer link drill still
        // active; LinkRefreshRunnable relies on this to cast the activity.
        final boolean onLibrary = callback.activity instanceof DossierLibraryActivity && !linkDrillActive;
        Runnable refreshRunnable;

        // Example: a mapped server error has both text and a mapped message, so it shows the
        // dialog. An error with empty text but hasError set skips any message and refreshes at
        // once. With no flag set, only a library activity is refreshed and has its keyboard
        // hidden.
        if (hasError || hasErrorText || sameConnection) {
            refreshRunnable = new LinkRefreshRunnable(this, onLibrary);
            if (hasErrorText && errorMessage != null) {
                callback.link.showErrorDialog(callback.activity, serverError, errorMessage, task.getProjectInfo().getProjectId(), refreshRunnable);
            } else if (hasErrorText) {
                ClipboardUtils.showOpenFailure(callback.activity, errorText, InfrastructureException.isCertificateError(error), refreshRunnable);
            } else {
                refreshRunnable.run();
            }
        } else if (onLibrary) {
            ((DossierLibraryActivity) callback.activity).hideKeyboard();
            ((DossierLibraryActivity) callback.activity).refreshLibraryContent();
        }
    }
}
