/*
 * Base for transaction element views: a ViewGroup tied to a TransactionElementDelegate, with an
 * optional ScaledCircleView overlay that subclasses measure and lay out themselves. The
 * two-argument constructor stores the delegate before calling initViews, so a subclass's initViews
 * can read it; the one-argument constructor does neither. onReset, onScaleChanged and
 * onViewportChanged are empty hooks for subclasses.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;

public abstract class BaseTransactionView extends ViewGroup {

    protected ScaledCircleView scaleView;

    private TransactionElementDelegate delegate;

    public BaseTransactionView(Context context) {
        super(context);
    }

    /**
     * Does nothing unless the delegate reports isReadOnly; then isNullable decides whether the
     * overlay exists, adding one at the delegate's scale ratio or removing and dropping it, so
     * repeated calls never add a second.
     */
    public void updateScaleView() {

        if (!delegate.isReadOnly()) {
            return;
        }

        boolean editable = delegate.isNullable();

        if (editable && scaleView == null) {
            scaleView = new ScaledCircleView(getContext(), delegate.getScaleRatio());
            addView(scaleView);
        } else if (!editable && scaleView != null) {
            removeView(scaleView);
            scaleView = null;
        }
    }

    public TransactionElementDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(TransactionElementDelegate delegate) {
        this.delegate = delegate;
    }

    public BaseTransactionView(Context context, TransactionElementDelegate delegate) {
        super(context);
        this.delegate = delegate;

        initViews();
        setTag("88000");
    }

    public void onReset() {
    }

    public abstract void initViews();

    public void onScaleChanged(float oldScale, float newScale) {
    }

    public void onViewportChanged(Rect canvasRect, float scale) {
    }
}
