/*
 * A horizontal bar holding one title TextView that fills the width through a zero width and weight
 * 1, showing one line and ending in an ellipsis when the text is too long. bindTitle styles that
 * text from a Geometry using the controller's context, so a controller must be set first. setTitle
 * and setTitleGravity change only the text view.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.ui.controller.ControlViewBuilder;
import com.ralrerix.android.utils.StyleUtils;

public class TitleBarView extends LinearLayout implements Clearable{
	ControlViewBuilder controller;
	private TextView titleText;
	
	public TitleBarView(Context context, ControlViewBuilder controller) {
		super(context);
		
		this.controller = controller;
		this.setOrientation(HORIZONTAL);
		titleText = new TextView(context);
		titleText.setEllipsize(TextUtils.TruncateAt.END);
		titleText.setSingleLine();
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		textParams.weight = 1;
		this.addView(titleText, textParams);

		this.setContentDescription("TitleBarViewer");
	}

	public void bindTitle(Geometry geometry) {
		StyleUtils.applyFormat(controller.getContext(), geometry, titleText);
	
	}
	
	@Override
	public void clearState() {
	}

	public ControlViewBuilder getTitleBarViewerController() {
		return controller;
	}
	
	public void setTitle(CharSequence title) {
        titleText.setText(title);
	}

	public void setTitleBarViewerController(ControlViewBuilder controller) {
		this.controller = controller;
	}

    public void setTitleGravity(int gravity) {
        titleText.setGravity(gravity);
    }
}
