/*
 * Parameter row holding one text field that uses the label as its hint. It reports keyboard state
 * to the listener set by setOnKeyboardStatusListener: focus gain as shown, and focus loss, the
 * Done action or a back release as hidden.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralrerix.android.infrastructure.AuthConfig;
import com.ralrerix.android.resources.LayoutRes;

import java.util.Map;

public class TextParameterRow extends AuthenticationParameterRow {
	public interface OnKeyboardStatusListener {
		public void onKeyboardStatusChanged(View view, boolean shown);
	}
	
	protected BackAwareEditText editText;
	protected OnKeyboardStatusListener keyboardListener;

	public TextParameterRow(Context context) {
        super(context);
    }
	
	@Override
	public void bind(Map parameter) {
		// A second bind is ignored, so the field and its listeners are created only once.
		if (editText != null)
			return;
		
		String key = AuthConfig.getKey(parameter);
		String label = AuthConfig.getLabel(parameter);
		String placeholder = AuthConfig.getPlaceholderText(parameter);
		String defaultValue = AuthConfig.getDefaultValue(parameter);

		this.setOrientation(LinearLayout.VERTICAL); //local orientation will be vertical

		this.key = key;
		editText = (BackAwareEditText) TableRow.inflate(getContext(), LayoutRes.authentication_text_field, null);
		editText.setHint(label);
		// A null or blank default leaves the field empty.
		setDescription(defaultValue);
		
		android.widget.TableRow.LayoutParams layout = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.span = 2; 
		addView(editText, layout);
		
		editText.setBackPressedListener(new BackAwareEditText.OnBackPressedListener() {
			
			@Override
			public void onBackPressed(BackAwareEditText backAwareEditText) {
				if (keyboardListener != null) {
					keyboardListener.onKeyboardStatusChanged(backAwareEditText, false);
				}
			}
		});
		
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (keyboardListener != null) {
					if (hasFocus) {
						keyboardListener.onKeyboardStatusChanged(v, true);
					} else {
						keyboardListener.onKeyboardStatusChanged(v, false);
					}
				}
			}
		});
		
		// Hiding keyboard if the user pressed the "Done" button in the keyboard
		editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if (keyboardListener != null) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						keyboardListener.onKeyboardStatusChanged(view, false);
					}
				}
				
				// Returning false leaves the action to the default handling, so Done still closes
				// the keyboard.
				return false;
			}
		});
	}
	
	public BackAwareEditText getEditView() {
		return editText;
	}

	/**
	 * Needs bind first, since editText is created there.
	 */
	@Override
	public String getValue() {
		return editText.getText().toString();
	}
	
	/**
	 * Whitespace-only values are skipped as well, so the current text is kept.
	 */
	public void setDescription(String value) {
		if (value != null && value.trim().length() != 0)
			editText.setText(value);
	}

	@Override
	public void setEnabled(boolean flag) {
		super.setEnabled(flag);
		// This class never sets label, because the label text goes into the hint; hence the null
		// check.
		if (this.label != null)
			this.label.setEnabled(flag);
		this.editText.setEnabled(flag);
	}
	
	/**
	 * The listener is read each time an event fires, so it can be set before or after bind.
	 */
	public void setOnKeyboardStatusListener(OnKeyboardStatusListener listener) {
		this.keyboardListener = listener;
	}
}
