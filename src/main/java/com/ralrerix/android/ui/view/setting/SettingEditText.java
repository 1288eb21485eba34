/*
 * Settings row with a title line above a single-line, borderless text field. The row watches its
 * own field: after every change validate runs and its result is shown as the field's error, and
 * getValidationError runs the same check on demand. Subclasses tighten the check by overriding
 * validate and calling this one first. A click anywhere on the row moves focus into the field and
 * asks for the soft keyboard.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.StringResourceIds;

public class SettingEditText
        extends LinearLayout
        implements TextWatcher, View.OnClickListener {

    protected EditText editText;
    private TextView titleView;

    public SettingEditText(Context context) {
        this(context, null);
    }

    public SettingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.LEFT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(titleView, titleParams);

        // DeleteKeyEditText makes backspace arrive as delete key events and drops those events on
        // empty text.
        editText = new DeleteKeyEditText(context);
        editText.setSingleLine();
        editText.setGravity(Gravity.LEFT);

        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.setTextColor(context.getResources().getColor(ColorRes.setting_item_dark));
        // The row itself is the watcher; of the three callbacks, only afterTextChanged does any
        // work.
        editText.addTextChangedListener(this);
        // The background and padding are removed so the field lines up with the title inside the
        // row's own padding.
        editText.setBackgroundDrawable(null);
        editText.setPadding(0, 0, 0, 0);
        // The plain text class is set here; IntegerSettingEditText replaces this with the number class.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(editText, editTextParams);

        setOnClickListener(this);

        int p = (int) context.getResources().getDimension(DimenRes.setting_item_padding);
        setPadding(p, p, p, p);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    /**
     * Returns null when the text is acceptable, otherwise the message to show. Because of trim,
     * text made only of spaces counts as empty, so "  " gives the empty-text message.
     */
    protected String validate(Editable s) {
        String str = s.toString();
        if (str == null || str.trim().length() == 0) {
            Context context = getContext();
            return context.getString(StringResourceIds.SETTINGS_EMPTY_TEXT);
        }
        return null;
    }

    /**
     * Lets a caller check the current text, for example before saving, without waiting for an
     * edit.
     */
    public String getValidationError() {
        return validate(editText.getText());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An error is cleared only when one is present, so a valid edit on a field without an
        // error makes no setError call.
        String error = validate(s);
        if (error != null) {
            editText.setError(error);
        } else {
            if (editText.getError() != null) {
                editText.setError(null);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    /**
     * The title and field follow the row, so the field cannot be edited while the row is disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        editText.setEnabled(enabled);
    }

    /**
     * SHOW_IMPLICIT marks the request as not explicitly made by the user, so the input method may
     * decline it.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onClick(View v) {
        // A click while the field already has focus does nothing and leaves the keyboard as it is.
        if (!editText.hasFocus()) {
            editText.requestFocus();
            showKeyboard();
        }
    }
}
