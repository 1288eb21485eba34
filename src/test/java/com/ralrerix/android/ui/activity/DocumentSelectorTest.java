package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.ralrerix.android.StubServerProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 29: a tap on a list selector's item sends the selection to the server, and the grid it targets is redrawn with the filtered data. */
@RunWith(RobolectricTestRunner.class)
public class DocumentSelectorTest {
    @Test
    public void selectingAnItemRedrawsTheTargetGrid() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Regional Sales");
            assertTrue(d.cellValues().toString(), d.cellValues().contains("650"));

            View books = d.find("Books");
            ListView list = (ListView) books.getParent();
            int at = list.getPositionForView(books);
            list.performItemClick(books, at, list.getItemIdAtPosition(at));

            // The server filtered on Books alone (androidSetDocSelectorElements, elemList A3:Books, include):
            // East's revenue is now Boston's and New York's books, 120 + 300.
            d.await("the grid redrawn after the selection", () -> d.cellValues().contains("420"));
            assertTrue(d.cellValues().toString(), !d.cellValues().contains("650"));
            assertEquals(true, ((CheckedTextView) d.find("Books")).isChecked());
        }
    }
}
