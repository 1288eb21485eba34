package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.document.XtabNode;
import com.ralrerix.android.ui.view.grid.GridViewer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 30, incremental rows: a grid whose document gives only its first page of rows (three) asks the
 * server for its rows from the first with DocXtabIncrementalFetch and shows the further rows.
 */
@RunWith(RobolectricTestRunner.class)
public class GridIncrementalFetchTest {
    @Test
    public void aPagedGridFetchesAndShowsItsFurtherRows() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Store Pages");
            d.await("the rows past the first page", () -> d.cellValues().contains("170"));
            assertTrue(d.cellValues().toString(), d.cellValues().containsAll(List.of("200", "150", "90", "60", "130")));

            // The window the server answered the fetch with: all seven rows of the store table.
            List<View> grids = new ArrayList<>();
            DocumentScreen.collect(d.viewer.getWindow().getDecorView(), GridViewer.class, grids);
            assertEquals(7, ((XtabNode) ((GridViewer) grids.get(0)).getGridViewerController().getReport()).getRowsPerPage());
        }
    }
}
