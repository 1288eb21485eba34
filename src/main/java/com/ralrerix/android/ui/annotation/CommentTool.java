/*
 * Tool for placing a comment and then finishing it. onTouchDown records a state that onTouchEvent
 * acts on: with no comment, a tap adds one where that is allowed; with a comment open, a permitted
 * tap finishes it. Finishing clears the comment, removes the icon and returns to the default tool.
 * The action bar title and done layout depend on whether a comment exists.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;

public class CommentTool extends ActionBarMode {
    private CommentAnnotation comment;
    private ImageView commentIcon;
    /**
     * 1 means a comment is open and the tap may finish it; 2 means no comment yet, so a tap tries
     * to place one.
     */
    private int state;

    public CommentTool(AnnotationFragment controller) {
        super(controller);
    }

    private void clearComment() { comment = null; }
    private boolean hasComment() { return comment != null; }

    private void removeCommentIcon() {
        if (commentIcon != null) {
            layout.removeView(commentIcon);
        }
    }

    /**
     * Returning true claims the gesture for this tool through the fragment layout.
     */
    @Override public boolean onTouchDown(MotionEvent motionEvent) {
        if (hasComment()) {
            PointF p = toLocal(new PointF(motionEvent.getX(), motionEvent.getY()));
            if (comment.isHitAllowed(p)) {
                state = 1;
            } else {
                return false;  // do not swallow the touch event
            }
        } else {
            state = 2;
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Acts only on the first touch of a gesture; moves and lifts are consumed without effect.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            PointF p = toLocal(new PointF(motionEvent.getX(), motionEvent.getY()));

            if (state == 1) {
                onDone();
            }

            // If canAddAt refuses the point, the tool stays active and nothing is added.
            if (state == 2 && controller.canAddAt(p)) {
                startComment(p);
            }
        }

        return true;
    }

    @Override
    public void onDone() {
        if (hasComment()) {
            comment.finishEditing();
            clearComment();
        }
        removeCommentIcon();
        controller.setActiveTool(controller.getDefaultTool());
    }

    /**
     * No title is returned while a comment is being edited.
     */
    @Override public int getTitleResId() {
        return hasComment() ? 0 : StringResourceIds.TAP_AND_HOLD_TO_ADD_COMMENT_MSG;
    }

    @Override public int getDoneLayoutResId() {
        return
                hasComment() ?
                        super.getDoneLayoutResId() :
                        LayoutRes.annotation_custom_action_bar_cancel;
    }

    /**
     * The action bar is set up again because the title and done layout change once a comment
     * exists.
     */
    private void startComment(PointF location) {
        comment = controller.addComment(location);
        setupActionBar();
    }
}
