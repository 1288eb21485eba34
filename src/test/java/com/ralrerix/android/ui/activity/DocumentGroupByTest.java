package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.LibraryScreen;
import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A document opens grouped by the elements its page-by names. On a phone, a finger on the action bar's more
 * button and on the menu's page-by row opens the group-by list; a finger on another category and on Done sends
 * changeDocGroupBy, redraws the grid for that category, and the page-by header then names that category.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentGroupByTest {
    @Test
    public void groupsTheDocumentByAnotherElement() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Territory Sales");
            // The first view is grouped by the category its page-by header names, Books.
            assertEquals(Arrays.asList("Region", "Revenue", "Units", "East", "Central", "West", "420", "90", "110", "37", "9", "11"), d.cellValues());

            // A phone keeps the page-by button in the action bar's more menu.
            View bar = d.viewer.getActionBarView();
            assertFalse(bar.findViewById(ViewIds.rsd_pageby_button).isShown());
            openPageBy(d, "Music");
            assertEquals("the page-by header before", "Books", selectedName(d));
            // A finger on Music in the list, then on the apply button.
            DocumentScreen.tap(d.find("Music"));
            DocumentScreen.tap(d.viewer.getWindow().getDecorView().findViewById(ViewIds.groupby_button_phone));

            // Music alone: East sold 80 (Boston) and 20 units.
            d.await("the grid for Music", () -> d.cellValues().contains("80"));
            assertTrue(d.cellValues().toString(), d.cellValues().contains("20") && !d.cellValues().contains("500"));

            // Opened again, the page-by header names the element the document is now grouped by.
            openPageBy(d, "Music");
            assertEquals("the page-by header after", "Music", selectedName(d));
        }
    }

    /**
     * A page-by of two attributes, Category then Region: the first view is grouped by both elements its headers
     * name; Games picked by finger has the server list the regions with Games (groupbyElements), and North picked
     * then and applied groups the grid by Games and North, elements only the table has.
     */
    @Test
    public void pagesByTwoAttributes() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Territory Pages");
            assertEquals(Arrays.asList("City", "Revenue", "Units", "Boston", "New York", "120", "300", "12", "25"), d.cellValues());
            openPageBy(d, "Category");
            assertEquals("Books", selectedName(d, "Category"));
            assertEquals("East", selectedName(d, "Region"));

            DocumentScreen.tap(d.find("Category"));
            d.await("the categories", () -> d.find("Games") != null && d.find("Games").isShown());
            DocumentScreen.tap(d.find("Games"));
            d.await("Games chosen", () -> "Games".equals(selectedName(d, "Category")));
            DocumentScreen.tap(d.find("Region"));
            d.await("the regions", () -> d.find("North") != null && d.find("North").isShown());
            assertNull("Central has no Games", d.find("Central"));
            DocumentScreen.tap(d.find("North"));
            DocumentScreen.tap(d.viewer.getWindow().getDecorView().findViewById(ViewIds.groupby_button_phone));

            d.await("the grid for Games in the North", () -> d.cellValues().equals(Arrays.asList("City", "Revenue", "Units", "Fargo", "50", "5")));
            assertEquals(1, new JSONObject(LibraryScreen.serverGet(server.port(), "alice", "alice1", "tasksReceived")).getInt("groupbyElements"));

            // Opened again, the headers name Games and North, and Region offers the regions with Games alone.
            openPageBy(d, "Category");
            assertEquals("Games", selectedName(d, "Category"));
            assertEquals("North", selectedName(d, "Region"));
            DocumentScreen.tap(d.find("Region"));
            d.await("the regions", () -> d.find("West") != null && d.find("West").isShown());
            assertNull("Central has no Games", d.find("Central"));
        }
    }

    /** A finger on the action bar's more button, then on the page-by row of the menu it opens, which shows shown. */
    private static void openPageBy(DocumentScreen d, String shown) throws Exception {
        View more = d.viewer.getActionBarView().findViewById(ViewIds.rsd_more_button);
        int[] at = new int[2];
        more.getLocationInWindow(at);
        assertTrue("the more button is not drawn in the bar: " + more.getWidth() + "x" + more.getHeight() + " at " + at[0] + "," + at[1] + " shown " + more.isShown() + " bar " + d.viewer.getSupportActionBar().isShowing() + " h " + d.viewer.getActionBarView().getHeight() + " tb " + ((View) d.viewer.getActionBarView().getParent()).getVisibility(),
                more.isShown() && more.getWidth() > 0 && more.getHeight() > 0 && at[1] + more.getHeight() <= d.viewer.getActionBarView().getHeight());
        DocumentScreen.tap(more);
        d.await("the more menu", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View pageBy = menu.getContentView().findViewById(ViewIds.rsd_pageby_button);
        assertTrue("no page-by item in the more menu", pageBy != null && pageBy.isShown() && pageBy.getWidth() > 0 && pageBy.getHeight() > 0);
        DocumentScreen.tap(pageBy);
        d.await("the group-by list", () -> !menu.isShowing() && d.find(shown) != null && d.find(shown).isShown());
    }

    /** The element the dialog's group of this attribute names. */
    private static String selectedName(DocumentScreen d, String attribute) {
        View group = (View) d.find(attribute).getParent();
        return String.valueOf(((TextView) group.findViewById(ViewIds.groupby_selected_child_phone)).getText());
    }

    private static String selectedName(DocumentScreen d) {
        TextView header = d.viewer.getWindow().getDecorView().findViewById(ViewIds.groupby_selected_child_phone);
        assertTrue("the page-by header is not drawn", header.isShown() && header.getWidth() > 0 && header.getHeight() > 0);
        return String.valueOf(header.getText());
    }
}
