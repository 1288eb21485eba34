package com.ralrerix.android.dossier.ui.activity;

import android.view.View;

import com.ralrerix.android.dossier.ui.view.ImageButtonView;
import com.ralrerix.android.utils.ErrorEmailHelper;

/**
 * Sends the error email with the code and message captured when the server-down layout was shown.
 */
class DossierLibraryActivity$ServerDownRunnable$ServerDownClickListener implements ImageButtonView.OnButtonClickListener {
    final DossierLibraryActivity$ServerDownRunnable runnable;

    DossierLibraryActivity$ServerDownRunnable$ServerDownClickListener(DossierLibraryActivity$ServerDownRunnable serverDownRunnable) {
        this.runnable = serverDownRunnable;
    }

    @Override
    public void onClick(View view) {
        DossierLibraryActivity$ServerDownRunnable serverDownRunnable = this.runnable;
        ErrorEmailHelper.sendServerErrorEmail(serverDownRunnable.activity, serverDownRunnable.errorCode, serverDownRunnable.errorMessage);
    }
}
