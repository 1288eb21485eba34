package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A touch on the layout name in the action bar opens the list of layouts; a touch on the second one
 * switches the document to it (setDocLayout), draws its grid and names it in the action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentLayoutTest {
    @Test
    public void switchesToAnotherLayout() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Regional Sales");
            assertEquals(Arrays.asList("Region", "Revenue", "Units", "East", "Central", "West", "650", "220", "245", "67", "31", "29"), d.cellValues());
            View bar = d.viewer.getActionBarView();
            TextView name = bar.findViewById(ViewIds.rsd_current_layout_name);
            assertEquals("Sales by Region", name.getText().toString());
            assertDrawnInBar(name, bar);

            // A finger on the layout name (the document name container) opens the list of layouts.
            DocumentScreen.tap(name);
            d.await("the list of layouts", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                    && DocumentScreen.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Units by Category") != null);
            PopupWindow layouts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(DocumentScreen.find(layouts.getContentView(), "Sales by Region") != null);
            DocumentScreen.tap(DocumentScreen.find(layouts.getContentView(), "Units by Category"));

            // Layout L2 groups the sales by category: Books (120 + 300 + 90 + 110) first; the action bar names it.
            d.await("the second layout's grid", () -> d.cellValues().contains("Books"));
            assertEquals("L2", d.viewer.currentDocument.getDocument().getCurrentLayoutKey());
            assertEquals(Arrays.asList("Category", "Revenue", "Units", "Books", "Music", "Movies", "620", "180", "315", "57", "45", "25"), d.cellValues());
            d.await("the second layout's name in the action bar", () -> "Units by Category".contentEquals(name.getText()));
            assertTrue(DocumentScreen.find(bar, "Sales by Region") == null);
            assertDrawnInBar(name, bar);
        }
    }

    /** The label is drawn inside the action bar with a size, on the bar's row at the top of the window. */
    private static void assertDrawnInBar(View label, View bar) {
        int[] at = new int[2];
        label.getLocationInWindow(at);
        assertTrue("label not drawn: " + label.getWidth() + "x" + label.getHeight() + " at " + at[0] + "," + at[1],
                label.isShown() && label.getWidth() > 0 && label.getHeight() > 0 && at[0] >= 0
                        && at[0] + label.getWidth() <= bar.getWidth() && at[1] + label.getHeight() <= bar.getHeight());
    }
}
