/*
 * Defines the shared base for selectable annotation items drawn on a view. Subclasses supply
 * bounds, drawing, a selection box, menu and title resources, menu handling and a drag target for
 * new drawing. The base keeps the selected flag and invalidates the host view whenever it changes.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MenuItem;
import android.view.View;

public abstract class AnnotationElement extends DragTarget {
    protected boolean selected;

    public AnnotationElement(View view) {
        super(view);
    }

    public abstract RectF getBounds();
    public abstract void draw(Canvas canvas);
    public abstract SelectionBox<? extends AnnotationElement> getSelectionBox();
    public abstract int getTitleResId();
    public abstract int getMenuResId();

    public abstract boolean onMenuItemSelected(ToolMode controller, MenuItem item);

    /**
     * Accepts every point by default; subclasses can override it to refuse touches.
     */
    public boolean isHitAllowed(PointF p) { return true; }
    public abstract DragTarget startDrawing(PointF p);

    /**
     * The selection box is drawn first, so the element is painted on top of it.
     */
    public void drawElement(Canvas canvas) {
        if (selected) {
            getSelectionBox().draw(canvas);
        }

        draw(canvas);
    }

    /**
     * Returns true only when the element was selected, which tells callers whether a redraw
     * actually happened.
     */
    public boolean deselect() {
        if (selected) {
            selected = false;
            view.invalidate();
            return true;
        } else {
            return false;
        }
    }

    public void select() {
        selected = true;
        view.invalidate();
    }

    /**
     * Elements are compared only by their menu resource, so two elements that share a menu count
     * as the same kind.
     */
    public boolean differsFrom(AnnotationElement other) {
        return other.getMenuResId() != getMenuResId();
    }
}
