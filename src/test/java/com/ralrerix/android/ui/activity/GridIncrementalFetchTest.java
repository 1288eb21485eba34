package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralrerix.android.StubServerProcess;
import com.ralrerix.android.document.XtabNode;
import com.ralrerix.android.ui.view.grid.GridScrollView;
import com.ralrerix.android.ui.view.grid.GridViewer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Incremental rows: a grid whose document gives only its first page of rows (three) asks the
 * server for its rows from the first with DocXtabIncrementalFetch and shows the further rows; a finger
 * drag up on the grid scrolls to them.
 */
@RunWith(RobolectricTestRunner.class)
public class GridIncrementalFetchTest {
    @Test
    public void aPagedGridFetchesAndShowsItsFurtherRows() throws Exception {
        try (StubServerProcess server = StubServerProcess.start(0)) {
            DocumentScreen d = DocumentScreen.open(server.port(), "Store Pages");
            d.await("the rows past the first page", () -> d.cellValues().contains("170"));
            assertTrue(d.cellValues().toString(), d.cellValues().containsAll(List.of("200", "150", "90", "60", "130")));

            // The window the server answered the fetch with: all ten rows of the store table.
            List<View> grids = new ArrayList<>();
            DocumentScreen.collect(d.viewer.getWindow().getDecorView(), GridViewer.class, grids);
            assertEquals(10, ((XtabNode) ((GridViewer) grids.get(0)).getGridViewerController().getReport()).getRowsPerPage());

            // Stores 1 to 8 fill the grid's height; a finger dragged up on its data pane scrolls Store 10 into the grid.
            assertTrue(d.cellValues().toString(), d.cellValues().contains("Store 8") && !d.cellValues().contains("Store 10"));
            List<View> panes = new ArrayList<>();
            DocumentScreen.collect(grids.get(0), GridScrollView.class, panes);
            DocumentScreen.drag(panes.get(panes.size() - 1), 0, -200);
            d.await("Store 10 scrolled into the grid", () -> d.cellValues().contains("Store 10"));
            int[] cell = new int[2], grid = new int[2];
            d.cells().get(d.cellValues().indexOf("Store 10")).getLocationInWindow(cell);
            grids.get(0).getLocationInWindow(grid);
            assertTrue(cell[1] + " in " + grid[1], cell[1] >= grid[1] && cell[1] < grid[1] + grids.get(0).getHeight());
        }
    }
}
