/*
 * Selection box around a comment with four corner handles. Each handle forwards its drag delta to
 * the matching resize method of the owning comment. A hit on the box or on any handle counts as
 * contained, and moving the box shifts the handles with it.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class ResizeHandles extends SelectionBox<CommentAnnotation> {

    private List<ResizeHandle> handles = new ArrayList<ResizeHandle>();

    public ResizeHandles(CommentAnnotation owner) {
        super(owner);
        // createHandles reads the inherited bounds, so it runs only after the superclass
        // constructor.
        createHandles();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The handles are painted after the box so they appear on top.
        for (ResizeHandle h : handles) {
            h.draw(canvas);
        }
    }

    public ResizeHandle findHandleAt(PointF touched) {
        // The first handle hit wins, in creation order, which matters when handles overlap on a
        // small comment.
        for (ResizeHandle handle : handles) {
            if (handle.isTouched(touched)) {
                return handle;
            }
        }
        return null;
    }

    public void createHandles() {
        // Top-left corner
        handles.add(new ResizeHandle(bounds.left, bounds.top, owner) {
            @Override
            public void moveBy(float dx, float dy) {
                // Example: dx 10 and dy 5 call resizeBy(10, 5, -10, -5), which moves the left and
                // top edges while the bottom-right corner stays fixed.
                owner.resizeTopLeft(dx, dy);
            }
        });

        // Bottom-left corner
        handles.add(new ResizeHandle(bounds.left, bounds.bottom, owner) {
            @Override
            public void moveBy(float dx, float dy) {
                owner.resizeBottomLeft(dx, dy);
            }
        });

        // Top-right corner
        handles.add(new ResizeHandle(bounds.right, bounds.top, owner) {
            @Override
            public void moveBy(float dx, float dy) {
                owner.resizeTopRight(dx, dy);
            }
        });

        // Bottom-right corner
        handles.add(new ResizeHandle(bounds.right, bounds.bottom, owner) {
            @Override
            public void moveBy(float dx, float dy) {
                owner.resizeBottomRight(dx, dy);
            }
        });
    }

    @Override
    public boolean contains(PointF touched) {
        // The box area is checked first; handles extend the hit area past the box edges.
        boolean result = super.contains(touched);
        if (!result) {
            for (ResizeHandle handle : handles) {
                if (handle.isTouched(touched)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void moveBy(float dx, float dy) {
        super.moveBy(dx, dy);
        for (ResizeHandle h : handles) {
            h.offset(dx, dy);
        }
    }
}
