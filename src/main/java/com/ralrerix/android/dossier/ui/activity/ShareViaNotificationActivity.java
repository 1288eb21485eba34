package com.ralrerix.android.dossier.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.share.ShareHelper;
import com.ralrerix.android.ui.activity.MstrStartupActivity;

/**
 * <p>This activity is dummy activity for handling notification.</p>
 *
 * <p>When user click the notification from status bar,it should trigger this activity.</p>
 */
public class ShareViaNotificationActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// As the task root this activity has no app screen beneath it, so the same intent goes to
		// the startup activity in a new task.
		if(isTaskRoot())
		{
			// Intents used to start startup activity
			Intent intent = getIntent();
			intent.setClass(getApplicationContext(), MstrStartupActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
		else
		{
			forwardIntent();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		forwardIntent();
	}

	/**
	 * Passes the current intent to ShareHelper, then closes this activity.
	 */
	private void forwardIntent()
	{
		ShareHelper.handleNotificationIntent(this, getIntent());
		finish();
	}
}
