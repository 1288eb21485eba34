/*
 * Builds an error alert showing a message given through setMessage, with continue and cancel
 * buttons that forward to an optional listener. The message is saved in the instance state and
 * read back only when none was set directly. A missing listener is replaced by one that does
 * nothing, so the buttons then just close the dialog.
 */
package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.ralrerix.android.R;

/**
 * Dialog that shows an error message with continue and cancel buttons.
 */
public class ErrorDialogFragment extends DialogFragment {
    
    private String message;
    private ErrorDialogListener listener;
    /**
     * Bundle key under which the message survives recreation.
     */
    private static final String KEY_MESSAGE = "message";
    
    public interface ErrorDialogListener {
        void onConfirm();
        void onCancel();
    }
    
    public void setMessage(String newMessage) {
        message = newMessage;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {      
        // A message set through setMessage wins over the saved one.
        if (savedInstanceState != null && message == null) {
            message = savedInstanceState.getString(KEY_MESSAGE);
        }
        // A no-op listener lets both button handlers call it without a null check.
        if (listener == null) {
            listener = new ErrorDialogListener() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {
                }
            };
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getResources().getString(R.string.ERROR_DIALOG_TITLE))
               .setMessage(this.message)
               .setPositiveButton(getContext().getString(R.string.CONTINUE_BUTTON), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A recreated dialog has no listener of its own, so both buttons then only
                    // close it.
                    listener.onConfirm();
                }
                
            })
               .setNegativeButton(getContext().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onCancel();                    
                }
            });
        // Create the AlertDialog object and return it
        return builder.create();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the message is saved; a recreated instance therefore gets its text back but not its
        // listener.
        outState.putString(KEY_MESSAGE, message);
    }
    
    /**
     * Clicks read the listener field when they happen, so a listener set after the dialog was
     * created still replaces the no-op one.
     */
    public void setListener(ErrorDialogListener errorDialogListener) {
        listener = errorDialogListener;
    }
}
