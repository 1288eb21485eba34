/*
 * Closes the unsupported-document dialog from UnsupportedDialogTask on Back: when the key is
 * released, it first triggers the activity's back press and then dismisses the dialog.
 */
package com.ralrerix.android.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
    final UnsupportedDialogTask dialogTask;
    final AlertDialog dialog;

    BackKeyListener(UnsupportedDialogTask dialogTask, AlertDialog dialog) {
        this.dialogTask = dialogTask;
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back key released
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            this.dialogTask.loadTask.activity.onBackPressed();
            this.dialog.dismiss();
            // Consuming the release stops the dialog's default Back handling, which acts on
            // release, from also running.
            return true;
        } else {
            return false;
        }
    }
}
