/*
 * Shows a WebView's JavaScript alerts, confirms and geolocation requests as native dialogs in the
 * host activity, and passes page-load progress to the activity's progress bar. The activity is
 * held only weakly, so the client does not keep it alive, and each handler reads it at call time.
 * When the activity is finishing, the dialog handlers answer the pending result or callback
 * without a dialog, so the page is not left waiting.
 */
package com.ralrerix.android.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.ralrerix.android.resources.StringResourceIds;

import java.lang.ref.WeakReference;

/**
 * A Generic Webview ChromeClient that shows javascript alerts and confirmations as dialogs.
 */
public class DialogChromeClient extends WebChromeClient {
    /**
     * Tag for the debug log entries written when a dialog handler throws.
     */
    private String logTag;

    private WeakReference<Activity> activityRef;

    /**
     * Constructor to initialize a ChromeClient
     * 
     * @param activity The parent activity
     * @param tag Log tag to include in logs to identify which activity they are corresponding to.
     * @param useCanvas Not used
     */
    public DialogChromeClient(Activity activity, String tag, boolean useCanvas) {
        activityRef = new WeakReference<Activity>(activity);
        logTag = tag;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
    }

    /**
     * Console messages from the page are dropped.
     */
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        if (null != callback) {
            // ask the user before granting geolocation, without retaining the permission
            Activity activity = (null == activityRef) ? null : activityRef.get();
            if (null == activity || activity.isFinishing()) {
                // Without a live activity the location request is denied, and the false retain
                // flag means the answer is not remembered for the origin.
                callback.invoke(origin, false, false);
                return;
            }
            // The dialog cannot be cancelled, so it closes only through OK or Cancel, and each of
            // those invokes the callback.
            new AlertDialog.Builder(activity).setTitle(activity.getString(StringResourceIds.PERMISSION_LOCATION)).setMessage(origin).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, true, false);
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, false, false);
                }
            }).setCancelable(false).show();
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
        try {
            // Returning false lets the WebView fall back to its default alert handling.
            if (null == activityRef) {
                return false;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            builder.setTitle(activityRef.get().getResources().getString(StringResourceIds.ERROR_DIALOG_TITLE)).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setCancelable(false).create();
            // No dialog is shown on a finishing activity; cancelling the result lets the waiting
            // script continue.
            if (!activityRef.get().isFinishing()) {
                builder.show();
            } else {
                result.cancel();
            }
        } catch (Exception ex) {
            Log.d(logTag, "Unhandled exception from onJSAlert: " + ex.toString());
        }

        // Returning true tells the WebView that this client answers the result, and it does so
        // even after a logged exception.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
        try {
            if (null == activityRef) {
                return false;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            // OK confirms, so confirm() returns true in the page; Cancel, the back key or the
            // finishing-activity path cancel it, so confirm() returns false.
            builder.setTitle(activityRef.get().getResources().getString(StringResourceIds.ERROR_DIALOG_TITLE)).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).setCancelable(true).setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning false leaves the back key to its normal handling, which also
                    // closes this cancelable dialog.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        result.cancel();
                    }
                    return false;
                }
            }).create();

            if (!activityRef.get().isFinishing()) {
                builder.show();
            } else {
                result.cancel();
            }

        } catch (Exception ex) {
            Log.d(logTag, "Unhandled exception from onJsConfirm: " + ex.toString());
        }

        return true;
    }

    @Override
    public void onProgressChanged(WebView view, final int progress) {
        // WebView reports 0 to 100 while the activity progress bar runs 0 to 10000, so 45 becomes
        // 4500.
        activityRef.get().setProgress(progress * 100);
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
    }
}
