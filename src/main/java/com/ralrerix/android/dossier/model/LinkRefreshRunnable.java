/*
 * Runs the follow-up after a link failure, either right away or when the error dialog or message
 * closes. It acts only on the library screen: a reported error refreshes the library on resume,
 * and otherwise a failure on the current connection is passed to handleLoginError.
 */
package com.ralrerix.android.dossier.model;

import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;

class LinkRefreshRunnable implements Runnable {
    final LinkErrorHandler errorHandler;
    final boolean onLibrary;
    LinkRefreshRunnable(LinkErrorHandler errorHandler, boolean onLibrary) {
        this.errorHandler = errorHandler;
        this.onLibrary = onLibrary;
    }

    @Override
    public void run() {
        // hasError is checked first. In LinkLoadCallback the two flags are never both set, since
        // sameConnection is computed only in the branch that leaves hasError false.
        if (onLibrary) {
            if (errorHandler.hasError) {
                ((DossierLibraryActivity) errorHandler.callback.activity).refreshOnResume();
            } else if (errorHandler.sameConnection) {
                ((DossierLibraryActivity) errorHandler.callback.activity).handleLoginError(errorHandler.error);
            }
        }
    }
}
