/*
 * Keeps a media controller on screen: a released back key hides it and runs the host activity's
 * back action, volume keys return false so others handle them, and all other keys are consumed.
 */
package com.ralrerix.android.ui.view.multimedia;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

public class BackKeyMediaController extends MediaController {

	public BackKeyMediaController(Context context) {
		super(context);
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
    	if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
    	{
    		// Down and repeat events are swallowed so one press acts once, on release;
    		// super.hide() is needed because hide() here does nothing, and the context must be an
    		// Activity for the cast below.
    		if (event.getAction() != KeyEvent.ACTION_UP) return true;
    		super.hide();
    		((Activity)getContext()).onBackPressed();
    	}
    	else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
    		return false;
    	}
    	
    	return true;
    }

    // keeps the controller visible; it is only hidden on back key
    @Override
    public void hide()
    {
    	
    }
}
