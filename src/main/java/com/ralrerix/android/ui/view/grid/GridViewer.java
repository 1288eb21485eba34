/*
 * Displays a grid report as a ViewGroup split into up to four panes: a scrollable data pane, a row
 * header pane when the controller has frozen rows, a column header pane when it has frozen
 * columns, and a fixed corner pane when it has both. The controller supplies the model cells, the
 * visible window and all geometry. layoutVisibleCells picks the model cells inside that window,
 * merges equal frozen cells, takes views from two cell pools and attaches each view to the pane
 * chosen by getParentFor. Scrolling any pane calls onScrolled, which moves the other panes to
 * match, asks the controller for the new window and reruns updateViews. The panes, including
 * dataView, exist only after rebuildViews, so the scroll queries and layout calls need it to have
 * run first.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.GridController;
import com.ralrerix.android.utils.PerformanceLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

/**
 * Each pane it creates reports its scrolls back through onScrolled. Children are not placed from
 * measured sizes but from the frames set in layoutScrollViews and from each cell view's own
 * layoutCell.
 */
public class GridViewer extends ViewGroup implements GridScrollView.ScrollListener {
    /**
     * Replaced on each showMessage and only added when the controller has no data.
     */
    TextView messageView;
    GridController controller;
    /**
     * Supplies views for the cells found in the frozen-column pass of layoutVisibleCells;
     * secondaryPool serves the cells of the visible window. Both are marked unused before each
     * updateViews layout and release whatever that layout did not reuse.
     */
    GridCellPool primaryPool;
    GridCellPool secondaryPool;
    /**
     * Null until the first rebuildViews. After that it is replaced on each rebuild but never
     * nulled, so its horizontal offset can be carried into the next pane.
     */
    public GridScrollView dataView;
    /**
     * Null unless the controller has frozen rows; columnHeaderView is likewise null unless it has
     * frozen columns.
     */
    GridScrollView rowHeaderView;
    GridScrollView columnHeaderView;
    /**
     * Created only when both frozen rows and frozen columns exist; it is the fixed corner above
     * the row header and left of the column header.
     */
    FrozenPane frozenPane;
    /**
     * Each border is created once by addBorderViews and kept until clearCells nulls it. The row
     * border is never created for a selectable visualization.
     */
    private BorderView columnBorder;
    private BorderView rowBorder;
    private UpdateHandler updateHandler;
    /**
     * Refreshed from the application's network reachability in updateSettings and updateViews,
     * then passed to every touched cell view's updateEnabled.
     */
    private boolean flagScaled;
    /**
     * Starts true, so the first setOnline(true) does not trigger a rebuild.
     */
    private boolean online = true;

    /**
     * Only the pools and the update handler are made here; panes and cells are built later by
     * rebuildViews or setProperties.
     */
    public GridViewer(Context context, GridController controller) {
        super(context);
        this.controller = controller;
        this.initCellPools();
        this.setContentDescription("GridViewer");
    }

