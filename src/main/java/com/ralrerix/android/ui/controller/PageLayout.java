/*
 * Lays out a page that shows a list part, a page part, or both, with an optional title bar above
 * them. The model's order value picks the mode: isListMode, isPagedMode and isDetailMode match
 * 521, 522 and 527, and every method that branches sends any other order down the path that drives
 * both parts. The constructor decides the title and builds only the parts that mode needs. refresh
 * and refreshWith first recompute contentRect, titleHeight and the two viewport rects, then let
 * each part re-place its views. createLayout adds the title and part views to one GridGraphViewer,
 * and pause, onResume and onHide forward those steps to the same parts.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.JsonWidget;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.GridGraphViewer;
import com.ralrerix.android.utils.StyleUtils;

import java.util.HashMap;

/**
 * Shared layout for page mode and list modes with extra components
 */
public class PageLayout {

    protected ControlViewBuilder titleBar;
    /**
     * Title bar height in pixels, set from the bar's dp height in updateLayoutRects; it stays 0
     * from initTitle until then, so a createLayout before any refresh gives the title view zero
     * height.
     */
    float titleHeight;
    protected boolean titleEnabled;

    protected Commander commander;
    protected VisualizationController host;

    protected BaseNode model;

    // block with list-mode controlled by grid controller
    protected GridController listPart;

    // viewer containing page mode
    protected GraphViewController pagePart;

    /**
     * Host view rect after rectToDpScaled, or an empty rect when the host has none; computeRects
     * sizes both viewports from it.
     */
    protected RectF contentRect;

    /**
     * Area of the list part: computeRects sets it in list and combined modes, captureRect copies
     * the grid viewport into it, and adjustBounds widens or heightens it.
     */
    private RectF primaryRect;

    /**
     * Area of the page part, set by computeRects in paged and combined modes; in list mode it
     * keeps whatever value it had.
     */
    private RectF secondaryRect;

    /**
     * Initialize title state
     */
    public void initTitle() {
        // The title shows only when the host brings no layout info of its own and the model's
        // format has a parent; a null format yields false here instead of reaching getParent.
        this.titleEnabled = (!host.hasLayoutInfo() && model.getBounds().getFormat() != null && model.getBounds().getFormat().getParent() != null);
        this.titleHeight = 0;
    }

    public PageLayout(VisualizationController host) {
        this.host = host;
        this.commander = host.getCommander();
        // host, commander and model must be set here because initTitle and the mode checks below
        // read the model.
        this.model = host.getModel();

        initTitle();

        if (titleEnabled) {
            this.titleBar = new ControlViewBuilder(model, host);
            // The cast requires the bounds of a titled model to be a JsonWidget.
            this.titleBar.setTitle(((JsonWidget)getModel().getBounds()).getTitle());
        }

        // Detail mode builds both parts, which is what the combined branches elsewhere rely on.
        if (isListMode() || isDetailMode()) {
            listPart = new GridController(this);
        }

        if (isPagedMode() || isDetailMode()) {
            pagePart = new GraphViewController(this);
        }
    }

