/*
 * Settings row of plain 18sp left-aligned text on the theme's selectable item background, with the
 * standard item padding.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.ralrerix.android.resources.DimenRes;

public class SettingText extends TextView {

    public SettingText(Context context) {
        this(context, null);
    }

    public SettingText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context);
    }

    protected void applyStyle(Context context) {
        // The theme attribute is read into a TypedArray, its drawable is taken, and the array is
        // recycled right after, since TypedArray instances are pooled.
        TypedArray a = context.obtainStyledAttributes(new int[]{
                android.R.attr.selectableItemBackground
        });
        Drawable selectableBackground = a.getDrawable(0);
        setBackgroundDrawable(selectableBackground);
        a.recycle();

        int p = context.getResources().getDimensionPixelSize(DimenRes.setting_item_padding);
        setGravity(Gravity.LEFT);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        setPadding(p, p, p, p);
    }
}
