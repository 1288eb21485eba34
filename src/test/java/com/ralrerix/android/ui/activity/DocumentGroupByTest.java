package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 31: on a phone, the page-by item of the action bar's more menu opens the group-by list; choosing another category and applying it sends changeDocGroupBy, redraws the grid for that category, and the page-by header then names that category. */
@RunWith(RobolectricTestRunner.class)
public class DocumentGroupByTest {
    @Test
    public void groupsTheDocumentByAnotherElement() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Territory Sales");
            assertTrue(d.cellValues().toString(), d.cellValues().contains("500"));

            // A phone keeps the page-by button in the action bar's more menu.
            View bar = d.viewer.getActionBarView();
            assertFalse(bar.findViewById(ViewIds.rsd_pageby_button).isShown());
            openPageBy(d);
            assertEquals("the page-by header before", "Books", selectedName(d));
            View music = (View) d.find("Music").getParent();
            AdapterView<?> list = (AdapterView<?>) music.getParent();
            int at = list.getPositionForView(music);
            list.performItemClick(music, at, list.getItemIdAtPosition(at));
            d.viewer.getWindow().getDecorView().findViewById(ViewIds.groupby_button_phone).performClick();

            // Music alone: East sold 80 (Boston) and 20 units.
            d.await("the grid for Music", () -> d.cellValues().contains("80"));
            assertTrue(d.cellValues().toString(), d.cellValues().contains("20") && !d.cellValues().contains("500"));

            // Opened again, the page-by header names the element the document is now grouped by.
            openPageBy(d);
            assertEquals("the page-by header after", "Music", selectedName(d));
        }
    }

    private static void openPageBy(DocumentScreen d) throws Exception {
        d.viewer.getActionBarView().findViewById(ViewIds.rsd_more_button).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("no more menu", menu != null && menu.isShowing());
        View pageBy = menu.getContentView().findViewById(ViewIds.rsd_pageby_button);
        assertTrue("no page-by item in the more menu", pageBy.isShown());
        pageBy.performClick();
        d.await("the group-by list", () -> d.find("Music") != null && d.find("Music").isShown());
    }

    private static String selectedName(DocumentScreen d) {
        return String.valueOf(((TextView) d.viewer.getWindow().getDecorView().findViewById(ViewIds.groupby_selected_child_phone)).getText());
    }
}
