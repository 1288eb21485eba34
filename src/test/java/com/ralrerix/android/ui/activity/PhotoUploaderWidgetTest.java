package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.multimedia.PhotoUploaderWidget;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;

/**
 * The photo-uploader widget of a library document opens the photo uploader, which takes a
 * photo; Done hands it to the widget, whose data change uploads the image to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploaderWidgetTest {
    @Test
    public void uploadsTheTakenPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver library = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openDocument(library, "Warehouse Photos");
            List<View> widgets = new ArrayList<>();
            DocumentScreen.collect(viewer.getWindow().getDecorView(), PhotoUploaderWidget.class, widgets);
            PhotoUploaderWidget widget = (PhotoUploaderWidget) widgets.get(0);
            List<View> images = new ArrayList<>();
            DocumentScreen.collect(widget, ImageView.class, images);
            List<View> badge = new ArrayList<>();
            DocumentScreen.collect(widget, Button.class, badge);
            // The photo fills the widget's 300px square but for the badge's overlap.
            int inset = badge.get(0).getLayoutParams().width / 3 * 2;
            assertEquals(300 - inset, images.get(0).getWidth());
            assertEquals(300 - inset, images.get(0).getHeight());

            // A tap opens the uploader once the widget has the session for its parameters.
            IntentForResult[] open = new IntentForResult[1];
            assertTrue(ViewerDriver.await(() -> images.get(0).performClick()
                    && (open[0] = shadowOf(viewer).getNextStartedActivityForResult()).intent.getStringExtra("params").contains("sessionState"), 20_000));
            Activity photo = Robolectric.buildActivity(PhotoUploadingActivity.class, open[0].intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult shot = shadowOf(photo).getNextStartedActivityForResult();
            try (OutputStream out = photo.getContentResolver().openOutputStream((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(photo).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(photo.findViewById(ViewIds.upload_ok).performClick());
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(viewer).receiveResult(open[0].intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());

            // The server keeps the image's bytes under a name made from them and the file's name.
            File image = new File(shadowOf(photo).getResultIntent().getStringExtra("imagePath"));
            byte[] bytes = Files.readAllBytes(image.toPath());
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hash.append(String.format("%02x", b));
            }
            URL stored = new URL("http://127.0.0.1:" + server.port() + "/RalreRixLibrary/images/uploads/" + hash.substring(0, 16) + "-" + image.getName());
            byte[][] received = new byte[1][];
            assertTrue(ViewerDriver.await(() -> {
                try (InputStream in = stored.openStream()) {
                    received[0] = in.readAllBytes();
                    return true;
                } catch (Exception notYet) {
                    return false;
                }
            }, 20_000));
            assertArrayEquals(bytes, received[0]);

            // The widget shows the photo with its count of uploads.
            assertTrue(((ImageView) images.get(0)).getDrawable() != null);
            assertEquals("1", ((Button) badge.get(0)).getText().toString());
        }
    }
}
