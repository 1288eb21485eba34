/*
 * Receives a form's submit, with its entered values keyed by parameter, or its cancel.
 */
package com.ralrerix.android.ui.view.authentication;

import java.util.Map;

public interface AuthenticationFormListener {
	public void onSubmit(AuthenticationFormBase form, Map selections);
	public void onCancel(AuthenticationFormBase form);
}
