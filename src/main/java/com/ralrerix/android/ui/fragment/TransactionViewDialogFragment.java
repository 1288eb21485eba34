/*
 * Wraps a new SliderTransactionView, built from the commander's activity and the editable
 * controller, in an alert dialog that closes on an outside touch and tells the editor delegate
 * when it is dismissed.
 */
package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ralrerix.android.ui.view.transaction.SliderTransactionView;

public class TransactionViewDialogFragment extends DataInputDialogFragment {

    protected SliderTransactionView transactionView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fresh view is built each time the dialog is created, so the editor delegate must
        // already be set.
        transactionView = new SliderTransactionView(getEditorDelegate().getCommander().getActivity(), getEditorDelegate().getEditableController());
        editorDialog = new AlertDialog.Builder(getContext())
            .setView(transactionView)
            .create();

        editorDialog.setCanceledOnTouchOutside(true);
        return editorDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getEditorDelegate().onEditorDismissed();
    }
}
