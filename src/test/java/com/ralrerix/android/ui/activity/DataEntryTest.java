package com.ralrerix.android.ui.activity;

import static com.ralrerix.android.ui.activity.ExtrasHost.list;
import static com.ralrerix.android.ui.activity.ExtrasHost.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.grid.GridCell3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 34: a grid whose unit carries a transaction definition (txi) gets an editor in its metric
 * cells; a value picked there is sent to the server (changeData) and, once submitted, is the
 * document's data when it is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class DataEntryTest {
    @Test
    public void editedValueReachesTheServer() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && tapRow(list(a, ViewIds.homescreen_grid), "Sales folder"));
            DocumentViewerActivity viewer = open(app);
            GridCell3 east = cell(viewer, "500");
            tap(east);
            List<View> editors = new ArrayList<>();
            assertTrue("no editor", ViewerDriver.await(() -> {
                DocumentScreen.collect(cell(viewer, "500"), Spinner.class, editors);
                return !editors.isEmpty();
            }, 5_000));
            Spinner values = (Spinner) editors.get(0);
            assertEquals(21, values.getCount()); // 0 to 1000 by 50
            values.setSelection(14);
            assertTrue("value not sent", ViewerDriver.await(() -> cell(viewer, "700") != null, 10_000));

            AtomicReference<String> reply = new AtomicReference<>();
            RequestHelper.docTransaction(viewer.currentDocument.getDocument().getLabel(), false, "", "", 8,
                    viewer.currentDocument.getDataSource(), ViewerDriver.reply(reply));
            assertTrue(ViewerDriver.await(() -> reply.get() != null, 10_000));
            assertFalse(reply.get(), reply.get().startsWith("FAILED"));
            viewer.finish();
            DocumentViewerActivity again = open(app);
            assertTrue("the submitted value is not the server's", ViewerDriver.await(() -> cell(again, "700") != null && cell(again, "500") == null, 10_000));
        }
    }

    private static DocumentViewerActivity open(AccountDriver app) throws Exception {
        app.until("folder", a -> a instanceof FolderBrowseActivity && tapRow(list(a, android.R.id.list), "Sales Targets"));
        DocumentViewerActivity viewer = (DocumentViewerActivity) app.until("document", a -> a instanceof DocumentViewerActivity
                && ((DocumentViewerActivity) a).currentDocument != null && ((DocumentViewerActivity) a).currentDocument.getDocument() != null);
        assertTrue("grid not drawn", ViewerDriver.await(() -> cell(viewer, "Target") != null, 20_000));
        return viewer;
    }

    private static GridCell3 cell(DocumentViewerActivity viewer, String value) {
        List<View> cells = new ArrayList<>();
        DocumentScreen.collect(viewer.getWindow().getDecorView(), GridCell3.class, cells);
        for (View c : cells) {
            if (value.equals(((GridCell3) c).getValue())) {
                return (GridCell3) c;
            }
        }
        return null;
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
