/*
 * Shows the items of a multimedia widget's viewer as tiles inside a vertical container with a
 * themed background. It uses a grid when the widget is tall enough and a single scrolling list
 * when it is not. The constructor reads the bounds and picks the mode through updateLayoutSize.
 * onAttach then builds the empty-state text and checks the controller for error conditions; on an
 * error it shows that text and stops, otherwise it computes the grid layout with updateColumns and
 * adds the grid or the list. One TileGridAdapter is kept across onRefresh rebuilds, while
 * clearViews, onDetach and clearState release it.
 */
package com.ralrerix.android.ui.view.multimedia;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.adapter.TileGridAdapter;
import com.ralrerix.android.ui.controller.MultimediaWidgetController;
import com.ralrerix.android.utils.StyleUtils;

public class DataWidget extends WidgetView {
    private TileGridAdapter adapter;
    private HitBoundGridView gridView;
    private HitBoundListView listView;
    private TextView noDataView;
    /**
     * Placeholder only: the constructor always overwrites it from the controller's theme.
     */
    private int backgroundColor = -13619152;
    /**
     * Pixels per dp. It is read before any dp/px conversion in this class, so it must be set
     * before updateLayoutSize runs.
     */
    private float density = 1.0f;
    /**
     * Tile height in dp; it is converted to pixels with density wherever a view is sized.
     */
    private int itemHeight = 100;
    /**
     * Height in pixels taken from the controller bounds; updateColumns holds it in dp for a moment
     * and then restores it.
     */
    private int height = 100;
    private int width = 100;
    /**
     * Gap in dp used for grid spacing, list dividers and the size thresholds.
     */
    private int spacing = 10;
    /**
     * Set to true by updateLayoutSize when the height cannot fit two tile rows with their gaps;
     * true selects the list instead of the grid.
     */
    private boolean compact = false;
    private LinearLayout container;

    public DataWidget(Context context, MultimediaWidgetController controller) {
        super(context, controller);
        // Theme 0 selects the first colour; any other theme value keeps the default.
        if (controller.getTheme() == 0) {
            this.backgroundColor = -1710619;
        } else {
            this.backgroundColor = -13619152;
        }
        // Density has to be known before updateLayoutSize, because that method divides the height
        // by it.
        this.density = StyleUtils.dpToPxValue(1.0f, this.context);
        // The container does not exist yet, so only the size fields and compact are set here; the
        // container gets MATCH_PARENT below instead.
        updateLayoutSize();

        this.container = new LinearLayout(this.context);
        this.container.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams lpSelf = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.container.setLayoutParams(lpSelf);
        this.container.setBackgroundColor(this.backgroundColor);
        this.addView(this.container);
    }

    /**
     * The text view is rebuilt hidden on every attach. hasDataError writes its message into it,
     * and the grid or list shows it through setEmptyView when the adapter has no items.
     */
    private void createNoDataView() {
        this.noDataView = new TextView(this.context);
        this.noDataView.setTextSize(20.0F);
        this.noDataView.setText("No Data is Returned!");
        LinearLayout.LayoutParams noDataLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        noDataLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        this.noDataView.setLayoutParams(noDataLayoutParams);
        this.noDataView.setVisibility(View.GONE);
        // After clearState the container is null, so the view is created but never added.
        if (this.container != null)
            this.container.addView(this.noDataView);
    }

    /**
     * Builds the compact list, sized to the full widget in pixels. Its hit bounds are 300 px per
     * item wide and one tile high; with 5 items at density 2 that gives 1500 × 200.
     */
    private void addListView() {
        MstrApplication mstrApplication = MstrApplication.getInstance();

        this.listView = new HitBoundListView(this.context, null, (int) (this.spacing * this.density));
        RelativeLayout.LayoutParams lpGrid = new RelativeLayout.LayoutParams(this.width, this.height);
        this.listView.setLayoutParams(lpGrid);
        this.listView.setBounds(((MultimediaWidgetController) this.widgetViewerController).getViewer().getItemCount() * 300,
                (int) (this.itemHeight * this.density));
        this.listView.setItemCount(((MultimediaWidgetController) this.widgetViewerController).getViewer().getItemCount());
        this.container.addView(this.listView);
        this.listView.setDividerWidth((int) (this.spacing * this.density));
        // The adapter is created only once; when it already exists from an earlier attach, only
        // its tile size is recomputed.
        if (this.adapter == null)
            this.adapter = new TileGridAdapter(this.context, (MultimediaWidgetController) this.widgetViewerController,
                    mstrApplication);
        else
            this.adapter.refreshTileSize();

        this.listView.setAdapter(this.adapter);
        this.listView.setEmptyView(this.noDataView);
    }