    private void updateTitleLayout() {
        if (isTitleEnabled()) {
            RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                     StyleUtils.roundDpToPxScaledInt(titleBar.getHeight(), host));
            getTitleBar().getView().setLayoutParams(titleParam);
            getTitleBar().refreshView();
        }
    }

    private void updateLayoutRects() {
        RectF layoutBounds = new RectF();

        // A missing view rect falls back to the empty layoutBounds, giving zero-sized content and
        // viewport rects.
        contentRect = StyleUtils.rectToDpScaled(host.getViewRect() != null ? new RectF(host.getViewRect()) : layoutBounds, getHost());

        if (titleBar != null) {
            titleHeight = StyleUtils.dpToPxScaled(titleBar.getHeight(), host);
        }

        // Runs after titleHeight is updated because every rect computeRects builds starts below
        // the title.
        computeRects();
    }

    /**
     * Passes the event parameters to the parts shown in the current display mode.
     */
    public void dispatchEvent(HashMap<String, Object> params) {
        final int order = getDisplayMode();
        if (order == 521) {
            // In list mode the grid is set to scaled before it reloads.
            this.listPart.setScaled(true);

            listPart.reloadAsync(params);
        } else if (order == 522) {
            pagePart.handleEvent(params);
        } else {
            // Counting callback for two blocks to wait
            ViewController.CommanderListener callback = params == null ? null : (ViewController.CommanderListener)params.get("HANDLE_EVENT_CALLBACK");

            if (callback != null) {
                // Both parts receive the same params, so the caller's callback is wrapped in a
                // CountingCallback built with a count of 2, one for each part.
                final Commander.CountingCallback cb = new Commander.CountingCallback(2, callback);

                // The wrapper goes into a copy so the caller's map keeps its own callback; with a
                // null map or no callback the params pass on unchanged.
                HashMap<String, Object> changed = new HashMap<String, Object>(params);
                changed.put("HANDLE_EVENT_CALLBACK", cb);

                params = changed;
            }

            listPart.reloadAsync(params);

            pagePart.handleEvent(params);
        }
    }

    public Clearable createLayout() {
        // Children are added in order: title first, then the list view, then the page viewer.
        GridGraphViewer doc = new GridGraphViewer(getCommander().getActivity(), this);

        if (titleEnabled) {
            RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                     (int) titleHeight);
            doc.addView(titleBar.getView(), titleParam);
        }

        final int order = getDisplayMode();
        if (order  == 521) {
            View list = listPart.createGridView();
            // Each part view is added with the layout params it already carries.
            doc.addView(list, list.getLayoutParams());
        } else if (order  == 522) {
            pagePart.createViews();

            View viewer = pagePart.getViewerLayout();
            doc.addView(viewer, viewer.getLayoutParams());
        } else {
            View list = listPart.createGridView();
            doc.addView(list, list.getLayoutParams());

            pagePart.createViews();

            View viewer = pagePart.getViewerLayout();
            doc.addView(viewer, viewer.getLayoutParams());
        }

        return doc;
    }


    public void pause() {
        final int order = getDisplayMode();
        if (order  == 521) {
            // Pausing destroys the list part's views but only notifies the page part through
            // onChanged.
            listPart.destroy();
        } else if (order == 522){
            pagePart.onChanged();
        } else {
            listPart.destroy();
            pagePart.onChanged();
        }
    }

    public void onResume() {
        final int order = getDisplayMode();

        if (order == 521) {
            // Resume relayouts the grid and reloads the page graph, the two steps pause undid.
            listPart.relayoutAndWait();
        } else if (order == 522) {
            pagePart.loadGraph();
        } else {
            listPart.relayoutAndWait();
            pagePart.loadGraph();
        }
    }


    public void triggerHeaderAction() {
        // Refreshes the host's own controlBuilder, not this layout's titleBar.
        if (host.controlBuilder != null) {
            host.controlBuilder.refreshView();
        }
    }

    public void onHide() {
        final int order = getDisplayMode();
        if (order  == 521) {
            listPart.applyLayoutToView();
        } else if (order == 522) {
            pagePart.alignViews();
        } else {
            listPart.applyLayoutToView();
            pagePart.alignViews();
        }
    }

    public void captureRect() {
        // primaryRect is created by computeRects, so a refresh or refreshWith must have run before
        // this call.
        primaryRect.set(listPart.getViewportRectF());
    }

    public void refreshPageLayout() {
        if (isPagedMode() || isDetailMode()) {
            // Only the modes that built a page part start its animation.
            pagePart.startGraphAnimation();
        }
    }

    public void refresh() {
        // The title view is only re-sized once the host has a primary view, meaning the layout has
        // been created.
        if (host.getPrimaryView() != null) updateTitleLayout();

        updateLayoutRects();

        final int order = getDisplayMode();
        if (order == 521) {
            listPart.refreshViewport();
        } else if (order == 522) {
            pagePart.alignViews();
        } else {
            listPart.refreshViewport();
            pagePart.alignViews();
        }
    }

    public void refreshWith(Runnable r) {
        if (host.getPrimaryView() != null) {
            // skip if nothing has been created
            updateTitleLayout();
        }

        updateLayoutRects();

        final int order = getDisplayMode();
        if (order == 521) {
            listPart.relayout(r);
        } else if (order == 522) {
            pagePart.onDeviceDidRotate(r);
        } else {
            listPart.relayout(r);
            // In the combined mode only the list part receives r, so it is handed to one part and
            // not two; the page part rotates with null.
            pagePart.onDeviceDidRotate(null);
        }
    }

    public void placeView(View view, RectF bounds) {
        // Float bounds are rounded to whole pixels: left 10.4, top 20.6, width 100.5 give a
        // leftMargin of 10, a topMargin of 21 and a width of 101.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(bounds.width()), Math.round(bounds.height()));

        params.leftMargin = Math.round(bounds.left);
        params.topMargin =  Math.round(bounds.top);

        view.setLayoutParams(params);
    }
    /**
     * Updates the bounding rectangle based on the given document width and height values.
     *
     * @param changeWidth indicates whether to update and rect width
     * @param changeHeight indicates whether to update and rect height
     */
    public void adjustBounds(boolean changeWidth, boolean changeHeight) {
        // Walks up through getParent to a DocumentViewerController, summing each level's
        // offset from its parent. The title bar height starts the vertical total.
        RectF oldSize = host.getViewRect();

        // The compound additions below cast each float offset back to int, dropping its fractional
        // part.
        int deltaWidth = 0;
        // the title bar height counts as vertical offset
        int deltaHeight = titleBar != null ? titleBar.getHeight() : 0;

        ViewController ctrl = host.getParent();
        while (ctrl != null) {
            RectF outer = ctrl.getViewRect();
            if (outer != null) {
                // Each level adds the distance of the previous rect from this one, so a child at
                // left 30 inside a parent at left 10 inside a document at left 0 adds 20 and then
                // 10.
                deltaWidth += (oldSize.left - outer.left);
                deltaHeight += (oldSize.top - outer.top);
            }

            if (ctrl instanceof DocumentViewerController) {
                // reached top of the tree
                break;
            }

            // try to find document controller
            ctrl = ctrl.getParent();
            // The next level measures from this outer rect, but a level with no view rect leaves
            // oldSize where it was.
            if (outer != null) oldSize = outer;
        }

        final RectF container = host.getDecoration().getContentBounds();
        final int maxContainerWidth = StyleUtils.roundDpToPxScaledInt(container.width(), host.getDecoration());
        final int maxContainerHeight = StyleUtils.roundDpToPxScaledInt(container.height(), host.getDecoration());

        if (changeWidth) {
            // The new width is the larger of the view's width, at least 200, and the container
            // width left after the summed offset.
            final int defWidth = Math.max(200, Math.round(host.getViewRect().width()));
            final int freeSpace = maxContainerWidth - StyleUtils.roundDpToPxScaledInt(deltaWidth, host);
            final int newWidth = defWidth > freeSpace ? defWidth : freeSpace;

            // reset grid size only if something changed
            if (newWidth != primaryRect.width()) {
                // Only the right edge moves; left stays, so the grid grows or shrinks from its
                // left side.
                primaryRect.right = primaryRect.left + newWidth;
            }
        }

        if (changeHeight) {
            final int controlBarHeight = Math.round(host.getViewRect().height());
            // The default height is the view height without the title bar, but never under 200.
            final int defHeight = Math.max(200, controlBarHeight - (titleBar != null ? titleBar.getHeight() : 0));
            final int freeSpace = maxContainerHeight - StyleUtils.roundDpToPxScaledInt(deltaHeight, host);
            final int newHeight = defHeight > freeSpace ? defHeight : freeSpace;

            // reset grid size only if something changed
            if (newHeight != primaryRect.height()) {
                // Only the bottom edge moves, keeping the top below the title.
                primaryRect.bottom = primaryRect.top + newHeight;
            }
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                                         Utilities
    //
    /////////////////////////////////////////////////////////////////////////////////////////////

    public int getDisplayMode() {
        // Returns the raw order value that every mode branch compares with 521 and 522.
        return getModel().getBounds().getOrder();
    }

    public boolean isListMode() {
        return getModel().getBounds().getOrder() == 521;
    }

    public boolean isPagedMode() {
        return getModel().getBounds().getOrder() == 522;
    }

    public boolean isDetailMode() {
        return getModel().getBounds().getOrder() == 527;
    }

    public boolean hasPagedScroll() {
        if (isPagedMode() || isDetailMode()) {
            // Only paged and detail modes build pagePart, so the other modes answer false without
            // touching it.
            return pagePart.isDrawable();
        }
        return false;
    }

    public boolean isTitleEnabled() {
        return titleEnabled;
    }

    public void computeRects() {
        final int order = getDisplayMode();
        if (order == 521) {
            primaryRect = new RectF(0f, titleHeight, getContentRect().width(), getContentRect().height());
        } else if (order == 522) {
            secondaryRect = new RectF(0f, titleHeight, getContentRect().width(), getContentRect().height());
        } else {
            final float cw = getContentRect().width();
            final float ch = getContentRect().height();
            // The ga property is a percentage: ga 40 gives a ratio of 0.4.
            final float ratio = host.getModel().getBounds().getFormat().getLongProperty("ga") * 0.01F;
            // ggp picks where the list sits: 0 on top, 1 at the bottom, 2 on the left, any other
            // value on the right.
            final int pos = (int) host.getModel().getBounds().getFormat().getLongProperty("ggp");

            // compute viewport rects
            if (pos == 0) {
                // With ch 1000, titleHeight 100 and ratio 0.4, the list spans 100 to 460 and the
                // page part 460 to 1000.
                primaryRect = new RectF(0, titleHeight, cw, titleHeight + (ch - titleHeight) * ratio);
                secondaryRect = new RectF(0, primaryRect.bottom, cw, ch);
            } else if (pos == 1){
                // The ratio is always the list's share: here the page part on top gets 1 minus
                // ratio of the height below the title.
                secondaryRect = new RectF(0, titleHeight, cw, titleHeight + (ch - titleHeight) * (1 - ratio));
                primaryRect = new RectF(0, secondaryRect.bottom, cw, ch);
            } else if (pos == 2){
                // Side-by-side splits divide the full width, and both parts start below the title.
                primaryRect = new RectF(0, titleHeight, cw * ratio, ch);
                secondaryRect = new RectF(primaryRect.right, titleHeight, cw, ch);
            } else {
                secondaryRect = new RectF(0, titleHeight, cw * (1 - ratio), ch);
                primaryRect = new RectF(secondaryRect.right, titleHeight, cw, ch);
            }
        }
    }


    public RectF getContentRect() {
        return contentRect;
    }

    public Commander getCommander() {
        return commander;
    }

    public RectF getSecondaryRect() {
        return secondaryRect;
    }

    public GraphViewController getPagePart() {
        return pagePart;
    }

    public RectF getPrimaryRect() {
        return primaryRect;
    }

    public GridController getListPart() {
        return listPart;
    }

    public BaseNode getModel() {
        return model;
    }

    public VisualizationController getHost() {
        return host;
    }

    public ControlViewBuilder getTitleBar() {
        return titleBar;
    }
}
