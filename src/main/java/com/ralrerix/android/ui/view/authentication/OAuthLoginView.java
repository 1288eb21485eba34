/*
 * Login screen with a single button. bind inflates the layout, titles it with the project name
 * from the metadata, and wires the button to submit an empty selection map; a back release reports
 * cancel.
 */
package com.ralrerix.android.ui.view.authentication;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.config.Project;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

public class OAuthLoginView extends AuthenticationFormBase  {
	
	Button loginButton;
	
	public OAuthLoginView(Context context) {
		super(context);
	}
	
	@Override
	public void bind(Map<String, Object> metadata, AuthenticationFormListener formListener) {
		listener = formListener;
		
		LayoutInflater.from(this.getContext()).inflate(LayoutRes.oauth_login_view, this);
		
		// The metadata must hold a Project under projectInfo, whose name fills the title.
		Project projectInfo = (Project) metadata.get("projectInfo");
        
        loginButton = (Button) findViewById(ViewIds.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSubmit(OAuthLoginView.this, new HashMap());
				}
			}
		});
		
		TextView titleText = (TextView) findViewById(ViewIds.title_text);
		titleText.setText(projectInfo.getProjectName());
		
		// Top padding the height of the status bar is added only when the screen needs it and the
		// context is an Activity, which the height lookup takes.
		if (ScreenUtils.hasStatusBarPadding()) {
			LinearLayout container = (LinearLayout) findViewById(ViewIds.container);
			Context context = getContext();
			if (context instanceof Activity) {
				container.setPadding(0, ScreenUtils.getStatusBarHeight((Activity) context), 0, 0);
				
				View statusBarPadding = findViewById(ViewIds.padding_for_status_bar);
				statusBarPadding.setVisibility(VISIBLE);
			}
		}
		
		// Lets the view take focus, so key events such as back reach onKeyUp.
		setFocusableInTouchMode(true);
	}
	
	public void setErrorMessage(String errorMessage) {
		// this view shows no error message
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is consumed whether or not a listener is set, unless the press was canceled; other
		// keys return false for default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !event.isCanceled()) {
    		if(this.listener != null) {
    			this.listener.onCancel(this);
    		}
    		
    		// HANDLED
    		return true;
    	}
		
		return false;
	}

}
