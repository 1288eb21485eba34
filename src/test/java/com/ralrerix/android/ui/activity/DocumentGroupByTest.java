package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 31: the page-by button opens the group-by list; choosing another category and applying it sends changeDocGroupBy and redraws the grid for that category. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewerHost.class)
public class DocumentGroupByTest {
    @Test
    public void groupsTheDocumentByAnotherElement() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Territory Sales");
            assertTrue(d.cellValues().toString(), d.cellValues().contains("500"));

            d.viewer.findViewById(ViewIds.rsd_pageby_button).performClick();
            d.await("the group-by list", () -> d.find("Music") != null);
            View music = (View) d.find("Music").getParent();
            AdapterView<?> list = (AdapterView<?>) music.getParent();
            int at = list.getPositionForView(music);
            list.performItemClick(music, at, list.getItemIdAtPosition(at));
            d.viewer.getWindow().getDecorView().findViewById(ViewIds.groupby_button_phone).performClick();

            // Music alone: East sold 80 (Boston) and 20 units.
            d.await("the grid for Music", () -> d.cellValues().contains("80"));
            assertTrue(d.cellValues().toString(), d.cellValues().contains("20") && !d.cellValues().contains("500"));
        }
    }
}
