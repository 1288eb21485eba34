/*
 * Shows a snackbar asking the user to update WebView when the installed WebView major version is
 * from 1 to 41, at most once per process. The version comes from getWebViewMajorVersion, which
 * returns 0 whenever it cannot tell, and 0 suppresses the prompt. The action depends on Google
 * Play services: when they are available it opens the WebView store listing, otherwise a help
 * article. When data loss prevention is enabled, either action shows a toast instead of leaving
 * the app.
 */
package com.ralrerix.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import java.lang.reflect.Method;

/**
 * Android WebView Version Checker
 */
public class WebViewUpdateChecker {
    /**
     * Only WebView providers with one of these two package names have their version read; any
     * other provider yields 0.
     */
    private static String googleWebViewPackage = "com.google.android.webview";
    private static String systemWebViewPackage = "com.android.webview";
    // Set on the first call, so the prompt is only created once
    private static boolean snackbarCreated = false;

    public static void showWebViewUpdateSnackbar(final Activity activity) {
        // The flag is set before the version check. As a result, the check runs once per
        // process even when no prompt was shown.
        if (snackbarCreated) {
            return;
        }
        snackbarCreated = true;
        // The snackbar is built before the version is known and is shown only inside the version
        // check; 6000 is passed as a custom length in milliseconds.
        final Snackbar snackbar = Snackbar.make(activity.findViewById(ViewIds.content_container), StringResourceIds.NEED_TO_UPDATE_WEBVIEW, 6000);
        snackbar.setActionTextColor(activity.getResources().getColor(ColorRes.color_primary_theme));

        int currentWebViewMajorVersion = getWebViewMajorVersion(activity);
        // 0 means the version is unknown, so only a parsed version below 42 triggers the prompt.
        if (currentWebViewMajorVersion > 0 && currentWebViewMajorVersion < 42) {
            if (GooglePlayUtils.isPlayServicesAvailable(activity)) {
                snackbar.setAction(StringResourceIds.UPGRADE, new View.OnClickListener() {
                    @Override
                    public void onClick(View review) {
                        if (AppRestrictionHelper.isDataLossPreventionEnabled()) {
                            SafeToast.makeText(activity, StringResourceIds.FEATURE_NOT_AVAILABLE_MSG,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            PackageManager packageManager = activity.getPackageManager();
                            // The market URI is tried first; queryIntentActivities confirms some
                            // app can handle it before startActivity, and the https store page is
                            // the fallback.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                    + googleWebViewPackage));
                            if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                                activity.startActivity(intent);
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" +
                                        "play.google.com/store/apps/details?id=" + googleWebViewPackage));
                                if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                                    activity.startActivity(intent);
                                }
                            }
                            // The snackbar is dismissed after the attempt, whether or not an
                            // activity was started.
                            snackbar.dismiss();
                        }
                    }
                });
            } else {
                snackbar.setAction(StringResourceIds.LEARN_MORE, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (AppRestrictionHelper.isDataLossPreventionEnabled()) {
                            SafeToast.makeText(activity, StringResourceIds.FEATURE_NOT_AVAILABLE_MSG,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            PackageManager packageManager = activity.getPackageManager();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "https://community.example/s/article/update-android-system-webview"));
                            // If nothing can open the article link, the click only dismisses the
                            // snackbar.
                            if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                                activity.startActivity(intent);
                            }
                            snackbar.dismiss();
                        }
                    }
                });
            }
            snackbar.show();
        }
    }

    private static int getWebViewMajorVersion(Activity activity) {
        // Below Lollipop no lookup is attempted and 0 is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MstrLog.severe("Not support call on system below Lollipop");
            return 0;
        }
        PackageInfo currentWebViewPackage = null;
        int majorVersion = 0;
        try {
            // for Android 7.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // WebViewCompat reports the current provider on Android 7.0 and later; older
                // releases read it by reflection from the static
                // WebViewFactory.getLoadedPackageInfo, invoked with a null receiver.
                currentWebViewPackage = androidx.webkit.WebViewCompat.getCurrentWebViewPackage(activity);
            } else {
                Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
                Method getLoadedPackageInfoMethod =
                        webViewFactoryClass.getMethod("getLoadedPackageInfo");
                currentWebViewPackage = (PackageInfo) getLoadedPackageInfoMethod.invoke(null);
            }
            if (currentWebViewPackage != null) {
                if (StringUtils.equalsNullSafe(currentWebViewPackage.packageName, googleWebViewPackage)
                        || StringUtils.equalsNullSafe(currentWebViewPackage.packageName, systemWebViewPackage)) {
                    // Reads the leading digits of versionName and assumes the first character is
                    // one: for "41.0.2272.96" the scan stops at the dot with end 2, giving 41.
                    int majorVersionEnd = 1;
                    while (majorVersionEnd < currentWebViewPackage.versionName.length()) {
                        if (currentWebViewPackage.versionName.charAt(majorVersionEnd) >= '0'
                                && currentWebViewPackage.versionName.charAt(majorVersionEnd) <= '9') {
                            majorVersionEnd++;
                        } else {
                            break;
                        }
                    }

                    // A name that starts with a non-digit makes Integer.valueOf throw, and an
                    // empty or null name throws as well; the catch below then leaves majorVersion
                    // at 0.
                    majorVersion = Integer.valueOf(currentWebViewPackage.versionName.substring(0, majorVersionEnd));
                }
            }
        } catch (Exception e) {
            // handle unable to find the webview package
            MstrLog.severe("Can't find the webview package");
        }

        return majorVersion;
    }
}
