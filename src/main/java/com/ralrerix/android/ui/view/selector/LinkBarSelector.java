/*
 * Changes the colors MultiSelectorView uses for a link-bar look: transparent blanks, text colors
 * that depend on whether a fill color or selected value exists, and a selected background layered
 * over the fill.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.share.ColorUtils;
import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.utils.StyleUtils;

public class LinkBarSelector extends MultiSelectorView {

    public LinkBarSelector(Context context, SelectorController viewerController) {
        super(context, viewerController);
    }

    @Override
    protected int getUnSelectedColorForBlankFill() {
        return Color.TRANSPARENT;
    }

    @Override
    protected int[] getTextSelectedColorAndUnselectedColor() {
        // Returns {selected text color, unselected text color}. The unselected color is the text
        // color at 0.4 alpha only when there is neither fill nor selected value. With a selected
        // value, the selected color is the white resource when selectedBackgroundColor equals
        // defaultColor, otherwise the light or dark resource chosen by StyleUtils.isLightColor. A
        // fill alone gives white, and neither keeps the text color.
        int[] changeForiOS = new int[2];
        int selectedColor = getTextColor();
        int unSelectedColor = selectedColor;
        if (!hasFillColor() && !hasSelectedValue()) {
            unSelectedColor = ColorUtils.withAlpha(getTextColor(), 0.4f);
        }
        // The non-short-circuit | calls both methods, but the result is the same as ||.
        if (hasFillColor() | hasSelectedValue()) {

            if (hasSelectedValue()) {
                int selectedBackgroundColor = this.selectedBackgroundColor;
                if (selectedBackgroundColor == defaultColor) {
                    selectedColor = getResources().getColor(ColorRes.selector_white_color);
                } else {
                    if (StyleUtils.isLightColor(selectedBackgroundColor)) {
                        selectedColor = getResources().getColor(
                                ColorRes.linkbar_selector_font_color_when_background_is_light);
                    } else {
                        selectedColor = getResources().getColor(
                                ColorRes.linkbar_selector_font_color_when_background_is_dark);
                    }
                }
            } else if (hasFillColor()) {
                selectedColor = getResources().getColor(ColorRes.selector_white_color);
            }
        }
        changeForiOS[0] = selectedColor;
        changeForiOS[1] = unSelectedColor;
        return changeForiOS;
    }

    @Override
    protected int getBackgroundSelectedColor() {

        // With a selected value, selectedBackgroundColor is used as is; otherwise the result is
        // the constant 0x4C000000 when a fill exists and transparent when none does.
        int selectedColor = selectedBackgroundColor;

        if (!hasSelectedValue()) {

            if (hasFillColor()) {
                selectedColor = 0x4C000000;
            } else {
                selectedColor = Color.TRANSPARENT;
            }

        }
        return selectedColor;
    }

    @Override
    protected Drawable getSelectedBackground() {
        int selectedColor = this.getBackgroundSelectedColor();

        // With a fill, the fill is the lower layer and the selected color is drawn over it, so a
        // transparent selected color leaves only the fill visible.
        if (hasFillColor()) {
            int fillColor = StyleUtils.readColor(context, selectorDef.getFormat(), "FillColor");
            Drawable fillDrawable = new ColorDrawable(fillColor);
            Drawable selectedDrawable = new ColorDrawable(selectedColor);
            Drawable[] layers = new Drawable[] { fillDrawable, selectedDrawable };
            return new LayerDrawable(layers);
        } else {
            return new ColorDrawable(selectedColor);
        }
    }
}
