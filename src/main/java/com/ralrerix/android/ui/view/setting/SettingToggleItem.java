/*
 * Settings row with a two-line label on the left and, on the right, a toggle control that a
 * subclass creates. Tapping anywhere on the row flips the control, and enabling or disabling the
 * row applies to the label and the control alike.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ralrerix.android.resources.DimenRes;

public abstract class SettingToggleItem extends LinearLayout implements View.OnClickListener {

    protected SettingTwoLineText labelView;
    protected View controlView;

    public SettingToggleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The same attrs go to the label, so the caption and description set in XML for this row
        // appear in it.
        labelView = new SettingTwoLineText(context, attrs);
        labelView.setBackgroundDrawable(null);
        labelView.setPadding(0, 0, 0, 0);
        labelView.setDescriptionTextSize((float) 14.0);

        // Zero width with weight 1 lets the label take all the space that the wrap-content control
        // leaves.
        LayoutParams labelParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        addView(labelView, labelParams);

        // Called from this constructor, before subclass fields are initialized. The returned view
        // must be a CompoundButton, because onClick casts it.
        controlView = createControl(context);
        controlView.setPadding(0, 0, 0, 0);

        LayoutParams controlParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        addView(controlView, controlParams);

        TypedArray a = context.obtainStyledAttributes(new int[]{
                android.R.attr.selectableItemBackground
        });
        Drawable selectableBackground = a.getDrawable(0);
        setBackgroundDrawable(selectableBackground);
        a.recycle();

        setOnClickListener(this);

        int p = (int) context.getResources().getDimension(DimenRes.setting_item_padding);
        setPadding(p, p, p, p);
    }

    protected abstract View createControl(Context context);

    @Override
    public void onClick(View view) {
        // The flip goes through setChecked, so a listener set on the control also fires when the
        // row is tapped.
        CompoundButton control = (CompoundButton) controlView;
        control.setChecked(!control.isChecked());
    }

    public void setTitle(String title) {
        labelView.setTitle(title);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        labelView.setEnabled(enabled);
        controlView.setEnabled(enabled);
    }
}
