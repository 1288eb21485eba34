/*
 * Builds and lays out a document shape. A TouchBlockerView carries the background drawable; it is
 * wrapped in a CornerShadowLayout for a drop shadow and in a viz view when a menu is enabled.
 * applyLayout sizes the touch blocker and shadow wrapper and installs the drawable from
 * createBackgroundDrawable. That method picks the drawable by the node's shape order and writes
 * the resulting size back into width and height in document units. The content and anchor views
 * are the outermost of those wrappers.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.document.FormatSettings;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.ui.LineDrawable;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.CornerShadowLayout;
import com.ralrerix.android.ui.view.TouchBlockerView;
import com.ralrerix.android.utils.StyleUtils;

public class ShapeViewController extends DrillLinkController {
	private TouchBlockerView touchBlocker;
	private CornerShadowLayout cornerLayout;

	ShapeViewController(Commander commander, BaseNode model, ViewController pageHost) {
		super(commander, model, pageHost);

		AppCompatActivity context = this.pageHost.getActivity();

		touchBlocker = new TouchBlockerView(context);
		// root tracks the outermost view built so far, which the viz view receives when the menu
		// is enabled.
		Clearable root = touchBlocker;

		if (isDropShadow()) {
			cornerLayout = new CornerShadowLayout(context);
			cornerLayout.addView(touchBlocker);
			root = cornerLayout;
		}

		if (isMenuEnabled()) {
			vizView = createVizView();
			vizView.addChild(root);
		}
	}

	@Override
	public void reloadSize() {
		super.reloadSize();
		applyLayout();
	}

	@Override
	public void applyLayout() {
		// touchBlocker is assigned unconditionally in the constructor, so null here means the call
		// came before that, such as from the superclass constructor.
		if (touchBlocker == null) {
			return;
		}

		// Apply the background and reposition the view
		boolean isAttached = hasVizView();
		touchBlocker.setBackgroundDrawable(createBackgroundDrawable());

		ViewGroup.MarginLayoutParams lp = null;
		if (isDropShadow()) {
			lp = new RelativeLayout.LayoutParams(0, 0);
		} else {
			lp = (ViewGroup.MarginLayoutParams) createLayoutParams();
		}

		lp.width = getWidthPixels();
		lp.height = getHeightPixels();
		// Views inside a viz view sit at its origin; otherwise these margins place them on the
		// page.
		lp.topMargin = isAttached ? 0 : getMinHeightPixels();
		lp.leftMargin = isAttached ? 0 : getMinWidthPixels();

		// Pad the shadow layout by the scaled shadow depth and let it wrap its content.
		if (isDropShadow()) {
			// With a drop shadow the wrapper takes the page margins and pads its right and bottom
			// by the scaled shadow depth, e.g. depth 4 at scale 1.5 gives 6 px; the inner view
			// then sits at zero margins inside it.
			cornerLayout.setPadding(0, 0, Math.round(shadowDepth * docView.getScaleRatio()), Math.round(shadowDepth * docView.getScaleRatio()));
			ViewGroup.MarginLayoutParams shadowLp = (ViewGroup.MarginLayoutParams) createLayoutParams();
			shadowLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			shadowLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			shadowLp.topMargin = isAttached ? 0 : getMinHeightPixels();
			shadowLp.leftMargin = isAttached ? 0 : getMinWidthPixels();

            cornerLayout.setLayoutParams(shadowLp);
			cornerLayout.offset = Math.round(shadowDepth * docView.getScaleRatio());

			lp.topMargin = 0;
			lp.leftMargin = 0;
		}

		touchBlocker.setLayoutParams(lp);
		super.applyLayout();
	}

	Drawable createBackgroundDrawable() {
		AppCompatActivity activity = pageHost.getActivity();
		Drawable dr = null;

		Geometry data = getGridData();
		
		int widthMode = (int) data.getLongProperty("WidthMode");
		int heightMode = (int) data.getLongProperty("HeightMode");
		int width = getWidthPixels();
		int height = getHeightPixels();

		// A zero size with mode 1 becomes MATCH_PARENT (-1), which the line case and the final
		// conversion treat specially.
		if (width == 0 && widthMode == 1) {
			width = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		if (height == 0 && heightMode == 1) {
			height = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		int shapeType = node.getBounds().getOrder();

		switch (shapeType) {
		case 101: {
			dr = StyleUtils.buildBackgroundFlag(data, activity, true);
			StyleUtils.applyPadding(activity, touchBlocker, data, dr);
			break;
		}
		case 105: {
			// line shape
			int orientation = (int) data.getLongProperty("LineOrientation");
			int lineWeight = (int) data.getLongProperty("LineWeight");
			// Line weight is converted from dp to px; a zero weight becomes 1 px.
			if (lineWeight != 0) {
				lineWeight = StyleUtils.roundDpToPxInt(lineWeight, activity);
			} else {
				lineWeight = 1;
			}
			int lineLength = -1;

			// Orientation 0 makes height the weight and width the line length, e.g. width 200 and
			// weight 0 give 200 by 1; a MATCH_PARENT width leaves the length at -1. Other
			// orientations swap the two.
			if (orientation == 0) {
				if (width != -1) {
					lineLength = getWidthPixels();
				}
				height = lineWeight;
				width = lineLength;
			} else {
				if (height != -1) {
					lineLength = getHeightPixels();
				}
				width = lineWeight;
				height = lineLength;
			}

			int lineStyle = (int) data.getLongProperty("LineStyle");
			int paintColor = StyleUtils.readColor(activity, data, "LineColor");
			LineDrawable lineDrawable = new LineDrawable(lineStyle, orientation, lineWeight, width, height);
			lineDrawable.setPaintColor(paintColor);
			dr = lineDrawable;

			break;
		}
		case 112: {
			dr = StyleUtils.buildBackgroundFlag(data, activity, true);

			boolean directionFLag = ((FormatSettings) node.getBounds()).isTopCornerOnly();

			if (dr instanceof GradientDrawable) {
				// The radii array lists x/y pairs for top-left, top-right, bottom-right and
				// bottom-left, so the top-only case rounds just the two top corners by 15.
				if (directionFLag) {
					((GradientDrawable) dr).setCornerRadii(new float[] { 15.0F, 15.0F, 15.0F, 15.0F, 0.0F, 0.0F, 0.0F, 0.0F });
				} else {
					((GradientDrawable) dr).setCornerRadii(new float[] { 15.0F, 15.0F, 15.0F, 15.0F, 15.0F,
							15.0F, 15.0F, 15.0F });
				}
			}

			// The shadow layout copies the 15 radius and is mirrored in the top-only case.
			if (isDropShadow()) {
				this.cornerLayout.radius = 15;
				if (directionFLag) {
					this.cornerLayout.mirrored = true;
				}
			}

			break;
		}
		default: {
			break;
		}
		}

		// Sizes are stored divided by the scale ratio, e.g. 300 px at scale 1.5 stores 200, while
		// negative layout constants pass through unchanged.
		this.width = (width >= 0) ? ((float) width) / docView.getScaleRatio() : (float) width;
		this.height = (height >= 0) ? ((float) height) / docView.getScaleRatio() : (float) height;

		return dr;
	}

	@Override
	public Clearable getContentView() {
		// Layout is applied before returning, so callers get a sized view.
		applyLayout();

		if (isMenuEnabled())
			return vizView;
		else if (isDropShadow())
			return cornerLayout;
		else
			return touchBlocker;
	}

	@Override
	public Clearable getActionView() {
		// Touch actions always go to the inner touch blocker, whatever wrappers exist.
		return touchBlocker;
	}

	@Override
	public Clearable getAnchorView() {
		if (isMenuEnabled())
			return vizView;
		else if (isDropShadow())
			return cornerLayout;
		else
			return touchBlocker;
	}
}
