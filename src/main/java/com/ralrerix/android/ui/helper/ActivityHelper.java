package com.ralrerix.android.ui.helper;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.utils.toast.SafeToast;

/**
 * Tells the dossier activity that a page it asked for can't be had: the network is unreachable
 * and the page is not in the offline cache.
 */
public class ActivityHelper {

    public static void attach(final FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SafeToast.makeText(activity, StringResourceIds.NETWORK_NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