    /**
     * Builds the grid. It depends on updateColumns having already stored the column and row counts
     * in the viewer.
     */
    private void addGridView() {
        MstrApplication mstrApplication = MstrApplication.getInstance();

        this.gridView = new HitBoundGridView(this.context, (int) (this.spacing * this.density),
                ((MultimediaWidgetController) this.widgetViewerController).getViewer().getColumnCount());

        RelativeLayout.LayoutParams lpGrid = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.gridView.setLayoutParams(lpGrid);
        // The bounds are the pixel width less twice the spacing, by tile height × rows tall. At
        // density 2 with 4 rows and a 1600 px width that gives 1580 × 800.
        this.gridView.setBounds(this.width - this.spacing * 2,
                (int) (this.itemHeight * this.density * ((MultimediaWidgetController) this.widgetViewerController)
                        .getViewer().getRowCount()));
        this.gridView.setItemCount(((MultimediaWidgetController) this.widgetViewerController).getViewer().getItemCount());
        this.container.addView(this.gridView);

        if (this.adapter == null)
            this.adapter = new TileGridAdapter(this.context, (MultimediaWidgetController) this.widgetViewerController,
                    mstrApplication);
        else
            this.adapter.refreshTileSize();

        this.gridView.setAdapter(this.adapter);
        this.gridView.setEmptyView(this.noDataView);
        // Only the grid gets the touch bridge; the list keeps the default touch handling.
        this.attachTouchListener(this.gridView);
    }

    /**
     * The checks run in order and the first match wins: a controller that is not full shows its
     * file name, a disabled one shows the template message, and one with a previous state shows
     * the filter message. A true result leaves the message in the empty view for onAttach to
     * reveal.
     */
    private boolean hasDataError() {
        if (!((MultimediaWidgetController) this.widgetViewerController).isFull()) {
            this.noDataView.setText(((MultimediaWidgetController) this.widgetViewerController).getFileName());
            return true;
        }

        if (!((MultimediaWidgetController) this.widgetViewerController).isEnabled()) {
            this.noDataView.setText(StringResourceIds.MULTIMEIDA_ERR_TEMPLATE);
            this.noDataView.setText("The attributes required to render this widget were not found on the template. Please make sure the attribute names meet the widget requirements.");
            return true;
        }

        if (((MultimediaWidgetController) this.widgetViewerController).hasPrevious()) {
            this.noDataView
                    .setText("No data returned for this view, this might be because the applied filter excludes all data.");
            return true;
        }

        return false;
    }

