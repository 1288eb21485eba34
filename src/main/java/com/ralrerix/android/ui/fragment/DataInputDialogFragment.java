/*
 * Builds the dialog used to edit a typed element. The static factory picks a dialog subclass from
 * the element's index, passes it the element through setElement and records the host that opened
 * it, which callers read back through getEditorDelegate. The input handler is only stored here,
 * for other code to set and read.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import com.ralrerix.android.data.validation.dictionary.TypedElement;
import com.ralrerix.android.ui.controller.datainput.DataInputHost;
import com.ralrerix.android.ui.controller.datainput.InputHandler;

public class DataInputDialogFragment extends DialogFragment
{
    private static int instanceCount;

    private InputHandler inputHandler;
    protected Dialog editorDialog;
    // The cell or editor that opened this dialog; it receives the edit and the dismissal.
    private DataInputHost editorDelegate;

    public DataInputDialogFragment()
    {
        instanceCount++;
    }

    public InputHandler getInputHandler()
    {
        return inputHandler;
    }

    public void setInputHandler(InputHandler inputHandler)
    {
        this.inputHandler = inputHandler;
    }

    /**
     * Only indexes 1, 4 and 8 produce a fragment; any other index returns null, so callers must
     * check the result. The host is stored only when a fragment was created.
     */
    public static DataInputDialogFragment create(TypedElement element, DataInputHost host)
    {
        DataInputDialogFragment frag = null;

        switch (element.getIndex())
        {
            case 1:
            {
                frag = new EditableDialogFragment();
                frag.setElement(element);
                break;
            }
            case 4:
            {
                frag = new TransactionViewDialogFragment();
                frag.setElement(element);
                break;
            }
            case 8:
            {
                frag = new TextAreaDialogFragment();
                frag.setElement(element);
                break;
            }
        }

        if (frag != null) {
            frag.editorDelegate = host;
        }
        return frag;
    }

    public DataInputHost getEditorDelegate()
    {
        return editorDelegate;
    }

    public void setElement(TypedElement element)
    {
    }
}
