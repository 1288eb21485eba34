/*
 * Base row for editable values, wiring an EditText so that focus, taps and the IME done/next
 * action enter or leave input mode. Entering calls enterInputModeListener and shows the soft
 * keyboard, and leaving hides it and calls onInputExit. Values go into the data item's
 * TextValueController, and each change is announced to valueChangedListener with a null argument.
 * Subclasses change how values are stored by overriding updateValue, and react to leaving input
 * mode through onInputExit.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrerix.android.answers.EntryFormatter;
import com.ralrerix.android.answers.ValueHolder;
import com.ralrerix.android.ui.controller.TextValueController;
import com.ralrerix.android.ui.model.DataItem;

import java.util.ArrayList;
import java.util.List;

public class DynamicListInputView
        extends DynamicListItemView {
    /**
     * Called with the edited field each time it gains focus or is tapped, before the keyboard is
     * shown.
     */
    protected OnEnterInputModeListener enterInputModeListener;
    protected TextValueController.ValueCallback2<?> valueChangedListener;

    public DynamicListInputView(Context context) {
        super(context);
    }

    /**
     * This requires a data item whose controller is a TextValueController. The listener is told
     * after the value is set, so it can read the new value.
     */
    protected void updateValue(String newValue) {
        ((TextValueController) getDataItem().getController()).setValue(newValue);

        if (valueChangedListener != null) {
            valueChangedListener.accept(null);
        }
    }

    /**
     * While the keyboard is up, a TextBoxEdit routes the back key to onInputExit and hideKeyboard,
     * and consumes it so it does not close the screen. hideKeyboard removes this listener again.
     */
    public void showKeyboard(final View editText) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        if (editText instanceof EditText) {
            ((EditText) editText).setCursorVisible(true);
            if (editText instanceof DynamicTextBoxView.TextBoxEdit) {
                ((DynamicTextBoxView.TextBoxEdit) editText).setOnKeyPreImeListener(new DynamicTextBoxView.TextBoxEdit.KeyPreImeListener() {
                    @Override
                    public boolean handleKey(int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            onInputExit();
                            hideKeyboard(editText);
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Returns an empty string when there is no item or it is not an EntryFormatter. getMinString
     * follows the same rule.
     */
    protected String getMaxString() {
        DataItem dataItem = getDataItem();
        return (dataItem == null || !(dataItem instanceof EntryFormatter)) ? "" : ((EntryFormatter) dataItem).getMax();
    }

    protected String getMinString() {
        DataItem dataItem = getDataItem();
        return (dataItem == null || !(dataItem instanceof EntryFormatter)) ? "" : ((EntryFormatter) dataItem).getMin();
    }

    public TextValueController.ValueCallback2<?> getOnValueInputChangedListener() {
        return valueChangedListener;
    }

    @Override
    protected List<String> getSummaryString() {
        // A ValueHolder item gives a one-element list with its display text, and any other item
        // gives null.
        if (getDataItem() instanceof ValueHolder) {
            ArrayList<String> summary = new ArrayList<>(1);
            summary.add(getDataItem().getDisplayText(getContext()));
            return summary;
        }
        return null;
    }

    public void setOnEditTextEnterInputModeListener(OnEnterInputModeListener inputModeListener) {
        this.enterInputModeListener = inputModeListener;
    }

    public void setOnValueInputChangedListener(TextValueController.ValueCallback2<?> onValueInputChangedListener) {
        this.valueChangedListener = onValueInputChangedListener;
    }

    /**
     * Empty hook that subclasses override to commit or close input.
     */
    protected void onInputExit() {
    }

    /**
     * A null field is ignored. Each listener set here replaces any earlier one on the field.
     */
    protected void setUpInputEditText(final EditText editText) {
        if (editText == null) {
            return;
        }

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {

                if (!hasFocus) {
                    hideKeyboard(editText);
                    onInputExit();
                } else {
                    if (enterInputModeListener != null) {
                        enterInputModeListener.onEnterInputMode(editText);
                    }
                    showKeyboard(editText);
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    onInputExit();
                    hideKeyboard(editText);
                    return true;
                }
                return false;
            }
        });

        // A tap on a field that already has focus triggers no focus change, so this reopens the
        // keyboard.
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enterInputModeListener != null) {
                    enterInputModeListener.onEnterInputMode(editText);
                }
                showKeyboard(editText);
            }
        });
    }

    /**
     * Clearing the pre-IME listener stops the back key from being routed to onInputExit after
     * input ends.
     */
    public void hideKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        if (editText instanceof EditText) {
            ((EditText) editText).setCursorVisible(false);
            if (editText instanceof DynamicTextBoxView.TextBoxEdit) {
                ((DynamicTextBoxView.TextBoxEdit) editText).setOnKeyPreImeListener(null);
            }
        }
    }

    public interface OnEnterInputModeListener {
        void onEnterInputMode(EditText edittext);
    }
}
