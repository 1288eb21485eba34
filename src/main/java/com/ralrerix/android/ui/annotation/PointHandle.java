/*
 * A draggable point tied to an owner element: it paints an icon centered on the point and counts a
 * touch as a hit within a circle of touch_target_size radius. The position only changes through
 * offset.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.ralrerix.android.R;

public abstract class PointHandle<T extends AnnotationElement> extends DragTarget {

    protected T owner;
    protected PointF center;

    public PointHandle(PointF center, T owner) {
        super(owner.getView());
        this.owner = owner;
        // The given PointF is stored as is, so offset also changes the caller's object.
        this.center = center;
    }

    public PointHandle(float x, float y, T owner) {
        super(owner.getView());
        this.owner = owner;
        this.center = new PointF(x, y);
    }

    public void draw(Canvas canvas) {
        BitmapDrawable drawable = (BitmapDrawable) resources.getDrawable(getIconRes());
        // Example: a 24 by 24 icon gives halves of 12, so it covers center ±12 on each axis.
        int halfWidth = drawable.getIntrinsicWidth() / 2;
        int halfHeight = drawable.getIntrinsicHeight() / 2;
        drawable.setBounds(new Rect((int) center.x - halfWidth, (int) center.y - halfHeight,
                (int) center.x + halfWidth, (int) center.y + halfHeight));
        drawable.draw(canvas);
    }

    public abstract int getIconRes();

    public void offset(float dx, float dy) {
        center.offset(dx, dy);
    }

    public float getX() {
        return center.x;
    }

    public float getY() {
        return center.y;
    }

    public boolean isTouched(PointF point) {
        // Compares squared distances. Example: with radius 48, a point 30 and 40 away gives 900 +
        // 1600 = 2500, which is above 2304, so it is not touched.
        double squaredDist =
                Math.pow(point.x - center.x, 2) + Math.pow(point.y - center.y, 2);
        double radius = resources.getDimensionPixelSize(R.dimen.touch_target_size);
        return squaredDist <= Math.pow(radius, 2);
    }
}
