/*
 * Shows a note-style comment: a scroll view holding a text field is placed near a touch point, and
 * a rounded bubble with a tail aimed at a draggable anchor is painted behind it. Moves and resizes
 * change the scroll view's layout params, and each resulting layout change refreshes bounds and
 * rebuilds the outline. startDrawing picks the anchor, the body or a corner handle for a touch. A
 * quick tap on an already selected body reopens editing, and deselecting ends it. Outside edit
 * mode the field shows only the whole lines that fit, while savedText keeps the full text.
 */
package com.ralrerix.android.ui.annotation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ralrerix.android.R;

public class CommentAnnotation extends AnnotationElement implements View.OnLayoutChangeListener {

    private ScrollView scrollView;
    private EditText editText;

    private Path outline;
    /**
     * Scroll view rectangle in parent coordinates; it is only assigned in onLayoutChange, so it
     * stays null until the first layout pass.
     */
    private RectF bounds;

    /**
     * True while the text field accepts input; a new comment starts this way because
     * inflateCommentView focuses the field and shows the keyboard.
     */
    private boolean editable = true;

    private AnnotationFragment controller;
    private AnnotationManager popup;

    /**
     * Point the bubble's tail aims at; updateOutline reads its position, and containsPoint counts
     * touches on it as hits.
     */
    private BoundedCommentHandle dragAnchor;
    /**
     * Full text captured when editing finishes; the field itself may show only a line-truncated
     * prefix of it.
     */
    private Editable savedText;

    /**
     * Set on every press through setLastTouch; onRelease compares it with the release time to
     * detect a quick tap.
     */
    private long pressTime;
    /**
     * True when the current press started on the body of an already selected comment; any accepted
     * move clears it, so only a press without dragging can reopen editing.
     */
    private boolean editArmed;

    /**
     * Minimum movement on either axis before onDrag accepts a move, in pixels scaled for the
     * screen density.
     */
    private int touchSlop;

