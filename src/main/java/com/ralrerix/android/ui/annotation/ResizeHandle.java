/*
 * Corner handle of a comment's selection box; it fixes only the icon, and each corner subclass
 * decides in moveBy which resize it triggers.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.PointF;

import com.ralrerix.android.R;

public abstract class ResizeHandle extends PointHandle<CommentAnnotation> {

    public ResizeHandle(PointF position, CommentAnnotation owner) {
        super(position, owner);
    }

    public ResizeHandle(float x, float y, CommentAnnotation owner) {
        super(x, y, owner);
    }

    @Override
    public int getIconRes() {
        return R.drawable.mstr_ic_annotation_comment_selection_dot;
    }
}
