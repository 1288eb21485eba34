package com.ralrerix.android.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
