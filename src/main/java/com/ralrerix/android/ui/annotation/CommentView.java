/*
 * Layout that paints its CommentAnnotation through drawElement, so the selection box appears when
 * the comment is selected. setComment must be called before the first draw.
 */
package com.ralrerix.android.ui.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CommentView extends RelativeLayout {
    private CommentAnnotation comment;

    public CommentView(Context context) {
        super(context);
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A ViewGroup draws its children after onDraw, so this painting lies beneath child views.
        comment.drawElement(canvas);
    }

    public void setComment(CommentAnnotation comment) {
        this.comment = comment;
    }
}
