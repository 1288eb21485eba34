package com.ralrerix.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

    /**
     * Marshmallow includes the run-time permission model or later releases of android.
     */
    public static boolean isMarshmallowOrLater() {
        // API 23 (Marshmallow) is the first release with run-time permissions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void requestPermission(Activity activity, String permission, int reqCode,
                                         PermissionCallback callback) {
        // With no callback, no permission is requested at all.
        if (callback == null) {
            return;
        }

        // Below API 23, with no activity or with an empty permission name, the callback is told
        // the permission is granted at once.
        if (isMarshmallowOrLater() && activity != null && !TextUtils.isEmpty(permission)) {
            // An activity that doesn't implement OnRequestPermissionsResultCallback can't receive the result,
            // so the callback is told the permission is denied.
            if (!(activity instanceof ActivityCompat.OnRequestPermissionsResultCallback)) {
                callback.onDenied();
                return;
            }

            int permissionStatus = ContextCompat.checkSelfPermission(activity, permission);
            // When the permission is not yet granted, no callback is made here. The result reaches
            // the activity's onRequestPermissionsResult with reqCode, and both branches below
            // request it the same way.
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    ActivityCompat.requestPermissions(activity, new String[] {permission}, reqCode);
                } else {
                    // could consider to show education view for the dynamic request to tell user why permission need
                    ActivityCompat.requestPermissions(activity, new String[] {permission}, reqCode);
                }
            } else {
                // An already granted permission calls onGranted synchronously and shows no dialog.
                callback.onGranted();
            }

            // if user select don't ask again, the onRequestPermissionsResult will not be received.
            // user should open Android Settings to change the permission status manually.
        } else {
            callback.onGranted();
        }
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI carrying this app's own package name points the details screen at this
        // app.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        IntentUtils.startActivityIfResolvable(activity, intent);
    }
}
