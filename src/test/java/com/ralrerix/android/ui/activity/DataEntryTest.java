package com.ralrerix.android.ui.activity;

import static com.ralrerix.android.ui.activity.ExtrasHost.list;
import static com.ralrerix.android.ui.activity.ExtrasHost.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralrerix.android.AccountDriver;
import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.grid.GridCell3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 34: a grid whose unit carries a transaction definition (txi) gets an editor in its metric
 * cells; a value picked there is sent to the server (changeData), and once the document's submit
 * button (an action button bar) sends the transaction, it is the document's data when it is
 * opened again. The refreshed grid then has the server validate its transaction, which marks a
 * row whose required value was left empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone whose window shows the document's grid and submit button
public class DataEntryTest {
    @Test
    public void editedValueReachesTheServer() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && tapRow(list(a, ViewIds.homescreen_grid), "Sales folder"));
            DocumentViewerActivity viewer = open(app);
            assertEquals(Arrays.asList("Region", "Target", "East", "Central", "West", "500", "200", "300"), values(viewer));
            // The last row, West, is edited: its row ordinal is what the server changes. Its editor
            // lists 0 to 1000 by 50.
            assertEquals(21, ViewerDriver.editCell(viewer, "300", 14));
            assertTrue("value not sent", ViewerDriver.await(() -> cell(viewer, "700") != null, 10_000));

            GridCell3 edited = cell(viewer, "700");
            ViewerDriver.submit(viewer, viewer.getString(StringResourceIds.TRANSACTION_SUBMIT_SUCCESS));
            assertTrue("grid not refreshed", ViewerDriver.await(() -> cell(viewer, "700") != null && cell(viewer, "700") != edited, 10_000));
            // The refreshed grid asks the server to validate its transaction, which now has nothing pending.
            assertTrue("not validated", ViewerDriver.await(() -> validated(server.port()), 10_000));
            viewer.finish();
            DocumentViewerActivity again = open(app);
            assertTrue("the submitted value is not the server's", ViewerDriver.await(() -> cell(again, "700") != null, 10_000));
            assertEquals(Arrays.asList("Region", "Target", "East", "Central", "West", "500", "200", "700"), values(again));
        }
    }

    /** The server's validation of a submitted transaction finds a required value left empty: that row is marked. */
    @Test
    public void requiredRowLeftEmptyIsMarked() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0);
                 AccountDriver app = ExtrasHost.toLibrary(server.port())) {
            app.current.startActivity(ExtrasHost.homeScreenIntent());
            app.until("home screen", a -> a instanceof CustomizedHomeScreenActivity && tapRow(list(a, ViewIds.homescreen_grid), "Sales folder"));
            DocumentViewerActivity viewer = open(app, "Store Targets", "Target");
            // Store 2's target (required) is left at 0; Store 1's is changed and the transaction submitted.
            ViewerDriver.editCell(viewer, "300", 7);
            assertTrue("value not sent", ViewerDriver.await(() -> cell(viewer, "350") != null, 10_000));
            ViewerDriver.tapSubmit(viewer);
            assertTrue("the empty required row is not marked", ViewerDriver.await(() -> marked(cell(viewer, "0")), 20_000));
            assertFalse(marked(cell(viewer, "350")));
        }
    }

    /** The cell shows the required-value mark. */
    private static boolean marked(GridCell3 cell) {
        for (int i = 0; cell != null && i < cell.getChildCount(); i++) {
            Drawable d = cell.getChildAt(i).getBackground();
            if (d != null && shadowOf(d).getCreatedFromResId() == DrawableIds.mstr_txn_required_validation) {
                return true;
            }
        }
        return false;
    }

    private static DocumentViewerActivity open(AccountDriver app) throws Exception {
        return open(app, "Sales Targets", "Target");
    }

    private static DocumentViewerActivity open(AccountDriver app, String name, String header) throws Exception {
        app.until("folder", a -> a instanceof FolderBrowseActivity && tapRow(list(a, android.R.id.list), name));
        DocumentViewerActivity viewer = (DocumentViewerActivity) app.until("document", a -> a instanceof DocumentViewerActivity
                && ((DocumentViewerActivity) a).currentDocument != null && ((DocumentViewerActivity) a).currentDocument.getDocument() != null);
        assertTrue("grid not drawn", ViewerDriver.await(() -> cell(viewer, header) != null, 20_000));
        return viewer;
    }

    /** Whether the server validated grid G1 once, finding nothing pending. */
    private static boolean validated(int port) {
        try {
            JSONArray v = new JSONArray(LibraryScreen.serverGet(port, "alice", "alice1", "validations"));
            return v.length() == 1 && "G1".equals(v.getJSONObject(0).optString("nodeKey")) && v.getJSONObject(0).optInt("changes", -1) == 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> values(DocumentViewerActivity viewer) {
        List<View> cells = new ArrayList<>();
        DocumentScreen.collect(viewer.getWindow().getDecorView(), GridCell3.class, cells);
        List<String> out = new ArrayList<>();
        for (View c : cells) {
            out.add(((GridCell3) c).getValue());
        }
        return out;
    }

    private static GridCell3 cell(DocumentViewerActivity viewer, String value) {
        return ViewerDriver.cell(viewer, value);
    }
}
