/*
 * Linear layout that caps its own measured size at an optional maximum width and height read from
 * layout attributes, and leaves all other measuring to LinearLayout.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralrerix.android.resources.ActionPopoverAttrs;

public class BoundedLinearLayout extends LinearLayout {

    /**
     * Maximum sizes in pixels. A value of 0, the default and also the value when the view is built
     * from code, means no cap.
     */
    private final int boundedWidth;
    private final int boundedHeight;

    public BoundedLinearLayout(Context context) {
        super(context);
        boundedHeight = 0;
        boundedWidth = 0;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, ActionPopoverAttrs.BoundedView);

        boundedWidth = styledAttributes.getDimensionPixelSize(ActionPopoverAttrs.BoundedView_bounded_width, 0);
        boundedHeight = styledAttributes.getDimensionPixelSize(ActionPopoverAttrs.BoundedView_bounded_height, 0);
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode;
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // The cap only ever shrinks the offered size and keeps its mode. With boundedWidth 600, an
        // EXACTLY 800 spec becomes EXACTLY 600, while AT_MOST 400 is left alone. An UNSPECIFIED
        // spec of size 0 is never capped.
        if (boundedWidth > 0 && boundedWidth < w) {
            mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundedWidth, mode);
        }

        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (boundedHeight > 0 && boundedHeight < h) {
            mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(boundedHeight, mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
