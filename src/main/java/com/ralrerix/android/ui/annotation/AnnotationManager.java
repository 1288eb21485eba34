/*
 * Keeps an ordered list of freehand drawings for one view and turns touch points into strokes,
 * adding the view's scroll offset so points are stored in content coordinates. beginDrawing either
 * starts a new drawing or extends the last one, and onStrokeEnd records the time and schedules
 * that drawing's fade. continueDrawing and onStrokeEnd rely on activeDrawing, which only
 * beginDrawing sets.
 */
package com.ralrerix.android.ui.annotation;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AnnotationManager {
    private long lastTouchTime;
    private FreehandDrawing activeDrawing;
    private List<FreehandDrawing> drawings = new ArrayList<FreehandDrawing>();
    private View view;

    private FreehandDrawing createDrawing() {
        FreehandDrawing drawing = new FreehandDrawing(this);
        drawings.add(drawing);
        return drawing;
    }

    public AnnotationManager(View view) {
        this.view = view;
    }

    public FreehandDrawing findDrawingAt(PointF point) {
        // Searching from the end returns the most recently added drawing, which is also drawn last
        // and so appears on top when drawings overlap; null means nothing was hit.
        for (int i = drawings.size() - 1; i >= 0; i--) {
            FreehandDrawing drawing = drawings.get(i);
            if (drawing.hitTest(point))
                return drawing;
        }
        return null;
    }

    public void continueDrawing(PointF point) {
        activeDrawing.continueStroke(new PointF(point.x + view.getScrollX(), point.y + view.getScrollY()));
        view.invalidate();
    }

    public void beginDrawing(PointF point) {
        // A stroke that ended 600 ms ago joins the last drawing, while one that ended 1500 ms ago
        // starts a new one. If the last drawing's fade has already run, cancelFade fails and a new
        // drawing is created anyway.
        if (drawings.size() == 0 || System.currentTimeMillis() - lastTouchTime > 1000L)
            activeDrawing = createDrawing();
        else {
            activeDrawing = drawings.get(drawings.size() - 1);
            if (!activeDrawing.cancelFade())
                activeDrawing = createDrawing();
        }

        activeDrawing.startStroke(new PointF(point.x + view.getScrollX(), point.y + view.getScrollY()));
        view.invalidate();
    }

    public boolean hasDrawings() {
        return drawings.size() > 0;
    }

    public void onStrokeEnd() {
        lastTouchTime = System.currentTimeMillis();
        activeDrawing.scheduleFade();
    }

    public void draw(Canvas canvas) {
        for (FreehandDrawing drawing : drawings) {
            drawing.drawElement(canvas);
        }
    }

    public boolean removeDrawing(FreehandDrawing drawing) {
        if (drawings.remove(drawing)) {
            view.invalidate();
            return true;
        }
        return false;
    }

    public void clearDrawings() {
        // Unlike removeDrawing this does not invalidate the view, so the old drawings stay on
        // screen until the next redraw.
        drawings.clear();
    }

    public View getView() {
        return view;
    }

    public void mergeFrom(AnnotationManager sourceManager) {
        // Each drawing is re-pointed at this manager and its view. The source list is not emptied,
        // so both managers hold the same drawing objects afterwards.
        for (FreehandDrawing drawing : sourceManager.drawings) {
            drawing.attachTo(this);
            drawings.add(drawing);
        }
        view.invalidate();
    }
}
