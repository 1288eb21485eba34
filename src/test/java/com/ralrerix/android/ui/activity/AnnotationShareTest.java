package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.dossier.ui.view.setting.OptionsPanelDriver;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.annotation.AnnotationActivity;
import com.ralrerix.android.utils.ScreenCaptureService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Annotate from the document viewer's share menu, by finger: the screen capture is confirmed,
 * the capture opens the annotation screen on the screenshot, whose draw mode Done leaves, and Share hands the image to the share sheet;
 * at a phone's 320 wide the bar's controls are all inside the window, above the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationShareTest {
    @Test
    public void annotatesTheCapturedScreenAndSharesIt() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            DocumentViewerActivity viewer = ExtrasHost.openDocument(app, "Regional Sales");
            // On a phone Share is under More; the share menu's Annotate row, with its Pen icon, starts the capture.
            LibraryScreen.frames(viewer.getActionBarView());
            LibraryScreen.tap(viewer.getActionBarView().findViewById(ViewIds.rsd_more_button));
            LibraryScreen.tap(OptionsPanelDriver.latestPopup().findViewById(ViewIds.rsd_share_button));
            View menu = viewer.getActionBarView().getSharePopupWindow().getContentView();
            LibraryScreen.frames(menu);
            assertEquals("Pen", ((TextView) menu.findViewById(ViewIds.annotation_icon)).getText().toString());
            LibraryScreen.tap(menu.findViewById(ViewIds.annotations));
            // The device asks the user to allow the capture; the user allows it.
            IntentForResult confirm = shadowOf(viewer).getNextStartedActivityForResult();
            assertEquals(30, confirm.requestCode);
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            shadowOf(viewer).receiveResult(confirm.intent, Activity.RESULT_OK, new Intent());
            Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(ScreenCaptureService.class.getName(), capture.getComponent().getClassName());
            // The device's screen projection gives the service its frame, which it broadcasts.
            LocalBroadcastManager.getInstance(viewer).sendBroadcast(new Intent("com.ralrerix.android.webapp.capture.result")
                    .putExtra("captureResult", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));

            Activity annotation = app.until("annotation", a -> a instanceof AnnotationActivity && a.findViewById(ViewIds.doc_image) != null);
            assertEquals(300, annotation.findViewById(ViewIds.doc_image).getWidth());
            // Draw opens the draw mode, whose bar shows Done; Done tapped brings back the bar with Draw.
            View window = annotation.getWindow().getDecorView();
            LibraryScreen.frames(window);
            // At 320 wide the bar holds each control inside the window, the name on one line, and the picture is drawn below it.
            int[] picture = new int[2];
            annotation.findViewById(ViewIds.doc_image).getLocationInWindow(picture);
            assertTrue("picture at " + picture[1], picture[1] < window.getHeight());
            for (int id : new int[] {ViewIds.rsd_back_button, ViewIds.rsd_edit_button, ViewIds.rsd_comment_button, ViewIds.rsd_share_button}) {
                View control = annotation.findViewById(id);
                int[] at = new int[2];
                control.getLocationInWindow(at);
                assertTrue(control + " at " + at[0] + "," + at[1], control.isShown() && control.getWidth() > 0
                        && at[0] >= 0 && at[0] + control.getWidth() <= window.getWidth() && at[1] + control.getHeight() <= picture[1]);
            }
            TextView name = annotation.findViewById(ViewIds.rsd_document_name);
            assertTrue(name.getText() + " " + name.getWidth() + " px, " + name.getLineCount() + " lines", name.getWidth() > 0 && name.getLineCount() == 1);
            LibraryScreen.tap(annotation.findViewById(ViewIds.rsd_edit_button));
            LibraryScreen.frames(window);
            View done = DocumentScreen.find(window, "Done");
            assertNotNull("no Done in draw mode", done);
            LibraryScreen.tap(done);
            LibraryScreen.frames(window);
            assertTrue("Done leaves draw mode", !done.isShown() && annotation.findViewById(ViewIds.rsd_edit_button).isShown());
            ResolveInfo shareSheet = new ResolveInfo();
            shareSheet.activityInfo = new ActivityInfo();
            shareSheet.activityInfo.packageName = "android";
            shareSheet.activityInfo.name = "ChooserActivity";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), shareSheet);
            LibraryScreen.tap(annotation.findViewById(ViewIds.rsd_share_button));
            IntentForResult share = shadowOf(annotation).getNextStartedActivityForResult();
            while (share != null && !Intent.ACTION_CHOOSER.equals(share.intent.getAction())) {
                share = shadowOf(annotation).getNextStartedActivityForResult();
            }
            assertNotNull("no share sheet", share);
            Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Regional Sales", send.getStringExtra(Intent.EXTRA_SUBJECT));
            Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(image));
        }
    }
}
