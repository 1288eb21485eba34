/*
 * Reuses cell views across layout passes instead of creating new ones each time. A pass calls
 * markAllUnused, then obtainCell for each visible measurer, then releaseUnused to free measurers
 * of views that were not reused. The cursor marks where the search for a free view starts, and a
 * view is free when its measurer is not laid out.
 */
package com.ralrerix.android.ui.view.grid;

import android.view.View;

import java.util.ArrayList;

public class GridCellPool {

    private GridViewer gridView;
    private ArrayList<GridCell3> cells;
    private int cursor;

    public GridCellPool(GridViewer gridView) {
        this.gridView = gridView;
        this.cells = new ArrayList<>();
        cursor = 0;
    }

    /**
     * Hands back the first view whose measurer is not laid out, or creates and appends a new one
     * when none is left; a reused view is deselected, given the new measurer, made visible and
     * passed to onCellTap.
     */
    public GridCell3 obtainCell(GridCell2 measurer) {
        int count = cells.size();
        while(cursor < count && cells.get(cursor).measurer.isLaidOut()) {
            ++cursor;
        }
        GridCell3 cell = null;
        if(cursor >= count) {
            cell = gridView.createCellView(measurer);
            cells.add(cell);
            cursor = cells.size();
        }else {
            cell = cells.get(cursor);
            gridView.controller.onCellDeselect(cell);
            cell.replaceMeasurer(measurer);
            cell.setVisibility(View.VISIBLE);
            gridView.controller.onCellTap(cell);
        }

        return cell;
    }

    /**
     * Resets the cursor and clears every laidOut flag, so every view can be reused in the next
     * pass.
     */
    public void markAllUnused() {
        cursor = 0;
        for(int i=0, count = cells.size(); i<count; ++i) {
            GridCell3 cell = cells.get(i);
            cell.measurer.laidOut = false;
        }
    }

    /**
     * Runs after a pass: views whose measurers are still not laid out give up their measurer.
     */
    public void releaseUnused() {
        for(int i=0, count = cells.size(); i<count; ++i) {
            GridCell3 cell = cells.get(i);
            if(cell.measurer.laidOut == false) {
                cell.releaseMeasurer();
            }
        }
    }

    public void reset() {
        clear();

        cursor = 0;
    }

    public void hideOffscreen(int offsetY, int offsetX) {
        for(GridCell3 cell : cells) {
            // A cell is hidden when its top reaches offsetY, or failing that, when its left
            // edge reaches offsetX.
            if(cell.getTop() >= offsetY) {
                cell.setVisibility(View.INVISIBLE);
            }  else if(cell.getLeft() >= offsetX) {
                cell.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Resets each view's editor before emptying the list; the pool then holds no views.
     */
    public void clear() {
        if(cells != null) {
            for(GridCell3 c : cells) {
                c.resetEditor();
            }
            cells.clear();
        }
    }
}
