package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackAwareEditText extends EditText {

	public interface OnBackPressedListener {
		public void onBackPressed(BackAwareEditText backAwareEditText);
	}
	
	private OnBackPressedListener backPressedListener;
	
	public BackAwareEditText(Context context) {
		super(context, null);
	}

	public BackAwareEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reports the back key on release, before the input method handles it, so the listener learns
	 * the keyboard is closing. The event then goes on to the input method as usual.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (backPressedListener != null) {
				backPressedListener.onBackPressed(this);
			}
		}
		
		return super.onKeyPreIme(keyCode, event);
	}

	public void setBackPressedListener(OnBackPressedListener backPressedListener) {
		this.backPressedListener = backPressedListener;
	}

}