    /**
     * Reads the bounds, decides on compact mode and enforces a minimum height. At density 2, a 400
     * px tall widget is 200 dp, which is below 2 × 100 + 3 × 10 = 230, so compact is set.
     */
    private void updateLayoutSize() {
        this.bounds = this.widgetViewerController.getBounds();
        if (this.bounds != null) {
            this.height = (int) (this.bounds.bottom - this.bounds.top);
            this.width = (int) (this.bounds.right - this.bounds.left);
        }

        if ((int) (this.height / this.density) >= this.itemHeight * 2 + this.spacing * 3)
            this.compact = false;
        else {
            this.compact = true;
        }
        // The height is raised to one tile plus two gaps. With the defaults at density 2 that is
        // 120 dp, or 240 px.
        if ((int) (this.height / this.density) < this.spacing * 2 + this.itemHeight)
            this.height = (int) ((this.itemHeight + this.spacing * 2) * this.density);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.width, this.height);
        if (this.container != null) {
            this.container.setLayoutParams(layoutParams);
            this.container.setBackgroundColor(this.backgroundColor);
        }
    }

    /**
     * The flag is not read. In grid mode the adapter refreshes its offline state; in list mode it
     * only re-binds its items.
     */
    @Override
    public void setHighlighted(boolean highlighted) {
        if (this.gridView != null && this.adapter != null)
            this.adapter.refreshOfflineState();
        else if (this.listView != null && this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }


    @Override
    public void onAttach() {
        if (this.container != null) {
            // The empty view has to exist before hasDataError, because that method writes its
            // message into it.
            createNoDataView();
            if (hasDataError()) {
                this.noDataView.setVisibility(View.VISIBLE);
                return;
            }

            // The column and row counts must be in the viewer before addGridView reads them.
            updateColumns();

            if (!this.compact)
                addGridView();
            else
                addListView();
        }
    }

    /**
     * Drops the adapter and then attaches again, so a new adapter is built.
     */
    @Override
    public void onDetach() {
        clearViews();
        onAttach();
    }

    /**
     * Keeps the adapter, so addGridView or addListView only refreshes the tile size.
     */
    @Override
    public void onRefresh() {
        updateLayoutSize();
        removeViews();
        onAttach();
    }

    public void clearViews() {
        removeViews();
        if (adapter != null) {

            adapter.releaseViews();
            adapter = null;

        }
    }

    /**
     * Writes column count, row count and tile size into the viewer. Outside compact mode, the
     * width in dp, clamped to 300..1280, selects 1, 2 or 3 tiles a row.
     */
    public void updateColumns() {
        // Starts as the item count. In the one-column branch it stays unchanged and becomes the
        // row count, because there is one row per item.
        int cells = ((MultimediaWidgetController) this.widgetViewerController).getViewer().getItemCount();

        this.density = StyleUtils.dpToPxValue(1.0f, context);
        if (!this.compact) {
            // From here until the restore below, width and height hold dp values so they can be
            // compared against the thresholds.
            int originalHeight = this.height;
            int originalWidth = this.width;
            this.width = (int) (this.width / this.density);
            this.height = (int) (this.height / this.density);

            if (this.width > 1280)
                this.width = 1280;
            if (this.width < 300) {
                this.width = 300;
            }
            int columns;
            int tileWidth;
            int tileHeight;
            if ((this.width >= 300) && (this.width < 600)) {
                // One tile a row: the tile spans the width less 20 dp, and there are as many rows
                // as items.
                tileWidth = originalWidth - (int) (20.0F * this.density);
                tileHeight = (int) (this.itemHeight * this.density);
                columns = 1;
            } else if ((this.width >= 600) && (this.width < 900)) {
                // Two tiles a row: the tile width is (width − 30 dp) / 2 and the rows are the items
                // divided by 2, rounded up. For example, 1600 px at density 2 gives 770 px tiles,
                // and 7 items give 4 rows.
                tileWidth = (originalWidth - (int) (30.0F * this.density)) / 2;
                tileHeight = (int) (this.itemHeight * this.density);
                columns = 2;
                cells++;
                cells /= columns;
            } else {
                // Three tiles a row: the tile width is (width − 40 dp) / 3 and the rows are the
                // items divided by 3, rounded up. For example, 7 items give 3 rows.
                tileWidth = (originalWidth - (int) (40.0F * this.density)) / 3;
                tileHeight = (int) (this.itemHeight * this.density);
                columns = 3;
                cells += 2;
                cells /= columns;
            }
            // The pixel sizes are restored before anything else reads them.
            this.height = originalHeight;
            this.width = originalWidth;
            ((MultimediaWidgetController) this.widgetViewerController).getViewer().setColumnCount(columns);
            ((MultimediaWidgetController) this.widgetViewerController).getViewer().setRowCount(cells);
            ((MultimediaWidgetController) this.widgetViewerController).getViewer().setItemHeight(tileHeight);
            ((MultimediaWidgetController) this.widgetViewerController).getViewer().setItemWidth(tileWidth);
        } else {
            // The round trip through dp drops any fraction of a dp. At density 2, 1001 px becomes
            // 500 dp and then 1000 px.
            this.width = (int) (this.width / this.density);
            this.width = (int) (this.width * this.density);
            ((MultimediaWidgetController) this.widgetViewerController).getViewer()
                    .setItemWidth((int) (300.0f * this.density));
        }
    }

    /**
     * Removes the three child views and nulls them so they can be rebuilt; the adapter is left
     * alone.
     */
    public void removeViews() {
        if (this.listView != null) {
            this.container.removeView(this.listView);
            this.listView = null;
        }
        if (this.gridView != null) {
            this.container.removeView(this.gridView);
            this.gridView = null;
        }
        if (this.noDataView != null) {
            this.container.removeView(this.noDataView);
            this.noDataView = null;
        }
    }

    /**
     * With the container gone, any later onAttach adds nothing.
     */
    @Override
    public void clearState() {
        clearViews();
        if (this.container != null) {
            this.container = null;
        }
    }

    /**
     * bridge the touch events.
     */
    private void attachTouchListener(HitBoundGridView gridView) {

        gridView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // While a finger is down, the parent is asked not to intercept, so an
                        // enclosing scroller does not take the grid's gesture; the request is
                        // released on ACTION_UP.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        break;
                }
                // The event is forwarded to the grid's own handling, and returning true consumes
                // it here.
                v.onTouchEvent(event);
                return true;
            }
        });
    }
}
