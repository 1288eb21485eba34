/*
 * Starts activities only after checking that some installed activity resolves the intent, and
 * turns local files into content URIs through the app's FileProvider. Each start method resolves
 * against the application's package manager and does nothing when no activity matches. Only
 * startActivityIfResolvable reports whether it started.
 */
package com.ralrerix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;

public class IntentUtils {

    public static boolean startActivityIfResolvable(Context context, Intent intent) {
        PackageManager pm = MstrApplication.getInstance().getPackageManager();
        // Checking resolution first avoids ActivityNotFoundException from startActivity when no
        // app handles the intent.
        if (intent.resolveActivity(pm) != null) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Starts through the fragment rather than an activity; nothing happens and nothing is reported
     * when the intent is unresolvable.
     */
    public static void startFragmentIfResolvable(Fragment fragment, Intent intent) {
        PackageManager pm = MstrApplication.getInstance().getPackageManager();
        if (intent.resolveActivity(pm) != null) {
            fragment.startActivity(intent);
        }
    }

    public static void startActivityForResultIfResolvable(Activity activity, Intent intent,
            int requestCode) {
        PackageManager pm = MstrApplication.getInstance().getPackageManager();
        if (intent.resolveActivity(pm) != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The result comes back to the fragment with requestCode, and only when the intent resolved.
     */
    public static void startFragmentForResultIfResolvable(Fragment fragment, Intent intent,
            int requestCode) {
        PackageManager pm = MstrApplication.getInstance().getPackageManager();
        if (intent.resolveActivity(pm) != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }
    
    /**
     * The package name is used as the FileProvider authority, so a provider must be declared with
     * that authority and cover the file's directory. Read permission is granted to the app's own
     * package. A null file, or one outside the provider's folders, gives null.
     */
    public static Uri getFileUri(File file) {
        if (file == null) {
            return null;
        }

        Context context = MstrApplication.getInstance().getAppContext();
        Uri photoUri;
        try {
            photoUri = FileProvider.getUriForFile(context, context.getPackageName(), file);
        } catch (IllegalArgumentException e) {
            MstrLog.ignoreThrowable(e);
            return null;
        }
        context.grantUriPermission(context.getPackageName(), photoUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return photoUri;
    }

    public static Uri getFileUriFromPath(String filePath) {
        // A null or empty path gives null before any File is built; other paths follow
        // getFileUri's rules.
        if (TextUtils.isEmpty(filePath)){
            return null;
        }
        return getFileUri(new File(filePath));
    }
}
