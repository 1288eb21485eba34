/*
 * Button-bar variant of the multi-selector that changes only the colors used for selected and
 * unselected buttons. When the selector format has a fill color, the selected background and the
 * selected text color are chosen by whether that FillColor is light or dark; otherwise resource
 * defaults apply.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;

import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.utils.StyleUtils;

public class ButtonBarSelector extends MultiSelectorView {
	public ButtonBarSelector(Context context, SelectorController selectorViewerInfo) {
		super(context, selectorViewerInfo);
	}
	
	@Override
	protected int getBackgroundSelectedColor() {
		int rgb = getResources().getColor(com.ralrerix.android.resources.ColorRes.button_bar_selector_default_selected_background_color);

		if (hasFillColor()) {
			rgb = StyleUtils.isLightColor(StyleUtils.readColor(context, selectorDef.getFormat(),
					"FillColor")) ?
					getResources().getColor(com.ralrerix.android.resources.ColorRes.buttonbar_selector_background_color_when_background_is_light) :
					getResources().getColor(com.ralrerix.android.resources.ColorRes.buttonbar_selector_background_color_when_background_is_dark);
		}

		return rgb;
	}
	
	/**
	 * Index 0 holds the selected text color and index 1 the unselected one, which is always
	 * getTextColor(). Selected text is black only when a fill color exists and is not light; it is
	 * white in every other case.
	 */
	@Override
	protected int[] getTextSelectedColorAndUnselectedColor() {
		int[] ret = new int[2];

		int fontColor = getTextColor();

		int highlightColor = 0;
		if (hasFillColor()) {
			highlightColor = StyleUtils.isLightColor(StyleUtils.readColor(context, selectorDef.getFormat(),
					"FillColor")) ?
					getResources().getColor(com.ralrerix.android.resources.ColorRes.selector_white_color) :
					getResources().getColor(com.ralrerix.android.resources.ColorRes.selector_black_color);
		}
		else {
			highlightColor = getResources().getColor(com.ralrerix.android.resources.ColorRes.selector_white_color);
		}

		ret[0] = highlightColor;
		ret[1] = fontColor;

		return ret;
	}
	
	@Override
	protected int getUnSelectedColorForBlankFill() {
		return getResources().getColor(com.ralrerix.android.resources.ColorRes.button_bar_selector_default_unselected_background_color);
	}
}
