/*
 * A compound input that wraps an EditText and a warning label and checks the text after every
 * edit. With input type 0 (the default) the field takes numbers, and a value must parse as an int
 * within [minValue, maxValue], 1–9999 unless changed by setRange. Any other type only rejects
 * empty text. Invalid text shows a warning. Valid text hides the warning and is passed to the
 * OnInputListener. getText falls back to the last text given to setText when the current value is
 * out of range. The soft keyboard is hidden on the Done action and when the field loses focus.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;

public class ValidationEditText extends LinearLayout implements TextWatcher, View.OnFocusChangeListener {
    public static interface OnInputListener {
        void onInputChanged(String text);
    }

    private Context context;
    private EditText editText;
    private TextView warningView;
    private OnInputListener inputListener;
    private View inflatedView;

    private int inputType = 0;
    private int minValue, maxValue;
    private String defaultText;

    public ValidationEditText(Context context) {
        this(context, null);
    }

    public ValidationEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ValidationEditText(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
        this.minValue = 1;
        this.maxValue = 9999;
        this.defaultText = "";
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        inflatedView = LayoutInflater.from(this.context).inflate(LayoutRes.dossier_validation_edit_text, this);
        editText = (EditText)inflatedView.findViewById(ViewIds.edt_message);
        warningView = (TextView)inflatedView.findViewById(ViewIds.tv_warning);
        // Applies the default numeric keyboard, since 0 is the only type that changes the
        // EditText.
        setInputType(0);

        editText.addTextChangedListener(this);
        editText.setOnFocusChangeListener(this);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Clearing focus also fires onFocusChange with false, which hides the keyboard
                // again. Returning false leaves the editor's default handling in place.
                if(i == EditorInfo.IME_ACTION_DONE) {
                    editText.clearFocus();
                    ScreenUtils.hideKeyboard(context, getWindowToken());
                }
                return false;
            }
        });
        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText still handle the touch normally after being
                // made focusable.
                editText.setFocusableInTouchMode(true);
                return false;
            }
        });
        setBackgroundColor(context.getResources().getColor(ColorRes.color_primary_popover));
    }

    public void setText(String defaultText) {
        this.defaultText = defaultText;
        // Setting the text runs the text watcher, so the default is validated and, if valid,
        // reported to the listener as well.
        this.editText.setText(defaultText);
    }

    public void setRange(int min, int max) {
        // The current text is not revalidated here; the new bounds apply from the next edit or
        // getText call.
        this.minValue = min;
        this.maxValue = max;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
        // Any non-zero value only turns off the range check in validate and keeps the EditText's
        // current input type.
        if(inputType == 0)
        {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    public void setOnInputListener(OnInputListener inputListener) {
        this.inputListener = inputListener;
    }

    public String getText() {
        String val = this.editText.getText().toString();
        boolean isInRange = isInRange(val);
        // With the default range, "0", "abc" or "" all return defaultText, while "42" returns
        // "42". The range check applies here even when inputType is not 0.
        return isInRange ? val : this.defaultText;
    }
    private boolean isInRange(String text) {
        boolean result = true;
        try
        {
            // Text that is blank, has a decimal point or lies beyond the int range throws
            // NumberFormatException and counts as out of range.
            int value = Integer.parseInt(text);
            result = value >= minValue && value <= maxValue;
        }
        catch(NumberFormatException e)
        {
            result = false;
        }
        return result;
    }
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String errorMsg = validate(editable);
        if (!TextUtils.isEmpty(errorMsg)) {
            warningView.setText(errorMsg);
            warningView.setVisibility(VISIBLE);
        } else {
            warningView.setVisibility(GONE);
            // Only notify when valid.
            if (inputListener != null) {
                inputListener.onInputChanged(editable.toString());
            }
        }
    }

    protected String validate(Editable editable) {
        String errorMsg = null;
        // Emptiness is checked first, so an empty field gets the empty-text warning rather than
        // the range message.
        if (isEmpty(editable.toString())) {
            errorMsg= getContext().getString(StringResourceIds.SETTINGS_EMPTY_TEXT);
        } else {
            boolean validated = inputType != 0 || isInRange(editable.toString());
            if (!validated) {
                // The range message is filled with the bounds, for example 1 and 9999 by default.
                errorMsg = String.format(getContext().getString(StringResourceIds.INPUT_NUMBER_RANGE), minValue, maxValue);
            }
        }
        return errorMsg;
    }

    private boolean isEmpty(String string) {
        return TextUtils.isEmpty(string.toString());
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        if(!focused) {
            // Only losing focus hides the keyboard; gaining focus leaves the keyboard as it is.
            ScreenUtils.hideKeyboard(context, getWindowToken());
        }
    }
}
