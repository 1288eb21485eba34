/*
 * The OK button of the unsupported-document dialog sends the activity a back press. The dialog
 * itself closes through the button's default dismissal.
 */
package com.ralrerix.android.ui.activity;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {
    final UnsupportedDialogTask dialogTask;

    OkClickListener(UnsupportedDialogTask dialogTask) {
        this.dialogTask = dialogTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialogTask.loadTask.activity.onBackPressed();
    }
}