    /**
     * On ACTION_DOWN the pane asks this viewer and its ancestors not to intercept the gesture, so
     * its own scrolling is not taken over; ACTION_UP lifts that request. Each event is forwarded
     * to the pane's onTouchEvent and always reported as consumed.
     */
    private void attachTouchListener(GridScrollView gridScrollView){
        gridScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * The row border follows the controller's left header view and the column border its top
     * header view; the final argument marks which one is the column border.
     */
    private void addBorderViews() {
        if (this.rowBorder == null && !this.controller.getVisualization().isSelectable()) {
            this.rowBorder = new BorderView(this.getContext(), this.controller.getLeftHeaderView(), this, false);
            this.addView(this.rowBorder);
        }
        if (this.columnBorder == null) {
            this.columnBorder = new BorderView(this.getContext(), this.controller.getTopHeaderView(), this, true);
            this.addView(this.columnBorder);
        }
    }

    /**
     * Reads reachability first so both updateCells and the following layout pass use the same
     * value.
     */
    private void updateSettings() {
        this.flagScaled = MstrApplication.getInstance().isNetworkReachable();
        updateCells();
        layoutVisibleCells();
    }

    /**
     * Walks every frozen row of the controller and skips cells with zero width or height. Only
     * cells with flags of 0 get a new view or are reattached, but any cell that already has a view
     * still gets updateEnabled.
     */
    private void updateCells(){
        ArrayList<ArrayList<GridCell2>> gridRowCells = this.controller.getFrozenRowCells();
        for (int i = 0, size = gridRowCells.size(); i < size; i++) {
            ArrayList<GridCell2> rowCells = gridRowCells.get(i);
            for (int j = 0, rowCellsSize = rowCells.size(); j < rowCellsSize; j++) {
                GridCell2 modelCell = rowCells.get(j);
                if (modelCell.getBounds().width() == 0 || modelCell.getBounds().height() == 0) {
                    continue;
                }
                if (modelCell.model.flags == 0 && modelCell.view == null){
                    createCellView(modelCell);
                } else if (modelCell.model.flags == 0) {
                    // A rebuild replaced the panes, so the cell's view moves to its new one.
                    this.attachCellView(modelCell);
                }
                
                GridCell3 cellView = modelCell.view;
                if (cellView != null) {
                    cellView.updateEnabled(this.flagScaled);
                }
            }
        }
    }

    /**
     * The old message view is removed before a new one is added, so at most one exists. Its size
     * is copied from this viewer's layout params, which must already be set.
     */
    private void showMessage() {
        this.removeView(this.messageView);
        this.messageView = new TextView(this.getContext());
        this.addView(this.messageView);
        this.messageView.setText(this.controller.getReportName());
        this.messageView.setWidth(this.getLayoutParams().width);
        this.messageView.setHeight(this.getLayoutParams().height);
    }


    /**
     * Runs in two passes. The first covers every frozen column: it binary-searches row bounds,
     * widens them by one cell on each side, collects the cells and groups the non-bitmap ones by
     * top for merging. The second covers the columns from visibleRect.left to visibleRect.right,
     * with row indices computed directly. After merging, the first pass's cells take views from
     * primaryPool and the second pass's from secondaryPool; every collected cell is marked
     * laidOut.
     */
    private void layoutVisibleCells() {
        ArrayList<LinkedList<GridCell2>> columnModelCells = this.controller.getFrozenColCells();
        if (columnModelCells.isEmpty()) {
            return;
        }
        // Its left and right are used as column indices into columnModelCells, and its top and
        // bottom as row values for findRowIndex.
        Rect visibleRect = this.controller.visibleRect;
        ArrayList<GridCell2> bitmapCellsFound = new ArrayList<GridCell2>();
        // ArrayListMultimap keeps insertion order and allows several cells under one key, so all
        // frozen non-bitmap cells sharing a top value end up in one group.
        Multimap<Integer, GridCell2> modelCellTopIndex = ArrayListMultimap.create();

        int frozenColCount = this.controller.getFrozenColCount();
        
        for (int i = 0; i < frozenColCount; ++i) {
            LinkedList<GridCell2> columnCells = columnModelCells.get(i);
            if (columnCells.isEmpty()) {
                continue;
            }

            // Gives the last cell whose model.left is below or equal to top. It returns -1 when
            // every cell starts after top, and the pass then starts at the first cell.
            int firstRowIndex = this.findRowIndex(columnCells, visibleRect.top, true);

            if (firstRowIndex == -1) {
                firstRowIndex = 0;
            }
            // One earlier cell is included when the found cell is not bitmap type. For example, a
            // text cell found at index 5 makes the pass start at 4.
            if (firstRowIndex > 0) {
                GridCell2 prior = columnCells.get(firstRowIndex);
                if (!prior.isBitmapType()) {
                    --firstRowIndex;
                }
            }

            // A result of -1 here means every cell starts after the bottom edge, so nothing in
            // this column is visible and the column is skipped.
            int lastIndex = this.findRowIndex(columnCells, visibleRect.bottom, true);
            if (lastIndex == -1) {
                continue;
            }

            // The pass is widened by one cell past the bottom unless it is already at the last
            // cell or that cell is bitmap type. For example, with 10 cells and a text cell at
            // index 7, the pass ends at 8.
            if (lastIndex < columnCells.size() - 1) {
                GridCell2 next = columnCells.get(lastIndex);
                if (!next.isBitmapType()) {
                    ++lastIndex;
                }
            }

            // Walking a ListIterator from the start index avoids a get(i) on the LinkedList for
            // every step, since each get walks the list.
            ListIterator<GridCell2> iterator = columnCells.listIterator(firstRowIndex);
            int j = firstRowIndex;
            while (j <= lastIndex) {
                GridCell2 modelCell = iterator.next();

                // mergeOverlapping may later clear this flag for a duplicate cell, and that
                // decides whether the duplicate gets a view and stays visible.
                modelCell.laidOut = true;
                bitmapCellsFound.add(modelCell);
                if (!modelCell.isBitmapType()) {
                    modelCellTopIndex.put(modelCell.model.top, modelCell);
                }
                ++j;
            }
        }

        ArrayList<GridCell2> textCells = new ArrayList();
        // Both ends are clamped to the last column. The list is known to be non-empty here, so the
        // -1 test below only catches negative edges. For example, with 12 columns and right 15,
        // the last column is 11.
        int firstCol = visibleRect.left;
        int lastCol = visibleRect.right;
        if (firstCol >= columnModelCells.size()) {
            firstCol = columnModelCells.size() - 1;
        }
        if (lastCol >= columnModelCells.size()) {
            lastCol = columnModelCells.size() - 1;
        }

        if (firstCol > -1 && lastCol > -1) {
            for (int i = firstCol; i <= lastCol; ++i) {
                LinkedList<GridCell2> columnCells = columnModelCells.get(i);
                if (columnCells.isEmpty()) {
                    continue;
                }
                // Indices come from row arithmetic, not a search, then get clamped to the column's
                // last cell.
                int firstRowIndex = this.findRowIndex(columnCells, visibleRect.top, false);
                int n = this.findRowIndex(columnCells, visibleRect.bottom, false);
                if (firstRowIndex >= columnCells.size()) {
                    firstRowIndex = columnCells.size() - 1;
                }
                if (n >= columnCells.size()) {
                    n = columnCells.size() - 1;
                }
                // The column is skipped when either end is negative, that is when top or bottom
                // falls before the first loaded row.
                if (firstRowIndex > -1 && n > -1) {
                    ListIterator<GridCell2> iterator = columnCells.listIterator(firstRowIndex);
                    int j = firstRowIndex;
                    while (j <= n) {
                        GridCell2 modelCellText = iterator.next();
                        modelCellText.laidOut = true;
                        textCells.add(modelCellText);
                        ++j;
                    }
                }
            }
        }

        // Merge matching frozen cells that share the same key into a single cell.
        for (int top : modelCellTopIndex.keySet()) {
            // Each pair i<j in a group is compared once, and a matching pair is merged in both
            // directions. The cell tried first with the smaller or equal maxWidth absorbs the
            // other and clears the other's laidOut.
            Collection<GridCell2> rowCells = modelCellTopIndex.get(top);
            if (rowCells.size() <= 1) {
                continue;
            }
            Object[] rowCellArray = rowCells.toArray();
            for (int i = 0; i < rowCellArray.length; ) {
                int j = i + 1;
                while (j < rowCellArray.length) {
                    GridCell2 a = (GridCell2) rowCellArray[i];
                    GridCell2 b = (GridCell2) rowCellArray[j];
                    if (this.canMerge(a, b)) {
                        this.mergeOverlapping(a, b);
                        this.mergeOverlapping(b, a);
                    }
                    ++j;
                }
                // Moves i on by one; j is reset from i at the top of the loop.
                i = j = i + 1;
            }
        }

        // Covers every cell from the frozen-column pass, bitmap or not.
        int n = bitmapCellsFound.size();
        for (int i = 0; i < n; ++i) {
            GridCell2 modelCell = bitmapCellsFound.get(i);
            // A cell with null bounds is skipped; later bitmap cells and all text cells are still
            // attached in this pass.
            if (modelCell.getBounds() == null)
                continue;
            if (modelCell.getBounds().width() == 0 || modelCell.getBounds().height() == 0) {
                continue;
            }
            // A new view is taken only for a cell with flags 0, no view and laidOut still set, so
            // a cell merged away gets none. A cell that already has a view only refreshes its
            // content.
            if (modelCell.model.flags == 0 && modelCell.view == null && modelCell.laidOut){
                primaryPool.obtainCell(modelCell);
            } else {
                GridCell3 cellView = modelCell.view;
                if (cellView != null) {
                    cellView.refreshContent();
                }
            }
            // Moves the view into the pane that getParentFor picks now, which matters after a
            // rebuild replaced the panes.
            this.attachCellView(modelCell);

            GridCell3 cellView = modelCell.view;
            if (cellView != null) {
                cellView.updateEnabled(this.flagScaled);
            }
        }

        // Visibility is set only after all merging and attaching is done, from each cell's
        // isLaidOut, so a view whose cell was merged away is hidden rather than shown twice.
        for (GridCell2 m : bitmapCellsFound){
            if (m.view != null) {
                m.view.setVisibility(m.isLaidOut() ? View.VISIBLE : View.GONE);
            }
        }

        // Same steps as the first pass but drawing on secondaryPool; these cells take no part in
        // merging.
        n = textCells.size();
        for (int i = 0; i < n; ++i) {
            GridCell2 modelCellText = textCells.get(i);
            if (modelCellText.getBounds().width() == 0 || modelCellText.getBounds().height() == 0) {
                continue;
            }

            if (modelCellText.model.flags == 0 && modelCellText.view == null){
                secondaryPool.obtainCell(modelCellText);
            } else {
                GridCell3 cellView = modelCellText.view;
                if (cellView != null) {
                    cellView.refreshContent();
                }
            }
            this.attachCellView(modelCellText);
            GridCell3 cellView = modelCellText.view;
            if (cellView != null) {
                cellView.updateEnabled(this.flagScaled);
            }
        }

        bitmapCellsFound.clear();
        textCells.clear();
    }


    /**
     * Header panes and the corner pane are created only for the frozen sides the controller
     * reports.
     */
    private void createScrollViews()
    {
        // A rebuild replaces the panes of the one before; the cells move to the new ones as they are laid out.
        this.removeView(this.frozenPane);
        this.removeView(this.rowHeaderView);
        this.removeView(this.columnHeaderView);
        this.removeView(this.dataView);
        // dataView is not nulled here because its scroll offset is read below before it is
        // replaced.
        this.frozenPane = null;
        this.rowHeaderView = null;
        this.columnHeaderView = null;
        if (this.controller.hasFrozenRows() && this.controller.hasFrozenCols()) {
            this.frozenPane = new FrozenPane(this.getContext());
            this.addView(this.frozenPane);
        }

        if (this.controller.hasFrozenRows()) {
            this.rowHeaderView = createGridScrollView(true, true, View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            this.addView(this.rowHeaderView);
            this.attachTouchListener(this.rowHeaderView);
            this.rowHeaderView.setVerticalScrollBarEnabled(false);
            this.rowHeaderView.setHorizontalScrollBarEnabled(false);
        }
        if (this.controller.hasFrozenCols()) {
            this.columnHeaderView = createGridScrollView(true, true, View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            this.addView(this.columnHeaderView);
            this.attachTouchListener(this.columnHeaderView);
            this.columnHeaderView.setVerticalScrollBarEnabled(false);
            this.columnHeaderView.setHorizontalScrollBarEnabled(false);
        }
        
        // Only the horizontal offset survives a rebuild; the new data pane starts at vertical
        // offset 0.
        int scrollX = 0;
        if (this.dataView != null) {
            scrollX = this.dataView.getScrollX();
        }
        this.dataView = this.createGridScrollView(true, true, View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        if (scrollX != 0) {
            this.dataView.setScrollX(scrollX);
        }
        this.addView(this.dataView);
        this.attachTouchListener(this.dataView);
    }

    /**
     * Both pools are given this viewer. The handler is created only once, so any messages already
     * queued stay valid.
     */
    private void initCellPools() {
        this.primaryPool = new GridCellPool(this);
        this.secondaryPool = new GridCellPool(this);
        if (this.updateHandler == null) {
            this.updateHandler = new UpdateHandler(this);
        }
    }

    /**
     * The row border is sized from the visible size and placed at the visible rect; the column
     * border uses the grid rect and the content bounds.
     */
    private void updateBorders() {
        if(!this.controller.getVisualization().isSelectable() && this.rowBorder != null) {
            this.rowBorder.getBorder().setBounds(this.controller.getVisibleSize());
            this.rowBorder.setFrame(this.controller.getVisibleRect());
        }
        if (this.columnBorder != null) {
            this.columnBorder.getBorder().setBounds(this.controller.getGridRect());
            this.columnBorder.setFrame(this.controller.getContentBounds());
        }
    }

    /**
     * The order is required: marking every view unused before the layout and releasing only
     * afterwards lets the layout reuse views it still needs. Releasing first would drop views
     * about to be shown. The elapsed time is logged when it exceeds 1 ms.
     */
    private void updateViews() {
        long updateViewsStartTime = System.currentTimeMillis();
        this.primaryPool.markAllUnused();
        this.secondaryPool.markAllUnused();
        this.flagScaled = MstrApplication.getInstance().isNetworkReachable();
        this.layoutVisibleCells();
        this.primaryPool.releaseUnused();
        this.secondaryPool.releaseUnused();
        this.layoutScrollViews();
        this.updateBorders();
        long updateViewsTime = System.currentTimeMillis() - updateViewsStartTime;
        if (updateViewsTime > 1) {
            Log.d(PerformanceLogger.TAG, "*********** updateViewsForCurrentWindowInner ***********");
            Log.d(PerformanceLogger.TAG, "Update Views Time: " + updateViewsTime + " ms.");
        }
    }

    /**
     * Returns false whenever a row header pane exists, whatever the data pane's offset.
     */
    public boolean canScrollLeft() {
        if (this.rowHeaderView != null) {
            return false;
        }
        return this.dataView.getScrollX() > 0;
    }

    /**
     * For example, scrollX 200 with a frame width of 600 and content 1000 gives 800 < 1000, so
     * true.
     */
    public boolean canScrollRight() {
        return this.dataView.getScrollX() + this.dataView.frame.width() < this.dataView.getContentWidth();
    }

    /**
     * Returns false whenever a column header pane exists, whatever the offset.
     */
    public boolean canScrollUp() {
        if (this.columnHeaderView != null) {
            return false;
        }
        return this.dataView.getScrollY() > 0;
    }

    /**
     * The frozen strip widths are capped by the viewport. For example, a viewport (0,0,1000,800)
     * with frozen width 150 and height 60 and both kinds frozen gives data (150,60,1000,800), row
     * header (0,60,150,800), column header (150,0,1000,60) and corner (0,0,150,60).
     */
    public void layoutScrollViews() {
        // The controller hears the content size from the previous pass before the frames are
        // computed, and again at the end after setContentSize has changed it.
        this.controller.onContentSizeChanged(this.dataView.getContentWidth(), this.dataView.getContentHeight());
        Rect viewportRect = this.controller.getViewportRect();
        // The left strip width is kept only when frozen rows exist, which is when the row header
        // pane that fills it is created.
        int n = Math.min(this.controller.getFrozenColsWidth(), viewportRect.width());
        if (!this.controller.hasFrozenRows()) {
            n = 0;
        }
        int n2 = Math.min(this.controller.getFrozenRowsHeight(), viewportRect.height());
        if (!this.controller.hasFrozenCols()) {
            n2 = 0;
        }
        int n3 = viewportRect.width() - n;
        int height = viewportRect.height() - n2;
        this.dataView.setFrame(new Rect(viewportRect.left + n, viewportRect.top + n2, viewportRect.left + n + n3, viewportRect.top + n2 + height));
        Point maxScrollPoint = this.controller.getMaxScrollPoint();
        // Keep the content scrollable while more rows remain to be loaded.
        if (maxScrollPoint.y <= this.dataView.frame.bottom - this.dataView.frame.top && this.controller.hasMoreRows()) {
            // For example, a frame height of 600 and a max y of 500 with more rows pending gives
            // 601, one pixel more than fits.
            maxScrollPoint.y = this.dataView.frame.bottom - this.dataView.frame.top + 1;
        }
        this.dataView.setContentSize(maxScrollPoint.x, maxScrollPoint.y);
        if (this.frozenPane != null) {
            this.frozenPane.setFrame(new Rect(viewportRect.left, viewportRect.top, viewportRect.left + n, viewportRect.top + n2));
        }
        if (this.rowHeaderView != null) {
            this.rowHeaderView.setFrame(new Rect(viewportRect.left, viewportRect.top + n2, viewportRect.left + n, viewportRect.top + n2 + height));
            // The row header is only as wide as its strip but as tall as the data content, so both
            // scroll vertically over the same range.
            this.rowHeaderView.setContentSize(n, maxScrollPoint.y);
        }
        if (this.columnHeaderView != null) {
            this.columnHeaderView.setFrame(new Rect(viewportRect.left + n, viewportRect.top, viewportRect.left + n + n3, viewportRect.top + n2));
            this.columnHeaderView.setContentSize(maxScrollPoint.x, n2);
        }

        this.controller.onContentSizeChanged(this.dataView.getContentWidth(), this.dataView.getContentHeight());
    }

    /**
     * The handler uses the looper of the thread that built the viewer, so updateViews runs there.
     */
    public void scheduleUpdate() {
        // Removing any pending message first lets repeated calls collapse into one update.
        this.updateHandler.removeMessages(UpdateHandler.UPDATE_VIEWS_MSG_ID);
        this.updateHandler.sendEmptyMessage(UpdateHandler.UPDATE_VIEWS_MSG_ID);
    }

    /**
     * The offset is clamped to 0 to content minus frame. The upper bound is applied first, so
     * content smaller than the frame yields 0. For example, content 1000, frame 600 and scrollX
     * 450 give 400.
     */
    public Point getDataViewContentOffset() {
        Point p = new Point(this.dataView.getScrollX(), this.dataView.getScrollY());
        Point size = new Point(this.dataView.getContentWidth() - this.dataView.frame.width(), this.dataView.getContentHeight() - this.dataView.frame.height());
        if (p.x > size.x) {
            p.x = size.x;
        }
        if (p.y > size.y) {
            p.y = size.y;
        }
        if (p.x < 0) {
            p.x = 0;
        }
        if (p.y < 0) {
            p.y = 0;
        }
        return p;
    }

    public GridController getGridViewerController() {
        return this.controller;
    }

    /**
     * While the controller's action popover is showing, every touch is taken here so panes and
     * cells never see it; otherwise children get events as usual.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return ((this.controller.actionPopover != null) && (this.controller.actionPopover.isShowing()));
    }

    /**
     * Children are matched by exact class, so a subclass of one of these types falls through to
     * the default placement at the origin with its measured size.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = this.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = this.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            if (child.getClass().equals(GridScrollView.class)) {
                Rect frame = ((GridScrollView) child).frame;
                child.layout(frame.left, frame.top, frame.right, frame.bottom);
                continue;
            }
            if (child.getClass().equals(GridCell3.class)) {
                ((GridCell3) child).layoutCell();
                continue;
            }
            if (child.getClass().equals(BorderView.class)) {
                Rect frame = ((BorderView) child).getFrame();
                child.layout(frame.left, frame.top, frame.right, frame.bottom);
                continue;
            }
            if (child.getClass().equals(FrozenPane.class)) {
                Rect frame = ((FrozenPane) child).getFrame();
                child.layout(frame.left, frame.top, frame.right, frame.bottom);
                continue;
            }
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    /**
     * Every child is measured with no limit, so each takes its own preferred size; this viewer's
     * size comes from the superclass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int count = this.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = this.getChildAt(i);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    /**
     * Only moves are handled: the cell under the finger, if any, is registered. Every other action
     * returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float rx = event.getRawX();
                float ry = event.getRawY();
                GridCell3 gridCell = this.findCellAt(x, y);
                if (gridCell != null) {
                    gridCell.registerCell();
                }
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * Proceeds only when a is no wider in maxWidth than b and is still laid out. For example, a
     * (0,0,100,20) and b (100,0,200,20) with equal spanIndex leave a at (0,0,200,20). b is marked
     * not laid out even when a already contained it.
     */
    private void mergeOverlapping(GridCell2 a, GridCell2 b) {
        if (a.model.maxWidth > b.model.maxWidth) {
            return;
        }
        if (!a.laidOut) {
            return;
        }
        if (a.model.spanIndex == b.model.spanIndex) {
            Rect aTextBounds = a.getBounds();
            Rect bTextBounds = b.getBounds();
            if (!aTextBounds.contains(bTextBounds)) {
                aTextBounds.union(bTextBounds);
                a.setBounds(aTextBounds);
                GridCell3 cellView = a.view;
                if (cellView != null) {
                    cellView.updateLayoutParams();
                }
            }
            b.laidOut = false;
        }
    }

    public void setProperties(HashMap<String, Object> props) {
        // removeAllViews drops every child, but the dataView field survives, so the rebuild still
        // carries its horizontal offset over. clearCells(false) also nulls the borders, so they
        // are made again, and leaves the handler attached.
        this.removeAllViews();
        this.clearCells(false);
        this.rebuildViews();
        if (props != null) {
            Set<String> keys = props.keySet();
            for (String key : keys) {
                if (key.equals("showRequiredFiled")) {

                }
            }
        }
    }

    /**
     * A view can have only one parent, so it is removed from its old pane before being added to
     * the new one. bringToFront runs on every call, leaving the most recently attached view on top
     * within its pane.
     */
    private void attachCellView(GridCell2 modelCell) {
        if (modelCell == null || modelCell.view == null) {
            return;
        }
        ViewGroup parent = this.getParentFor(modelCell);
        if (parent != null && parent != modelCell.view.getParent()) {
            if (modelCell.view.getParent() != null) {
                ((ViewGroup) modelCell.view.getParent()).removeView(modelCell.view);
            }
            parent.addView(modelCell.view);
        }
        modelCell.view.bringToFront();
    }

    /**
     * With truncate, the handler loses its viewer for good, so every later scheduled update is
     * dropped.
     */
    public void clearCells(boolean truncate) {
        if (truncate && this.updateHandler != null) {
            this.updateHandler.clearOwner();
        }
        this.primaryPool.reset();
        this.secondaryPool.reset();
        this.rowBorder = null;
        this.columnBorder = null;
    }

    /**
     * Compares model.top with the frozen column count and model.left with the frozen row count.
     * For example, with counts 1 and 2 and both headers present: top 0, left 1 goes to the corner
     * pane; top 0, left 5 to the row header; top 3, left 1 to the column header; top 3, left 5 to
     * the data pane.
     */
    private ViewGroup getParentFor(GridCell2 modelCell) {
        if (this.rowHeaderView != null && this.columnHeaderView != null) {
            if (modelCell.model.top < this.controller.getFrozenColCount() && modelCell.model.left < this.controller.getFrozenRowCount()) {
                return this.frozenPane;
            }
            if (modelCell.model.top < this.controller.getFrozenColCount()) {
                return this.rowHeaderView;
            }
            if (modelCell.model.left < this.controller.getFrozenRowCount()) {
                return this.columnHeaderView;
            }
            return this.dataView;
        } else if (this.rowHeaderView != null) {
            if (modelCell.model.top < this.controller.getFrozenColCount()) {
                return this.rowHeaderView;
            }
            return this.dataView;
        } else if(this.columnHeaderView != null) {
            if (modelCell.model.left < this.controller.getFrozenRowCount()) {
                return this.columnHeaderView;
            }
            return this.dataView;
        } else {
            return this.dataView;
        }
    }

    /**
     * With no data, only the message is shown and no panes exist. Otherwise, cells are laid out
     * into the fresh panes before their frames and content sizes are set.
     */
    public void rebuildViews() {
        if (this.controller.isEmpty()) {
            showMessage();
            return;
        }
        this.addBorderViews();
        this.createScrollViews();
        this.updateSettings();
        this.layoutScrollViews();
        this.updateBorders();
    }

    /**
     * GridController.onNetworkConnectivityChanged: the cells' link and drill state depends on
     * being online, so the grid is rebuilt when the state actually changes.
     */
    public void setOnline(boolean online) {
        if (this.online == online) {
            return;
        }
        this.online = online;
        this.rebuildViews();
    }

    public boolean isOnline() {
        return this.online;
    }

    /**
     * Both pools get the same offset and decide for themselves which of their views to hide.
     */
    public void setScrollOffset(int x, int y) {
        this.secondaryPool.hideOffscreen(x, y);
        this.primaryPool.hideOffscreen(x, y);
    }

    /**
     * The pane comes from getParentFor, so this needs the panes made by createScrollViews.
     */
    public GridCell3 createCellView(GridCell2 modelCell) {
        GridCell3 cellView = new GridCell3(this.getContext(), modelCell);
        ViewGroup parent = this.getParentFor(modelCell);
        parent.addView(cellView);
        return cellView;
    }

    /**
     * equals is called on a's fields, so a's text, altText and link must be non-null.
     */
    private boolean canMerge(GridCell2 a, GridCell2 b) {
        return a.model.spanCount == b.model.spanCount && a.model.text.equals(b.model.text) && a.model.altText.equals(b.model.altText) && a.model.link.equals(b.model.link);
    }

    // With top set, binary-searches for the last cell at or before the given row; otherwise computes the index directly.
    public int findRowIndex(LinkedList<GridCell2> columnCells, int row, boolean top) {
        if (!top) {
            // For example, row 40 with 2 frozen rows and loaded rows starting at 30 gives index 8.
            // A row before the loaded range gives a negative index.
            return row - this.controller.getFrozenRowCount() - this.controller.getTopLoadedRow();
        }
        int lo = 0;
        int hi = columnCells.size() - 1;
        int retval = -1;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            GridCell2 midGridCell = columnCells.get(mid);
            // retval keeps the last mid whose left is below row, so without an exact match it ends
            // at the greatest such index. For example, lefts [0,3,6,9] and row 7 give 2.
            if (midGridCell.model.left < row) {
                lo = mid + 1;
                retval = mid;
                continue;
            }
            if (midGridCell.model.left == row) {
                retval = mid;
                break;
            }
            hi = mid - 1;
        }
        return retval;
    }

    /**
     * Mirrors canScrollRight on the vertical axis, using frame height and content height.
     */
    public boolean canScrollDown() {
        return this.dataView.getScrollY() + this.dataView.frame.height() < this.dataView.getContentHeight();
    }

    /**
     * Only direct GridCell3 children of the panes that exist are marked; absent panes are skipped.
     */
    public void setCellsHighlighted(boolean value) {
        ViewGroup[] panes = new ViewGroup[]{this.frozenPane, this.dataView, this.columnHeaderView, this.rowHeaderView};
        for (ViewGroup pane : panes) {
            if (pane == null) continue;
            for (int i = 0; i < pane.getChildCount(); ++i) {
                View child = pane.getChildAt(i);
                if (!(child instanceof GridCell3)) continue;
                ((GridCell3)child).setMarked(value);
            }
        }
    }

    /**
     * Setting the listener to this routes every scroll of the new pane to onScrolled.
     */
    private GridScrollView createGridScrollView(boolean horizontalScrollBarEnabled, boolean verticalScrollBarEnabled, int overScrollMode) {
        GridScrollView scrollView = new GridScrollView(this.getContext());
        scrollView.setHorizontalScrollBarEnabled(horizontalScrollBarEnabled);
        scrollView.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
        scrollView.setOverScrollMode(overScrollMode);
        scrollView.listener = this;
        return scrollView;
    }

    /**
     * Each header pane follows only the shared axis and keeps its own offset on the other.
     */
    public void scrollContentTo(Point point, boolean animate) {
        this.dataView.scrollContentTo(point.x, point.y, animate);
        if (this.rowHeaderView != null) {
            this.rowHeaderView.scrollContentTo(this.rowHeaderView.getScrollX(), point.y, animate);
        }
        if (this.columnHeaderView != null) {
            this.columnHeaderView.scrollContentTo(point.x, this.columnHeaderView.getScrollY(), animate);
        }
    }

    /**
     * Whichever pane moved, the other panes are brought to the same shared offsets without
     * animation, and x and y end up as the combined offset passed to the controller. The column
     * border is redrawn because it depends on the new offset.
     */
    @Override
    public void onScrolled(GridScrollView gridScrollView) {
        long s = System.currentTimeMillis();
        int x = gridScrollView.getScrollX();
        int y = gridScrollView.getScrollY();
        if (gridScrollView == this.rowHeaderView) {
            this.dataView.scrollContentTo(this.dataView.getScrollX(), gridScrollView.getScrollY(), false);
            x = this.dataView.getScrollX();
        }
        if (gridScrollView == this.columnHeaderView) {
            this.dataView.scrollContentTo(gridScrollView.getScrollX(), this.dataView.getScrollY(), false);
            y = this.dataView.getScrollY();
        } else if (gridScrollView == this.dataView) {
            if (this.rowHeaderView != null) {
                this.rowHeaderView.scrollContentTo(this.rowHeaderView.getScrollX(), gridScrollView.getScrollY(), false);
            }
            if (this.columnHeaderView != null) {
                this.columnHeaderView.scrollContentTo(gridScrollView.getScrollX(), this.columnHeaderView.getScrollY(), false);
            }
        }
        if (this.columnBorder != null) {
            this.columnBorder.invalidate();
        }

        this.getGridViewerController().refresh();
        // A scroll lays the new window's cells out in the panes there are: rebuilding them would drop the pane under the finger.
        this.getGridViewerController().updateVisibleRect(x, y, false, true);
        this.updateViews();
    }

    /**
     * Children are checked in order, and a later child containing the point overwrites the earlier
     * result, even with null. Coordinates are shifted into the child's own space before the pane
     * searches its cells.
     */
    private GridCell3 findCellAt(float x, float y) {
        GridCell3 cell = null;
        for (int i = 0; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);
            if (x < (float)child.getLeft() || x > (float)child.getRight()) continue;
            if (y < (float)child.getTop() || y > (float)child.getBottom()) continue;
            if (child instanceof GridScrollView) {
                GridScrollView gridScrollView = (GridScrollView)child;
                cell = gridScrollView.findCellAt(x - (float)child.getLeft(), y - (float)child.getTop());
                continue;
            }
            if (!(child instanceof FrozenPane)) continue;
            FrozenPane freezePane = (FrozenPane)child;
            cell = freezePane.findCellAt(x - (float)child.getLeft(), y - (float)child.getTop());
        }
        return cell;
    }

    /**
     * Static and holding the viewer only weakly, so a queued message does not keep the viewer
     * reachable.
     */
    static class UpdateHandler extends Handler {
        private final static int UPDATE_VIEWS_MSG_ID = 1001;
        private final WeakReference<GridViewer> ownerRef;

        UpdateHandler(GridViewer owner) {
            ownerRef = new WeakReference<GridViewer>(owner);
        }

        /**
         * After this, handleMessage finds no viewer and every later message does nothing.
         */
        public void clearOwner() {
            ownerRef.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with any other code are ignored.
            if (msg.what == UPDATE_VIEWS_MSG_ID) {
                GridViewer owner = ownerRef.get();
                if (owner != null) {
                    owner.updateViews();
                }
            }
        }
    }

}
