/*
 * Shows a text-area dialog fragment as the editor for one input control. The fragment is created
 * once in the constructor and linked back to this handler, and refresh shows it.
 */
package com.ralrerix.android.ui.controller.datainput;

import com.ralrerix.android.ui.fragment.DataInputDialogFragment;
import com.ralrerix.android.ui.fragment.TextAreaDialogFragment;

/**
 * Handle input via DialogFragment implementation
 */
public class DateDialogController extends InputHandler {
    private TextAreaDialogFragment fragment;

    public DateDialogController(InputControl inputControl, DataInputHost inputData) {
        super(inputControl, inputData);
        fragment = (TextAreaDialogFragment) DataInputDialogFragment.create(inputControl.getModel(), inputData);
        fragment.setInputHandler(this);
    }
    
    /**
     * Enter is handled by the fragment, not by this handler.
     */
    @Override
    public void onEnter() {
        fragment.handleEnter();
    }

    @Override
    public void refresh() {
        fragment.show(getControl().getCommander().getActivity().getSupportFragmentManager(), "");
    }
}
