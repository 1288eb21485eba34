package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.GraphViewController;

/**
 * A view that draws a graph's render state or a status message.
 */
public class GraphTextView extends View
{
    protected GraphViewController controller;

    public GraphTextView(Context context, GraphViewController controller)
    {
        super(context);
        this.controller = controller;
        setWillNotDraw(false);
        setContentDescription("GraphTextViewer");

        // The layer type is recomputed from the new size on every layout pass.
        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateLayerType(right - left, bottom - top);
            }
        });
    }

    public void updateLayerType(int width, int height) {
        // Hardware layer only for sizes within the application limits whose
        // bitmap exceeds the drawing cache; software layer otherwise.
        int nMaxSupposedMem = MstrApplication.getInstance().pollCount;
        int nMaxViewingTimeInSec = MstrApplication.getInstance().lastPollInterval;
        // The size is width times 4 bytes per pixel times height, in bytes. For example, 500 x 400
        // gives 800000, which is compared with the scaled drawing cache limit.
        if ((width <= nMaxSupposedMem) && (height <= nMaxViewingTimeInSec)) {
            int rowBytes = width * 4;
            int sizeInKb = rowBytes * height;
            int maxDrawingCacheSize = ViewConfiguration.get(getContext()).getScaledMaximumDrawingCacheSize();
            if (sizeInKb > maxDrawingCacheSize) {
                this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }else {
                this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            return;
        }
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Status text is drawn only when the render state did not draw and the model is loaded.
        if (controller.getRenderState() != null)
        {
            if (controller.getRenderState().name != null)
            {
                // If a message is set, then display the message
                drawMessage(canvas, controller.getRenderState().name);
            }
            else if (!controller.getRenderState().draw(canvas) && controller.isModelLoaded())
            {
                if (controller.isHighlightPending())
                {
                    drawMessage(canvas, "Loading Graph Data ... ");
                }
                else
                {
                    drawMessage(canvas, "Animation not started!");
                }
            }

            // Release the load semaphore while parsing
            if (controller.isParsing())
            {
                // Released on every draw that happens while parsing.
                controller.loadSemaphore.release();
            }
        }
    }

    /**
     * Used to draw the specified message to the canvas
     * 
     * @param canvas
     * 
     *            reference to the canvas to draw the message on
     * @param message
     *            the message to draw
     */
    private void drawMessage(Canvas canvas, String message)
    {
        Paint paint = new Paint();
        paint.setARGB(255, 128, 128, 128);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text size is in pixels. The text baseline sits on the vertical centre of the
        // controller bounds.
        paint.setTextSize(15);
        paint.setAntiAlias(true);
        RectF bounds = controller.getBounds();
        canvas.drawText(message, bounds.centerX(), bounds.centerY(), paint);
    }
}
