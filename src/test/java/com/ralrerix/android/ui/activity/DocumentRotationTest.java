package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Job 28: the device turns to landscape while a document is open; the viewer lays the document out
 * again for the new orientation, keeps its grid drawn, and does not execute it again. The document
 * name then opens the table of contents with its layouts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewerHost.class)
public class DocumentRotationTest {
    @Test
    public void rotatesTheOpenDocument() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Regional Sales");
            d.await("East's revenue", () -> d.cellValues().contains("650"));
            View before = d.cells().get(0);
            int executed = received(server.port()).getInt("androidRWExecute");

            // The host turns the device: new qualifiers, then the configuration change the viewer declares it handles.
            RuntimeEnvironment.setQualifiers("+land");
            ActivityController<DocumentViewerActivity> host = ReflectionHelpers.callConstructor(ActivityController.class,
                    ClassParameter.from(Activity.class, d.viewer), ClassParameter.from(Intent.class, d.viewer.getIntent()));
            ReflectionHelpers.setField(host, "attached", true);
            host.configurationChange();

            d.await("the grid drawn again for landscape", () -> !d.cells().isEmpty() && d.cells().get(0) != before);
            assertEquals(DocumentSettings.DocOrientation.EnumRWDocOrientationTypeLandscape, d.viewer.getTransaction());
            assertTrue(d.cellValues().toString(), d.cellValues().contains("650") && d.cellValues().contains("East"));
            long settle = System.currentTimeMillis() + 3000;
            d.await("a few seconds", () -> System.currentTimeMillis() > settle);
            JSONObject tasks = received(server.port());
            assertEquals(tasks.toString(), executed, tasks.getInt("androidRWExecute"));
            assertEquals(tasks.toString(), 0, tasks.optInt("getPrompts"));

            d.viewer.findViewById(ViewIds.rsd_document_name_container).performClick();
            PopupWindow toc = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(String.valueOf(toc), toc instanceof TocPopupWindow && toc.isShowing());
            d.await("the layouts listed", () -> DocumentScreen.find(toc.getContentView(), "Units by Category") != null);
        }
    }

    private static JSONObject received(int port) throws Exception {
        return new JSONObject(LibraryScreen.serverGet(port, "alice", "alice1", "tasksReceived"));
    }
}
