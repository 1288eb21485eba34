/*
 * Shows the editable controller's text input view inside an alert dialog with Done and Cancel
 * buttons, and forces the soft keyboard to stay visible. Done, and Enter through handleEnter,
 * close the dialog only when the input accepts commitInput(false). Cancel and touches outside just
 * close it, and every dismissal notifies the editor delegate.
 */
package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.view.transaction.TransactionTextInput;

public class EditableDialogFragment extends DataInputDialogFragment implements DialogInterface.OnClickListener {
    private TransactionTextInput editView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The controller supplies the view, which must be a TransactionTextInput. The view is
        // linked back to that same controller and sized to the full width.
        editView = (TransactionTextInput) getEditorDelegate().getEditableController().getView();
        editView.setEditableController(getEditorDelegate().getEditableController());
        editView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
            FrameLayout.LayoutParams.WRAP_CONTENT));

        editorDialog = new AlertDialog.Builder(getContext())
                    .setPositiveButton(R.string.DONE, this)
                    .setNegativeButton(R.string.CANCEL, this)
                    .setView(editView)
                    .create();
        
        // The window exists only after create(), so the keyboard mode is set after the builder
        // finishes.
        editorDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        editorDialog.setCanceledOnTouchOutside(true);
        
        return editorDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getEditorDelegate().onEditorDismissed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's buttons exist only once super.onStart has shown it, so they are styled and
        // rewired here rather than in onCreateDialog.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            setupOkButton(dialog);
        }
    }

    private void setupOkButton(final AlertDialog dialog) {
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        int blueColor = getResources().getColor(R.color.color_primary_theme);
        negativeButton.setTextColor(blueColor);

        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setTextColor(blueColor);
        okButton.setTypeface(Typeface.DEFAULT_BOLD);
        // Replacing the positive button's click listener removes the dialog's automatic dismiss,
        // so a rejected commit keeps the dialog open for correction.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing() && editView.commitInput(false)) {
                    dismiss();
                }
            }
        });
    }

    /** Enter in the editor commits like the OK button. */
    public void handleEnter() {
        if (getDialog() != null && getDialog().isShowing() && editView.commitInput(false)) {
            dismiss();
        }
    }

    /**
     * The builder needs a listener for each button; the negative button still closes the dialog
     * through the default dismissal.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // do nothing
    }
}
