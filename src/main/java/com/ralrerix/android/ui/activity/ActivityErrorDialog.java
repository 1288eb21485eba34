package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;

import com.ralrerix.android.utils.logging.MstrLog;

/**
 * Reports an activity's errors: each one is logged and shown in an alert titled with the
 * activity's task name.
 */
public class ActivityErrorDialog {
    private final Activity activity;
    private final String title;

    public ActivityErrorDialog(Activity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    public void showMessage(String message) {
        MstrLog.errorWithTag(title, message);
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showError(Exception e) {
        MstrLog.ignoreThrowable(e);
        showMessage(e.getMessage() != null ? e.getMessage() : e.toString());
    }
}
