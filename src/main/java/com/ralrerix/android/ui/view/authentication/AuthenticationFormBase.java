/*
 * Base view for a login form: subclasses inflate their content in bind and report to the stored
 * listener. The parameter getter and setter do nothing here unless a subclass overrides them.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.Map;

public abstract class AuthenticationFormBase extends LinearLayout {
	protected AuthenticationFormListener listener;
	
	public AuthenticationFormBase(Context context) {
        super(context);
    }
    
    public void setAuthenticationParameters(Map<String, Object> selections) {
    	
    }
    
    public Map<String, Object> getAuthenticationParameters() {
    	return null;
    }
    
    public abstract void bind(Map<String, Object> metadata, AuthenticationFormListener formListener);

}
