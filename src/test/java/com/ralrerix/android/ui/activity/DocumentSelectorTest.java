package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertTrue;

import android.widget.CheckedTextView;

import com.ralrerix.android.StubServerProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Touches on a multi-select list selector's items send the selection to the server, and the grid it targets is redrawn with the filtered data. */
@RunWith(RobolectricTestRunner.class)
public class DocumentSelectorTest {
    @Test
    public void touchingItemsRedrawsTheTargetGrid() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Regional Sales");
            assertTrue(d.cellValues().toString(), d.cellValues().contains("650"));

            // All is chosen at first, and every row reads checked: a touch on Music makes it the selection. East's
            // music is Boston's 80.
            assertTrue(((CheckedTextView) d.find("Music")).isChecked());
            DocumentScreen.tap(d.find("Music"));
            d.await("the grid of music", () -> d.cellValues().contains("80") && !d.cellValues().contains("650"));
            assertTrue(!((CheckedTextView) d.find("Books")).isChecked() && ((CheckedTextView) d.find("Music")).isChecked());

            // A touch on All chooses every row again, a second one clears them; then a touch on Music selects it.
            DocumentScreen.tap(d.find("All"));
            d.await("the whole grid", () -> d.cellValues().contains("650"));
            DocumentScreen.tap(d.find("All"));
            d.await("the rows cleared", () -> !((CheckedTextView) d.find("Music")).isChecked());
            DocumentScreen.tap(d.find("Music"));
            d.await("the grid of music", () -> d.cellValues().contains("80") && !d.cellValues().contains("650"));

            // A touch on Books adds it (elemList A3:Music and A3:Books): East's revenue is 80 + 120 + 300.
            DocumentScreen.tap(d.find("Books"));
            d.await("the grid of music and books", () -> d.cellValues().contains("500"));
            assertTrue(((CheckedTextView) d.find("Books")).isChecked() && ((CheckedTextView) d.find("Music")).isChecked());
            assertTrue(!((CheckedTextView) d.find("Movies")).isChecked());
        }
    }
}
