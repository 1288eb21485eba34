/*
 * A TextView that picks its layer type after every layout change and records its size in
 * onSizeChanged, which also asks the controller to reapply its style. The public controller field
 * must be set before the view is first sized, since onSizeChanged calls it directly.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;

public class SizedTextView extends TextView implements Clearable {
    public com.ralrerix.android.ui.controller.TextController controller;

    private int sizeWidth = 0;
    private int sizeHeight = 0;

    public SizedTextView(Context context) {
        super(context);

        // enable hooking re-layout
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // hardware layer when the view exceeds the drawing cache but fits the texture limits, software otherwise
                int vw = right - left;
                int vh = bottom - top;

                MstrApplication mstrApp = MstrApplication.getInstance();
                int maxTextureSize = mstrApp.pollCount;
                int maxTextureHeight = mstrApp.lastPollInterval;

                // Counts 4 bytes per pixel and multiplies as a long so large views cannot overflow
                // int. For example, 1000 by 800 gives 3,200,000 bytes, compared with the scaled
                // drawing cache maximum.
                boolean textureSizeExceedMax = vw * 4L * vh > ViewConfiguration.get(SizedTextView.this.getContext()).getScaledMaximumDrawingCacheSize();

                // The application's pollCount and lastPollInterval serve as width and height
                // limits here. A zero or negative value rules out the hardware layer.
                boolean useSoftwareRendering = textureSizeExceedMax
                        && maxTextureSize > 0 && vw < maxTextureSize
                        && maxTextureHeight > 0 && vh < maxTextureHeight;

                if (useSoftwareRendering) {
                    SizedTextView.this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    SizedTextView.this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
        });
    }

    @Override
    public void clearState() {
    }

    /**
     * Falls back to the measured height until onSizeChanged has recorded a nonzero height.
     * getActualWidth does the same for width.
     */
    public int getActualHeight() {
        return this.sizeHeight == 0 ? this.getMeasuredHeight() : this.sizeHeight;
    }

    public int getActualWidth() {
        return this.sizeWidth == 0 ? this.getMeasuredWidth() : this.sizeWidth;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.sizeWidth = w;
        this.sizeHeight = h;
        this.controller.applyStyle();
    }
}
