/*
 * Hosts the editable controller's TransactionEditor in a custom layout with its own Cancel and
 * Done buttons, inside an alert dialog that forces the keyboard visible. The editor sits below the
 * layout's divider at the height of its delegate's bounds, and it is added only when those bounds
 * exist. Done, and Enter through handleEnter, close the dialog only when commitInput(false)
 * succeeds; Cancel closes the keyboard and dismisses without committing. The null checks let the
 * dialog open, and its dismissal proceed, even without a delegate or editor.
 */
package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.view.transaction.TransactionEditor;

public class TextAreaDialogFragment extends DataInputDialogFragment {
    private TransactionEditor textAreaView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getEditorDelegate() != null && getEditorDelegate().getEditableController() != null) {
            textAreaView = (TransactionEditor) getEditorDelegate().getEditableController().getView();
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent; the dialog becomes its parent through setView.
        RelativeLayout dialogContainer = (RelativeLayout) inflater.inflate(R.layout.transaction_popover_text_area_container, null);

        setupButtons(dialogContainer);

        if (textAreaView != null && textAreaView.getDelegate() != null && textAreaView.getDelegate().getBounds() != null) {
            // Full width, with the height fixed to the delegate's bounds height.
            RelativeLayout.LayoutParams textAreaParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    textAreaView.getDelegate().getBounds().height());
            textAreaParams.addRule(RelativeLayout.BELOW, R.id.text_area_horizontal_divider);
            // When the editor or its bounds are missing, the container is shown without the
            // editor.
            dialogContainer.addView(this.textAreaView, textAreaParams);
        }

        editorDialog = new AlertDialog.Builder(getContext())
                    .setView(dialogContainer)
                    .create();
        
        editorDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        editorDialog.setCanceledOnTouchOutside(true);
        
        return editorDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A missing delegate means the dismissal is simply not reported.
        if (getEditorDelegate() != null) {
            getEditorDelegate().onEditorDismissed();
        }
    }

    /**
     * Sets up the Cancel and Done buttons for the dialog
     * @param dialogContainer The relative layout for the dialog
     */
    private void setupButtons(RelativeLayout dialogContainer) {
        Button cancelButton = dialogContainer.findViewById(R.id.text_area_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the editor's keyboard before dismissing without committing.
                if (textAreaView != null) {
                    textAreaView.closeKeyboard();
                }
                dismiss();
            }});

        Button doneButton = dialogContainer.findViewById(R.id.text_area_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rejected commit leaves the dialog open.
                if (textAreaView != null && textAreaView.commitInput(false)) {
                    dismiss();
                }
            }
        });
    }

    /** Enter in the editor commits like the done button. */
    public void handleEnter() {
        if (getDialog() != null && getDialog().isShowing() && textAreaView != null && textAreaView.commitInput(false)) {
            dismiss();
        }
    }
}