    public CommentAnnotation(AnnotationFragment controller, ViewGroup parent, PointF touchPoint) {
        super(parent);
        this.controller = controller;

        inflateCommentView(parent, touchPoint);
        dragAnchor = new BoundedCommentHandle(touchPoint, this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private void hideKeyboard() {
        ((InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private RectF computeOutlineBounds() {
        RectF result = new RectF();
        outline.computeBounds(result, true);
        return result;
    }

    /**
     * The field is first reset to the full savedText so that a bubble that grew can show more
     * lines again. The measuring is done in a global layout listener because the new text is only
     * laid out on the next pass.
     */
    private void fitTextToBounds() {
        // Restore text contents if subset
        editText.setText(savedText);

        // Subset text to fit vertically in current bounds
        final ViewTreeObserver observer = editText.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so each call truncates only once.
                observer.removeGlobalOnLayoutListener(this);
                Layout layout = editText.getLayout();
                if (layout != null && editText.getBottom() > scrollView.getHeight()) {
                    int contentHeight =
                            scrollView.getHeight() - editText.getPaddingTop() - scrollView
                                    .getPaddingBottom();
                    int lastLine = layout.getLineForVertical(contentHeight) - 1;
                    int end = layout.getLineEnd(lastLine);
                    editText.setText(savedText.subSequence(0, end));
                }
            }
        });
    }

    @Override
    public DragTarget startDrawing(PointF touched) {
        DragTarget result;
        if (dragAnchor.isTouched(touched)) {
            result = dragAnchor;
        } else if (getBounds().contains(touched.x, touched.y)) {
            if (selected) {
                editArmed = true;
            } else {
                editArmed = false;
            }
            result = this;
        } else {
            result = getSelectionBox().findHandleAt(touched);
        }
        if (result != null) {
            result.setLastTouch(touched);
        }
        return result;
    }

    @Override
    public RectF getBounds() {
        return bounds;
    }

    public CommentAnnotation hitComment(PointF touched) {
        return containsPoint(touched) ? this : null;
    }

    public void refreshOutline() {
        updateOutline();
    }

    public void refreshPopup() {
        popup.clearDrawings();
    }

    /**
     * Rebuilds outline as the rounded bounds. When the anchor lies outside bounds, it adds a
     * triangular tail from the anchor to a base 2*offset long, placed on the border that the line
     * from the center to the anchor crosses.
     */
    public void updateOutline() {
        int offset = resources.getDimensionPixelSize(R.dimen.connection_point_offset);
        float x = dragAnchor.getX(), y = dragAnchor.getY();
        Path connection = null;
        if (!bounds.contains(x, y)) { // draw connection line from center of bounds to (x,y)
            connection = new Path();
            connection.moveTo(x, y);
            float cx = bounds.centerX(), cy = bounds.centerY();
            // k is the slope from the center to the anchor, and t is the height-to-width ratio of
            // bounds. Comparing |k| with t tells whether that line leaves through a side or
            // through the top or bottom. Example: bounds 0..200 by 0..100 give t = 0.5, and anchor
            // (300, 80) gives k = 30/200 = 0.15, so the side branch runs.
            float k = (y - cy) / (x - cx); // computed as tan a=(y-cy)/(x-cx)
            float t = bounds.height() / bounds.width();
            // k is infinite when the anchor is straight above or below the center, so that case
            // skips the slope math.
            boolean intersectVert = !Float.isNaN(k) && !Float.isInfinite(k);
            if (intersectVert) {
                if (Math.abs(k) < t) { // intersect bounds at vertical borders
                    float sx = x > bounds.right ? bounds.right : bounds.left;
                    // Continuing the example: sx = 200 and sy = 50 + 100 * 0.15 = 65, so with
                    // offset 10 the base runs from (200, 55) to (200, 75).
                    float sy = cy + (sx - cx) * k;
                    float sx1 = sx, sy1 = sy - offset;
                    float sx2 = sx, sy2 = sy + offset;
                    // Near a corner the base is slid back within the border and keeps its 2*offset
                    // length.
                    if (sy1 < bounds.top) {
                        sy1 = bounds.top;
                        sy2 = sy1 + offset * 2;
                    } else if (sy2 > bounds.bottom) {
                        sy1 = bounds.bottom - offset * 2;
                        sy2 = bounds.bottom;
                    }
                    connection.lineTo(sx1, sy1);
                    connection.lineTo(sx2, sy2);
                } else { // intersect bounds at horizontal borders
                    float sy = y > bounds.bottom ? bounds.bottom : bounds.top;
                    // Example: anchor (150, 200) and center (100, 50) give k = 3, so sy = 100 and
                    // sx = 100 + 50 / 3, about 116.7.
                    float sx = cx + (sy - cy) / k;
                    float sx1 = sx - offset, sy1 = sy;
                    float sx2 = sx + offset, sy2 = sy;
                    if (sx1 < bounds.left) {
                        sx1 = bounds.left;
                        sx2 = sx1 + offset * 2;
                    } else if (sx2 > bounds.right) {
                        sx1 = bounds.right - offset * 2;
                        sx2 = bounds.right;
                    }
                    connection.lineTo(sx1, sy1);
                    connection.lineTo(sx2, sy2);
                }
            } else { // intersect bounds at horizontal borders
                // The anchor is straight above or below the center, so the base is centered on cx.
                float sy = y >= bounds.bottom ? bounds.bottom : bounds.top;
                float sx1 = cx - offset, sy1 = sy;
                float sx2 = cx + offset, sy2 = sy;
                connection.lineTo(sx1, sy1);
                connection.lineTo(sx2, sy2);
            }
        }
        outline = new Path();
        int radius = resources.getDimensionPixelSize(R.dimen.comment_corner_radius);
        outline.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        if (connection != null) {
            outline.addPath(connection);
        }
        // close() ends the last contour, the tail, by joining its base back to the anchor, so the
        // tail fills as a triangle.
        outline.close();
    }

    public void finishEditing() {
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        editText.setEnabled(false);
        editText.clearFocus();
        editText.setFocusable(false);
        editText.setSingleLine(false);
        editable = false;
        scrollView.scrollTo(0, 0);
        hideKeyboard();
        // An empty comment is removed through the controller rather than kept.
        if (isEmpty()) {
            controller.removeComment(this);
        } else {
            savedText = editText.getText();
            fitTextToBounds();
        }
    }

    public void startEditing() {
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setEnabled(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editable = true;
        // The full text comes back, so editing never works on the truncated copy; the menu rebuild
        // lets getMenuResId drop the menu while editable.
        if (savedText != null) {
            editText.setText(savedText);
        }
        showKeyboard();
        ((Activity) view.getContext()).invalidateOptionsMenu();
    }

    public AnnotationManager getPopup() {
        return popup;
    }

    public boolean isEmpty() {
        return editText.getText().length() == 0;
    }

    public void showKeyboard() {
        // The call is posted to the view's queue instead of run directly, so it runs after the
        // current call chain, including any preceding requestFocus, has finished.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 0);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The arguments are the scroll view's position inside its parent. Every move or resize
        // made through resizeBy ends up here, which keeps bounds, outline and drawing in step.
        bounds = new RectF(left, top, right, bottom);
        updateOutline();
        view.invalidate();
    }

    /**
     * The root view is sized to the parent, and the scroll view is placed by its left and top
     * margins, which resizeBy later adjusts. Registering as a layout listener is what first sets
     * bounds.
     */
    private void inflateCommentView(ViewGroup parent, PointF touchPoint) {
        Point commentPos = computeCommentPosition(parent, touchPoint);
        CommentView root = (CommentView) View.inflate(context, R.layout.annotation_comment_view, null);
        root.setWillNotDraw(false);
        parent.addView(root, parent.getWidth(), parent.getHeight());
        setView(root);
        scrollView = (ScrollView) root.findViewById(R.id.comment_scroll_view);
        // Set comment position
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        layoutParams.setMargins(commentPos.x, commentPos.y, 0, 0);
        scrollView.addOnLayoutChangeListener(this);
        editText = (EditText) root.findViewById(R.id.comment_text);
        editText.setSingleLine(false);
        editText.requestFocus();
        showKeyboard();
        popup = new AnnotationManager(root);
        root.setComment(this);
    }

    @Override
    public void onDrag(PointF touched) {
        // A move is accepted only when the offset from lastTouch passes touchSlop on some axis and
        // the shifted bounds would still overlap the view's visible area. Otherwise lastTouch
        // stays unchanged, so small steps add up until they pass the slop.
        float dx = touched.x - lastTouch.x;
        float dy = touched.y - lastTouch.y;
        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
            RectF newBounds = new RectF(getBounds());
            newBounds.offset(dx, dy);
            Rect visibleRect = new Rect();
            Point globalOffset = new Point();
            if (view.getGlobalVisibleRect(visibleRect, globalOffset)) {
                // Turns the global visible rectangle into the view's own coordinates, the same
                // space that bounds uses.
                visibleRect.offset(-globalOffset.x, -globalOffset.y);
                Rect newLocation = new Rect(Math.round(newBounds.left), Math.round(newBounds.top),
                        Math.round(newBounds.right), Math.round(newBounds.bottom));
                if (visibleRect.intersect(newLocation)) {
                    super.onDrag(touched);
                }
            }
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.EDIT_COMMENT;
    }

    @Override
    public ResizeHandles getSelectionBox() {
        return new ResizeHandles(this);
    }

    public boolean containsPoint(PointF touchPos) {
        // The outline is turned into a Region clipped to its own bounds, so the tail counts as
        // part of the bubble. When the comment is selected and the point is not on the bubble, the
        // selection box and its corner handles decide.
        RectF bounds = computeOutlineBounds();
        Region region = new Region();
        region.setPath(outline, new Region((int) bounds.left, (int) bounds.top,
                (int) bounds.right, (int) bounds.bottom));
        boolean overBubble = region.contains((int) touchPos.x, (int) touchPos.y)
                || dragAnchor.isTouched(touchPos);
        return (overBubble || !selected) ? overBubble : getSelectionBox().contains(touchPos);
    }

    public AnnotationElement findAt(PointF touchPos) {
        // A drawing held by the popup takes priority, so a touch on one returns that drawing
        // instead of the comment.
        AnnotationElement drawing = popup.findDrawingAt(touchPos);
        if (drawing == null && containsPoint(touchPos)) {
            return this;
        } else {
            return drawing;
        }
    }

    @Override
    public void setLastTouch(PointF lastTouch) {
        super.setLastTouch(lastTouch);
        // Recorded for the quick-tap test in onRelease.
        pressTime = System.currentTimeMillis();
    }

    /**
     * The top edge moves by dy and the right edge by dx. Example: dx 10 and dy -5 raise the top by
     * 5, widen by 10 and add 5 to the height, so the bottom-left corner stays fixed.
     */
    public void resizeTopRight(float dx, float dy) {
        resizeBy(0, (int) dy, (int) dx, -(int) dy);
    }

    @Override
    public boolean isHitAllowed(PointF point) {
        // False only while editing and the point lies on the comment.
        return !editable || !containsPoint(point);
    }

    public void resizeTopLeft(float dx, float dy) {
        // The left and top edges move by dx and dy while the size shrinks by the same amounts, so
        // the bottom-right corner stays fixed.
        resizeBy((int) dx, (int) dy, -(int) dx, -(int) dy);
    }

    /**
     * The border is stroked first. The same PathShape is then refilled with a vertical gradient
     * and drawn above a copy shifted by comment_shadow_offset, and both layers use alpha 240 of
     * 255. The drawable bounds equal the outline's size, so the shape is drawn at scale 1.
     */
    private void drawBubble(Canvas canvas) {
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
                Color.parseColor("#fff799"), Color.parseColor("#fcf060"), Shader.TileMode.CLAMP));
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(resources.getColor(R.color.transparent_black));
        RectF pathBounds = computeOutlineBounds();
        PathShape pathShape = new PathShape(outline, (int) pathBounds.width(), (int) pathBounds.height());
        ShapeDrawable borderDrawable = new ShapeDrawable(pathShape);
        borderDrawable.setBounds(0, 0, (int) pathBounds.width(), (int) pathBounds.height());
        borderDrawable.getPaint().set(linePaint);
        // The stroke is painted here before the paint is swapped to fill for the layered draw
        // below.
        borderDrawable.draw(canvas);
        borderDrawable.getPaint().set(fillPaint);
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(resources.getColor(R.color.color_primary_text_10percent));
        int shadow = resources.getDimensionPixelSize(R.dimen.comment_shadow_offset);
        ShapeDrawable shadowDrawable = new ShapeDrawable(pathShape);
        shadowDrawable.setBounds(shadow, shadow, shadow + (int) pathBounds.width(), shadow + (int) pathBounds.height());
        shadowDrawable.getPaint().set(shadowPaint);
        borderDrawable.setAlpha(240);
        shadowDrawable.setAlpha(240);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{shadowDrawable, borderDrawable});
        drawable.draw(canvas);
    }

