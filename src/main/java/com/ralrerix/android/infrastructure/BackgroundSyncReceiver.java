package com.ralrerix.android.infrastructure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the background-sync alarm that {@link ReconcilerService#scheduleAlarm} sets
 * ("com.ralrerix.android.webapp.BACKGROUND_SYNC") and enqueues a reconcile run marked as a
 * background sync, so the service applies the charging and Wi-Fi conditions.
 */
public class BackgroundSyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent work = new Intent();
        work.putExtra("com.ralrerix.android.webapp.BackgroundSync", true);
        ReconcilerService.enqueueReconcile(context, work);
    }
}
