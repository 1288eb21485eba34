/*
 * Shows an editable dialog fragment as the editor for one input control. The fragment is created
 * once in the constructor and linked back to this handler. refresh shows it again, and Enter is
 * passed on to the fragment.
 */
package com.ralrerix.android.ui.controller.datainput;

import com.ralrerix.android.ui.fragment.DataInputDialogFragment;
import com.ralrerix.android.ui.fragment.EditableDialogFragment;

/**
 * Handle input via DialogFragment implementation
 */
public class TimeDialogController extends InputHandler {
    private EditableDialogFragment fragment;

    public TimeDialogController(InputControl inputControl, DataInputHost inputData) {
        super(inputControl, inputData);
        fragment = (EditableDialogFragment) DataInputDialogFragment.create(inputControl.getModel(), inputData);
        fragment.setInputHandler(this);
    }
    @Override
    public void onEnter() {
        fragment.handleEnter();
    }

    @Override
    public void refresh() {
        fragment.show(getControl().getCommander().getActivity().getSupportFragmentManager(), "");
    }
}
