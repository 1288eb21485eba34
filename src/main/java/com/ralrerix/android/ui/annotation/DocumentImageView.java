/*
 * Image view that carries the image-level AnnotationManager and paints its drawings over the
 * image. The fragment reads, clears and queries that manager through this view.
 */
package com.ralrerix.android.ui.annotation;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DocumentImageView extends ImageView {
    /**
     * Created together with the view, so the manager exists as soon as any constructor returns.
     */
    private AnnotationManager drawingGroupHelper = new AnnotationManager(this);

    public DocumentImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DocumentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DocumentImageView(Context context) {
        super(context);
    }

    public void resetDrawing(){
        drawingGroupHelper.clearDrawings();
    }

    public boolean hasDrawingGroups() {
        return drawingGroupHelper.hasDrawings();
    }

    public AnnotationManager getDrawingGroupHelper() {
        return drawingGroupHelper;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Called after super.onDraw, so the drawings appear on top of the image.
        drawingGroupHelper.draw(canvas);

    }
}
