/*
 * A tooltip label view that strokes its bounds rectangle in its own color; its public fields hold
 * the anchor point, side and highlight state that GraphTooltipViewerContainer reads when drawing
 * markers and connector lines.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

public class GraphTooltipViewer extends RelativeLayout {

	public int color;
	public RectF bounds;
	public PointF anchor;
	public boolean flipped;
	public boolean highlighted;
	public boolean dimmed;

	public GraphTooltipViewer(Context context) {
		super(context);
		reset();
	}

	public void reset() {

		flipped = false;
		highlighted = false;
		setVisibility(View.VISIBLE);
		// A RelativeLayout skips onDraw by default, so this is needed for the outline to appear.
		setWillNotDraw(false);
		setContentDescription("GraphTooltipViewer");

	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		Path path = new Path();
		Paint paint = new Paint();
		path.addRect(bounds, Path.Direction.CCW);
		// Alpha is fixed at 255, so any transparency in color is ignored.
		paint.setARGB(255, Color.red(color), Color.green(color), Color.blue(color));
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paint);
	}
}
