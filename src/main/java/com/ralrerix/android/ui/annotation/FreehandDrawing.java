/*
 * An annotation element made of freehand strokes that share one lazily built paint. The manager
 * feeds it points through startStroke and continueStroke, then calls scheduleFade after each
 * stroke; after one second that raises the paint alpha from 153 to 204. cancelFade lets the
 * manager keep adding strokes only while that change is still pending. A colour picked from the
 * edit menu also becomes the static default that later drawings start with, until
 * resetDefaultColor restores red.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MenuItem;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.MenuIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

public class FreehandDrawing extends AnnotationElement {


    private FutureTask<Void> fadeTask;
    /**
     * Shared by all instances: changeColor updates it, and each new drawing copies it into color
     * when constructed.
     */
    private static int defaultColor = Color.parseColor("#ff0000");
    private int color = defaultColor;
    private AnnotationManager manager;
    private FreehandAnnotation currentStroke;
    private List<FreehandAnnotation> strokes = new ArrayList<FreehandAnnotation>();
    private Paint paint;
    private SelectionBox<FreehandDrawing> selectionBox;

    public FreehandDrawing(AnnotationManager manager) {
        super(manager.getView());
        this.manager = manager;
    }

    private void makeOpaque() {
        getPaint().setAlpha(204);
        view.invalidate();
    }

    private Paint getPaint() {
        // Built on first use so the resource dimensions are read once. Alpha 153 (60%) marks a
        // drawing still being drawn, until makeOpaque or changeColor sets 204 (80%).
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(resources.getDimensionPixelSize(DimenRes.drawing_paint_stroke_width));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setPathEffect(new CornerPathEffect(resources.getDimensionPixelSize(DimenRes.drawing_path_corner_radius)));
            paint.setAntiAlias(true);
            paint.setColor(this.color);
            paint.setAlpha(153);
        }

        return paint;
    }

    public static void resetDefaultColor() {
        defaultColor = Color.parseColor("#ff0000");
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = getPaint();

        for (FreehandAnnotation stroke : strokes)
            stroke.draw(canvas, paint);
    }

    @Override
    public int getTitleResId() {
        return StringResourceIds.EDIT_FREEHAND_DRAWING;
    }

    @Override
    public DragTarget startDrawing(PointF location) {
        setLastTouch(location);
        return this;
    }

    @Override
    public SelectionBox<FreehandDrawing> getSelectionBox() {
        if (selectionBox == null)
            selectionBox = new SelectionBox<FreehandDrawing>(this);
        return selectionBox;
    }

    public boolean hitTest(PointF location) {
        // A selected drawing counts as hit anywhere inside its selection rectangle, so it can be
        // grabbed between strokes; otherwise a stroke itself must be touched.
        if (selected)
            return getSelectionBox().contains(location);

        for (FreehandAnnotation stroke : strokes)
            if (stroke.isTouched(location))
                return true;
        return false;
    }

    public void continueStroke(PointF location) {
        // currentStroke is null until startStroke has run.
        currentStroke.lineTo(location);
    }

    public void startStroke(PointF location) {
        currentStroke = new FreehandAnnotation(this);
        currentStroke.moveTo(location);
        strokes.add(currentStroke);
    }

    public void scheduleFade() {
        // Wrapping the work in a FutureTask lets cancelFade both cancel it and learn whether it
        // already ran; postDelayed runs it on the view's thread after 1000 ms.
        fadeTask = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                makeOpaque();
            }

        }, null);
        view.postDelayed(fadeTask, 1000L);
    }

    public boolean changeColor(int colorId) {
        int color = resources.getColor(colorId);
        // Picking the current colour returns false with no redraw. A new colour is applied at
        // alpha 204 at once and becomes the default for drawings created later.
        if (this.color != color) {
            this.color = color;
            getPaint().setColor(color);
            getPaint().setAlpha(204);
            defaultColor = color;
            view.invalidate();
            return true;
        }
        return false;
    }

    @Override
    public int getMenuResId() {
        return MenuIds.annotation_edit_drawing_menu;
    }

    public boolean cancelFade() {
        // With no fade scheduled, the fade counts as cancelled. cancel(false) returns false once
        // the task has run or was already cancelled, and the manager then starts a new drawing.
        if (fadeTask == null)
            return true;
        return fadeTask.cancel(false);
    }


    @Override
    public RectF getBounds() {
        // An empty RectF is replaced by the first union, so bounds are exactly the strokes'
        // combined path bounds; with no strokes the result stays empty at the origin.
        RectF bounds = new RectF();

        for (FreehandAnnotation stroke : strokes)
            bounds.union(stroke.getPathBounds());

        return bounds;
    }

    @Override
    public void moveBy(float dx, float dy) {
        // Strokes and the selection box are shifted by the same delta so hit testing against the
        // box keeps matching what is drawn.
        for (FreehandAnnotation stroke : strokes)
            stroke.offset(dx, dy);
        getSelectionBox().moveBy(dx, dy);
    }


    @Override
    public boolean onMenuItemSelected(ToolMode mode, MenuItem item) {
        final int id = item.getItemId();
        if (id == ViewIds.color_red) {
            changeColor(ColorRes.drawing_color_red);
            return true;
        } else if (id == ViewIds.color_blue) {
            changeColor(ColorRes.drawing_color_blue);
            return true;
        } else if (id == ViewIds.color_yellow) {
            changeColor(ColorRes.drawing_color_yellow);
            return true;
        } else if (id == ViewIds.color_green) {
            changeColor(ColorRes.drawing_color_green);
            return true;
        } else if (id == ViewIds.delete_drawing) {
            // Deleting takes the drawing out of its manager and ends the tool mode, which hands
            // control back to the default tool.
            manager.removeDrawing(this);
            mode.onDone();
            return true;
        }
        return false;
    }

    public void attachTo(AnnotationManager manager) {
        // Called by mergeFrom, so later invalidate calls reach the new manager's view.
        this.manager = manager;
        view = manager.getView();
    }
}
