package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.PromptDialog;
import com.ralrerix.android.ui.view.dynamiclist.DynamicBarcodeView;
import com.ralrerix.android.ui.view.grid.GridCell3;
import com.ralrerix.android.ui.view.transaction.BarcodeTransactionView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * A document's barcode prompt, or a grid's barcode data-entry field, opens the scanner; the camera's frame showing a store's code is
 * decoded, and the code comes back to the viewer (request 16) into the prompt's field and answer.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {
    private static final String CODE = "STORE-042";
    private static final String ITEM = "4006381333931";

    @Test
    public void scannedCodeFillsTheBarcodePrompt() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openFromFolder(app, "Store Check-in");
            ExtrasHost.await("the barcode prompt", () -> barcodeField() != null);
            DynamicBarcodeView field = barcodeField();

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            field.findViewById(ViewIds.scanner_btn).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(viewer).getNextStartedActivityForResult();
            assertEquals(16, scan.requestCode);
            assertEquals(DossierBarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

            ShadowActivity result = scanned(DossierBarcodeCaptureActivity.class, scan.intent, CODE);
            shadowOf(viewer).receiveResult(scan.intent, result.getResultCode(), result.getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CODE, ((EditText) field.findViewById(ViewIds.dynamic_list_text)).getText().toString());
            String answer = viewer.currentDocument.getElementList().getPrompts().get(0).getAnswerXml();
            assertTrue(answer, answer.contains(">" + CODE + "</pa>"));
        }
    }

    /**
     * A grid's barcode data-entry field (Shelf Scan, item code): tapping it opens the scanner, whose
     * camera decodes the item's label, and the code the scanner hands back is the cell's value, sent
     * to the server with changeData.
     */
    @Test
    public void scannedCodeFillsTheDataEntryField() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openFromFolder(app, "Shelf Scan");
            List<View> fields = new ArrayList<>();
            ExtrasHost.await("the barcode field", () -> {
                DocumentScreen.collect(viewer.getWindow().getDecorView(), BarcodeTransactionView.class, fields);
                return !fields.isEmpty();
            });
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            TextView text = (TextView) ((ViewGroup) fields.get(0)).getChildAt(0);
            long t = SystemClock.uptimeMillis();
            text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            text.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult scan = shadowOf(viewer).getNextStartedActivityForResult();
            assertEquals(16, scan.requestCode);
            assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

            ShadowActivity result = scanned(BarcodeCaptureActivity.class, scan.intent, ITEM);
            shadowOf(viewer).receiveResult(scan.intent, result.getResultCode(), result.getResultIntent());
            ExtrasHost.await("the scanned code in the grid", () -> {
                List<View> cells = new ArrayList<>();
                DocumentScreen.collect(viewer.getWindow().getDecorView(), GridCell3.class, cells);
                return cells.stream().anyMatch(c -> ITEM.equals(((GridCell3) c).getValue()));
            });
            // The code was sent to the server as the cell's new value.
            ExtrasHost.await("the code sent", () -> {
                try {
                    return new JSONObject(LibraryScreen.serverGet(server.port(), "alice", "alice1", "tasksReceived")).optInt("changeData") == 1;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    private static DynamicBarcodeView barcodeField() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> found = new ArrayList<>();
        if (dialog instanceof PromptDialog && dialog.isShowing()) {
            DocumentScreen.collect(dialog.getWindow().getDecorView(), DynamicBarcodeView.class, found);
        }
        return found.isEmpty() ? null : (DynamicBarcodeView) found.get(0);
    }

    /**
     * The scanner started with intent, on the device's back camera, which shows a label with the
     * code: its preview frame is decoded and the scanner finishes with the code.
     */
    private static ShadowActivity scanned(Class<? extends Activity> scanner, Intent intent, String code) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<? extends Activity> capture = Robolectric.buildActivity(scanner, intent).setup();
        SurfaceView preview = capture.get().findViewById(ViewIds.preview_view);
        assertTrue("no camera preview", preview.isShown() && preview.getWidth() > 0 && preview.getHeight() > 0);
        ((SurfaceHolder.Callback) capture.get()).surfaceCreated(preview.getHolder());
        Camera camera = camera();
        Camera.Parameters size = camera.getParameters();
        size.setPreviewSize(240, 240);
        camera.setParameters(size);
        shadowOf(camera).invokePreviewCallback(frame(code, 240));
        ExtrasHost.await("the scanner's result", () -> capture.get().isFinishing());
        ShadowActivity result = shadowOf(capture.get());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        return result;
    }

    /** The camera the scanner opened for its preview. */
    private static Camera camera() throws Exception {
        Class<?> manager = Class.forName("com.google.zxing.client.android.camera.CameraManager");
        Object instance = manager.getMethod("get").invoke(null);
        Field f = manager.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(instance);
        assertNotNull("the scanner opened no camera", camera);
        return camera;
    }

    /** An NV21 preview frame of a QR code holding text: its luminance plane, then neutral chroma. */
    private static byte[] frame(String text, int side) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[side * side * 3 / 2];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                nv21[y * side + x] = (byte) (m.get(x, y) ? 0 : 255);
            }
        }
        java.util.Arrays.fill(nv21, side * side, nv21.length, (byte) 128);
        return nv21;
    }
}
