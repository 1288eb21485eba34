/*
 * A RelativeLayout for a graph grid whose visibility depends on the PageLayout it holds. In paged
 * or detail mode the view hides by alpha instead of by visibility, and it keeps the page part's
 * graph alpha in step.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.PageLayout;

public class GridGraphViewer extends RelativeLayout implements Clearable {

    PageLayout controller;

    public GridGraphViewer(final Context context, final PageLayout controller) {
        super(context);
        this.controller = controller;
        setContentDescription("GridGraphViewer");
    }

    public PageLayout getGridGraphViewerController() {
        return controller;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The controller is read on every setVisibility call, so it must be non-null before any
     * visibility change.
     */
    public void setGridGraphViewerController(PageLayout controller) {
        this.controller = controller;
    }

    @Override
    public void clearState() {
    }

    @Override
    public void setVisibility(int visibility) {
        // in paged or detail mode the view stays visible and is hidden through its alpha
        boolean isPaged = controller.isPagedMode() || controller.isDetailMode();
        // Example: in paged mode INVISIBLE leaves the view VISIBLE with alpha 0.005, so it is
        // still laid out and drawn, nearly transparent. GONE, and any value outside those two
        // modes, passes straight through.
        if (isPaged && (visibility == View.INVISIBLE || visibility == View.VISIBLE)) {
            super.setVisibility(VISIBLE);
            if (visibility == View.INVISIBLE) {
                setAlpha(0.005f);
                if (controller.getPagePart() != null) {
                    controller.getPagePart().setGraphAlpha(0.005f);
                }
            } else if (visibility == View.VISIBLE) {
                setAlpha(1f);
                if (controller.getPagePart() != null) {
                    controller.getPagePart().setGraphAlpha(1);
                }
            }
        } else {
            super.setVisibility(visibility);
        }
    }
}
