/*
 * Shows a list field as either a spinner or a radio list, chosen by the delegate's list type, and
 * reports picks back to the delegate. initViews runs from the superclass constructor, creates the
 * selector once, and fills it with items and a selected index that ValueSourceType builds from the
 * display mode. onMeasure rescales the selector by the change in the delegate's scale ratio since
 * the last pass, gives it the delegate bounds' width, and makes this view as tall as the selector.
 * The optional scale overlay is stretched over the selector.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.Pair;

import java.util.List;

public class ChoiceView extends BaseTransactionView implements InputControl.SelectionListener {

    /**
     * Has no initializer because initViews assigns it from inside the superclass constructor; an
     * initializer would run afterwards and reset it to null.
     */
    private InputControl selector;

    /**
     * Holds the scale ratio from the previous measure pass; its initializer runs after the
     * superclass constructor, so it starts at 1.
     */
    private float scaleRatio = 1;

    public ChoiceView(Context context, TransactionElementDelegate delegate) {
        super(context, delegate);
    }

    private InputControl createSelector() {
        ListDelegate delegate = getListDelegate();

        int listType = delegate.getListType();
        InputControl rc = null;
        // SPINNER builds a SpinnerControl and RADIO_GROUP builds a RadioListControl; this view is
        // then registered to receive their selections.
        switch (ChoiceControlStyle.fromCode(listType)) {
            case SPINNER:
                rc = new SpinnerControl(getContext(), getListDelegate());
                break;
            case RADIO_GROUP:
                rc = new RadioListControl(getContext(), getListDelegate());
                break;
        }

        rc.setSelectionListener(this);
        return rc;
    }

    private ListDelegate getListDelegate() {
        return (ListDelegate) getDelegate();
    }

    @Override
    public void initViews() {
        ListDelegate delegate = getListDelegate();

        // The guard keeps repeated initViews calls from adding a second selector; later calls only
        // refresh its items and selection.
        if (selector == null) {
            selector = createSelector();
            addView(selector.getView());
        }

        int valueIndexStyle = delegate.getDisplayMode();
        ValueSourceType valueSourceOptionCode = ValueSourceType.fromCode(valueIndexStyle);
        List<Pair<String, String>> currentOptions = valueSourceOptionCode.buildItems(delegate);


        int valueIndex = valueSourceOptionCode.indexOfValue(delegate, currentOptions);
        // Items are set before the index so that the index refers to the list just built.
        selector.setItems(currentOptions);
        selector.setSelectedIndex(valueIndex);
    }

    @Override
    public void onSelected(Pair<String, String> item) {
        ValueSourceType valueSourceOptionCode = ValueSourceType.fromCode(getListDelegate().getDisplayMode());
        String oldValue = valueSourceOptionCode.readRawValue(getListDelegate());
        // The delegate is notified only when the picked value differs from the current raw value,
        // and item.second is passed as both arguments.
        if (!item.second.equals(oldValue)) {
            getDelegate().onValueSelected(item.second, item.second);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The selector and the overlay both sit at the origin; the overlay was measured to the
        // selector's size, so it covers the selector exactly.
        selector.layout(0, 0, selector.getMeasuredWidth(), selector.getMeasuredHeight());

        if (scaleView != null) {
            scaleView.layout(0, 0, scaleView.getMeasuredWidth(), scaleView.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Rect bounds = getDelegate().getBounds();

        float oldRatio = scaleRatio;
        scaleRatio = getDelegate().getScaleRatio();
        selector.setScale(scaleRatio);
        // setScale takes the absolute ratio, while applyScale takes the change since the last
        // pass: going from 1 to 1.5 applies 1.5, and a later pass at an unchanged 1.5 applies 1.
        selector.applyScale(scaleRatio / oldRatio);

        final int boxWidthES = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY);
        // Width is fixed to the delegate bounds; height is left unspecified so the selector picks
        // its own, and that becomes this view's height.
        final int boxHeightUS = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        selector.measure(boxWidthES, boxHeightUS);

        setMeasuredDimension(bounds.width(), selector.getMeasuredHeight());

        if (scaleView != null) {
            final int widthMS = MeasureSpec.makeMeasureSpec(selector.getMeasuredWidth(), MeasureSpec.EXACTLY);
            final int heightMS = MeasureSpec.makeMeasureSpec(selector.getMeasuredHeight(), MeasureSpec.EXACTLY);
            scaleView.measure(widthMS, heightMS);
        }

    }

    @Override
    public void onScaleChanged(float oldScale, float newScale) {

        // A zero old scale would make the ratio infinite or NaN, so nothing is changed.
        if (oldScale == 0) {
            return;
        }

        selector.applyScale(newScale / oldScale);

        if (scaleView != null) {
            scaleView.setScaleRatio(newScale);
        }

    }

}
