/*
 * Stand-in for the capture activity of the same name in the modified ZXing Android client that
 * BarcodeCaptureActivity and DossierBarcodeCaptureActivity extend; that client is not served by
 * any registry. Only the members they use, on the real ZXing core: the camera preview runs on the
 * layout's preview_view, each preview frame is decoded with MultiFormatReader on a background
 * thread, and a decoded code goes to handleDecode (beep) and then to the subclass's handleBarcode.
 * The accepted value is returned to the caller in the result extra "res".
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.MstrActivity;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public abstract class CaptureActivity extends MstrActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CaptureActivity";

    /** Whether a tone sounds when a code is decoded. */
    protected boolean playBeep = true;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private boolean hasSurface;
    private boolean previewing;

    /** The subclass takes the decoded or typed value; true when it was accepted. */
    protected abstract boolean handleBarcode(String barcodeValue, boolean isTyped);

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        CameraManager.init(getApplication());
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /** The stand-in's own layout has no multi-selection buttons, so there is nothing to hide. */
    protected void hideMultiElementSelectionButtons() {
    }

    /** How far below the top of the screen the preview starts. */
    public int getSurfaceMarginTop() {
        return 0;
    }

    private SurfaceView getPreviewSurface() {
        SurfaceView view = CameraManager.get().getPreviewView();
        return view != null ? view : (SurfaceView) findViewById(ViewIds.preview_view);
    }

    @Override
    public void onResume() {
        super.onResume();
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        SurfaceView surfaceView = getPreviewSurface();
        if (surfaceView == null) {
            return;
        }
        SurfaceHolder holder = surfaceView.getHolder();
        if (hasSurface) {
            surfaceCreated(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        previewing = false;
        CameraManager.get().closeDriver();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        if (!hasSurface) {
            SurfaceView surfaceView = getPreviewSurface();
            if (surfaceView != null) {
                surfaceView.getHolder().removeCallback(this);
            }
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        SurfaceView surfaceView = getPreviewSurface();
        if (surfaceView != null && surfaceView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
            if (params.topMargin != getSurfaceMarginTop()) {
                params.topMargin = getSurfaceMarginTop();
                surfaceView.setLayoutParams(params);
            }
        }
        try {
            CameraManager.get().openDriver(holder);
            CameraManager.get().startPreview();
            previewing = true;
            CameraManager.get().requestPreviewFrame(this);
        } catch (IOException | RuntimeException e) {
            reportError(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /** A preview frame (NV21): decoded on the background thread. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        Handler handler = decodeHandler;
        if (handler == null || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        handler.post(new Runnable() {
            @Override
            public void run() {
                decode(data, width, height);
            }
        });
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            if (CameraManager.isPortrait()) {
                // The sensor delivers landscape frames: turn them for codes held upright.
                byte[] rotated = new byte[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        rotated[x * height + height - y - 1] = data[x + y * width];
                    }
                }
                source = new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
                try {
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (ReaderException e2) {
                    result = null;
                }
            }
        } finally {
            reader.reset();
        }
        final Result decoded = result;
        final Bitmap barcode = decoded == null ? null : Bitmap.createBitmap(source.renderThumbnail(),
                source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!previewing) {
                    return;
                }
                if (decoded == null || !handleDecode(decoded, barcode)) {
                    CameraManager.get().requestPreviewFrame(CaptureActivity.this);
                }
            }
        });
    }

    /** A code was decoded: beep, then hand its text to handleBarcode. True when it was accepted. */
    public boolean handleDecode(Result rawResult, Bitmap barcode) {
        if (playBeep) {
            playBeepSound();
        }
        return handleBarcode(rawResult.getText(), false);
    }

    private void playBeepSound() {
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (RuntimeException e) {
            Log.w(TAG, "beep failed", e);
        }
    }

    /** Sets the activity's result to the scanned value (extra "res"). */
    protected void setResult(String value) {
        Intent intent = new Intent();
        intent.putExtra("res", value);
        setResult(RESULT_OK, intent);
    }

    protected void finishWithSuccess(String value) {
        setResult(value);
        finish();
    }

    protected void reportError(Exception e) {
        Log.e(TAG, "barcode capture failed", e);
        Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
    }
}
