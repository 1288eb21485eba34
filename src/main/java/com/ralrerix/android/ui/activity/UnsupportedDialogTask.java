/*
 * Shows a dialog, titled with the document name, saying the document cannot be shown. Its OK
 * button and a released Back key both send the activity a back press, through OkClickListener and
 * BackKeyListener.
 */
package com.ralrerix.android.ui.activity;

import android.app.AlertDialog;

import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.controller.Commander;

class UnsupportedDialogTask implements Runnable {
    final DocumentLoadTask loadTask;
    final DocumentSettings documentSettings;

    UnsupportedDialogTask(DocumentLoadTask loadTask, DocumentSettings documentSettings) {
        this.loadTask = loadTask;
        this.documentSettings = documentSettings;
    }

    @Override
    public void run() {
        AlertDialog dialog = (new AlertDialog.Builder(this.loadTask.activity)).create();
        dialog.setTitle(this.documentSettings.getDocName());
        int messageId = StringResourceIds.VI_NOT_SUPPORTED_MSG;
        // The dossier message replaces the default one when dossiers are supported.
        if (Commander.isDossierSupported()) {
            messageId = StringResourceIds.DOSSIER_NOT_SUPPORTED_MSG;
        }

        dialog.setMessage(this.loadTask.activity.getString(messageId));
        // Outside touches are ignored, leaving OK and Back as the ways to close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.loadTask.activity.getString(StringResourceIds.OK), new OkClickListener(this));
        dialog.setOnKeyListener(new BackKeyListener(this, dialog));
        dialog.show();
    }
}
