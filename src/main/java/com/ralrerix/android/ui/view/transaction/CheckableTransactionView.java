/*
 * Renders a two-state choice as a CheckBox when the delegate is multi-select, otherwise as a
 * Switch, and reports the delegate's second option value when checked and its first when
 * unchecked. The options and the mode are read only on the first initViews call. Later calls reuse
 * the same control: they resync its checked state from the default value and rebind its listener.
 * Measuring sizes the view to the parent's spec and, for data-driven delegates, grows it to fit
 * the child. onScaleChanged resizes the toggle, its text and any scaleView by the ratio between
 * the old and new scale.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.ArrayList;

/**
 * The view of the checkable transaction.
 *
 */
public class CheckableTransactionView extends BaseTransactionView {

    private View toggle;

    private boolean checkable;

    private String onValue;

    private String offValue;

    /**
     * Initializes a new instance of the CheckableTransactionView.
     * 
     * @param context The Android {@link Context}.
     * @param delegate The {@link TransactionElementDelegate} for this task entry.
     */
    public CheckableTransactionView(Context context, TransactionElementDelegate delegate) {
        super(context, delegate);
    }

    @Override
    public void initViews() {
        // A null toggle marks the first call; checkable is fixed then, so the casts of toggle on
        // later calls match the control built the first time.
        boolean firstCall = toggle == null;

        if (firstCall) {
            ArrayList<String> inputs = ((MultiChoiceDelegate) getDelegate()).getOptionValues();
            // Index 0 is the off value and index 1 the on value, so the delegate must supply at
            // least two options.
            offValue = inputs.get(0);
            onValue = inputs.get(1);
            checkable = ((MultiChoiceDelegate) getDelegate()).isMultiSelect();
        }

        if (checkable) {
            CheckBox checkbox;
            if (firstCall) {
                checkbox = new CheckBox(getContext());
            } else {
                checkbox = (CheckBox) toggle;
                // Detaching the listener before setChecked keeps this programmatic resync from
                // calling onValueSelected.
                checkbox.setOnCheckedChangeListener(null);
            }
            // Only an exact match with onValue checks the box; offValue or any other string leaves
            // it unchecked, and a null default value throws on equals.
            if (getDelegate().getDefaultValue().equals(onValue)) {
                checkbox.setChecked(true);
            } else {
                checkbox.setChecked(false);
            }
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The same string is passed as both arguments to onValueSelected.
                    String valueToSend = isChecked ? onValue : offValue;
                    getDelegate().onValueSelected(valueToSend, valueToSend);
                }
            });

            toggle = checkbox;
        } else {
            Switch switchCtrl = new Switch(getContext());
            if (firstCall) {
                switchCtrl = new Switch(getContext());
            } else {
                switchCtrl = (Switch) toggle;
                switchCtrl.setOnCheckedChangeListener(null);
            }
            if (getDelegate().getDefaultValue().equals(onValue)) {
                switchCtrl.setChecked(true);
            } else {
                switchCtrl.setChecked(false);
            }
            switchCtrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String valueToSend = isChecked ? onValue : offValue;
                    getDelegate().onValueSelected(valueToSend, valueToSend);
                }
            });

            toggle = switchCtrl;
        }

        // The control is added once; later calls only update the existing child.
        if (firstCall) {
            addView(toggle);
        }
    }

    /**
     * Gets the value of data model when toggle off.
     */
    public String getOffValue() {
        return offValue;
    }

    /**
     * Gets the value of data model when toggle on.
     */
    public String getOnValue() {
        return onValue;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        View child = null;
        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Every visible child is placed in the same rect, which the delegate derives from
                // the toggle's measured size.
                Rect bounds = getDelegate().getBoundsAt(toggle.getMeasuredWidth(), toggle.getMeasuredHeight());
                child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Start at the sizes the parent offers; the UNSPECIFIED child specs let each child report
        // its natural size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int count = getChildCount();
        View child = null;
        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            child.measure(widthSpec, heightSpec);
            // Data-driven views grow to fit: a 100x40 spec with a 120x30 child gives 120x40.
            if (getDelegate().isDataDriven()) {
                setMeasuredDimension(Math.max(getMeasuredWidth(), child.getMeasuredWidth()),
                        Math.max(getMeasuredHeight(), child.getMeasuredHeight()));
            }
        }
    }

    /**
     * Sets the value of data model when toggle off.
     */
    public void setOffValue(String offValue) {
        this.offValue = offValue;
    }

    /**
     * Sets the value of data model when toggle on.
     */
    public void setOnValue(String onValue) {
        this.onValue = onValue;
    }

    @Override
    public void onScaleChanged(float lastRatio, float nextRatio) {
        // A zero previous ratio would divide by zero, so nothing is rescaled.
        if (lastRatio == 0) {
            return;
        }

        // For example, going from 1.0 to 1.5 gives 1.5, turning an 80x40 toggle into 120x60 and
        // 14px text into 21px.
        float ratio = nextRatio / lastRatio;

        ViewGroup.LayoutParams toggleParams = toggle.getLayoutParams();
        toggleParams.width = Math.round(toggle.getWidth() * ratio);
        toggleParams.height = Math.round(toggle.getHeight() * ratio);
        updateViewLayout(toggle, toggleParams);

        if (toggle instanceof CheckBox) {
            CheckBox checkbox = (CheckBox) toggle;
            checkbox.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkbox.getTextSize() * ratio);
        } else if (toggle instanceof Switch) {
            Switch switchCtrl = (Switch) toggle;
            switchCtrl.setTextSize(TypedValue.COMPLEX_UNIT_PX, switchCtrl.getTextSize() * ratio);
        }

        if (scaleView != null) {
            ViewGroup.LayoutParams scaleViewParams = scaleView.getLayoutParams();
            scaleViewParams.width = Math.round(scaleView.getWidth() * ratio);
            scaleViewParams.height = Math.round(scaleView.getHeight() * ratio);

            updateViewLayout(scaleView, scaleViewParams);

            // The scale view receives the absolute new ratio, not the relative factor used for
            // sizes.
            scaleView.setScaleRatio(nextRatio);
        }
    }

}
