package com.ralrerix.android.infrastructure.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.MstrStartupActivity;

/**
 * {@link BroadcastReceiver} implementation for handling click events on notifications. When a
 * notification is clicked, this implementation sets the suspended flag of the
 * {@link com.ralrerix.android.MstrApplication} and launches {@link com.ralrerix.android.ui.activity.MstrStartupActivity}.
 */
public class NotificationClickedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before the activity starts so that startup already sees the suspended flag.
        MstrApplication.getInstance().setSuspended(true);

        // Notification ID
        String notificationId = intent.getStringExtra("notificationId");

        // Notification Type
        int notificationType = intent.getIntExtra("notificationType", 0);

        // bundle URL
        String bundleUrl = intent.getStringExtra("url");

        Intent startIntent = new Intent(context, MstrStartupActivity.class);

        // Without a url the activity starts with no data or action, as a plain launch.
        if (bundleUrl != null) {
            startIntent.setData(Uri.parse(bundleUrl));
            startIntent.setAction(Intent.ACTION_VIEW);
        }

        if (notificationId != null) {
            startIntent.putExtra(
                    "notificationId", notificationId);
        }

        if (intent.hasExtra("notificationType")) {
            startIntent.putExtra(
                    "notificationType", notificationType);
        }

        // NEW_TASK is needed when starting from a receiver context; CLEAR_TASK discards any
        // existing task stack.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(startIntent);

    }

}
