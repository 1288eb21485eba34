/*
 * Draws, beneath its child labels, a highlight marker at each shown label's anchor and, when there
 * are two or more labels, an elbow connector from the label to that point. Labels and the mapping
 * into overlay coordinates come from the LabelLayoutController passed in. A touch-down outside the
 * converted viewer area asks the controller to hide the labels, and the touch is never consumed.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.controller.LabelLayoutController;

import java.util.ArrayList;

public class GraphTooltipViewerContainer extends RelativeLayout implements ChildContainer {

	private LabelLayoutController controller;

	public GraphTooltipViewerContainer(Context context, LabelLayoutController controller) {
		super(context);
		this.controller = controller;

		setWillNotDraw(false);
		setContentDescription("GraphTooltipViewerContainer");
	}

	public LabelLayoutController getGraphTooltipViewerController() {
		return controller;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		ArrayList<GraphData> points = controller.getDataPoints();
		ArrayList<ItemHolder> labels = controller.getLabels();
		if (labels == null || points == null) {
			return;
		}

		int labelCount = labels.size();
		if (labelCount == 0) {
			return;
		}

		for (int i = 0; i < labelCount; i++) {

			GraphTooltipViewer label = labels.get(i).item;
			if (!label.isShown()) {
				continue;
			}

			// toOverlayCoords converts a Rect, so the anchor is packed in as the bottom-right
			// corner of a rect from the origin and read back from right and bottom.
			PointF closest = new PointF(label.anchor.x, label.anchor.y);
			Rect box = new Rect(0, 0, (int)closest.x, (int)closest.y);
			controller.toOverlayCoords(box);
			closest.x = box.right;
			closest.y = box.bottom;

			int color = label.color;

			if (label.highlighted) {

				// Highlight marker: a translucent white disc of radius 5, a ring in the label
				// color, then a solid dot of radius 2 (0.4 × 5).
				Path path = new Path();
				Paint paint = new Paint();
				float indicatorSize = 5.0f;
				path.addCircle(closest.x, closest.y, indicatorSize, Path.Direction.CCW);
				paint.setARGB(0xCC, 0xFF, 0xFF, 0xFF);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(path, paint);

				path = new Path();
				path.addCircle(closest.x, closest.y, indicatorSize, Path.Direction.CCW);
				paint.setARGB(0xFF, Color.red(color), Color.green(color), Color.blue(color));
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path, paint);

				path = new Path();
				float dotSize = 0.4f * indicatorSize;
				path.addCircle(closest.x, closest.y, dotSize, Path.Direction.CCW);
				paint.setARGB(0xFF, Color.red(color), Color.green(color), Color.blue(color));
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(path, paint);
			}
			
			if (labelCount > 1) {
	
				LayoutParams layout = (LayoutParams)label.getLayoutParams();
				// The line starts at the label's vertical middle, on its left side, or on its
				// right side when flipped; for leftMargin 40, topMargin 10, width 100, height 20
				// that is (40, 20), or (140, 20) flipped.
				PointF edge = new PointF(layout.leftMargin, layout.topMargin);
				edge.y += layout.height / 2;
				if (label.flipped) {
					edge.x += layout.width;
				}
				
				// The end point is moved 5 pixels toward the label, which places it on the rim of
				// the radius-5 marker.
				if (closest.y < edge.y) {
					closest.y += 5;
				} else {
					closest.y -= 5;
				}
	
				// The path runs horizontally from the label to the anchor's x, then vertically to
				// the anchor.
				PointF corner = new PointF(closest.x, edge.y);
	
				Path path = new Path();
				Paint paint = new Paint();
				path.moveTo(edge.x, edge.y);
				path.lineTo(corner.x, corner.y);
				path.lineTo(closest.x, closest.y);
				paint.setARGB(0xFF, Color.red(color), Color.green(color), Color.blue(color));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2.0f);
				canvas.drawPath(path, paint);
			}
		}

		// Calling super last draws the labels over the markers and connectors.
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// hide the labels if a touch down occurs outside the anchor view bounds
		if(event.getAction() != MotionEvent.ACTION_DOWN)
			return false;

		float xcoord = event.getX();
		float ycoord = event.getY();
		LayoutParams layout = (LayoutParams)controller.getContext().getViewerLayout().getLayoutParams();
		// Bounds checks are strict, so a touch exactly on the viewer's edge still hides the
		// labels.
		Rect r = new Rect(0, 0, layout.width, layout.height);
		controller.toOverlayCoords(r);
		if(xcoord > r.left && xcoord < r.right && ycoord > r.top && ycoord < r.bottom)
		{
			return false;
		}
		
		controller.hideLabels();

	    // Returning false for ACTION_DOWN means this view gets no further events of that gesture,
	    // which is why other actions are dropped early.
	    return false;
	}

	// region ChildContainer
	@Override
	public void clearState() {
	}

	@Override
	public void addChild(Clearable child) {
	}
	// endregion
}
