package com.ralrerix.android.dossier.ui.activity;

import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.adapters.DossierLibraryAdapter;

class DossierLibraryActivity$DossierLoadCallback$OpenDossierRunnable implements Runnable {
    final DossierLibraryActivity$DossierLoadCallback this$1;
    final DossierItem dossier;

    DossierLibraryActivity$DossierLoadCallback$OpenDossierRunnable(DossierLibraryActivity$DossierLoadCallback loadCallback, DossierItem item) {
        this.this$1 = loadCallback;
        this.dossier = item;
    }

    @Override
    public void run() {
        DossierLibraryActivity$DossierLoadCallback loadCallback = this.this$1;
        DossierLibraryAdapter.openDossierInActivity(loadCallback.activity, this.dossier, null, -1, loadCallback.linkParams);
    }
}
