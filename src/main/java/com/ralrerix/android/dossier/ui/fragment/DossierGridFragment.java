/*
 * Base fragment that holds a multi-column main grid and a single-column side list.
 * updateGridLayout sizes items from the display width and the column count, installs or updates
 * the layout managers, and attaches a listener that pauses rendering while the main grid scrolls.
 * Subclasses must assign both RecyclerView fields before calling updateGridLayout or scrollTo.
 */
package com.ralrerix.android.dossier.ui.fragment;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.ui.ScreenUtils;

public class DossierGridFragment extends Fragment {
    protected RecyclerView mainRecyclerView;
    protected RecyclerView sideRecyclerView;
    protected GridLayoutManager mainLayoutManager;
    protected GridLayoutManager sideLayoutManager;
    /**
     * These sizes are 0 until updateGridLayout first runs with a context; after that they are
     * recomputed on each call.
     */
    protected int itemWidth;
    protected int itemHeight;
    protected int gridPadding;
    protected boolean initialized = false;
    private RecyclerView.OnScrollListener renderScrollListener;

    /**
     * The layout is recomputed first so the position applies to the current span count. Both lists
     * scroll to the same index.
     */
    public void scrollTo(int position) {
        updateGridLayout();
        this.mainRecyclerView.scrollToPosition(position);
        this.sideRecyclerView.scrollToPosition(position);
    }

    public void updateGridLayout() {
        // When getContext() returns null, nothing is recomputed and the old sizes stay.
        if (getContext() != null) {
            Display display = ((WindowManager) getContext().getSystemService("window")).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int horizontalMargin = ScreenUtils.getHorizontalMargin(getContext());
            int itemSpacing = ScreenUtils.getItemSpacing(horizontalMargin);
            int numberOfColumns = ScreenUtils.getColumnCount(horizontalMargin, getContext());
            // For example, a width of 1080, spacing of 24 and 3 columns give (1080 - 72) / 3 - 20
            // = 316. The height scales the width by LibraryFragment.ASPECT_RATIO_9_BY_16, and
            // gridPadding is 24 / 2 = 12.
            this.itemWidth = ((width - (numberOfColumns * itemSpacing)) / numberOfColumns) - 20;
            this.itemHeight = (int) (this.itemWidth * LibraryFragment.ASPECT_RATIO_9_BY_16);
            this.gridPadding = itemSpacing / 2;
            this.mainRecyclerView.setHasFixedSize(true);
            // The managers are reused across calls. Only the main grid's span count follows the
            // column count; the side list stays at one column.
            if (this.mainLayoutManager == null) {
                this.mainLayoutManager = new GridLayoutManager(getContext(), numberOfColumns);
            } else {
                this.mainLayoutManager.setSpanCount(numberOfColumns);
            }
            if (this.sideLayoutManager == null) {
                this.sideLayoutManager = new GridLayoutManager(getContext(), 1);
            }
            this.mainRecyclerView.setLayoutManager(this.mainLayoutManager);
            this.sideRecyclerView.setLayoutManager(this.sideLayoutManager);
            if (this.renderScrollListener == null) {
                this.renderScrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Rendering is paused for any state other than idle and resumes when idle.
                        RenderManager.getInstance().setPaused(newState != RecyclerView.SCROLL_STATE_IDLE);
                    }
                };
            }
            // Removing before adding keeps repeated calls from registering the same listener
            // twice.
            this.mainRecyclerView.removeOnScrollListener(this.renderScrollListener);
            this.mainRecyclerView.addOnScrollListener(this.renderScrollListener);
        }
    }
}
