package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;

import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 28: a touch on the layout name in the action bar opens the list of layouts; a touch on the second one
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
            assertTrue(DocumentScreen.find(bar, "Sales by Region") != null);

            // The action bar's own views lie over one another (RSDActionBarView's layout), so the name is clicked, not touched.
            d.viewer.findViewById(ViewIds.rsd_document_name_container).performClick();
            d.await("the list of layouts", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                    && DocumentScreen.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Units by Category") != null);
            PopupWindow layouts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(DocumentScreen.find(layouts.getContentView(), "Sales by Region") != null);
            DocumentScreen.tap(DocumentScreen.find(layouts.getContentView(), "Units by Category"));

            // Layout L2 groups the sales by category: Books (120 + 300 + 90 + 110) first; the action bar names it.
            d.await("the second layout's grid", () -> d.cellValues().contains("Books"));
            assertEquals("L2", d.viewer.currentDocument.getDocument().getTitle());
            assertEquals(Arrays.asList("Category", "Revenue", "Units", "Books", "Music", "Movies", "620", "180", "315", "57", "45", "25"), d.cellValues());
            d.await("the second layout's name in the action bar", () -> DocumentScreen.find(bar, "Units by Category") != null);
            assertTrue(DocumentScreen.find(bar, "Sales by Region") == null);
        }
    }
}
