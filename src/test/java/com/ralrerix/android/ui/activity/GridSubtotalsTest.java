package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.controller.GridController;
import com.ralrerix.android.ui.view.grid.GridCell3;
import com.ralrerix.android.ui.view.grid.GridViewer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Subtotals and marked rows: in an outline grid each region opens with its subtotal row,
 * whose control collapses and expands the region's rows at the server (outlineManipulation); a
 * row's check box marks it at the server (markRow), and the mark stays with its row when the
 * collapsed grid is drawn from the server's answer. The long-press list of a region's header collapses it as well.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp")
public class GridSubtotalsTest {
    /** The drawn rows, top to bottom, each its cells' values left to right (check boxes left out). */
    private static List<String> rows(DocumentScreen d) {
        TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
        for (View c : d.cells()) {
            if (((GridCell3) c).getValue() != null) {
                rows.computeIfAbsent(c.getTop(), k -> new TreeMap<>()).put(c.getLeft(), ((GridCell3) c).getValue());
            }
        }
        List<String> out = new ArrayList<>();
        for (TreeMap<Integer, String> row : rows.values()) {
            out.add(String.join("|", row.values()));
        }
        return out;
    }

    private static View cell(DocumentScreen d, String value) {
        for (View c : d.cells()) {
            if (value.equals(((GridCell3) c).getValue())) {
                return c;
            }
        }
        throw new AssertionError(value + " not in " + rows(d));
    }

    /** The cell with this value in the row of the first cell with rowValue. */
    private static View inRow(DocumentScreen d, String rowValue, String value) {
        int top = cell(d, rowValue).getTop();
        for (View c : d.cells()) {
            if (c.getTop() == top && value.equals(((GridCell3) c).getValue())) {
                return c;
            }
        }
        throw new AssertionError(value + " not in the row of " + rowValue + ": " + rows(d));
    }

    /** The check box at the start of the row of the cell with this value. */
    private static CheckBox box(DocumentScreen d, String value) {
        View rowCell = cell(d, value);
        for (View c : d.cells()) {
            List<View> boxes = new ArrayList<>();
            DocumentScreen.collect(c, CheckBox.class, boxes);
            if (c.getTop() == rowCell.getTop() && !boxes.isEmpty()) {
                return (CheckBox) boxes.get(0);
            }
        }
        throw new AssertionError("no check box in the row of " + value);
    }

    /** A tap on the outline control at the cell's left edge. */
    private static void tapControl(View v) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The grid as the server holds it for the viewer's document instance, asked for on a session of its own. */
    private static String serverGrid(int port, String instance) throws Exception {
        String base = "http://127.0.0.1:" + port + "/RalreRixLibrary/";
        HttpURLConnection login = (HttpURLConnection) new URL(base + "api/auth/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write("loginMode=1&username=alice&password=alice1".getBytes(StandardCharsets.UTF_8));
        }
        String session = login.getHeaderField("X-MSTR-AuthToken");
        HttpURLConnection doc = (HttpURLConnection) new URL(base + "servlet/taskProc?taskId=getDocumentJSON&sessionState=" + session
                + "&messageID=" + instance).openConnection();
        return new String(doc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void collapsesExpandsAndMarksRows() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Regional Subtotals");
            // Each region opens with its subtotal row (the blank header sits under the metrics' title).
            List<String> expanded = List.of("Region|City|Metrics|Revenue|Units", "East|Total||500|57", "East|Boston||200|32",
                    "East|New York||300|25", "West|Total||150|21", "West|Seattle||110|11", "West|San Diego||40|10");
            assertEquals(expanded, rows(d));

            // The outline row of the long-press list on East's Total collapses East as well; its control expands it again.
            LibraryScreen.longPress(cell(d, "Total"));
            String collapse = d.viewer.getString(StringResourceIds.COLLAPSE_CAPITAL);
            d.await("the outline row listed", () -> d.find(collapse) != null);
            LibraryScreen.frames(d.find(collapse));
            LibraryScreen.tap(d.find(collapse));
            d.await("East collapsed from the list, as drawn", () -> {
                LibraryScreen.frames(d.viewer.getWindow().getDecorView());
                return !d.cellValues().contains("Boston");
            });
            tapControl(inRow(d, "East", ""));
            d.await("East expanded again", () -> d.cellValues().contains("Boston"));

            // Seattle's check box marks its row (the fifth data row) at the server.
            box(d, "Seattle").performClick();
            List<View> grids = new ArrayList<>();
            DocumentScreen.collect(d.viewer.getWindow().getDecorView(), GridViewer.class, grids);
            GridController grid = ((GridViewer) grids.get(0)).getGridViewerController();
            String instance = grid.getReport().getDocumentSettings().getMessageID();
            d.await("the server's mark on Seattle's row", () -> {
                try {
                    return serverGrid(server.port(), instance).contains("\"marked\":[{\"o\":4}]");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });

            // East's subtotal control collapses East into its subtotal row; the mark moves up with Seattle.
            tapControl(inRow(d, "East", "Total"));
            d.await("East collapsed", () -> !d.cellValues().contains("Boston"));
            assertEquals(List.of("Region|City|Metrics|Revenue|Units", "East||500|57", "West|Total||150|21", "West|Seattle||110|11",
                    "West|San Diego||40|10"), rows(d));
            assertTrue(box(d, "Seattle").isChecked());
            assertFalse(box(d, "San Diego").isChecked());

            // The same control, now showing the collapsed state, expands East again.
            tapControl(inRow(d, "East", ""));
            d.await("East expanded", () -> d.cellValues().contains("Boston"));
            assertEquals(expanded, rows(d));
            assertTrue(box(d, "Seattle").isChecked());
            assertFalse(box(d, "Boston").isChecked());
        }
    }
}
