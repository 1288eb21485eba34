/*
 * Opens this app's store listing. openStorePage first honors the data loss prevention restriction,
 * then prefers the Play Store app through a market URI, naming its activity explicitly when
 * several apps handle that URI. It falls back to the web listing when the store app is not found,
 * Play Services are unavailable, or launching throws.
 */
package com.ralrerix.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import java.util.Iterator;
import java.util.List;

public class GooglePlayUtils {
    /**
     * Any result other than SUCCESS, such as missing or outdated services, is logged and reported
     * as unavailable.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            MstrLog.errorWithTag("GooglePlayServicesUtils", "Google play service is not available.");
            return false;
        }
        return true;
    }

    public static void openStorePage(Context context) {
        // With data loss prevention on, only a toast is shown and no store page opens.
        if (AppRestrictionHelper.isDataLossPreventionEnabled()) {
            SafeToast.makeText(context,
                               StringResourceIds.FEATURE_NOT_AVAILABLE_MSG,
                               Toast.LENGTH_SHORT).show();
            return;
        }
    	String myPackageName = MstrApplication.getInstance().getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myPackageName));

            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
            boolean foundGooglePlayLauncher = false;
            ResolveInfo launcher = null;
            // The Play Store app is searched for only when Play Services report success; otherwise
            // the web listing is used even if the store app is installed.
            if (isPlayServicesAvailable(context)) {
                for (Iterator<ResolveInfo> iterator = resolveInfos.iterator(); iterator.hasNext(); ) {
                    launcher = iterator.next();
                    if (launcher.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                        foundGooglePlayLauncher = true;
                        break;
                    }
                }
            }

            if (foundGooglePlayLauncher) {
                // A lone handler that is the Play Store opens directly. In the other branch
                // launcher still holds the matched entry, because the loop breaks on the match.
                if (resolveInfos.size() == 1) {
                    context.startActivity(intent);
                } else {
                    // several handlers: target the Play Store activity directly
                    ActivityInfo activityInfo = launcher.activityInfo;
                    ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName,
                            activityInfo.name);
                    // NEW_TASK lets the store start in its own task, which startActivity also
                    // requires when context is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.setComponent(componentName);
                    context.startActivity(intent);
                }
            } else {
            	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
            			+ myPackageName)));
            }
        } catch (Exception e) {
        	// Any failure, such as no activity for the market URI, falls back to the browser; an
        	// exception thrown here is not caught.
        	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
        			+ myPackageName)));
        }
    }
}
