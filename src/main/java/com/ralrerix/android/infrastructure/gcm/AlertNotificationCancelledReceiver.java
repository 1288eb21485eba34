package com.ralrerix.android.infrastructure.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * {@link BroadcastReceiver} implementation for handling events triggered after a notification has
 * been cleared from the status bar.
 */
public class AlertNotificationCancelledReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // extract the alert event ID
        String alertEventId = intent.getStringExtra("alertEvents");
        // The preference entry is removed first, so a later receipt of the same ID counts as new
        // again.
        if (alertEventId != null) {
            // if the alert event ID exists(it should), remove it from the shared preferences, and
            // decrement the overall alert count.

            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(alertEventId).apply();
            // The tracker clamps the decrement at zero.
            AlertNotificationTracker.updateAlertCount(context, alertEventId, false);
        }
    }

}
