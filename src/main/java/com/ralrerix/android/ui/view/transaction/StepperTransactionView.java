/*
 * Wraps a StepperViewBar configured from a range delegate with min, max, step, a starting value
 * and a font size. initViews creates the bar once, then reruns setup and refresh on every call, so
 * it must run before the first measure, which reads rangeDelegate. onMeasure sizes this view to
 * the delegate bounds, recomputes the stepper width for the current scale and rescales the bar by
 * the change since the last measure. Layout places the bar where the delegate puts its measured
 * size.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;

import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;

import java.text.DecimalFormat;

/**
 * The view for Stepper transactions.
 * 
 */
public class StepperTransactionView extends BaseTransactionView {

    private StepperViewBar stepper;

    private RangeDelegate rangeDelegate;

    private Rect bounds;

    private float scale = 1;

    /**
     * Initializes a new instance of a view for Stepper transactions.
     * 
     * @param context The current context.
     * @param delegate The TransactionElementDelegate for this task entry.
     */
    public StepperTransactionView(Context context, TransactionElementDelegate delegate) {
        super(context, delegate);
    }

    private double parseNumber(String startingValue, double defaultValue) {
        DecimalFormat format = new DecimalFormat();
        // Strips every character except digits, '.', ',' and '-', e.g. "$1,250.5 kg" becomes
        // "1,250.5", which reads as 1250.5 under a default locale using comma grouping; unparsable
        // input keeps defaultValue.
        String replacement = startingValue.replaceAll("[^0-9.,-]+", "");

        double num = defaultValue;
        try {
            num = format.parse(replacement).doubleValue();
        } catch (Exception e) {
            // use default
        }
        return num;
    }

    private void updateStepper() {
        rangeDelegate = (RangeDelegate) getDelegate();
        double defaultHeight = rangeDelegate.getMinValue();
        double max = rangeDelegate.getMaxValue();
        double tick = rangeDelegate.getStepValue();

        // The minimum doubles as the starting value when the default value can't be parsed.
        double startingValue = parseNumber(getDelegate().getDefaultValue(), defaultHeight);

        float fontSize = rangeDelegate.getFontSize();
        stepper.setup(defaultHeight, max, tick, startingValue, fontSize, rangeDelegate);
    }

    private void updateBounds(float scale) {
        // Bounds are reused while cached and the scale is unchanged.
        if (bounds != null && scale == this.scale) {
            return;
        }

        Rect delegateBounds = getDelegate().getBounds();

        if (!getDelegate().isDataDriven()) {
            bounds = delegateBounds;
        }

        this.scale = scale;

        Resources r = getResources();
        int padding = Math.round(r.getDrawable(DrawableIds.mstr_txn_prompt_stepper_left_minor).getIntrinsicWidth() * this.scale);
        // Width is the scaled text area plus two scaled arrow widths, e.g. area 100, arrow 20 and
        // scale 1.5 give 150 + 2*30 = 210; height is the delegate's, unscaled.
        int width = Math.round(r.getDimensionPixelOffset(DimenRes.stepper_textarea_width) * this.scale) + (2 * padding);
        int height = delegateBounds.height();

        bounds = new Rect(0, 0, width, height);
    }

    @Override
    public void initViews() {
        if (stepper == null) {
            stepper = StepperViewBar.create(getContext());
            addView(stepper);
        }

        updateStepper();
        stepper.refresh();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Rect layoutBounds = getDelegate().getBoundsAt(stepper.getMeasuredWidth(), stepper.getMeasuredHeight());
        stepper.layout(layoutBounds.left, layoutBounds.top, layoutBounds.right, layoutBounds.bottom);

        if (scaleView != null) {
            scaleView.layout(0, 0, scaleView.getMeasuredWidth(), scaleView.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect delegateBounds = getDelegate().getBounds();

        setMeasuredDimension(delegateBounds.width(), delegateBounds.height());

        // Captured before updateBounds replaces scale, so the bar is scaled by the change: from 1
        // to 2 gives a factor of 2, and no change gives 1.
        float oldScale = scale;
        updateBounds(getDelegate().getScaleRatio());
        stepper.scale(scale / oldScale, rangeDelegate.getFontSize());

        int wSpec = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY);
        // The stepper may be shorter than the delegate height but not taller.
        int hSpec = MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.AT_MOST);
        stepper.measure(wSpec, hSpec);

        if (scaleView != null) {
            wSpec = MeasureSpec.makeMeasureSpec(delegateBounds.width(), MeasureSpec.EXACTLY);
            hSpec = MeasureSpec.makeMeasureSpec(delegateBounds.height(), MeasureSpec.EXACTLY);
            scaleView.measure(wSpec, hSpec);
        }

    }

    @Override
    public void onScaleChanged(float lastRatio, float nextRatio) {
        // A zero previous ratio is skipped to avoid dividing by zero.
        if (lastRatio != 0) {
            stepper.scale(nextRatio / lastRatio, rangeDelegate.getFontSize());
        }

        if (scaleView != null) {
            scaleView.setScaleRatio(nextRatio);
        }
    }
}
