package com.ralrerix.android.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.ralrerix.android.StartDriver;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.grid.GridCell3;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


/** Test helper: opens a library item in the document viewer as a user does and reads what it draws. */
final class DocumentScreen {
    final DocumentViewerActivity viewer;

    private DocumentScreen(DocumentViewerActivity viewer) {
        this.viewer = viewer;
    }

    /** Logs in, taps the library item with this name and waits until its grid has cells. */
    static DocumentScreen open(int port, String item) throws Exception {
        StartDriver driver = new StartDriver(port, new PrintStream(OutputStream.nullOutputStream()));
        driver.toLibrary("alice", "alice1", 90_000);
        DocumentScreen d = new DocumentScreen(ViewerDriver.open(driver, item));
        d.await("grid cells", () -> !d.cells().isEmpty());
        return d;
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds. */
    void await(String what, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; cells " + cellValues());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A finger's tap on the middle of the view, through the window it is drawn in. */
    static void tap(View v) {
        drag(v, 0, 0);
    }

    /** A finger put on the middle of the view, moved by dx, dy in steps and lifted, through the view's window. */
    static void drag(View v, int dx, int dy) {
        dragFrom(v, v.getWidth() / 2, v.getHeight() / 2, dx, dy);
    }

    /** A finger put on the view at x, y (its own coordinates), moved by dx, dy in steps and lifted, through its window. */
    static void dragFrom(View v, int x0, int y0, int dx, int dy) {
        awaitNoOverlay(v.getRootView());
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + x0, y = at[1] + y0;
        View window = v.getRootView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Waits, as a user does, while the viewer's busy overlay (which takes every touch) is shown over the window. */
    private static void awaitNoOverlay(View window) {
        View overlay = window.findViewById(ViewIds.disable_view);
        for (long end = System.currentTimeMillis() + 20_000; overlay != null && overlay.isShown(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the viewer stays busy");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    List<View> cells() {
        List<View> out = new ArrayList<>();
        collect(viewer.getWindow().getDecorView(), GridCell3.class, out);
        return out;
    }

    List<String> cellValues() {
        return cellValues(viewer);
    }

    /** The values of the grid cells the viewer draws, its info windows' included. */
    static List<String> cellValues(DocumentViewerActivity viewer) {
        List<View> cells = new ArrayList<>();
        collect(viewer.getWindow().getDecorView(), GridCell3.class, cells);
        List<String> out = new ArrayList<>();
        for (View c : cells) {
            out.add(((GridCell3) c).getValue());
        }
        return out;
    }

    View find(String text) {
        return find(viewer.getWindow().getDecorView(), text);
    }

    static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
