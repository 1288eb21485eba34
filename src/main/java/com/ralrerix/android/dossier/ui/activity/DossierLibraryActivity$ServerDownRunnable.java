package com.ralrerix.android.dossier.ui.activity;

import com.ralrerix.android.dossier.ui.view.DefaultImageKitStyle2_1;
import com.ralrerix.android.dossier.ui.view.ImageButtonView;
import com.ralrerix.android.resources.ViewIds;

/**
 * Shows the server-down layout, which hides the other full-screen layouts, and wires its send
 * button.
 */
class DossierLibraryActivity$ServerDownRunnable implements Runnable {
    final DossierLibraryActivity activity;
    final int errorCode;
    final String errorMessage;

    DossierLibraryActivity$ServerDownRunnable(DossierLibraryActivity activity, int errorCode, String errorMessage) {
        this.activity = activity;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        this.activity.setViewVisible(ViewIds.server_is_down_layout, true);
        // The send button is looked up by the layout's own ID.
        ImageButtonView sendButton = (DefaultImageKitStyle2_1)this.activity.findViewById(ViewIds.server_is_down_layout);
        if (sendButton != null) {
            sendButton.setOnButtonClickListener(new DossierLibraryActivity$ServerDownRunnable$ServerDownClickListener(this));
        }

    }
}
