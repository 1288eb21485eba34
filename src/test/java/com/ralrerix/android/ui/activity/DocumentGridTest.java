package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.grid.GridActionPopover;
import com.ralrerix.android.ui.view.grid.GridCell3;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A grid's header sorts it on a tap (applySorts); a long press on a row header offers its drill path, which
 * drills the grid (DrillWithin). Of two grids, the one under the finger is sorted, and the second one drilled; a long
 * press on a linked row header lists its link, which opens the target. The list marks the grid's sort and offers the
 * outline control of the headers that have one.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentGridTest {
    private static View cell(DocumentScreen d, String value) {
        for (View c : d.cells()) {
            if (value.equals(((GridCell3) c).getValue())) {
                return c;
            }
        }
        throw new AssertionError(value + " not in " + d.cellValues());
    }

    /** Device Back, through the viewer's window. */
    private static void back(DocumentScreen d) {
        View window = d.viewer.getWindow().getDecorView();
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The row of this text in a long-press list drawn in the viewer's window, or null. */
    private static View listRow(DocumentScreen d, String text) {
        List<View> lists = new ArrayList<>();
        DocumentScreen.collect(d.viewer.getWindow().getDecorView(), GridActionPopover.class, lists);
        for (View list : lists) {
            View row = DocumentScreen.find(list, text);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    private static void touch(View v, int action, long down) {
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    /** A long press on the cell, then the drill path of that name in the popover it offers. */
    private static void drill(DocumentScreen d, String value, String path) throws Exception {
        View v = cell(d, value);
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down);
        ShadowLooper.idleMainLooper(Duration.ofSeconds(1).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        touch(v, MotionEvent.ACTION_UP, down);
        d.await("the drill popover", () -> d.find(path) != null);
        d.find(path).performClick();
    }

    @Test
    public void sortsAndDrillsTheGrid() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Territory Sales");
            // The header row, then each region's row header and each metric's column, down to the last region (Books, the page-by's).
            assertEquals(Arrays.asList("Region", "Revenue", "Units", "East", "Central", "West", "420", "90", "110", "37", "9", "11"), d.cellValues());

            // A tap on Units sorts the regions by units, descending: West (11 units, 110 revenue) comes before Central.
            long down = SystemClock.uptimeMillis();
            touch(cell(d, "Units"), MotionEvent.ACTION_DOWN, down);
            touch(cell(d, "Units"), MotionEvent.ACTION_UP, down);
            d.await("the grid sorted by units", () -> d.cellValues().equals(
                    Arrays.asList("Region", "Revenue", "Units", "East", "West", "Central", "420", "110", "90", "37", "11", "9")));

            // A long press on East offers its drill path, City; choosing it drills East to its cities.
            drill(d, "East", "City");
            d.await("the grid drilled to East's cities", () -> d.cellValues().contains("Boston"));
            assertEquals(Arrays.asList("City", "Revenue", "Units", "Boston", "New York", "120", "300", "12", "25"), d.cellValues());
        }
    }

    /**
     * In an outline grid the list offers the outline control only on a subtotal header, which has it, with the word
     * of its state: after East is collapsed by its control, East's own header lists none, and East's subtotal header
     * (dragged into reach) lists EXPAND.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void listsTheOutlineOfItsHeaderOnly() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Regional Subtotals");
            View total = cell(d, "Total");
            DocumentScreen.dragFrom(total, 10, total.getHeight() / 2, 0, 0);
            d.await("East collapsed", () -> !d.cellValues().contains("Boston"));
            LibraryScreen.longPress(cell(d, "East"));
            long until = System.currentTimeMillis() + 1000;
            d.await("a while", () -> System.currentTimeMillis() > until);
            assertNull("East's list offers COLLAPSE", d.find("COLLAPSE"));

            DocumentScreen.drag(cell(d, "Region"), -150, 0);
            LibraryScreen.frames(cell(d, "Region"));
            int eastTop = cell(d, "East").getTop();
            View collapsed = d.cells().stream().filter(c -> c.getTop() == eastTop && "".equals(((GridCell3) c).getValue())).findFirst().get();
            LibraryScreen.longPress(collapsed);
            d.await("the collapsed header's outline row", () -> d.find("EXPAND") != null);
            assertNull(d.find("COLLAPSE"));
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void sortsTheGridUnderTheFinger() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Two Grids");
            d.await("both grids", () -> d.cellValues().contains("Orders"));
            List<String> regions = Arrays.asList("Region", "Revenue", "East", "Central", "West", "500", "160", "150");
            assertEquals(d.cellValues().toString(), regions, d.cellValues().subList(0, 8));
            // A finger on the channels grid's Orders header sorts that grid by orders, descending; the regions stay.
            View orders = cell(d, "Orders");
            DocumentScreen.dragFrom(orders, 10, orders.getHeight() / 2, 0, 0);
            d.await("the channels sorted by orders", () -> d.cellValues().subList(8, d.cellValues().size()).equals(
                    Arrays.asList("Channel", "Orders", "Retail", "Online", "Phone", "90", "40", "15")));
            assertEquals(regions, d.cellValues().subList(0, 8));
            assertEquals(1, new JSONObject(LibraryScreen.serverGet(server.port(), "alice", "alice1", "tasksReceived")).getInt("applySorts"));

            // Central's list sorts the regions by region, descending, and closes. The next list on Central marks that
            // sort, and its CLEAR SORT gives the regions back in their own order.
            LibraryScreen.longPress(cell(d, "Central"));
            d.await("the region's list", () -> listRow(d, "Descending order") != null);
            LibraryScreen.tap(listRow(d, "Descending order"));
            d.await("the regions sorted", () -> d.cellValues().subList(0, 8).equals(
                    Arrays.asList("Region", "Revenue", "West", "East", "Central", "150", "500", "160")));
            d.await("the list closed", () -> listRow(d, "Central") == null);
            LibraryScreen.longPress(cell(d, "Central"));
            d.await("the sort marked in the list", () -> listRow(d, "Descending order \u2713") != null && listRow(d, "CLEAR SORT") != null);
            LibraryScreen.tap(listRow(d, "CLEAR SORT"));
            d.await("the sort cleared", () -> d.cellValues().subList(0, 8).equals(regions));
            d.await("the list closed", () -> listRow(d, "Central") == null);

            // A long press on Online offers the channels grid's drill path, Store; choosing it drills that grid alone.
            drill(d, "Online", "Store");
            d.await("the channels grid drilled to Online's stores", () -> d.cellValues().contains("Web"));
            assertEquals(regions, d.cellValues().subList(0, 8));
            assertEquals(Arrays.asList("Store", "Orders", "Web", "App", "25", "15"), d.cellValues().subList(8, d.cellValues().size()));

            // A long press on Central lists its link, Stores; a tap on it opens Store Performance with Central's stores.
            LibraryScreen.longPress(cell(d, "Central"));
            d.await("the link listed", () -> d.find("Stores") != null);
            LibraryScreen.tap(d.find("Stores"));
            d.await("the target drawn", () -> d.cellValues().contains("Store 5"));
            assertEquals(Arrays.asList("Store", "Revenue", "Store 5", "130"), d.cellValues());

            // Back draws Two Grids again with no list over it; once the viewer is idle, the next Back closes it.
            back(d);
            View busy = d.viewer.findViewById(ViewIds.disable_view);
            d.await("the source drawn again", () -> d.cellValues().contains("Central") && !busy.isShown());
            assertNull("the link's list is still over the source", listRow(d, "Stores"));
            back(d);
            d.await("the viewer closed", () -> d.viewer.isFinishing());
        }
    }
}
