/*
 * Text row whose bind masks the input and then resets the font to sans-serif, because the password
 * input type on its own switches the field to monospace.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;

import java.util.Map;

public class PasswordParameterRow extends TextParameterRow {

	public PasswordParameterRow(Context context) {
        super(context);
    }

	@Override
	public void bind(Map parameter) {
		super.bind(parameter);
		editText.setInputType(
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD	
		);
		editText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
	}
}
