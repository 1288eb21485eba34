package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StartDriver;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.ui.view.CircleIndicator;
import com.ralrerix.android.ui.view.LayoutContainerViewer;
import com.ralrerix.android.ui.view.PanelStackView;
import com.ralrerix.android.ui.view.PanelViewerView;
import com.ralrerix.android.ui.view.grid.GridCell3;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A panel selector, and a docked stack's indicator, switch a panel stack to its other panel
 * (setCurrentPanel), which is drawn; on a dashboard, tapping a grid row that targets an info window
 * opens the window with its panel's grid, filtered to the tapped row; the dashboard's panel stack is drawn.
 * Back closes the window alone, a second row opens it again, and Close leaves for the library, whose next
 * document opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelStackTest {
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        assertTrue("timed out waiting for " + what, ViewerDriver.await(done, 20_000));
    }

    /** Whether no view between this one and the document's scrolled content clips it. */
    private static boolean drawnWhole(View view) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        for (View v = view; !(v instanceof LayoutContainerViewer); v = (View) v.getParent()) {
            rect.offset(v.getLeft(), v.getTop());
            View parent = (View) v.getParent();
            if (!new Rect(0, 0, parent.getWidth(), parent.getHeight()).contains(rect)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void switchesPanelAndOpensInfoWindow() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            StartDriver driver = new StartDriver(server.port(), new PrintStream(OutputStream.nullOutputStream()));
            driver.toLibrary("alice", "alice1", 90_000);

            // Panel Sales shows each stack's first panel, revenue by region.
            DocumentViewerActivity panels = ViewerDriver.open(driver, "Panel Sales");
            await("the first panel's grid", () -> DocumentScreen.cellValues(panels).contains("East"));
            View byCategory = DocumentScreen.find(panels.getWindow().getDecorView(), "By Category");
            DocumentScreen.tap(byCategory);
            // The first stack now shows its second panel, revenue by category: Books 120 + 90.
            await("the second panel's grid", () -> DocumentScreen.cellValues(panels).contains("Books"));
            assertTrue(DocumentScreen.cellValues(panels).toString(), DocumentScreen.cellValues(panels).contains("210")
                    && Collections.frequency(DocumentScreen.cellValues(panels), "East") == 1);
            // The second stack's selector is docked: the stack shows an indicator instead; a tap
            // right of its dots goes to the next panel (the switch task), cities: Boston's 120.
            List<View> indicators = new ArrayList<>();
            DocumentScreen.collect(panels.getWindow().getDecorView(), CircleIndicator.class, indicators);
            View dots = indicators.get(0);
            int[] dotsAt = new int[2];
            dots.getLocationInWindow(dotsAt);
            DocumentScreen.dragFrom(dots, panels.getWindow().getDecorView().getWidth() - 2 - dotsAt[0], dots.getHeight() / 2, 0, 0);
            await("the second stack's cities panel", () -> DocumentScreen.cellValues(panels).contains("Boston"));
            assertTrue(DocumentScreen.cellValues(panels).toString(), !DocumentScreen.cellValues(panels).contains("East"));
            panels.finish();

            // Region Cities is a dashboard; its grid's rows select for the Cities info window.
            DocumentViewerActivity cities = ViewerDriver.open(driver, "Region Cities");
            await("the regions grid", () -> DocumentScreen.cellValues(cities).contains("East"));
            assertTrue(DocumentScreen.cellValues(cities).toString(), !DocumentScreen.cellValues(cities).contains("Boston"));
            // Its panel stack takes its panel's size and draws the panel's grid (quarters).
            await("the panel stack's grid", () -> DocumentScreen.cellValues(cities).contains("Q1"));
            List<View> stacks = new ArrayList<>();
            DocumentScreen.collect(cities.getWindow().getDecorView(), PanelStackView.class, stacks);
            assertTrue(DocumentScreen.cellValues(cities).toString(), stacks.get(0).getWidth() > 0 && DocumentScreen.cellValues(cities).contains("Q1"));
            // It stands where the document puts it: 600 x 140, 400 px down.
            assertEquals(Arrays.asList(0, 400, 600, 140), Arrays.asList(stacks.get(0).getLeft(), stacks.get(0).getTop(), stacks.get(0).getWidth(), stacks.get(0).getHeight()));
            // Its panel is drawn at the stack's size, so its grid's Orders column shows whole, and the
            // document's layout holds the whole stack.
            LibraryScreen.frames(stacks.get(0));
            List<View> panelViews = new ArrayList<>();
            DocumentScreen.collect(stacks.get(0), PanelViewerView.class, panelViews);
            View panel = panelViews.get(0);
            assertEquals(Arrays.asList(600, 140), Arrays.asList(panel.getWidth(), panel.getHeight()));
            List<View> stackCells = new ArrayList<>();
            DocumentScreen.collect(panel, GridCell3.class, stackCells);
            assertEquals(6, stackCells.size());
            assertTrue("the panel is cut off", drawnWhole(panel));
            for (View cell : stackCells) {
                int[] at = new int[2];
                int[] in = new int[2];
                cell.getLocationInWindow(at);
                panel.getLocationInWindow(in);
                assertTrue(((GridCell3) cell).getValue() + " is cut off", cell.getWidth() == 300 && at[0] + cell.getWidth() <= in[0] + panel.getWidth());
            }
            List<View> rows = new ArrayList<>();
            DocumentScreen.collect(cities.getWindow().getDecorView(), GridCell3.class, rows);
            View east = rows.get(DocumentScreen.cellValues(cities).indexOf("East"));
            DocumentScreen.tap(east);
            // The window opens over the dashboard with its panel's grid of East's cities (Boston's 120).
            await("the info window's grid", () -> DocumentScreen.cellValues(cities).contains("Boston"));
            assertTrue(DocumentScreen.cellValues(cities).toString(), DocumentScreen.cellValues(cities).contains("120") && !DocumentScreen.cellValues(cities).contains("Chicago"));
            // The window's panel stack is drawn; on a phone the window is a full-screen popup, as wide as the screen.
            List<View> windows = new ArrayList<>();
            DocumentScreen.collect(cities.getWindow().getDecorView(), PanelStackView.class, windows);
            View window = windows.get(windows.size() - 1);
            assertTrue(window.getWidth() + "x" + window.getHeight(), window.getWidth() == cities.getWindow().getDecorView().getWidth() && window.getHeight() > 0);
            // Its panel scrolls inside it: the views it holds are no wider than the window, and its grid fits.
            for (int i = 0; i < ((ViewGroup) window).getChildCount(); i++) {
                View inside = ((ViewGroup) window).getChildAt(i);
                assertTrue(inside + " " + inside.getWidth(), inside.getWidth() <= window.getWidth());
            }
            List<View> windowCells = new ArrayList<>();
            DocumentScreen.collect(window, GridCell3.class, windowCells);
            int[] in = new int[2];
            window.getLocationInWindow(in);
            for (View cell : windowCells) {
                int[] cellAt = new int[2];
                cell.getLocationInWindow(cellAt);
                assertTrue(((GridCell3) cell).getValue() + " is cut off", cellAt[0] + cell.getWidth() <= in[0] + window.getWidth());
            }
            // Back closes the window alone: the dashboard stays, and no view is closed at the server.
            int closed = new JSONObject(LibraryScreen.serverGet(server.port(), "alice", "alice1", "tasksReceived")).optInt("setCurrentView");
            View decor = cities.getWindow().getDecorView();
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            await("the info window closed", () -> !DocumentScreen.cellValues(cities).contains("Boston"));
            assertTrue(DocumentScreen.cellValues(cities).toString(), !cities.isFinishing() && DocumentScreen.cellValues(cities).contains("East"));
            assertEquals(closed, new JSONObject(LibraryScreen.serverGet(server.port(), "alice", "alice1", "tasksReceived")).optInt("setCurrentView"));
            // A second row opens the window again, with West's cities.
            LibraryScreen.frames(decor);
            DocumentScreen.tap(ViewerDriver.cell(cities, "West"));
            await("West's info window", () -> DocumentScreen.cellValues(cities).contains("Seattle"));
            // Back closes it; Close then closes the viewer, and the next document opens with its data.
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            await("the second window closed", () -> !DocumentScreen.cellValues(cities).contains("Seattle"));
            LibraryScreen.frames(decor);
            DocumentScreen.tap(DocumentScreen.find(decor, "Close"));
            await("the viewer closed", cities::isFinishing);
            DocumentViewerActivity next = ViewerDriver.open(driver, "Panel Sales");
            await("the next document's grid", () -> DocumentScreen.cellValues(next).contains("East"));
        }
    }
}
