/*
 * Toggle button that switches between two rounded-rectangle backgrounds built once from styled
 * attributes: an outline stroked in the chosen color while unchosen, and a solid fill of that
 * color while chosen. setChosen records the flag and applies the matching background and second
 * text color, and a new button starts unchosen.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.ui.view.SpinnerButton;

/**
 * Button with a chosen state: filled background when chosen,
 * outlined background otherwise.
 */
public class CalModeButton extends SpinnerButton {
    private GradientDrawable chosenBackground;
    private GradientDrawable unchosenBackground;
    private boolean chosen;

    /**
     * Applies the look for the given flag without storing it, so the constructor can paint the
     * initial state before any setChosen call.
     */
    private void updateChosenState(boolean chosen) {
        setBackground(chosen ? chosenBackground : unchosenBackground);
        setSecondTextColor(chosen);
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
        updateChosenState(chosen);
    }

    /**
     * set the button text
     */
    public void setText(String text) {
        // The inherited text view may be absent, and then the text is not shown anywhere.
        if (textView != null) {
            textView.setText(text);
        }
    }

    public CalModeButton(Context context) {
        this(context, null);
    }

    public CalModeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalModeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                ActionPopoverAttrs.CalModeButton);

        // Without these attributes the color is black, and the thickness and radius are zero,
        // giving square corners and a zero-width stroke.
        int mColor = a.getColor(ActionPopoverAttrs.CalModeButton_chosenColor, Color.BLACK);
        float mBorderWidth = a.getDimension(ActionPopoverAttrs.CalModeButton_borderThickness, 0);
        float mCornerRadius = a.getDimension(ActionPopoverAttrs.CalModeButton_cornerRadius, 0);
        a.recycle();

        unchosenBackground = new GradientDrawable();
        unchosenBackground.setShape(GradientDrawable.RECTANGLE);
        unchosenBackground.setCornerRadius(mCornerRadius);
        // The stroke width is truncated to whole pixels, so a thickness of 1.5px becomes 1.
        unchosenBackground.setStroke((int)mBorderWidth, mColor);

        chosenBackground = new GradientDrawable();
        chosenBackground.setShape(GradientDrawable.RECTANGLE);
        chosenBackground.setCornerRadius(mCornerRadius);
        chosenBackground.setColor(mColor);

        updateChosenState(chosen);
    }

}
