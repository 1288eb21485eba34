package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.ui.view.grid.GridCell3;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 28: a panel selector switches its panel stack to the other panel (setCurrentPanel), which is
 * drawn; on a dashboard, tapping a grid row that targets an info window opens the window with its
 * panel's grid, filtered to the tapped row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewerHost.class)
public class PanelStackTest {
    private static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out waiting for " + what, ViewerDriver.await(done, 20_000));
    }

    @Test
    public void switchesPanelAndOpensInfoWindow() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream()));
            driver.toLibrary("alice", "alice1", 90_000);

            // Panel Sales shows its stack's first panel, revenue by region.
            DocumentViewerActivity panels = ViewerDriver.open(driver, "Panel Sales");
            await("the first panel's grid", () -> DocumentScreen.cellValues(panels).contains("East"));
            View byCategory = DocumentScreen.find(panels.getWindow().getDecorView(), "By Category");
            ListView selector = (ListView) byCategory.getParent();
            int at = selector.getPositionForView(byCategory);
            selector.performItemClick(byCategory, at, selector.getItemIdAtPosition(at));
            // The stack now shows its second panel, revenue by category: Books 120 + 90.
            await("the second panel's grid", () -> DocumentScreen.cellValues(panels).contains("Books"));
            assertTrue(DocumentScreen.cellValues(panels).toString(), DocumentScreen.cellValues(panels).contains("210") && !DocumentScreen.cellValues(panels).contains("East"));
            panels.finish();

            // Region Cities is a dashboard; its grid's rows select for the Cities info window.
            DocumentViewerActivity cities = ViewerDriver.open(driver, "Region Cities");
            await("the regions grid", () -> DocumentScreen.cellValues(cities).contains("East"));
            assertTrue(DocumentScreen.cellValues(cities).toString(), !DocumentScreen.cellValues(cities).contains("Boston"));
            List<View> rows = new ArrayList<>();
            DocumentScreen.collect(cities.getWindow().getDecorView(), GridCell3.class, rows);
            View east = rows.get(DocumentScreen.cellValues(cities).indexOf("East"));
            long down = SystemClock.uptimeMillis();
            east.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
            east.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
            // The window opens over the dashboard with its panel's grid of East's cities (Boston's 120).
            await("the info window's grid", () -> DocumentScreen.cellValues(cities).contains("Boston"));
            assertTrue(DocumentScreen.cellValues(cities).toString(), DocumentScreen.cellValues(cities).contains("120") && !DocumentScreen.cellValues(cities).contains("Chicago"));
        }
    }
}
