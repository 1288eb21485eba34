/*
 * Base for one parameter row in the login table: bind fills key from a parameter map, and getValue
 * supplies the value collected under that key.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Map;

public abstract class AuthenticationParameterRow extends TableRow {
	protected String key;
	protected TextView label;

	public AuthenticationParameterRow(Context context) {
        super(context);
    }

	public abstract void bind(Map parameter);

	public String getKey() {
		return key;
	}
	
	abstract String getValue();

}