    public void resizeBottomRight(float dx, float dy) {
        // Only the size changes, so the top-left corner stays fixed.
        resizeBy(0, 0, (int) dx, (int) dy);
    }

    @Override
    public int getMenuResId() {
        // 0 means no menu while editing; otherwise the edit and delete menu is shown.
        return editable ? 0 : R.menu.annotation_edit_comment_menu;
    }

    @Override
    public void moveBy(float dx, float dy) {
        // Any accepted move cancels a pending tap-to-edit.
        editArmed = false;
        resizeBy((int) dx, (int) dy, 0, 0);
    }

    @Override
    public void onRelease(PointF point) {
        super.onRelease(point);
        // Editing reopens only when the press armed it and the release comes within 180 ms of the
        // time recorded in setLastTouch.
        if (editArmed && System.currentTimeMillis() - pressTime <= 180L) {
            startEditing();
        }
    }

    @Override
    public boolean onMenuItemSelected(ToolMode toolMode, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.edit_comment) {
            startEditing();
            return true;
        } else if (id == R.id.delete_comment) {
            controller.removeComment(this);
            // Deleting also ends the tool mode, because this comment no longer exists.
            toolMode.onDone();
            return true;
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        drawBubble(canvas);
        // Popup drawings are painted over the bubble, and the anchor is painted only while the
        // comment is selected.
        popup.draw(canvas);
        if (selected) {
            dragAnchor.draw(canvas);
        }
    }

