package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * The corner of a grid where frozen rows and frozen columns meet. It holds those cells and never
 * scrolls; GridViewer lays it out at its frame.
 */
public class FrozenPane extends ViewGroup {

    private Rect frame;

    public FrozenPane(Context context) {
        super(context);
    }

    public Rect getFrame() {
        return frame;
    }

    public void setFrame(Rect rect) {
        this.frame = rect;
        requestLayout();
    }

    /**
     * The cell containing the point, in this pane's coordinates, or null.
     */
    public GridCell3 findCellAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof GridCell3 && x >= v.getLeft() && x <= v.getRight() && y >= v.getTop() && y <= v.getBottom()) {
                return (GridCell3) v;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = frame != null ? frame.width() : MeasureSpec.getSize(widthMeasureSpec);
        int height = frame != null ? frame.height() : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(unspecified, unspecified);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cells place themselves, as in GridScrollView.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            if (child instanceof GridCell3) {
                ((GridCell3) child).layoutCell();
            } else {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }
}
