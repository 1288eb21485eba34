/*
 * Lets the user drag out a circle, rectangle or freeform region over a map, and shows its size in
 * miles while dragging. onTouchEvent drives the flow: a down event anchors the shape and records
 * its map coordinate through the projection, and move events extend the freeform path or the drag
 * point and invalidate. The up event fixes the bounding rectangle and builds a 32x32 thumbnail of
 * the shape. draw() paints the live shape and the distance labels only while drawing is set.
 * Region colours come from resource arrays, picked by an index that the stepping and clear methods
 * move.
 */
package com.ralrerix.android.ui.view.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class RegionDrawView extends SurfaceView {
	/**
	 * Freeform outline in view pixels; after each finished region it is reset and replaced with a
	 * new Path.
	 */
	private Path freeformPath;
	/**
	 * Screen bounds of the last finished region, set on ACTION_UP; for freeform regions it is
	 * clamped to the view.
	 */
	private RectF boundingRect;
	/**
	 * Screen points of the current stroke: the down point, every batched and current move point
	 * for freeform, and the up point; cleared when a new region begins.
	 */
	private ArrayList<Point> points;
	/**
	 * Offscreen bitmap sized by setBitmapSize and created at each down event; the freeform
	 * thumbnail is cropped from it, and it is recycled on up.
	 */
	private Bitmap regionBitmap;

	/**
	 * Canvas over regionBitmap while drawing; the circle and rectangle thumbnails repoint it at
	 * minBitmap.
	 */
	private Canvas drawCanvas;

	private Paint fillPaint;
	private Paint selectionFillPaint;
	private Paint strokePaint;
	private Paint selectionStrokePaint;

	/**
	 * Last freeform point handled; setDirtyRect measures from it.
	 */
	private float startX;
	private float startY;
	private int strokeWidth;
	private float touchX;
	private float touchY;
	private float width;
	private float height;
	private float radius = 0;
	/**
	 * Screen point where the current drag began; set to -1 after a region ends.
	 */
	private float anchorX;
	private float anchorY;
	/**
	 * Area repainted for a freeform move, padded by strokeWidth when invalidated.
	 */
	private final RectF dirtyRect;

	/**
	 * Sorted rectangle edges, left <= right and top <= bottom, whichever way the drag went.
	 */
	float rectTop;
	float rectLeft;
	float rectRight;
	float rectBottom;

	/**
	 * Index into the colour arrays; -1 means no colour has been claimed yet.
	 */
	private int regionColorIndex;
	private int[] regionFillColors;
	private int[] regionStrokeColors;
	private RegionSelector regionSelector;

	private com.google.android.gms.maps.Projection projection;
	private Paint textPaint;

	/**
	 * Size given through setBitmapSize; while either value is 0, a down event starts no region.
	 */
	private int bitmapWidth = 0;
	private int bitmapHeight = 0;
	/**
	 * 32x32 thumbnail of the last region, or null when a freeform drag ends with an empty bounding
	 * box.
	 */
	private Bitmap minBitmap;

	/**
	 * Map coordinate of the down point; every distance label is measured from it.
	 */
	private LatLng origin;
	private double distanceMiles = 0;
	private double secondDistanceMiles = 0;
	/**
	 * True from a down event that begins a region until the matching up event or a clear.
	 */
	private boolean drawing = false;

	/**
	 * Raised only around the invalidate() call in ACTION_UP; while it is set, draw() records
	 * boundingRect.
	 */
	private boolean capturing = false;

	public void resetRegionColorIndex() {
		regionColorIndex = -1;
	}

	@Override
	public void draw(Canvas canvas) {
		// Returning here also skips super.draw, so nothing at all is painted outside a drag.
		if (!drawing) {
			return;
		}

		switch (regionSelector) {
		case CIRCLE:

			// The radius is the larger axis offset from the anchor. For example, anchor (100,100)
			// and touch (130,160) give offsets 30 and 60, so the radius is 60 and the outline ring
			// is drawn at 60 + 5 = 65.
			width = Math.abs(touchX - anchorX);
			height = Math.abs(touchY - anchorY);

			radius = (width > height) ? width : height;
			fillPaint.setStyle(Style.FILL_AND_STROKE);
			canvas.drawCircle(anchorX, anchorY, radius, fillPaint);
			canvas.drawCircle(anchorX, anchorY, (radius + strokeWidth),
					strokePaint);

			// The rightmost point of the circle is projected to a map coordinate, so the label
			// gives the radius in miles from origin.
			Point middleOfEdge = new Point((int) (anchorX + radius),
					(int) anchorY);
			LatLng edgeCoordinate = this.projection.fromScreenLocation(middleOfEdge);

			distanceMiles = GeoMath.distanceMiles(this.origin, edgeCoordinate);
			canvas.drawLine(anchorX, anchorY, anchorX + radius, anchorY,
					textPaint);
			canvas.drawText(
					" " + String.format("%.3f", distanceMiles) + " Miles",
					anchorX, anchorY - 10, textPaint);
			if (capturing)
				boundingRect = new RectF(anchorX - radius, anchorY - radius,
						anchorX + radius, anchorY + radius);
			break;
		case RECTANGLE:
			fillPaint.setStyle(Style.FILL_AND_STROKE);
			// Edges are sorted so the rectangle draws for any drag direction: anchor (200,50) and
			// touch (120,90) give left 120, top 50, right 200, bottom 90.
			this.rectTop = (touchY > anchorY) ? anchorY : touchY;
			this.rectLeft = (touchX > anchorX) ? anchorX : touchX;
			this.rectRight = (touchX > anchorX) ? touchX : anchorX;
			this.rectBottom = (touchY > anchorY) ? touchY : anchorY;
			canvas.drawRect(this.rectLeft, this.rectTop, this.rectRight,
					this.rectBottom, fillPaint);
			canvas.drawRect(this.rectLeft, this.rectTop, this.rectRight,
					this.rectBottom, strokePaint);
			// (touchX, anchorY) lies on the anchor's row, so its distance from origin is the width
			// in miles; the same Point is then moved to (anchorX, touchY) to measure the height.
			Point topMiddle = new Point((int) this.touchX, (int) this.anchorY);
			LatLng topCoordinate = this.projection.fromScreenLocation(topMiddle);

			distanceMiles = GeoMath.distanceMiles(this.origin, topCoordinate);

			topMiddle.x = (int) this.anchorX;
			topMiddle.y = (int) this.touchY;
			LatLng middleCoordinate = this.projection.fromScreenLocation(topMiddle);

			secondDistanceMiles = GeoMath.distanceMiles(this.origin, middleCoordinate);

			// The width label is centred above the anchor row; the height label sits at the anchor
			// column, halfway down.
			canvas.drawText(
					String.format("%.3f", distanceMiles) + " Miles",
					(this.rectLeft + this.rectRight) / 2, this.anchorY - 10,
					textPaint);
			canvas.drawText(" "
					+ String.format("%.3f", secondDistanceMiles)
					+ " Miles", this.anchorX, (this.rectTop + this.rectBottom) / 2,
					textPaint);
			if (capturing)
				boundingRect = new RectF(rectLeft, rectTop, rectRight,
						rectBottom);
			break;
		case FREEFORM:
			// While dragging, a freeform region shows only its outline; the fill goes into
			// regionBitmap on release.
			if (freeformPath != null) {
				canvas.drawPath(freeformPath, strokePaint);
				if (capturing)
					freeformPath.computeBounds(boundingRect, true);			
			}
			break;
		default:
			// Other selectors wipe the canvas to full transparency with the CLEAR mode.
			Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
		}
	}

	public RectF getBoundingRect() {
		return boundingRect;
	}

	
	
	public Bitmap getMinBitmap() {
		return minBitmap;
	}

	public ArrayList<Point> getPoints() {
		return points;
	}

	/**
	 * Promotes -1 to 0 and stores it, so the first read after a reset claims the first colour.
	 * With a non-empty colour array, the methods here keep the index between -1 and length - 1, so
	 * one increment is enough.
	 */
	public int getRegionColorIndex() {
		if (regionColorIndex < 0) {
			regionColorIndex++;
		}
		return regionColorIndex;
	}

	public int getRegionFillColor() {
		return regionFillColors[getRegionColorIndex()];
	}

	public int[] getRegionFillColors() {
		return regionFillColors;
	}

	public RegionSelector getRegionSelector() {
		return regionSelector;
	}

	public int getRegionStrokeColor() {
		return regionStrokeColors[getRegionColorIndex()];
	}

	public int[] getRegionStrokeColors() {
		return regionStrokeColors;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}


	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch events are consumed and ignored.
        if(event.getPointerCount() > 1)
            return true;


        int action = event.getActionMasked();
        this.bringToFront();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                // Stops the parent from intercepting the rest of the gesture, so the drag draws a
                // region; the block is lifted at the end of ACTION_UP.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Returns early when no non-zero bitmap size is set, which leaves drawing false,
                // so the later move and up events are ignored.
                beginDrawing(event);
                switch (regionSelector) {
                    case FREEFORM:
                        freeformPath.moveTo(anchorX, anchorY);
                        break;
                    case RECTANGLE:
                        break;
                    case CIRCLE:
                        radius = 0;
                        break;
                    // SELECT, INDIVIDUAL and DELETE draw nothing; returning false declines the
                    // gesture.
                    default:
                        return false;
                }

                // The anchor becomes both the first stored point and, through the projection, the
                // origin for every distance, so setProjection must have been called by now.
                Point touchPoint = new Point((int) anchorX, (int) anchorY);
                points.add(touchPoint);
                this.origin = this.projection.fromScreenLocation(touchPoint);
                break;

            case MotionEvent.ACTION_MOVE:
                if (!drawing) {
                    return true;
                }
                touchX = event.getX();
                touchY = event.getY();
                switch (regionSelector) {
                    case FREEFORM:

                
                	// Move events arrive batched; replaying the historical samples keeps the
                	// freeform path as detailed as the finger's actual track.
                	int historySize = event.getHistorySize();
                    for (int i = 0; i < historySize; i++) {
                        float x = event.getHistoricalX(i);
                        float y = event.getHistoricalY(i);
                        expandDirtyRect(x, y);

                        Point point = new Point((int) x, (int) y);
                        points.add(point);
                        freeformPath.lineTo(x, y);
                    }

                    freeformPath.lineTo(touchX, touchY);
                    Point point = new Point ((int) touchX, (int) touchY);
                    points.add(point);

                    startX = touchX;
                    startY = touchY;

                    setDirtyRect(startX, startY);
                    // Each side is padded by strokeWidth, so the edges of the wide stroke are
                    // repainted too.
                    invalidate((int) (dirtyRect.left - strokeWidth),
                            (int) (dirtyRect.top - strokeWidth),
                            (int) (dirtyRect.right + strokeWidth),
                            (int) (dirtyRect.bottom + strokeWidth));
                    break;

                    case RECTANGLE:
                    case CIRCLE:
                    // Distance to the drag point, converted from km at 0.621371 miles per km;
                    // draw() recomputes distanceMiles for its labels.
                    LatLng coordinate = this.projection.fromScreenLocation(new Point((int) this.touchX, (int) this.touchY));
                    distanceMiles = GeoMath.distanceKm(origin, coordinate);
                    distanceMiles *= .621371;
                }

                invalidate();

                break;

            case MotionEvent.ACTION_UP:
                if (!drawing) {
                    return true;
                }
                // Cleared first, so later moves are ignored until the next down event.
                drawing = false;
                switch (regionSelector) {
                    case FREEFORM:
                        freeformPath.close();
                        break;
                }
                touchX = event.getX();
                touchY = event.getY();
                Point point = new Point ((int) touchX, (int) touchY);
                points.add(point);

                capturing = true;
                invalidate();
                capturing = false;
                switch (regionSelector) {
                    case CIRCLE:
                        // Bounds come straight from the final touch, as in draw(): the radius from
                        // the larger axis offset, the rectangle from sorted edges.
                        radius = Math.max(Math.abs(touchX - anchorX),
                                Math.abs(touchY - anchorY));
                        boundingRect = new RectF(anchorX - radius, anchorY - radius,
                                anchorX + radius, anchorY + radius);
                        break;
                    case RECTANGLE:
                        rectTop = Math.min(touchY, anchorY);
                        rectLeft = Math.min(touchX, anchorX);
                        rectRight = Math.max(touchX, anchorX);
                        rectBottom = Math.max(touchY, anchorY);
                        boundingRect = new RectF(rectLeft, rectTop, rectRight,
                                rectBottom);
                        break;
                }

                // Stays null if the freeform bounding box turns out empty.
                minBitmap = null;
                switch (regionSelector) {
                    case FREEFORM:
                        if (freeformPath != null) {
                            // The filled outline is drawn into regionBitmap so the thumbnail can
                            // be cut from it.
                            drawCanvas.drawPath(freeformPath,
                                    selectionFillPaint);
                            freeformPath.setFillType(Path.FillType.WINDING);
                            freeformPath.computeBounds(boundingRect, true);
                            // Bounds are clamped to the view. With a 100 px wide view, bounds
                            // (-10, 20, 150, 90) become (0, 20, 100, 90), a 100 x 70 crop.
                            if (boundingRect.left < 0) {
                                boundingRect.left = 0;
                            }
                            if (boundingRect.top < 0) {
                                boundingRect.top = 0;
                            }
                            if (boundingRect.right > getWidth()) {
                                boundingRect.right = getWidth();
                            }
                            if (boundingRect.bottom > getHeight()) {
                                boundingRect.bottom = getHeight();
                            }
                            int width = (int) (boundingRect.right - boundingRect.left);
                            int height = (int) (boundingRect.bottom - boundingRect.top);
                            if ((width > 0) && (height > 0)) {
                                if ((width + boundingRect.left) > getWidth()) {
                                    width = (int) (getWidth() - boundingRect.left);
                                }
                                if ((height + boundingRect.top) > getHeight()) {
                                    height = (int) (getHeight() - boundingRect.top);
                                }
                                // createBitmap throws if the crop extends past regionBitmap, so
                                // the setBitmapSize dimensions must cover the view; the crop is
                                // then scaled to 32x32.
                                minBitmap = Bitmap.createBitmap(regionBitmap,
                                        (int) boundingRect.left,
                                        (int) boundingRect.top,
                                        Math.abs(width), Math.abs(height));
                                minBitmap = Bitmap.createScaledBitmap(
                                        minBitmap, 32, 32, true);
                            }
                            freeformPath.reset();
                            freeformPath = new Path();
                        }
                        break;
                    case CIRCLE:
                        // Draws a radius-10 disc centred in a new 32x32 bitmap; both selection
                        // paints carry the region's stroke colour.
                        minBitmap = Bitmap.createBitmap(32, 32,
                                Bitmap.Config.ARGB_8888);
                        drawCanvas = new Canvas(minBitmap);
                        drawCanvas.drawCircle(16, 16, 10, selectionFillPaint);
                        drawCanvas.drawCircle(16, 16, 10, selectionStrokePaint);
                        break;
                    case RECTANGLE:
                        // The ratio is width over height, and the longer side becomes 26 px. A 200
                        // x 100 drag gives 2, so width 26 and height 13, drawn from (3,3) to
                        // (26,13). A zero-height drag gives Infinity (height 0), or NaN when both
                        // sides are 0 (width 0).
                        float h2wRatio = (rectRight - rectLeft)
                                / (rectBottom - rectTop);
                        minBitmap = Bitmap.createBitmap(32, 32,
                                Bitmap.Config.ARGB_8888);
                        drawCanvas = new Canvas(minBitmap);
                        int long_edge = 26;
                        int width = !(h2wRatio > 1) ? (int) (long_edge * h2wRatio)
                                : long_edge;
                        int height = (h2wRatio > 1) ? (int) (long_edge / h2wRatio)
                                : long_edge;
                        drawCanvas.drawRect(3, 3, width, height,
                                selectionFillPaint);
                        drawCanvas.drawRect(3, 3, width, height,
                                selectionStrokePaint);
                        break;
                }
                // -1 marks that no drag is active.
                touchX = touchY = startX = startY = anchorX = anchorY = -1;
                // regionBitmap can't be used again until the next beginDrawing creates a new one.
                regionBitmap.recycle();
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return true;
    }
	
	public void setProjection(com.google.android.gms.maps.Projection projection) {
		this.projection = projection;
	}

	public void setRegionColorIndex(int index) {
		// Negative indices are ignored; others wrap, so 7 with 5 colours selects 2.
		if (index < 0) {
			return;
		}
		regionColorIndex = index % regionFillColors.length;
	}

	public void setRegionSelector(int index) {
		// The index is an ordinal in RegionSelector's declaration order; an out-of-range value
		// throws ArrayIndexOutOfBoundsException.
		regionSelector = RegionSelector.values()[index];
	}

	public void setRegionSelector(RegionSelector selector) {
		regionSelector = selector;
	}

	/**
	 * From 0 this steps to -1, the no-colour state; stepping back from -1 wraps to length - 2, so
	 * with 5 colours it lands on 3.
	 */
	public void previousRegionColorIndex() {
		regionColorIndex--;
		if (regionColorIndex < -1) {
			regionColorIndex = regionFillColors.length - 2;
		}
	}

	public void nextRegionColorIndex() {
		regionColorIndex++;
		if (regionColorIndex == regionFillColors.length) {
			regionColorIndex = 0;
		}
	}

	public RegionDrawView(Context context) {
		super(context);

		radius = 0;
		fillPaint = new Paint();
		selectionFillPaint = new Paint();
		strokePaint = new Paint();
		selectionStrokePaint = new Paint();

		freeformPath = new Path();
		boundingRect = new RectF();
		points = new ArrayList<Point>();
		strokeWidth = 5;
		dirtyRect = new RectF();
		regionColorIndex = -1;
		// values()[0] is SELECT, which draws nothing until another selector is set.
		regionSelector = RegionSelector.values()[0];
		bitmapWidth = 0;
		bitmapHeight = 0;
		distanceMiles = 0;
		secondDistanceMiles = 0;
		drawing = false;

		setLayoutParams (new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.TRANSPARENT); // be transparent!
        setTag ("Region Canvas");


		fillPaint.setStrokeWidth(strokeWidth);
		fillPaint.setStyle(Style.FILL_AND_STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeJoin(Join.ROUND);
		selectionFillPaint.setStrokeWidth(1);
		selectionFillPaint.setStyle(Style.FILL_AND_STROKE);
		selectionStrokePaint.setStrokeWidth(2.5f);
		selectionStrokePaint.setStyle(Style.STROKE);
		textPaint = new Paint();
		textPaint.setStrokeWidth(2);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(25);
		textPaint.setTextAlign(Align.LEFT);
		// getRegionStrokeColor indexes the stroke array with an index bounded by the fill array's
		// length, so the stroke array must be at least as long.
		regionFillColors = getResources().getIntArray(
				com.ralrerix.android.R.array.maps_region_fill_colors);
		regionStrokeColors = getResources().getIntArray(
				com.ralrerix.android.R.array.maps_region_stroke_colors);
		
		
		// A blank thumbnail until the first region finishes.
		minBitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
	}

	private void beginDrawing(MotionEvent event) {
		if (bitmapWidth == 0 || bitmapHeight == 0) {
			return;
		}

		touchX = startX = anchorX = event.getX();
		touchY = startY = anchorY = event.getY();

		// Colours are fixed per region at the down event; selectionFillPaint takes the stroke
		// colour, not the fill colour.
		fillPaint.setColor(getRegionFillColor());
		selectionFillPaint.setColor(getRegionStrokeColor());
		strokePaint.setColor(getRegionStrokeColor());
		selectionStrokePaint.setColor(getRegionStrokeColor());
		points.clear();
		regionBitmap = null;
        regionBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(regionBitmap);

        
        drawing = true;
	}

	private void expandDirtyRect(float x, float y) {
		// Grows the rectangle just enough to include the point; since left <= right, only one side
		// per axis can move.
		if (x < dirtyRect.left) {
			dirtyRect.left = x;
		} else if (x > dirtyRect.right) {
			dirtyRect.right = x;
		}

		if (y < dirtyRect.top) {
			dirtyRect.top = y;
		} else if (y > dirtyRect.bottom) {
			dirtyRect.bottom = y;
		}
	}

	private void setDirtyRect(float x, float y) {
		// Spans from startX/startY to the given point, with sorted edges.
		dirtyRect.left = Math.min(startX, x);
		dirtyRect.right = Math.max(startX, x);
		dirtyRect.top = Math.min(startY, y);
		dirtyRect.bottom = Math.max(startY, y);
	}

	public void setBitmapSize(int width, int height) {
		bitmapWidth = width;
		bitmapHeight = height;
	}

	/**
	 * Prepares a new region: an empty path in the next region colour.
	 */
	public void startDrawing() {
		freeformPath.reset();
		radius = 0;
		nextRegionColorIndex();
	}

	/**
	 * Drops the stroke being drawn; its colour is given back for the next region.
	 */
	public void clearDrawing() {
		freeformPath.reset();
		points.clear();
		regionBitmap = null;
		// With drawing false, a pending ACTION_UP returns before it would reach the null
		// regionBitmap.
		drawing = false;
		previousRegionColorIndex();
		invalidate();
	}

	/**
	 * Drops the current stroke and starts the region colours over.
	 */
	public void clearRegions() {
		freeformPath.reset();
		points.clear();
		regionBitmap = null;
		drawing = false;
		// With the index at -1, the next region claims the first colour.
		resetRegionColorIndex();
		invalidate();
	}

}
