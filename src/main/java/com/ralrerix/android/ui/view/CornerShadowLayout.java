/*
 * Draws a gray shadow offset down and to the right of its first child, with a transparent
 * background of its own. When radius is 0 it draws square corners, otherwise it draws a rounded
 * rectangle shifted by offset. The rectangle has only its top corners rounded when mirrored is
 * set, and all four otherwise. clearState does nothing.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.RelativeLayout;

public class CornerShadowLayout extends RelativeLayout implements Clearable
{
	public int offset;
	public int radius = 0;
	public boolean mirrored = false;
	public CornerShadowLayout(Context context)
	{
		super(context);
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setStrokeWidth(0f);
		paint.setColor(Color.GRAY);

		Path pa = new Path();
		// Size comes only from the first child, so at least one child must be present before
		// drawing.
		int child_width = getChildAt(0).getWidth();
		int child_height = getChildAt(0).getHeight();
		int min_size = (child_width < child_height) ? child_width : child_height;
		if (radius == 0)
		{
			// Draws only the part of the shifted rectangle not hidden by the child. For a 100x40
			// child with offset 10, the smaller side is 40, so the L-shaped polygon goes (100,10),
			// (110,10), (110,50), (10,50), (10,40), (100,40). Offsets larger than the child's
			// smaller side fill the whole shifted rectangle instead.
			if(offset <= min_size)
			{
				pa.moveTo(child_width, offset);
				pa.lineTo(child_width + offset, offset);
				pa.lineTo(child_width + offset, offset+child_height);
				pa.lineTo(offset, offset+child_height);
				pa.lineTo(offset, child_height);
				pa.lineTo(child_width, child_height);
			}
			else
			{
				pa.moveTo(offset, offset);
				pa.lineTo(child_width + offset, offset);
				pa.lineTo(child_width + offset, offset+child_height);
				pa.lineTo(offset, offset+child_height);
			}
			pa.close();
		}
		else
		{
			float height = offset;
			float width = offset;
			float right = offset + child_width;
			float bottom = offset + child_height;
			float radius = this.radius;
			if(mirrored)
			{
				// Starts one unit above the first arc's start point, so arcTo joins the two with a
				// short line.
				pa.moveTo(width, height + radius - 1);
				pa.arcTo(new RectF(width, height, width + 2*radius, height + 2*this.radius), 180, 90);
				pa.lineTo( right - radius, height);
				pa.arcTo(new RectF(right - 2*radius, height, right, height+2*radius), 270, 90);
				// In the mirrored case both bottom corners stay square.
				pa.lineTo(right, bottom);
				pa.lineTo(width, bottom);
				pa.lineTo(width, height + radius);
			}
			else
			{
				pa.moveTo(width, height + radius - 1);
				pa.arcTo(new RectF(width, height, width + 2*radius, height + 2*this.radius), 180, 90);
				pa.lineTo( right - radius, height);
				pa.arcTo(new RectF(right - 2*radius, height, right, height+2*radius), 270, 90);
				pa.lineTo(right, bottom - radius);
				pa.arcTo(new RectF(right - 2*radius, bottom - 2*radius, right, bottom), 0, 90);
				pa.lineTo(radius+width, bottom);
				pa.arcTo(new RectF(width, bottom - 2*radius, width + 2*radius, bottom), 90, 90);
				pa.lineTo(width, height + radius);
			}
		}
		canvas.drawPath(pa, paint);
	}

	@Override
	public void clearState()
	{

	}
}
