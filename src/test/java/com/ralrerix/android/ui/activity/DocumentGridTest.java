package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.ui.view.grid.GridCell3;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 30: a grid's header sorts it on a tap (applySorts); a long press on a row header offers its drill path, which
 * drills the grid (DrillWithin). Of two grids, the one under the finger is sorted, and the second one drilled; a long
 * press on a linked row header lists its link, which opens the target.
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
        }
    }
}
