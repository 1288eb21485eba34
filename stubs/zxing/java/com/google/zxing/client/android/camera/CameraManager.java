/*
 * Stand-in for the camera helper of the same name in the modified ZXing Android client that the
 * app's scanning screens use; that client is not served by any registry. Only the members the app
 * calls: one shared instance (get), the device camera opened on the preview surface, the flash
 * light, the display orientation, and the framing rectangle drawn by the viewfinder.
 */
package com.google.zxing.client.android.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

public final class CameraManager {

    public static final float FRAME_WIDTH_AND_SCREEN_WIDTH_RATIO = 0.75f;
    public static final int MIN_FRAME_WIDTH = 240;
    public static final int MAX_FRAME_WIDTH = 1200;

    private static CameraManager instance;
    private static boolean portrait = true;

    private final Context context;
    private Camera camera;
    private SurfaceView previewView;

    private CameraManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return instance;
    }

    /** Whether the screen is in portrait; the preview frames are turned to match. */
    public static void SetOrientation(boolean isPortrait) {
        portrait = isPortrait;
    }

    public static boolean isPortrait() {
        return portrait;
    }

    /** Turns the preview to the activity's display rotation (back camera). */
    public static void setCameraDisplayOrientation(Activity activity) {
        CameraManager manager = get();
        if (manager == null || manager.camera == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        manager.camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
    }

    /** The preview view to use instead of the layout's own preview_view; null keeps the layout's. */
    public void setPreviewView(SurfaceView view) {
        previewView = view;
    }

    public SurfaceView getPreviewView() {
        return previewView;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
        }
        camera.setPreviewDisplay(holder);
    }

    public void closeDriver() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    /** Asks for one preview frame; the callback gets the NV21 bytes and the camera. */
    public void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setOneShotPreviewCallback(callback);
        }
    }

    public void toggleFlashLight(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    /** The scanning rectangle in screen coordinates: centred, its width a share of the screen's. */
    public Rect getFramingRect() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);
        if (screen.x == 0 || screen.y == 0) {
            return null;
        }
        int width = Math.min(MAX_FRAME_WIDTH, Math.max(MIN_FRAME_WIDTH, Math.round(screen.x * FRAME_WIDTH_AND_SCREEN_WIDTH_RATIO)));
        width = Math.min(width, screen.x);
        int height = Math.min(portrait ? width : width / 2, screen.y);
        int left = (screen.x - width) / 2;
        int top = (screen.y - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
