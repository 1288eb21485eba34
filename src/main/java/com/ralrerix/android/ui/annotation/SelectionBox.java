/*
 * Selection rectangle for one annotation element. Its bounds are copied from the owner's bounds at
 * construction, widened on every side by the selection_box_offset dimension, and afterwards only
 * shifted by moveBy. It draws an outlined rectangle over a faint vertical white-to-black gradient
 * and answers hit tests for its owner.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;

public class SelectionBox<T extends AnnotationElement> extends ViewHost {
    protected RectF bounds;
    protected T owner;
    private Paint strokePaint;
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);


    public SelectionBox(T owner) {
        super(owner.getView());

        this.owner = owner;

        bounds = new RectF(owner.getBounds());

        int offset = resources.getDimensionPixelSize(DimenRes.selection_box_offset);
        // A negative inset grows the rectangle: owner bounds from 100 to 200 with an offset of 8
        // become 92 to 208.
        bounds.inset(-offset, -offset);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(resources.getColor(ColorRes.selection_box_paint_color));
    }


    private void drawSelection(Canvas canvas) {
        fillPaint.setStyle(Paint.Style.FILL);
        // Alpha 51 (20%) dims the opaque gradient colours to a light tint.
        fillPaint.setAlpha(51);
        // The gradient is rebuilt on each draw so it follows the bounds after moveBy.
        fillPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, Color.WHITE, 0xFF000000, Shader.TileMode.CLAMP));
        Path path = new Path();
        path.addRect(bounds, Path.Direction.CW);
        canvas.drawPath(path, strokePaint);
        canvas.drawRect(bounds, fillPaint);
    }

    public void draw(Canvas canvas) {
        drawSelection(canvas);
    }

    public boolean contains(PointF location) {
        return bounds.contains(location.x, location.y);
    }

    public void moveBy(float dx, float dy) {
        bounds.offset(dx, dy);
    }

}
