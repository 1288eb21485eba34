/*
 * Renders the highlight overlay: each onDraw asks the ViewHolder for its current ShapeElement list
 * and has every element draw itself onto the canvas, with anti-aliasing and bitmap filtering
 * switched on first.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.View;

import com.ralrerix.android.ui.controller.ViewHolder;

import java.util.ArrayList;

/**
 * View that draws the highlighted shape elements.
 */
public class HighLightView extends View {
    /**
     * Controller that supplies the shape elements to draw.
     */
    protected ViewHolder highLightController;

    public HighLightView(Context context, ViewHolder controller) {
        super(context);
        highLightController = controller;
        this.setAlpha(255.0f);
        setContentDescription("HighLightViewer");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Turns anti-aliasing and bitmap filtering on
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // The list is fetched again on every draw, so changes show at the next invalidation; a
        // null list draws nothing, and later elements paint over earlier ones.
        ArrayList<ShapeElement> items = highLightController.getItems();
        if (items != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                ShapeElement element = items.get(i);
                element.draw(canvas);
            }
        }
    }
}