    /**
     * Shifts the scroll view by x and y through its margins and changes its size by the deltas. A
     * change that would leave the width or height at zero or below is ignored. The new params
     * cause a layout, and onLayoutChange then updates bounds and the outline. Outside edit mode
     * the text is truncated again for the new size.
     */
    private void resizeBy(int x, int y, int deltaWidth, int deltaHeight) {
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        int newWidth = params.width + deltaWidth;
        int newHeight = params.height + deltaHeight;

        if (newWidth > 0 && newHeight > 0) {
            params.width = newWidth;
            params.height = newHeight;
            params.leftMargin += x;
            params.topMargin += y;
            scrollView.setLayoutParams(params);
            if (!editable) {
                fitTextToBounds();
            }
        }
    }

    @Override
    public boolean deselect() {
        boolean wasSelected = super.deselect();
        // Leaving the selection while editing commits the text, which removes the comment if it is
        // empty.
        if (wasSelected && editable) {
            // Finish editing
            finishEditing();
        }
        return wasSelected;
    }

    public void resizeBottomLeft(float dx, float dy) {
        // The left edge moves by dx and the bottom edge by dy, so the top-right corner stays
        // fixed.
        resizeBy((int) dx, 0, -(int) dx, (int) dy);
    }

    /**
     * Returns the comment's top-left corner for a touch. In a side strip of width division_area_x
     * the comment sits beside the touch; anywhere else it is centered horizontally above or below
     * the touch.
     */
    public Point computeCommentPosition(ViewGroup parent, PointF touchPoint) {
        int areaX = resources.getDimensionPixelSize(R.dimen.division_area_x);
        int areaY = resources.getDimensionPixelSize(R.dimen.division_area_y);
        int commentWidth = resources.getDimensionPixelSize(R.dimen.comment_width);
        int commentHeight = resources.getDimensionPixelSize(R.dimen.comment_height);
        int commentMinTopMargin = resources.getDimensionPixelSize(R.dimen.comment_min_top_margin);

        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        Rect leftVArea = new Rect(0, 0, areaX, parentHeight);
        Rect rightVArea = new Rect(parentWidth - areaX, 0, parentWidth, parentHeight);
        Rect topHArea = new Rect(areaX, 0, parentWidth - areaX, areaY);

        int touchX = (int) touchPoint.x;
        int touchY = (int) touchPoint.y;

        // Vertical position
        if (leftVArea.contains(touchX, touchY) || rightVArea.contains(touchX, touchY)) {
            // Example: a touch at (20, 300) in the left strip, with areaX 50 and commentHeight
            // 200, gives top 200 and x 70. The top is raised to the minimum margin, or pulled up
            // to parentHeight - commentHeight when the bottom would pass the parent.
            int top = touchY - commentHeight / 2;
            int bottom = touchY + commentHeight / 2;

            top = top > commentMinTopMargin ? top : commentMinTopMargin;
            top = bottom >= parentHeight ? parentHeight - commentHeight : top;

            if (leftVArea.contains(touchX, touchY)) {
                return new Point(touchX + areaX, top);
            } else {
                // In the right strip the comment ends areaX to the left of the touch.
                return new Point(touchX - areaX - commentWidth, top);
            }
        } else { // Horizontal position
            // The comment is centered on the touch, then clamped into the range 0 to parentWidth -
            // commentWidth.
            int left = touchX - commentWidth / 2;
            int right = touchX + commentWidth / 2;

            left = left <= 0 ? 0 : left;
            left = right >= parentWidth ? parentWidth - commentWidth : left;

            // In the top strip the comment goes below the touch, otherwise above it; in both cases
            // the gap is areaX.
            if (topHArea.contains(touchX, touchY)) {
                return new Point(left, touchY + areaX);
            } else {
                return new Point(left, touchY - areaX - commentHeight);
            }
        }
    }
}
