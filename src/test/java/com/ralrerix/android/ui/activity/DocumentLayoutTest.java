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

/** Job 28: the document name opens the list of layouts; choosing the second one switches the document to it (setDocLayout) and draws its grid. */
@RunWith(RobolectricTestRunner.class)
public class DocumentLayoutTest {
    @Test
    public void switchesToAnotherLayout() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Regional Sales");
            assertEquals(Arrays.asList("Region", "Revenue", "Units", "East", "Central", "West", "650", "220", "245", "67", "31", "29"), d.cellValues());

            d.viewer.findViewById(ViewIds.rsd_document_name_container).performClick();
            d.await("the list of layouts", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                    && DocumentScreen.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Units by Category") != null);
            PopupWindow layouts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            View second = DocumentScreen.find(layouts.getContentView(), "Units by Category");
            assertTrue(DocumentScreen.find(layouts.getContentView(), "Sales by Region") != null && second != null);
            while (!second.hasOnClickListeners()) {
                second = (View) second.getParent();
            }
            second.performClick();

            // Layout L2 groups the sales by category: Books (120 + 300 + 90 + 110) first.
            d.await("the second layout's grid", () -> d.cellValues().contains("Books"));
            assertEquals("L2", d.viewer.currentDocument.getDocument().getTitle());
            assertEquals(Arrays.asList("Category", "Revenue", "Units", "Books", "Music", "Movies", "620", "180", "315", "57", "45", "25"), d.cellValues());
        }
    }
}
