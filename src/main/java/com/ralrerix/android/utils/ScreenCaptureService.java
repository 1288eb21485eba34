/*
 * Takes one screenshot through a MediaProjection, using a consent result passed in the intent, and
 * broadcasts it inside the app cropped to a requested rectangle. onHandleIntent unpacks the
 * consent result, display size, density and rectangle from the extras. startCapture mirrors the
 * screen into an ImageReader surface, and sendCaptureResult waits for a frame, crops it, releases
 * the projection and broadcasts. The work runs on the IntentService worker thread, so the sleeps
 * block only that thread.
 */
package com.ralrerix.android.utils;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.nio.ByteBuffer;

public class ScreenCaptureService extends IntentService {

    private int resultCode;
    private Intent resultData;
    private MediaProjectionManager projectionManager;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private Point defaultDisplay;
    private Rect viewRect;
    private int dpi;
    private ImageReader imageReader;

    public ScreenCaptureService(){
        // The empty string becomes the worker thread's name.
        super("");
    }

    /**
     * Notification required by startForeground on Android 10 and later, titled with the
     * capturing-screen string.
     */
    private Notification buildNotification() {
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getText(StringResourceIds.CAPTURING_SCREEN));
        ScreenUtils.configureNotification(this, builder);
        return builder.build();
    }

    private Bitmap acquireBitmap() {
        int width;
        int height;
        Image image = null;
        ByteBuffer buffer;
        int pixelStride;
        int rowPadding;
        final int tryInterval = 100; // ms

        // Poll the reader until it delivers a frame.
        while (image == null) {
            // Sleeps 100ms before each try, so even the first frame costs at least that long. The
            // loop ends only when a frame arrives, or when the reader throws, which returns null.
            SystemClock.sleep(tryInterval);
            MstrLog.infoWithTag("ScreenCaptureService", "try to acquire latest image");
            try {
                image = imageReader.acquireLatestImage();
            } catch (UnsupportedOperationException e) {
                MstrLog.errorWithTag("ScreenCaptureService",
                        "UnsupportedOperationException was thrown when acquire latest image.");
                return null;
            }
        }

        width = image.getWidth();
        height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        buffer = planes[0].getBuffer();
        pixelStride = planes[0].getPixelStride();
        // A row in the buffer can be longer than width times pixelStride. The extra bytes become
        // additional bitmap columns so that copyPixelsFromBuffer gets a matching size. For
        // example, width 1080, pixel stride 4 and row stride 4352 give 32 bytes of padding and a
        // bitmap 1088 wide.
        rowPadding = planes[0].getRowStride() - pixelStride * width;

        final int bitmapWidth = width + rowPadding / pixelStride;
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        // Closing the image hands its buffer back to the reader, which holds at most 2 images.
        image.close();

        return bitmap;
    }

    private void sendCaptureResult() {
        Bitmap result = acquireBitmap();
        if(result != null) {
            // Cropping to viewRect also drops the padding columns. The rectangle must lie inside
            // the bitmap, or createBitmap throws.
            Bitmap cropped = Bitmap.createBitmap(result, viewRect.left,
                    viewRect.top, viewRect.width(), viewRect.height());
            result.recycle();
            result = cropped;
        }

        // The display and projection are released before the broadcast, whether or not a frame was
        // obtained.
        releaseResources();
        Intent intent = new Intent("com.ralrerix.android.webapp.capture.result");
        if(result != null) {
            // A failed capture is still broadcast, only without the captureResult extra, so
            // receivers detect failure by its absence.
            intent.putExtra("captureResult", result);
        }
        LocalBroadcastManager.getInstance(MstrApplication.getInstance()).sendBroadcast(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Removes the notification that onHandleIntent started on the same Android versions.
            stopForeground(true);
        }
    }

    private void startCapture() {
        int screenWidth = defaultDisplay.x;
        int screenHeight = defaultDisplay.y;
        int density = dpi;

        // Reuses the reader while the screen size is unchanged and closes the old one before
        // making a new one. RGBA_8888 stores 4 bytes per pixel, matching the ARGB_8888 bitmap
        // built from it.
        if(imageReader == null || imageReader.getWidth() != screenWidth ||
                imageReader.getHeight() != screenHeight) {
            if (imageReader != null) {
                imageReader.close();
            }
            imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
        }

        String logStr = "Setting up a VirtualDisplay: " + screenWidth + "x" + screenHeight + " ("
                + density + ")";
        MstrLog.infoWithTag("ScreenCaptureService", logStr);

        virtualDisplay = projection.createVirtualDisplay(
                "ScreenCapture", screenWidth, screenHeight, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(),
                null, null);

        // Gives the virtual display half a second to render before polling begins.
        SystemClock.sleep(500);
        sendCaptureResult();
    }

    private void releaseResources() {
        // now the virtualDisplay and projection can be closed.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 and later require a foreground service while media projection is in use;
            // 3 is the id of this notification.
            startForeground(3, buildNotification());
        }
        // Without extras nothing is captured and no result is broadcast.
        if (intent != null && intent.getExtras() != null) {
            resultData = (Intent) intent.getExtras().get("resultData");
            resultCode = intent.getExtras().getInt("resultCode");
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // resultCode and resultData must come from the system's screen-capture consent prompt
            // for this call to yield a projection.
            projection = projectionManager.getMediaProjection(resultCode, resultData);
            defaultDisplay = (Point) intent.getExtras().get("defaultDisplayPoint");
            dpi = intent.getExtras().getInt("dpi");
            viewRect = (Rect) intent.getExtras().get("viewRect");
            startCapture();
        }
    }

    @Override
    public void onDestroy() {
        // The reader outlives each handled intent and is closed only here.
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        super.onDestroy();
    }
}
