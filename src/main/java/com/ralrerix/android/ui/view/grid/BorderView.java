/*
 * Draws a single BorderDrawable for a grid. When clipBorders is set, it leaves out the sides the
 * grid can still scroll toward. Each side whose GridViewer can scroll further gets its style set
 * to 0 for one draw call, and the saved styles are put back afterwards. The size comes from the
 * frame Rect, so setFrame must be called before the view is measured.
 */
package com.ralrerix.android.ui.view.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.ralrerix.android.ui.BorderDrawable;

public class BorderView extends View {

	BorderDrawable border;
	Rect frame;
	GridViewer gridView;
	boolean clipBorders;

	public BorderView(Context context, BorderDrawable border, GridViewer gridViewer, boolean clipBorders) {
		super(context);
		this.border = border;
		this.gridView = gridViewer;
		this.clipBorders = clipBorders;
	}

	public BorderDrawable getBorder() {
		return border;
	}

	public int getBottomBorderWidth() {
		return border.getBottomWidth();
	}

	public Rect getFrame() {
		return frame;
	}

	public int getLeftBorderWidth() {
		return border.getLeftWidth();
	}

	public int getRightBorderWidth() {
		return border.getRightWidth();
	}

	public int getTopBorderWidth() {
		return border.getTopWidth();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw (Canvas canvas) {
		// The four styles are saved first because the drawable is changed in place during this
		// draw. Setting a style to 0 hides that side only for this call, and setStyleValues
		// restores all four afterwards. For example, if the grid can scroll left and down, only
		// the top and right sides are drawn with their own styles.
		if (clipBorders) {
			int leftStyle = border.getLeftStyle();
			int topStyle = border.getTopStyle();
			int rightStyle = border.getRightStyle();
			int bottomStyle = border.getBottomStyle();
			
			if (gridView.canScrollLeft()) { border.setLeftStyle(0); }
			if (gridView.canScrollUp()) { border.setTopStyle(0); }
			if (gridView.canScrollRight()) { border.setRightStyle(0); }
			if (gridView.canScrollDown()) { border.setBottomStyle(0); }
			
			border.draw(canvas);
			
			border.setStyleValues(leftStyle, topStyle, rightStyle, bottomStyle);
		} else {
			border.draw(canvas);
		}
	}
	
    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads frame without a null check, so setFrame has to run before the first measure pass.
        setMeasuredDimension(frame.width(), frame.height());
    }

	public void setFrame(Rect frame) {
		this.frame = frame;
	}
}
