package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.PopupWindow;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.TocPopupWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device turns while a document is open; the viewer lays the document out again for the
 * new orientation, or switches to a layout made for it, and draws its grid without executing the
 * document again. The document name opens the table of contents with the orientation's layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentRotationTest {
    @Test
    public void rotatesTheOpenDocument() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            // The device has an accelerometer, which an orientation lock listens to.
            ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            DocumentScreen d = DocumentScreen.open(server.port(), "Sales Turn");
            d.await("the regions grid", () -> d.cellValues().contains("East"));
            int executed = received(server.port()).getInt("androidRWExecute");

            // The host turns the device: new qualifiers, then the configuration change the viewer declares it handles.
            turn(d, "+land");
            d.await("landscape", () -> d.viewer.getTransaction() == DocumentSettings.DocOrientation.EnumRWDocOrientationTypeLandscape);
            d.await("the grid kept drawn", () -> d.cellValues().contains("East"));
            // The action bar stays shown, or a tap on the page brings it back.
            if (!d.viewer.getSupportActionBar().isShowing()) {
                DocumentScreen.tap(d.cells().get(d.cellValues().indexOf("East")));
            }
            d.await("the action bar", () -> d.viewer.getSupportActionBar().isShowing());

            // The document name opens the table of contents, which lists the landscape layouts; the
            // landscape-only one is drawn with its grid.
            d.viewer.findViewById(ViewIds.rsd_document_name_container).performClick();
            PopupWindow toc = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(String.valueOf(toc), toc instanceof TocPopupWindow && toc.isShowing());
            d.await("the layouts listed", () -> DocumentScreen.find(toc.getContentView(), "Categories") != null);
            View landscape = DocumentScreen.find(toc.getContentView(), "Categories");
            while (!landscape.hasOnClickListeners()) {
                landscape = (View) landscape.getParent();
            }
            landscape.performClick();
            d.await("the landscape layout's grid", () -> d.cellValues().contains("Books"));
            // Coming back from a dossier a link opened locks the landscape-only layout's orientation, and the
            // accelerometer is listened to until the device matches it.
            host(d).newIntent(new Intent(d.viewer, DocumentViewerActivity.class).putExtra("dossierInfo", d.viewer.getDocumentModel())
                    .putExtra("link_drill_back", true));
            d.await("the orientation lock", () -> !sensors.getListeners().isEmpty());

            // Back to portrait: that layout has no portrait form, so the viewer switches to the one that has.
            turn(d, "+port");
            d.await("the portrait layout's grid", () -> d.cellValues().contains("East"));
            assertEquals("B1", d.viewer.currentDocument.getDocument().getCurrentLayoutKey());
            long settle = System.currentTimeMillis() + 3000;
            d.await("a few seconds", () -> System.currentTimeMillis() > settle);
            JSONObject tasks = received(server.port());
            assertEquals(tasks.toString(), executed, tasks.getInt("androidRWExecute"));
            assertEquals(tasks.toString(), 2, tasks.getInt("setDocLayout"));
            assertEquals(tasks.toString(), 0, tasks.optInt("getPrompts"));

            // The system destroys the viewer while the lock is held; it no longer listens to the accelerometer.
            host(d).pause().stop().destroy();
            assertTrue(sensors.getListeners().toString(), sensors.getListeners().isEmpty());
        }
    }

    private static void turn(DocumentScreen d, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        host(d).configurationChange();
    }

    /** The system's hold on the open viewer. */
    private static ActivityController<DocumentViewerActivity> host(DocumentScreen d) {
        ActivityController<DocumentViewerActivity> host = ReflectionHelpers.callConstructor(ActivityController.class,
                ClassParameter.from(Activity.class, d.viewer), ClassParameter.from(Intent.class, d.viewer.getIntent()));
        ReflectionHelpers.setField(host, "attached", true);
        return host;
    }

    private static JSONObject received(int port) throws Exception {
        return new JSONObject(LibraryScreen.serverGet(port, "alice", "alice1", "tasksReceived"));
    }
}
