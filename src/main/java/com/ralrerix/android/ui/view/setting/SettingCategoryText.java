/*
 * Section header label for a settings list: bold, all-caps, dark-colored text, with the item
 * padding at the sides and separate category padding above and below.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;

public class SettingCategoryText extends TextView {

    public SettingCategoryText(Context context) {
        super(context);
        applyStyle(context);
    }

    public SettingCategoryText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context);
    }

    /**
     * Both constructors call this after the TextView is set up. Because it is protected, an
     * override runs during construction, before the subclass's own fields are initialized. The
     * pixel sizes are rounded from the dimension resources.
     */
    protected void applyStyle(Context context) {
        setPadding(context.getResources().getDimensionPixelSize(DimenRes.setting_item_padding),
                context.getResources().getDimensionPixelSize(
                DimenRes.setting_category_padding_top),
                context.getResources().getDimensionPixelSize(DimenRes.setting_item_padding),
                context.getResources().getDimensionPixelSize(
                DimenRes.setting_category_padding_bottom));
        setTextColor(context.getResources().getColor(ColorRes.setting_item_dark));
        setTypeface(null, Typeface.BOLD);
        setAllCaps(true);
    }
}
