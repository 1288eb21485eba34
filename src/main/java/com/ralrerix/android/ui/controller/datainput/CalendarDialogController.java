/*
 * Presents a dialog fragment as the editor for one input control. The fragment is built once in
 * the constructor, and every refresh shows it again.
 */
package com.ralrerix.android.ui.controller.datainput;

import com.ralrerix.android.ui.fragment.DataInputDialogFragment;
import com.ralrerix.android.ui.fragment.TransactionViewDialogFragment;

/**
 * Handle input via DialogFragment implementation
 */
public class CalendarDialogController extends InputHandler {
    private TransactionViewDialogFragment fragment;

    public CalendarDialogController(InputControl inputControl, DataInputHost inputData) {
        super(inputControl, inputData);
        // The cast throws ClassCastException if create returns another fragment type for this
        // model.
        fragment = (TransactionViewDialogFragment) DataInputDialogFragment.create(inputControl.getModel(), inputData);
        fragment.setInputHandler(this);
    }

    @Override
    public void refresh() {
        fragment.show(getControl().getCommander().getActivity().getSupportFragmentManager(), "");
    }
}
