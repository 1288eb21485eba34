package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The photo uploader (opened with the parameters PhotoUploaderWidget gives it) takes a photo
 * with the device's camera, and Done hands the saved image back, saving it to the device as well.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadingActivityTest {
    /** FileProvider keeps the roots it found under the first test's data folder; each test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void takesAPhotoAndHandsItBack() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            Activity photo = openWithACamera(app).get();
            shadowOf(Looper.getMainLooper()).idle();

            // The device's camera writes its picture where the app asked and returns.
            IntentForResult shot = shadowOf(photo).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
            Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = photo.getContentResolver().openOutputStream(output)) {
                Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(photo).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(photo.findViewById(ViewIds.upload_ok).performClick());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(photo.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
            assertTrue(new File(shadowOf(photo).getResultIntent().getStringExtra("imagePath")).length() > 0);
        }
    }

    /** The phone turns while the camera is in front: the camera is not opened again, and the photo taken comes back. */
    @Test
    public void aPhotoTakenWhileThePhoneTurnsIsKept() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            ActivityController<PhotoUploadingActivity> uploader = openWithACamera(app);
            IntentForResult shot = shadowOf(uploader.get()).getNextStartedActivityForResult();
            try (OutputStream out = uploader.get().getContentResolver().openOutputStream(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }

            Activity photo = uploader.recreate().get();
            for (IntentForResult started; (started = shadowOf(photo).getNextStartedActivityForResult()) != null; ) {
                assertNotEquals("the camera was opened again", MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
            }
            shadowOf(photo).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
            assertTrue(photo.findViewById(ViewIds.upload_ok).performClick());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
            assertTrue(new File(shadowOf(photo).getResultIntent().getStringExtra("imagePath")).length() > 0);
        }
    }

    /** The uploader opened from the app on a device that has a camera, with camera and storage allowed. */
    private static ActivityController<PhotoUploadingActivity> openWithACamera(AccountDriver app) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        JSONObject params = new JSONObject().put("theme", 0).put("imgtoppadding", 0).put("allowchoose", 1)
                .put("defaultcamera", 0).put("imgsize", 1).put("imgquality", 1);
        return Robolectric.buildActivity(PhotoUploadingActivity.class,
                new Intent(app.current, PhotoUploadingActivity.class).putExtra("params", params.toString())).setup();
    }
}
