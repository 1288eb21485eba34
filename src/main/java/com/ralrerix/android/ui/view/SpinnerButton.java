/*
 * Compound control inflated from a layout: a text label, an optional vertical divider line and an
 * optional down-arrow text view. Styled attributes supply the text, the text size, three colors
 * and the visibility of the divider and arrow. animateArrowDown flips the arrow around its X axis
 * and switches the colors to spinTextColor; animateArrowUp flips it back and restores either the
 * normal or the second color. applyTextColor recolors the label and, when they are shown, the
 * arrow and divider together, so all three stay in one color.
 */
package com.ralrerix.android.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

public class SpinnerButton extends LinearLayout {

    protected TextView textView;
    private View dividerLine;
    private TextView downArrow;
    private int textColor;
    private int textColor2;
    private int spinTextColor;
    private boolean showVerticalDivider;
    private boolean showDownArrow;
    private ObjectAnimator rotationAnimator;
    /**
     * Remembered so animateArrowUp restores the color chosen by setSecondTextColor instead of
     * always the primary one.
     */
    private boolean secondTextActive;

    public SpinnerButton(Context context) {

        this(context, null);
    }

    public void animateArrowUp() {
        // A running flip is cancelled so two animators never drive the arrow at once; the new flip
        // always starts at 180 degrees, however far the cancelled one had turned.
        if (rotationAnimator != null && rotationAnimator.isStarted()) {
            rotationAnimator.cancel();
        }
        rotationAnimator = ObjectAnimator.ofFloat(downArrow, "rotationX", 180.0f, 0.0f)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        rotationAnimator.start();
        applyTextColor(secondTextActive ? textColor2 : textColor);
    }

    public void animateArrowDown() {
        if (rotationAnimator != null && rotationAnimator.isStarted()) {
            rotationAnimator.cancel();
        }
        rotationAnimator = ObjectAnimator.ofFloat(downArrow, "rotationX", 0.0f, 180.0f)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        rotationAnimator.start();
        // The spin color is applied when the arrow turns down and replaced by the normal or second
        // color when it turns back up.
        applyTextColor(spinTextColor);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running flip when the view leaves the window.
        if (rotationAnimator != null && rotationAnimator.isStarted()) {
            rotationAnimator.cancel();
        }
    }

    public void setOnArrowClickListener(OnClickListener listener) {
        if (downArrow != null) {
            downArrow.setOnClickListener(listener);
        }
    }

    public void setSecondTextColor(boolean usingSecondTextColor) {
        secondTextActive = usingSecondTextColor;
        // This applies immediately even when the arrow is down, replacing the spin color until the
        // next arrow animation.
        applyTextColor(usingSecondTextColor ? textColor2 : textColor);
    }

    public void setSpinTextColor(int spinTextColor) {
        // Only stored here; it is applied by the next animateArrowDown.
        this.spinTextColor = spinTextColor;
    }

    public SpinnerButton(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public SpinnerButton(Context context, AttributeSet attrs, int defStyleId) {
        super(context, attrs, defStyleId);
        // All attributes are read and the array recycled before inflation, because the views
        // created by inflation are configured from these values.
        final TypedArray a = context.obtainStyledAttributes(attrs, ActionPopoverAttrs.SpinnerButton);
        final String text = a.getString(ActionPopoverAttrs.SpinnerButton_text);
        // A default of 0 keeps the sizes from the inflated layout; a positive size is in pixels,
        // since getDimension converts it, and is applied to both the label and the arrow.
        final float textSize = a.getDimension(ActionPopoverAttrs.SpinnerButton_textSize, 0);
        textColor = a.getColor(ActionPopoverAttrs.SpinnerButton_textColor, Color.BLACK);
        // The second color defaults to the primary color, so turning the second color on without
        // this attribute shows no change.
        textColor2 = a.getColor(ActionPopoverAttrs.SpinnerButton_textColor2, textColor);
        spinTextColor = a.getColor(ActionPopoverAttrs.SpinnerButton_spinTextColor, Color.BLACK);
        showVerticalDivider = a.getBoolean(ActionPopoverAttrs.SpinnerButton_showVerticalDivider, true);
        showDownArrow = a.getBoolean(ActionPopoverAttrs.SpinnerButton_showDownArrow, true);
        a.recycle();
        LayoutInflater.from(context).inflate(LayoutRes.spinner_button, this, true);
        setGravity(Gravity.CENTER_VERTICAL);
        textView = this.findViewById(ViewIds.text_view);
        dividerLine = this.findViewById(ViewIds.divider_line);
        downArrow = this.findViewById(ViewIds.down_arrow);
        textView.setText(text);
        if (textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            downArrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        applyTextColor(textColor);
        downArrow.setVisibility(showDownArrow ? VISIBLE : GONE);
        // The divider appears only when both the divider and the arrow are enabled, the same rule
        // applyTextColor uses when recoloring it.
        dividerLine.setVisibility(showVerticalDivider && showDownArrow ? VISIBLE : GONE);
    }

    private void applyTextColor(int color) {
        textView.setTextColor(color);
        // A hidden arrow or divider is left uncolored; the divider is recolored only under the
        // same condition that makes it visible.
        if (showDownArrow) {
            downArrow.setTextColor(color);
            if (showVerticalDivider) {
                dividerLine.setBackgroundColor(color);
            }
        }
    }

}
