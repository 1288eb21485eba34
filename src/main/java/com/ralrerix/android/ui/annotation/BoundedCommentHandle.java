/*
 * Resize handle for a comment that refreshes the comment's outline after each move and refuses
 * drags that would put its center outside the view's visible area.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public class BoundedCommentHandle extends ResizeHandle {
    public BoundedCommentHandle(PointF lastTouch, CommentAnnotation owner) {
        super(lastTouch, owner);
    }

    /**
     * Moving goes through offset so the outline refresh happens there as well.
     */
    @Override public void moveBy(float dx, float dy) { offset(dx, dy); }

    @Override public void offset(float dx, float dy) {
        super.offset(dx, dy);
        owner.refreshOutline();
    }

    @Override public void onDrag(PointF location) {
        // Computes the center the drag would produce, from the change since lastTouch, without
        // moving yet.
        PointF p = new PointF(center.x, center.y);
        p.offset(location.x - lastTouch.x, location.y - lastTouch.y);

        Rect visibleRect = new Rect();
        Point globalOffset = new Point();

        // only drag while the new center stays inside the visible area of the view
        if (view.getGlobalVisibleRect(visibleRect, globalOffset)) {
            // Shifts the visible rectangle from screen coordinates into the view's own coordinates
            // so it can be compared with the center.
            visibleRect.offset(-globalOffset.x, -globalOffset.y);
            if (visibleRect.contains(Math.round(p.x), Math.round(p.y))) {
                super.onDrag(location);
            }
        }
    }
}
