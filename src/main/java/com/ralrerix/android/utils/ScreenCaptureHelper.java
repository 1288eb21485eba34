/*
 * Runs a screen capture for a DocumentViewerActivity through MediaProjection and returns a bitmap
 * to a CaptureCallback. Setting a callback calls startCapture, which asks the user for consent
 * under request code 30 when no grant is stored. When a grant is stored, it registers a local
 * broadcast receiver and starts ScreenCaptureService with the grant, display size, density and
 * view bounds. onActivityResult stores a granted result and starts the capture. The broadcast
 * reaches onCaptureResult, which unregisters the receiver and hands the bitmap or a failure to the
 * callback. The activity is held weakly, and the capturing flag stops a second start while one is
 * pending.
 */
package com.ralrerix.android.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.utils.logging.MstrLog;

import java.lang.ref.WeakReference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ScreenCaptureHelper {

    private static String TAG = "ScreenCapture";
    /**
     * Static, so consecutive failures are counted across all helpers; a success resets it to 0.
     */
    public static int failureCount = 0;
    private WeakReference<DocumentViewerActivity> activityRef;
    private CaptureCallback callback;
    private boolean capturing = false;
    private MediaProjectionManager projectionManager;
    /**
     * 0, the value of RESULT_CANCELED, together with null resultData means no grant is stored yet.
     */
    private int resultCode;
    private Intent resultData;

    protected void onCaptureResult(Intent data) {
        capturing = false;

        Activity activity = activityRef.get();

        if (activity != null) {
            // Unregisters before the finishing check so the receiver is released even when the
            // result is not delivered.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(resultReceiver);
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (callback == null)
            return;

        Bitmap bitmap = null;
        // A missing captureResult extra counts as a failure.
        if (data.hasExtra("captureResult")) {
            bitmap = (Bitmap) data.getExtras().get("captureResult");
        }

        if (bitmap != null) {
            MstrLog.fineWithTag(TAG, "bitmap create success");
            callback.onCaptureSuccess(bitmap);
            failureCount = 0;
        } else {
            callback.onCaptureFailed();
            failureCount += 1;
        }
    }

    public static ScreenCaptureHelper create(DocumentViewerActivity activity) {
        return new ScreenCaptureHelper(activity);
    }

    public ScreenCaptureHelper(DocumentViewerActivity activity) {
        activityRef = new WeakReference<>(activity);

        if (activity != null) {
            // "media_projection" is the system service name for MediaProjectionManager; a null
            // activity leaves the manager null.
            projectionManager = (MediaProjectionManager) activity.getSystemService("media_projection");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 30 is the request code startCapture uses for the consent screen.
        if (requestCode == 30) {
            if (resultCode == Activity.RESULT_OK) {
                Activity activity = activityRef.get();

                if (activity == null || activity.isFinishing()) {
                    return;
                }

                MstrLog.infoWithTag(TAG, "Starting screen capture");
                this.resultCode = resultCode;
                this.resultData = data;
                startCapture();
            } else {
                MstrLog.infoWithTag(TAG, "User cancelled");
            }
        }
    }

    public void setCallback(CaptureCallback callback) {
        this.callback = callback;
        // Setting a non-null callback while the activity is alive starts the capture right away.
        if (this.callback != null && activityRef.get() != null) {
            startCapture();
        }
    }

    private void startCapture() {
        // A capture already waiting for its broadcast is not started again.
        if (capturing)
            return;

        if (resultCode != Activity.RESULT_CANCELED && resultData != null) {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The receiver is registered before the service starts, so a result sent right away
            // still arrives.
            LocalBroadcastManager.getInstance(activity).registerReceiver(resultReceiver,
                    new IntentFilter("com.ralrerix.android.webapp.capture.result"));
            capturing = true;

            DisplayMetrics metrics = new DisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);
            // use true screen size
            Point displayPoint = new Point();
            // getRealSize gives the full display size, which can include areas such as the
            // navigation bar that getMetrics may leave out.
            display.getRealSize(displayPoint);

            Intent captureIntent = new Intent(activity, ScreenCaptureService.class);
            captureIntent.putExtra("resultData", resultData);
            captureIntent.putExtra("resultCode", resultCode);
            captureIntent.putExtra("defaultDisplayPoint", displayPoint);
            captureIntent.putExtra("dpi", metrics.densityDpi);
            captureIntent.putExtra("viewRect", ((DocumentViewerActivity) activity).getViewBounds());
            // From Android 10 (API 29) the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                activity.startForegroundService(captureIntent);
            } else {
                activity.startService(captureIntent);
            }
        } else {
            // Without a stored grant the system consent screen is opened; the answer is handled in
            // onActivityResult with code 30.
            MstrLog.infoWithTag(TAG, "Requesting confirmation");
            Activity activity = activityRef.get();
            if (activity != null) {
                activity.startActivityForResult(projectionManager.createScreenCaptureIntent(),
                        30);
            }
        }
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCaptureResult(intent);
        }
    };

    public interface CaptureCallback {
        void onCaptureSuccess(Bitmap bitmap);

        void onCaptureFailed();
    }

}
