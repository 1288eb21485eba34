/*
 * Settings row with a title line over a description of at most two lines, both read from the
 * SettingTwoLineText styled attributes when inflated. Each line hides itself with GONE when its
 * text is null or blank, so a row with only a title shows one line. SettingToggleItem uses this
 * view as its label, with the background and padding removed.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.resources.ActionPopoverAttrs;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;

public class SettingTwoLineText extends LinearLayout {

    private TextView titleView;
    private TextView descriptionView;

    public SettingTwoLineText(Context context) {
        this(context, null);
    }

    public SettingTwoLineText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors chain here with style 0. The attributes are recycled once
     * caption and description are read, and either one may be null when absent.
     */
    public SettingTwoLineText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                ActionPopoverAttrs.SettingTwoLineText, 0, 0);
        init(context, a.getString(ActionPopoverAttrs.SettingTwoLineText_caption),
                a.getString(ActionPopoverAttrs.SettingTwoLineText_description));
        a.recycle();

    }

    /**
     * setTitle and setDescription run right after each view is created and before it is added, so
     * visibility is settled from the start.
     */
    private void init(Context context, String title, String detail) {
        setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.LEFT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        setTitle(title);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(titleView, titleParams);

        descriptionView = new TextView(context);
        descriptionView.setGravity(Gravity.LEFT);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descriptionView.setTextColor(
                context.getResources().getColor(ColorRes.setting_item_dark));
        descriptionView.setMaxLines(2);

        setDescription(detail);

        LinearLayout.LayoutParams descriptionViewParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(descriptionView, descriptionViewParams);

        // The selectable item background comes from the theme, and the TypedArray is recycled as
        // soon as the drawable is taken.
        TypedArray a = context.obtainStyledAttributes(new int[]{
                android.R.attr.selectableItemBackground
        });
        Drawable selectableBackground = a.getDrawable(0);
        setBackgroundDrawable(selectableBackground);
        a.recycle();

        int p = (int) context.getResources().getDimension(DimenRes.setting_item_padding);
        setPadding(p, p, p, p);
    }

    public void setTitle(String title) {
        if (title == null || title.trim().length() == 0) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }
    }

    /**
     * Resolves a string resource and goes through the String overload, so a resource with blank
     * text also hides the line.
     */
    public void setDescription(int descriptionStringId) {
        setDescription(getResources().getText(descriptionStringId).toString());
    }

    public void setDescription(String description) {
        if (description == null || description.trim().length() == 0) {
            descriptionView.setVisibility(GONE);
        } else {
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(description);
        }
    }

    /**
     * TextView.setTextSize(float) takes scaled pixels, so the 14 passed by SettingToggleItem means
     * 14sp.
     */
    public void setDescriptionTextSize(float size) {
        descriptionView.setTextSize(size);
    }

    public void setTitle(int titleStringId) {
        setTitle(getResources().getText(titleStringId).toString());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        descriptionView.setEnabled(enabled);
    }
}
