/*
 * Paints the backdrop of a panel stack. It draws the optional border drawable over the
 * controller's full panel rect, then the controller's background drawable over its content rect.
 * Last comes a gray drop shadow along the right and bottom edges, sized by the controller's shadow
 * offset. The Paint and Path are kept in fields and reset for reuse on each draw.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.view.View;

public class PanelBackgroundView extends View
{
	com.ralrerix.android.ui.controller.PanelStackController panelController;
	Paint shadowPaint;
	Path shadowPath;
	android.graphics.drawable.Drawable borderDrawable;
	
	public PanelBackgroundView(Context context, com.ralrerix.android.ui.controller.PanelStackController controller)
	{
		super(context);
		panelController = controller;
		borderDrawable = null;
		setBackgroundColor(Color.TRANSPARENT);
		// Makes sure onDraw is called for this view.
		setWillNotDraw(false);

		setContentDescription("PanelStackBackgroundView");
	}
	
	private Paint getShadowPaint()
	{
		// The first call builds a new Paint, and later calls reset the cached one. onDraw sets
		// style, width and color again, so both paths end in the same state.
		if (shadowPaint == null)
		{
			shadowPaint = new Paint();
		}
		else
		{
			shadowPaint.clearShadowLayer();
			shadowPaint.reset();
			shadowPaint.setStyle(Style.FILL);
			shadowPaint.setStrokeWidth(0f);
			shadowPaint.setColor(Color.GRAY);
		}
		return shadowPaint;
	}
	
	private Path getShadowPath()
	{
		if (shadowPath == null)
		{
			shadowPath = new Path();
		}
		else
		{
			shadowPath.reset();
		}
		return shadowPath;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (this.borderDrawable != null)
		{
			// Without a controller, the border is drawn with whatever bounds it already had.
			if (panelController != null)
			{
				this.borderDrawable.setBounds(panelController.getFullPanelRect());
			}
			this.borderDrawable.draw(canvas);
		}

		android.graphics.drawable.Drawable bgDrawable = (panelController != null) ? panelController.getPanelBackgroundDrawable() : null;
		if (bgDrawable != null)
		{
			if (panelController != null)
			{
				bgDrawable.setBounds(panelController.getPanelContentRect());
			}
			bgDrawable.draw(canvas);
		}

		// With no controller the size is 0, so no shadow is drawn.
		int shadowSize = (panelController != null) ? panelController.getShadowOffsetPixels() : 0;
		
		if (shadowSize > 0)
		{
			Paint paint = getShadowPaint();
			paint.setStyle(Style.FILL);
			paint.setStrokeWidth(0f);
			paint.setColor(Color.GRAY);

			Path path = getShadowPath();
			// The panel area is the view size minus the right or bottom padding and the shadow.
			// For 300x200 with no padding and shadow 8, this gives 292x192. Since 8 <= 192, the
			// L-shape covers x 292-300 from y 8 down, plus the bottom strip y 192-200.
			int childWidth = getWidth() - getPaddingRight() - shadowSize;
			int childHeight = getHeight() - getPaddingBottom() - shadowSize;
			int minSize = (childWidth < childHeight) ? childWidth : childHeight;
			if(shadowSize <= minSize)
			{
				path.moveTo(childWidth, shadowSize);
				path.lineTo(childWidth + shadowSize, shadowSize);
				path.lineTo(childWidth + shadowSize, shadowSize+childHeight);
				path.lineTo(shadowSize, shadowSize+childHeight);
				path.lineTo(shadowSize, childHeight);
				path.lineTo(childWidth, childHeight);
			}
			else
			{
				// When the shadow is larger than the panel's smaller side, the whole shifted
				// rectangle is filled.
				path.moveTo(shadowSize, shadowSize);
				path.lineTo(childWidth + shadowSize, shadowSize);
				path.lineTo(childWidth + shadowSize, shadowSize+childHeight);
				path.lineTo(shadowSize, shadowSize+childHeight);
			}
			path.close();
			canvas.drawPath(path, paint);
		}

		canvas.save();
		canvas.restore();
	}
	
	/**
	 * Only stores the drawable. It is first drawn on the next onDraw, since no redraw is requested
	 * here.
	 */
	public void setBorderDrawable(android.graphics.drawable.Drawable drawable)
	{
		this.borderDrawable = drawable;
	}
}
