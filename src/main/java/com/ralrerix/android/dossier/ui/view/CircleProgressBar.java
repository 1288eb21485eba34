/*
 * Draws progress as a ring: a full circular track in one colour, overlaid by an arc in the
 * foreground colour whose sweep is progress as a share of max. init reads thickness, progress,
 * track colour, min and max from layout attributes, using the field values as defaults, and builds
 * both paints from them. onMeasure squares the view and computes the oval bounds that onDraw uses,
 * so nothing sensible is drawn before a measure pass has run. Setters update the fields and
 * paints, then redraw.
 */
package com.ralrerix.android.dossier.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.resources.ColorRes;

/**
 * A Custom ProgressBar that is circular instead of linear.
 */
public class CircleProgressBar extends View {
    private float thickness = 6;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    /**
     * Degrees in Android's arc convention, where 0 is three o'clock and angles grow clockwise, so
     * -90 starts the arc at twelve o'clock.
     */
    private int startAngle = -90;
    /**
     * Field initializers run after the View constructor and before init, so resources are
     * available here; these colours are the defaults that attributes may override. The foreground
     * colour has no attribute and changes only through setForeGroundColor.
     */
    private int color = getResources().getColor(ColorRes.dossier_library_folder_switch_pop_up_widnow_no_shared_dossier_icon_text_color);
    private int foreGroundColor = getResources().getColor(ColorRes.color_primary_theme);

    private Paint progressPaint;
    private Paint trackPaint;

    private RectF bounds;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        bounds = new RectF();

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, ActionPopoverAttrs.CircleProgressBar, 0, 0);
        try {
            thickness = ta.getDimension(ActionPopoverAttrs.CircleProgressBar_progressBarThickness, thickness);
            progress = ta.getFloat(ActionPopoverAttrs.CircleProgressBar_progress, progress);
            color = ta.getInt(ActionPopoverAttrs.CircleProgressBar_progressbarColor, color);
            min = ta.getInt(ActionPopoverAttrs.CircleProgressBar_min, min);
            max = ta.getInt(ActionPopoverAttrs.CircleProgressBar_max, max);
        } finally {
            ta.recycle();
        }

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(color);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(thickness);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(foreGroundColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(thickness);
    }

    public int getColor() {
        return color;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public float getProgress() {
        return progress;
    }

    public float getStrokeWidth() {
        return thickness;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(bounds, trackPaint);
        // Float arithmetic: progress 25 with max 100 gives 90 degrees, a quarter ring from twelve
        // to three o'clock. max must not be 0.
        float angle = 360 * progress / max;
        canvas.drawArc(bounds, startAngle, angle, false, progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredWidth = getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        int desiredHeight = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);

        // The smaller side wins so the circle fits, and 200 by 120 gives 120 by 120. When one side
        // measures 0 the other is used for both, so 200 by 0 gives 200 by 200.
        int width = Math.min(desiredWidth, desiredHeight);
        int height = width;

        if (desiredHeight == 0 || desiredWidth == 0) {
            width = Math.max(desiredWidth, desiredHeight);
            height = width;
        }

        setMeasuredDimension(width, height);

        float widthF = width;
        float heightF = height;
        // Inset by half the stroke because a stroke is centred on its path. With side 120 and
        // thickness 6 the oval spans 3 to 117, so the ring stays inside the view.
        bounds.set(0.0f + (thickness / 2.0f), 0.0f + (thickness / 2.0f), widthF - (thickness / 2.0f), heightF - (thickness / 2.0f));
    }

    public void setColor(int color) {
        this.color = color;
        trackPaint.setColor(color);
        progressPaint.setColor(foreGroundColor);
        invalidate();
        requestLayout();
    }

    public void setForeGroundColor(int color) {
        this.foreGroundColor = color;
        progressPaint.setColor(foreGroundColor);
        invalidate();
        requestLayout();
    }
    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setStrokeWidth(float stroke) {
        this.thickness = stroke;
        trackPaint.setStrokeWidth(thickness);
        progressPaint.setStrokeWidth(thickness);
        invalidate();
        // A layout pass is needed because only onMeasure recomputes the bounds from the new
        // thickness.
        requestLayout();
    }
}
