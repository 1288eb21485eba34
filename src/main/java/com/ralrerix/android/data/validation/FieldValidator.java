/*
 * Base for validators attached to text fields as a TextWatcher. After each edit the subclass's
 * isValid decides the result. The result goes to a callback when one is set, otherwise it becomes
 * the TextView's error.
 */
package com.ralrerix.android.data.validation;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public abstract class FieldValidator implements TextWatcher {

    public static int defaultIndex = 1;
    public static int invalidIndex = 0;

    protected Context context;
    protected TextView textView;
    protected ValidatorCallback callback;
    protected boolean empty;
    protected int errorIndex = -1;
    protected String errorMessage;

    public FieldValidator(Context context) {
        this.context = context;
    }

    public void setCallback(ValidatorCallback callback) {
        this.callback = callback;
    }

    public abstract boolean isValid(String value);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {
        errorIndex = -1;
        String value = editable.toString();
        empty = value == null || value.trim().length() == 0;
        // A failure shows its message only if isValid set errorIndex to invalidIndex. Because
        // errorIndex was just reset to -1, a failure that leaves it unchanged clears any shown
        // error instead.
        if (!isValid(value)) {
            if (errorIndex == invalidIndex) {
                showError();
            } else {
                clearError();
            }
        } else {
            clearError();
        }
    }

    public void showError() {
        // A null message shows nothing. The callback takes priority over textView, which this
        // class never assigns.
        if (errorMessage != null) {
            if (callback != null) {
                callback.onValidationError(errorMessage);
            } else if (textView != null) {
                textView.setError(errorMessage);
            }
        }
    }

    public void clearError() {
        if (callback != null) {
            callback.onValidationCleared();
        } else if (textView != null) {
            if (textView.getError() != null) {
                textView.setError(null);
            }
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
