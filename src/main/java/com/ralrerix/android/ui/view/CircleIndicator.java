/*
 * Draws a row of filled circles, one per page, with the selected circle drawn at its own radius
 * and color and optionally a shadow, and lets taps move the selection one step at a time. The
 * outer layout takes every touch, picks the new index in onTouchEvent and passes it to
 * setSelectedItemIndex, which tells the listener. The circles are painted by an inner
 * CircleItemsView that sits inside a horizontal IndicatorScrollView, and both inner classes read
 * the outer fields directly. Every change to those fields has to be followed by refreshLayout so
 * the row is measured, drawn and scrolled again.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class CircleIndicator extends LinearLayout {
	/**
	 * With EnumOutStandingWithShadow, shadowRadius widens the margins and the shadow getters
	 * return their values. In any other style those getters return -1 and only the circle radii
	 * set the margins.
	 */
	protected enum SelectionStyle {
		EnumOutStandingWithShadow,
		EnumOutStandingWithColor
	}
	private IndicatorScrollView scrollContainer;
	private CircleItemsView itemView;

	private OnCircleItemSelectedListener listener;
	protected int numberOfItems = 6;
	protected int itemCenterDistance = 20;
	protected int shadowRadius = 15;

	/**
	 * Read by itemPoint, onMeasure, buildItemPaint and the scroll view's onLayout. While
	 * numberOfItems is positive, the constructor, setNumberOfItems and setSelectedItemIndex keep
	 * it below numberOfItems.
	 */
	private int selectedItemIndex = 3;

	protected int unSelectedItemRadius = 10;
	protected int selectedItemRadius = 13;

	private int unSelectedItemColor = Color.WHITE;
	private int unSelectedShadowColor = Color.argb(255, 33, 33, 33);

	private int selectedItemColor = Color.WHITE;
	private int selectedShadowColor = Color.argb(255, 0, 0, 0);

	protected SelectionStyle style = SelectionStyle.EnumOutStandingWithShadow;

	/**
	 * setFillViewport stretches the items view to the viewport when the row is narrower, and the
	 * wrap-content scroll view is centered inside this layout.
	 */
	private void initViews(Context context) {
		itemView = new CircleItemsView(context);
		itemView.setPadding(0, 0, 0, 0);

		scrollContainer = new IndicatorScrollView(context);
		scrollContainer.addView(itemView);
		scrollContainer.setFillViewport(true);
		scrollContainer.setHorizontalScrollBarEnabled(false);
		this.setGravity(Gravity.CENTER);
		this.addView(scrollContainer, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The child views are built before the fields are set. That order is fine because the fields
	 * are only read at measure, layout and draw time. selectedItemIndex keeps its default of 3
	 * here, unless that is past the last item, in which case the last item is selected.
	 */
	public CircleIndicator(Context context, int pageNum, int num1, int num2, int num3, int shadow, int color1, int color2) {
		super(context);
		initViews(context);
		numberOfItems = pageNum;
		selectedItemRadius = num1;
		unSelectedItemRadius = num2;
		itemCenterDistance = num3;
		selectedShadowColor = color1;
		unSelectedShadowColor = color2;
		shadowRadius = shadow;
		style = SelectionStyle.EnumOutStandingWithShadow;
		if (selectedItemIndex >= numberOfItems)
			selectedItemIndex = Math.max(0, numberOfItems - 1);
	}

	private Point centerOfItem(int idx) {
		return itemView.itemPoint(idx);
	}
	
	public int getItemCenterDistance() {
		return this.itemCenterDistance;
	}
    
    public int getNumberOfItems() {
    	return this.numberOfItems;
    }
    
    public int getSelectedItemColor() {
    	return this.selectedItemColor;
    }
    
    public int getSelectedShadowColor() {
    	if (this.style == SelectionStyle.EnumOutStandingWithShadow)
    		return this.selectedShadowColor;
    	else
    		return -1;
    }
    
    public int getSeletedItemRadius() {
    	return this.selectedItemRadius;
    }
    
    public int getShadowRadius() {
    	if (this.style == SelectionStyle.EnumOutStandingWithShadow)
    		return this.shadowRadius;
    	else
    		return -1;
    }
    
    public int getUnSelectedItemColor() {
    	return this.unSelectedItemColor;
    }
    
    public int getUnSelectedItemRadius() {
    	return this.unSelectedItemRadius;
    }
    
    public int getUnSelectedShadowColor() {
    	if (this.style == SelectionStyle.EnumOutStandingWithShadow)
    		return this.unSelectedShadowColor;
    	else
    		return -1;
   }
	
	

	/**
	 * Returning true sends every gesture to this view's onTouchEvent, so the scroll view never
	 * gets a drag and moves only by the smoothScrollTo calls in its onLayout.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		// A release steps the selection one place toward the touch and never past either end. Left
		// of the selected center, or left of the scroll view, gives the previous item, and right
		// of it gives the next. For example, with 6 items and index 3, a release left of circle 3
		// selects 2, while at index 0 a left release changes nothing.
		if (action == MotionEvent.ACTION_UP) {
			float xval = event.getX();
			event.getY();
			// screenPointOf puts the center in this layout's coordinates, the same space as
			// event.getX().
			Point center = this.screenPointOf(this.selectedItemIndex);

			int itemIdx = this.selectedItemIndex;

			if (xval > scrollContainer.getLeft()
					&& xval < scrollContainer.getRight()) {
				if (xval < center.x && itemIdx > 0)
					itemIdx--;
				else if (xval > center.x && itemIdx < numberOfItems - 1)
					itemIdx++;
			} else if (xval < scrollContainer.getLeft() && itemIdx > 0)
				itemIdx--;
			else if (xval > scrollContainer.getRight()
					&& itemIdx < numberOfItems - 1)
				itemIdx++;

			this.setSelectedItemIndex(itemIdx);
		} else if (action == MotionEvent.ACTION_DOWN) {
			// Consuming DOWN is what brings the matching UP here.
			return true;
		}

		return super.onTouchEvent(event);
	}

	public void setItemCenterDistance(int itemCenterDistance) {
		if (this.itemCenterDistance != itemCenterDistance) {
			this.itemCenterDistance = itemCenterDistance;
			refreshLayout();
		}
	}

	/**
	 * Shrinking the count clamps the selection to the new last item. For example, index 5 with the
	 * count cut to 4 becomes 3, and a count of 0 leaves index 0.
	 */
	public void setNumberOfItems(int numberOfItems) {
		if (this.numberOfItems != numberOfItems) {
			this.numberOfItems = numberOfItems;
			if (selectedItemIndex >= numberOfItems)
				selectedItemIndex = Math.max(0, numberOfItems - 1);
			refreshLayout();
		}
	}

	public void setOnCircleItemSelectedListener(
			OnCircleItemSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * An out-of-range index throws, and the current index is ignored. So the listener fires only
	 * on a real change, after the refresh has been requested.
	 */
	public void setSelectedItemIndex(int selectedItemIndex) {
		if (selectedItemIndex < 0 || selectedItemIndex >= numberOfItems)
			throw new IndexOutOfBoundsException("Illegal index: "
					+ selectedItemIndex);

		if (selectedItemIndex != this.selectedItemIndex) {
			this.selectedItemIndex = selectedItemIndex;
			this.refreshLayout();
			if (this.listener != null)
				this.listener.onSelectionChanged(this.selectedItemIndex);
		}
	}

	public static interface OnCircleItemSelectedListener {
		void onSelectionChanged(int idx);
	}

	/**
	 * 
	 * CircleItemsView paints all the circles.
	 * 
	 */
	protected class CircleItemsView extends View {
		public CircleItemsView(Context context) {
			super(context);
			// The software layer lets the shadow layers from buildItemPaint draw on circles, which
			// hardware rendering did not do before API 28.
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			this.setPadding(0, 0, 0, 0);
		}

		/**
		 * Centers are itemCenterDistance apart, starting from a left margin that fits the first
		 * circle. That margin is the selected radius when item 0 is selected and the unselected
		 * radius otherwise, raised to shadowRadius in shadow style. With defaults (shadow 15,
		 * radii 13 and 10, distance 20), item 3 is at x = 3*20 + 15 = 75, and y = 15, the largest
		 * of the three, plus top padding.
		 */
		public Point itemPoint(int idx) {
			int x, y;

			if (selectedItemIndex == 0
					&& style != SelectionStyle.EnumOutStandingWithShadow)
				x = idx * itemCenterDistance + selectedItemRadius
						+ this.getPaddingLeft();
			else if (selectedItemIndex == 0)
				x = idx
						* itemCenterDistance
						+ Math.max(shadowRadius, selectedItemRadius)
						+ this.getPaddingLeft();
			else if (style != SelectionStyle.EnumOutStandingWithShadow)
				x = idx * itemCenterDistance + unSelectedItemRadius
						+ this.getPaddingLeft();
			else
				x = idx * itemCenterDistance
						+ Math.max(shadowRadius, unSelectedItemRadius)
						+ this.getPaddingLeft();

			if (style == SelectionStyle.EnumOutStandingWithShadow)
				y = Math.max(shadowRadius,
						Math.max(selectedItemRadius, unSelectedItemRadius))
						+ this.getPaddingTop();
			else
				y = Math.max(selectedItemRadius, unSelectedItemRadius)
						+ this.getPaddingTop();

			return new Point(x, y);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			for (int idx = 0; idx < numberOfItems; idx++) {
				Point center = this.itemPoint(idx);
				int radius;

				if (selectedItemIndex == idx)
					radius = selectedItemRadius;
				else
					radius = unSelectedItemRadius;

				canvas.drawCircle(center.x, center.y, radius, buildItemPaint(idx));
			}
		}

		@Override
		protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
			// The incoming specs are overridden, so the size comes only from the fields: two end
			// margins plus (numberOfItems - 1) gaps. When an end item is selected, one margin uses
			// the selected radius instead. With the defaults and index 3 this gives 2*15 + 20*5 =
			// 130 wide and 30 high, before padding.
			super.onMeasure(wMeasureSpec, hMeasureSpec);
			int measuredWidth, measuredHeight;

			if (selectedItemIndex != 0 && selectedItemIndex != numberOfItems-1) {
				if (style != SelectionStyle.EnumOutStandingWithShadow)
					measuredWidth = this.getPaddingLeft()
						+ unSelectedItemRadius * 2 + itemCenterDistance
						* (numberOfItems - 1) + getPaddingRight();
				else
					measuredWidth = this.getPaddingLeft() + Math.max(shadowRadius, unSelectedItemRadius) * 2
							+ itemCenterDistance * (numberOfItems - 1) + getPaddingRight();
			}
			else {
				if (style != SelectionStyle.EnumOutStandingWithShadow)
					measuredWidth = this.getPaddingLeft()
							+ unSelectedItemRadius + selectedItemRadius
							+ itemCenterDistance * (numberOfItems - 1) + getPaddingRight();
				else
					measuredWidth = this.getPaddingLeft() + Math.max(shadowRadius, unSelectedItemRadius)
							+ Math.max(shadowRadius, selectedItemRadius)
							+ itemCenterDistance * (numberOfItems - 1) + getPaddingRight();
			}

			if (style != SelectionStyle.EnumOutStandingWithShadow)
				measuredHeight = 2 * Math.max(selectedItemRadius,
						unSelectedItemRadius) + this.getPaddingBottom() + getPaddingTop();
			else
				measuredHeight = 2
						* Math.max(shadowRadius,
								Math.max(selectedItemRadius, unSelectedItemRadius))
						+ this.getPaddingBottom() + getPaddingTop();

			this.setMeasuredDimension(measuredWidth, measuredHeight);
		}

		/**
		 * The shadow blur is shadowRadius minus the circle's radius, which gives 2 for the
		 * selected circle and 5 for the others with the defaults. The shadow has no offset.
		 */
		private Paint buildItemPaint(int idx) {	
			int color;
			Paint paint = new Paint();
			if (idx == selectedItemIndex) {
				color = selectedItemColor;
			}
			else {
				color = unSelectedItemColor;
			}

			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);

			if (style == SelectionStyle.EnumOutStandingWithShadow) {
				int shadowSize;
				if (idx == selectedItemIndex)
					shadowSize = (shadowRadius - selectedItemRadius);
				else
					shadowSize = (shadowRadius - unSelectedItemRadius);
				int shadowColor = (idx == selectedItemIndex) ? selectedShadowColor
					: unSelectedShadowColor;
				paint.setShadowLayer(shadowSize, 0, 0, shadowColor);
			}
			return paint;
		}
	}

	protected class IndicatorScrollView extends HorizontalScrollView {
		public IndicatorScrollView(Context context) {
			super(context);
		}

		/**
		 * After each layout the scroll position is adjusted so the selected circle's whole
		 * diameter is visible. For example, center 75 and radius 13 span 62 to 88. In a 60-wide
		 * viewport at scroll 0 the right edge is hidden, so it scrolls to 88 - 60 = 28.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			int centerX = centerOfItem(selectedItemIndex).x;
			int minX = centerX - selectedItemRadius;
			int maxX = centerX + selectedItemRadius;

			if (getScrollX() > minX) {
				this.smoothScrollTo(minX, 0);
			} else if (getScrollX() < maxX - getWidth()) {
				this.smoothScrollTo(maxX - getWidth(), 0);
			}
		}
	}

	/**
	 * Adds the scroll view's padding and position to an items-view center and subtracts its scroll
	 * offset.
	 */
	private Point screenPointOf(int idx) {
		Point p = centerOfItem(idx);
		int x = p.x + scrollContainer.getPaddingLeft() + scrollContainer.getLeft() - scrollContainer.getScrollX();
		int y = p.y + scrollContainer.getPaddingTop() + scrollContainer.getTop() - scrollContainer.getScrollY();
		return new Point(x, y);
	}

	/**
	 * Layout is requested as well as a redraw because the measured width depends on whether an end
	 * item is selected, and onLayout of the scroll view scrolls to the selection again.
	 */
	private void refreshLayout() {
		invalidateChildren();
		itemView.requestLayout();
		scrollContainer.requestLayout();
	}

	private void invalidateChildren() {
		itemView.invalidate();
		scrollContainer.invalidate();
	}
}
