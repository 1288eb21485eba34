/*
 * Keeps an app-icon badge count in default shared preferences under "alertEventsCount" and mirrors
 * it through ShortcutBadger. A receive raises the count by one only when the alert event ID is not
 * yet a preferences key. A cancel lowers it by one, floored at zero. Nothing happens when
 * ScreenUtils reports badges unsupported, and preferences and badge are touched only when the
 * count actually changes.
 */
package com.ralrerix.android.infrastructure.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralrerix.android.ui.ScreenUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Keeps track of all Alert Event IDs in the Shared Preferences, and increments/decrements the main
 * Alert Events count as required.
 *
 */
public class AlertNotificationTracker {

    public static void updateAlertCount(Context context, String newAlertEventsId, boolean isReceive) {
        if (!ScreenUtils.badgeSupported) return;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int receiveAlertCount = sharedPreferences.getInt("alertEventsCount", 0);
        int updatedAlertCount = receiveAlertCount;

        if (isReceive) {
            // Deduplication relies on the ID being saved as a preferences key elsewhere. For
            // example, a stored 2 with an unseen ID gives 3, while a repeated ID keeps 2.
            if (!sharedPreferences.contains(newAlertEventsId)) {
                updatedAlertCount = receiveAlertCount + 1;
            }
        } else {
            // The ID is not checked on this path; the cancel receiver removes its key before
            // calling. For example, a stored 0 gives -1, which is clamped back to 0.
            updatedAlertCount = receiveAlertCount - 1;
            if (updatedAlertCount < 0) {
                updatedAlertCount = 0;
            }
        }
        // Skipping an unchanged count avoids a needless write and badge update, for example a
        // cancel when the count is already 0.
        if (updatedAlertCount != receiveAlertCount) {
            sharedPreferences.edit().putInt("alertEventsCount", updatedAlertCount).apply();
            ShortcutBadger.applyCount(context, updatedAlertCount);
        }
    }
}
