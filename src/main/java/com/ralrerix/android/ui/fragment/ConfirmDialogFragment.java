/*
 * Shows a two-button confirmation dialog and reports which button was pressed to a listener,
 * tagged with the caller's type code so one listener can tell several dialogs apart. The title,
 * message and button labels are resource ids that newInstance stores in the arguments bundle, and
 * onCreateDialog reads all five values back from it, so the fragment has to be created through
 * newInstance.
 */
package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public final class ConfirmDialogFragment extends androidx.fragment.app.DialogFragment {

    private ConfirmListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These keys must match the ones newInstance writes. A missing key reads as 0 and is
        // passed to the builder as a resource id.
        final int title = getArguments().getInt("title");
        final int msg = getArguments().getInt("msg");
        final int positiveBtn = getArguments().getInt("positiveBtn");
        final int negativeBtn = getArguments().getInt("negativeBtn");
        final int type = getArguments().getInt("type");
        // The type is captured by both click handlers, so each callback carries the same type that
        // this dialog was created with.
        return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // listener is a plain field and not part of the arguments, so it is null
                        // when the fragment was recreated; the button then only closes the dialog.
                        if (listener != null) {
                            listener.onPositiveClick(type);
                        }
                    }
                })
                .setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same rule as the positive button: a null listener turns the click into a
                        // plain close.
                        if (listener != null) {
                            listener.onNegativeClick(type);
                        }
                    }
                })
                .create();
    }


    /**
     * Example: newInstance(R1, R2, R3, R4, 7) shows the dialog and calls onPositiveClick(7) or
     * onNegativeClick(7). Every argument except type is a string resource id.
     */
    public static ConfirmDialogFragment newInstance(int title, int msg, int positiveBtn, int negativeBtn, int type) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("msg", msg);
        args.putInt("positiveBtn", positiveBtn);
        args.putInt("negativeBtn", negativeBtn);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The listener is held only in this field, so it has to be set again on each new instance,
     * including one the system recreates.
     */
    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public interface ConfirmListener {

        void onPositiveClick(int type);

        void onNegativeClick(int type);
    }
}
