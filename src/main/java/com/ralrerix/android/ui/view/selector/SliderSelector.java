/*
 * Shows an option list as a range seek bar, with one thumb for a single choice or two thumbs for a
 * range, and reports what the user picks. createContentView builds the bar, positions its thumbs
 * from the current selection via applySelectionToBar and records the starting indices. Thumb
 * events reach onSliderChanged, which keeps a popup tooltip near the bar while the change is not
 * from the user and, when it is, hides it and passes the new indices to sendIndex or sendSelection
 * for the manipulation delegate. Thumb positions are normalized 0 to 1 values, and toIndex turns
 * them into option indices.
 */
package com.ralrerix.android.ui.view.selector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.filter.model.InfoWindow;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.ui.view.RangeSeekBar;
import com.ralrerix.android.ui.view.VerticalRangeSeekBar;

import java.util.ArrayList;
import java.util.HashMap;

public class SliderSelector extends SelectorViewerBase {
	RangeSeekBar<Double> slider;
	/**
	 * Last single index that was reported or set up, compared on release so that an unchanged
	 * thumb sends nothing.
	 */
	private int singleIndex;
	/**
	 * Low and high indices of the last reported range, read by isSelectionChanged.
	 */
	private int lowIndex;
	private int highIndex;

	PopupWindow popupWindow;
	LinearLayout tooltipView;
	TextView valueText;
	/**
	 * True while nothing is selected, so that the next release sends even if the indices match the
	 * stored ones.
	 */
	boolean emptySelection = false;
	boolean multiSelect;
	boolean vertical;

	public SliderSelector(Context context, SelectorController selector) {
		super(context, selector);
	}

	/**
	 * Sends the selected index to the manipulation delegate.
	 */
	private void sendIndex(int mode) {
		HashMap<String, Object> context = null;
		String inputString = mode + "";

		if (usePopupAnchor) {
			context = new HashMap<String, Object>();
			context.put("POPUP_ANCHOR_VIEW", slider);

			// The anchor box is centred on the low thumb, and for a vertical bar its width and
			// height are swapped below to match the turned thumb.
			int thumbWidth = (int) (slider.getHalfThumbWidth() * 2);
			int thumbHeight = (int) (slider.getHalfThumbHeight() * 2);
			Rect rect;
			if (selectorDef.isHorizontal()) {
				int left = (int) slider.normalizedToPixel(slider.getNormalizedMinValue());
				int top = (int) (slider.getHeight() * 0.5f);

				int newLeft = (int) (left - (thumbWidth * 0.5f));
				int newTop = (int) (top - (thumbHeight * 0.5f));
				rect = new Rect(
						newLeft,
						newTop,
						newLeft + thumbWidth,
						newTop + thumbHeight);
			}
			else {
				int left = (int) (slider.getWidth() * 0.5f);
				int top = (int) slider.normalizedToPixel(slider.getNormalizedMinValue());

				int newLeft = (int) (left - (thumbHeight * 0.5f));
				int newTop = (int) (top - (thumbWidth * 0.5f));
				rect = new Rect(
						newLeft,
						newTop,
						newLeft + thumbHeight,
						newTop + thumbWidth);
			}
			// The popup anchor keys are only filled in when usePopupAnchor is set; otherwise the
			// delegate gets a null context.
			context.put("POPUP_ANCHOR_RECT", rect);

			ArrayList<Object> places = new ArrayList<Object>();
			if (selectorDef.isHorizontal()) {
				places.add(InfoWindow.WindowPlacement.EnumRWInfoWindowPlacementTop);
			} else {
				places.add(InfoWindow.WindowPlacement.EnumRWInfoWindowPlacementRight);
			}
			context.put("POPUP_PREFERRED_PLACEMENTS", places);
		}
		if( null != manipulationDelegate ){
			manipulationDelegate.submitSelection(reportModel, inputString, context);
		}
	}

	/**
	 * Gets the maximum value of the slider
	 * @return The maximum value.
	 */
	private int getMax() {
		// Gives the bar's absolute upper bound as the option count or 1000000, whichever is
		// larger, so 20 options give 1000000. Index mapping itself uses only normalized values.
		return Math.max(getOptions().length, 1000000);
	}

	private int[] getToolTipWindowLocation() {
		int location[] = new int [2];
		slider.getLocationInWindow(location);
		int x, y;
		if (selectorDef.isHorizontal()) {
			//Horizontal
			x = (int) (location[0] + (slider.getWidth() * 0.5 - popupWindow.getWidth() * 0.5));
			y = (int) (location[1] - popupWindow.getHeight()
					- context.getResources().getDimension(DimenRes.slider_selector_tooltip_height_above_slider_thumb));
		}
		else {
			//Vertical
			int thumbheight = (int) (slider.getHalfThumbHeight() * 2);
			// Places the tooltip right of the bar's centre line, past half the thumb height and
			// the same gap, and centres it vertically.
			double offsetThumb = slider.getWidth() * 0.5 + (thumbheight * 0.5);
			x = (int) (location[0] + offsetThumb
					+ context.getResources().getDimension(DimenRes.slider_selector_tooltip_height_above_slider_thumb));
			y = (int) (location[1] + (slider.getHeight() * 0.5 - popupWindow.getHeight() * 0.5));
		}

		return new int [] { x,y };
	}

	private void initTooltip() {
		popupWindow = new PopupWindow(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with this view as parent for layout parameters only, without attaching, because
		// the popup owns the view.
		tooltipView = (LinearLayout) inflater.inflate(LayoutRes.tooltip, this, false);
		valueText = (TextView) tooltipView.findViewById(ViewIds.current_value_content);

		popupWindow.setContentView(tooltipView);
		// The transparent background makes the popup show only the tooltip layout, and outside
		// touches are accepted.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
	}

	void applySelectionToBar(View contentView) {
		RangeSeekBar<Double> bar = (RangeSeekBar<Double>) contentView;
		if (multiSelect) {
			int[] selection = getSelections();
			bar.setOrientation(selectorDef.isHorizontal());
			// No selection opens the bar to the full 0..1 range without the all flag and marks
			// emptySelection.
			if (selection == null || selection.length == 0) {
				bar.setNormalizedMinValue(0.0d);
				bar.setNormalizedMaxValue(1.0d);
				bar.setAllFlag(false);
				emptySelection = true;
			} else {
				int lowIndex = selection[0];
				int highIndex = selection[0];

				// Finds the smallest and largest selected index; the selection need not be sorted.
				for (int i = 0; i < selection.length; i++) {
					if (selection[i] < lowIndex) {
						lowIndex = selection[i];
					} else if (selection[i] > highIndex) {
						highIndex = selection[i];
					}
				}

				bar.setNormalizedMinValue(lowIndex * 1d / getOptions().length);
				// Ends the high thumb just inside the high option's slot, so toIndex gives the
				// same index back: with 5 options and selection {1,3}, min is 0.2 and max is
				// 3.99/5 = 0.798, and 0.798 * 5 truncates to 3.
				bar.setNormalizedMaxValue(Math.min((((highIndex + 1) * 1d) - 0.01) / getOptions().length, 1));

				// The all flag is set only when the range runs from the first option to the last.
				if (lowIndex == 0 && highIndex == (getOptions().length - 1)) {
					bar.setAllFlag(true);
				}
			}
		}
		else {
			int index = getSingleSelectionIndex();
			// An index equal to the option count is handled as no selection, so the bar is marked
			// unset and its thumb drawn at index 0.
			if (index == getOptions().length) {
				bar.setSingelSelectorUnset(true);
				emptySelection = true;
				index = 0;
			}

			if (getOptions() != null && getOptions().length > 0) {
				bar.setNormalizedMinValue(index * 1d / getOptions().length);
			}
		}

		// A bar with no options is disabled.
		bar.setEnabled(getOptions() != null && getOptions().length > 0);
	}

	@Override
	public void refreshViewer() {
		// Only builds a new bar when the bar class no longer matches the definition's orientation:
		// a horizontal definition needs a plain RangeSeekBar and a vertical one needs a
		// VerticalRangeSeekBar.
		this.slider.releaseThumb();

		if (selectorDef.isHorizontal()) {
			// Horizontal
			if(this.contentView instanceof VerticalRangeSeekBar) {
				this.setContentView(createContentView());
			}
		} else {
			// Vertical
			if(!(this.contentView instanceof VerticalRangeSeekBar)) {
				this.setContentView(this.createContentView());
			}
		}
	}

	@Override
	protected View createContentView(){
		// multiSelect takes isMulti(). Only then does the bar keep two thumbs.
		this.multiSelect = selectorDef.isMulti();
		// The vertical field holds isHorizontal(), and when it is true the plain RangeSeekBar is
		// built.
		this.vertical = selectorDef.isHorizontal();

		if (this.vertical) {
			this.slider = new RangeSeekBar<Double>(0d, (double)getMax()*1, context);
		} else {
			this.slider = new VerticalRangeSeekBar<Double>(0d, (double)getMax()*1, context);
		}

		if (!this.multiSelect) {
			this.slider.setIsTwoThumbSlider(false);
		}

		// Add listener for when the slider thumb changes.
		this.slider.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue,int mode, boolean fromUser) {
				onSliderChanged(bar,minValue,maxValue,mode,fromUser);
			}
		});

		this.slider.setSelectorTag("SliderSelector");

		// Thumbs must be placed before the starting indices are read, since those come from the
		// thumb positions.
		applySelectionToBar(this.slider);

		if(!multiSelect) {
			singleIndex = toIndex(this.slider.getNormalizedMinValue());
		} else {
			lowIndex = toIndex(this.slider.getNormalizedMinValue());
			highIndex = toIndex(this.slider.getNormalizedMaxValue());
		}

		return this.slider;
	}

	void hideTooltip() {
		if (this.popupWindow != null) {
			this.popupWindow.dismiss();
		}
	}

	/**
	 * Shows the current value in the tool tip above the slider.
	 * @param minValue Minimum value in the slider range 0 to 1.
	 */
    @SuppressLint("NewApi")
	private void showTooltip(View view, int mode, double minValue, double maxValue, int command, boolean init) {
		// The command picks the text: 0 shows both thumbs, or one value if both land on the same
		// option, 1 the low thumb and 2 the high thumb.
		String value = "";

		// Create the tooltip view
		if (this.popupWindow == null) {
			initTooltip();
		}

		if (multiSelect) {
			String lowForm;
			String highForm;
			switch (command) {
			case 0:
				int low = toIndex(minValue);
				int high = toIndex(maxValue);
				lowForm = getOptions()[low];
				highForm = getOptions()[high];
				// If the indices are the same, only show one.
				value = (low == high) ? (lowForm + "") : (lowForm + " - " + highForm);
				break;
			case 1:
				value = getOptions()[toIndex(minValue)];
				break;
			case 2:
				value = getOptions()[toIndex(maxValue)];
				break;
			}
		} else {
			value = getOptions()[toIndex(minValue)];
		}

		// Re-measures and resizes only when the text changes; measure(0, 0) gives unspecified
		// specs, so the popup takes the content's natural size.
		if (!value.equals(valueText.getText())) {
			valueText.setText(value);
			valueText.setTextColor(Color.BLACK);
			valueText.setFocusable(false);

			this.valueText.measure(0, 0);
			this.tooltipView.measure(0, 0);

			int height = this.tooltipView.getMeasuredHeight();
			int width = this.tooltipView.getMeasuredWidth();

			// Use whatever the text field will give us.
			this.popupWindow.setHeight(height);
			this.popupWindow.setWidth(width);
		}

		int[] tooltipLoc = getToolTipWindowLocation();
		int x = tooltipLoc[0];
		int y = tooltipLoc[1];

		// The first call shows the popup, and later calls only move it.
		if (!popupWindow.isShowing()) {
			this.popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
		} else {
			// -1 keeps the current height
			this.popupWindow.update(x, y, popupWindow.getWidth(), -1, true);
		}
	}

	boolean isSelectionChanged(int lowParam, int highParam) {
		return lowParam != lowIndex || highParam != highIndex;
	}

	/**
	 * Listener method that monitors the slider's thumb
	 * dragging events.
	 */
	private void onSliderChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue, int mode, boolean fromUser) {
		// While the thumb is being dragged, show the tool tip.
		if(!fromUser){
			// Not from the user means the thumb is still moving, so the tooltip follows it; the
			// mode goes in as the tooltip's command.
			showTooltip(bar, 0, bar.getNormalizedMinValue(), bar.getNormalizedMaxValue(), mode, true);
		}

		// Once the thumb is released, send the selection.
		if (fromUser) {
			// Hide the tooltip
			hideTooltip();

			if(multiSelect){
				int low = toIndex(bar.getNormalizedMinValue());
				int high = toIndex(bar.getNormalizedMaxValue());

				// Sends when the range moved, when it replaces an empty selection, or always when
				// a popup anchor is used, so the popup can show again.
				if (isSelectionChanged(low,high) || emptySelection || usePopupAnchor) {
					if (emptySelection) {
						emptySelection = false;
					}

					lowIndex = low;
					highIndex = high;

					StringBuffer sbSelection = new StringBuffer();
					for (int index = lowIndex; index <= highIndex; index++) {
						sbSelection.append('\u001E');
						sbSelection.append(index);
					}

					sendSelection(mode, sbSelection.toString());
				}
			} else {
				int min = toIndex(bar.getNormalizedMinValue());

				if(min != singleIndex || emptySelection || usePopupAnchor) {
					emptySelection = false;
					singleIndex = min;
					sendIndex(min);
				}
			}
		}

		// A bar spanning the whole 0..1 range gets the all flag after every change.
		if ((bar.getNormalizedMinValue() == 0.0d) && (bar.getNormalizedMaxValue() == 1.0d)) {
			bar.setAllFlag(true);
		}
	}

	private void sendSelection(int mode, String selection) {
		HashMap<String, Object> context = null;

		if (usePopupAnchor) {
			context = new HashMap<String, Object>();
			context.put("POPUP_ANCHOR_VIEW", this.slider);

			int halfWidth, halfHeight;
			int left = 0, top = 0;

			halfWidth = (int)slider.getHalfThumbWidth();
			halfHeight = (int)slider.getHalfThumbHeight();

			// Here vertical holds isHorizontal(), as in createContentView, so the true branch lays
			// the thumb position along x.
			boolean vertical = selectorDef.isHorizontal();
			switch (mode) {
			// Mode 0 anchors on the centre image and already swaps its half sizes for the turned
			// bar.
			case 0: // center image, both thumbs
				if (vertical) {
					left = (int) slider.normalizedToPixel(slider.getNormalizedCenterImageValue());
					halfWidth = (int)slider.getHalfCenterImageWidth();
					halfHeight = (int)slider.gethalfCenterImageHeight();
				} else {
					top = (int) slider.normalizedToPixel(slider.getNormalizedCenterImageValue());
					halfWidth = (int)slider.gethalfCenterImageHeight();
					halfHeight = (int)slider.getHalfCenterImageWidth();
				}
				break;
			case 1: // low thumb
				if (vertical) {
					left = (int) slider.normalizedToPixel(slider.getNormalizedMinValue());
				} else {
					top = (int) slider.normalizedToPixel(slider.getNormalizedMinValue());
				}
				break;
			case 2: // high thumb
				if (vertical) {
					left = (int) slider.normalizedToPixel(slider.getNormalizedMaxValue());
				} else {
					top = (int) slider.normalizedToPixel(slider.getNormalizedMaxValue());
				}
				break;
			default:
				break;
			}

			// The other axis is fixed at the bar's centre, and thumb sizes are swapped for the
			// turned bar, but not for mode 0, already swapped above.
			if (vertical) {
				top = (int)(slider.getHeight() * 0.5f);
			} else {
				left = (int)(slider.getWidth() * 0.5f);

				if (mode != 0) {
					int temp = halfWidth;
					halfWidth = halfHeight;
					halfHeight = temp;
				}
			}
			// The rectangle spans the half sizes on each side of (left, top); a mode outside 0 to
			// 2 leaves one coordinate at 0.
			Rect anchorRect = new Rect(
					left - halfWidth,
					top - halfHeight,
					left - halfWidth + halfWidth * 2,
					top - halfHeight + halfHeight * 2);

			context.put("POPUP_ANCHOR_RECT", anchorRect);

			ArrayList<Object> places = new ArrayList<Object>();
			if (selectorDef.isHorizontal()) {
				places.add(InfoWindow.WindowPlacement.EnumRWInfoWindowPlacementTop);
			} else {
				places.add(InfoWindow.WindowPlacement.EnumRWInfoWindowPlacementRight);
			}
			context.put("POPUP_PREFERRED_PLACEMENTS", places);
		}

		if( null != manipulationDelegate ){
			manipulationDelegate.submitSelection(reportModel, selection, context);
		}
	}

	/**
	 * Converts a normalized slider value into an option index.
	 * @param value The normalized value in the range 0 to 1.
	 * @return The option index, at most the last index.
	 */
	private int toIndex(double value) {
		// Must truncate previously (cast to an int).
		int index = (int)(value * getOptions().length);
		return (index > (getOptions().length - 1)) ? (getOptions().length - 1) : index;
	}

	@Override
	public void resetOptions( HashMap<String, Object> options ){
		super.resetOptions( options );
		// New options can change the thumb positions, so the selection is applied again and the
		// view redrawn.
		applySelectionToBar(contentView);
		invalidate();
	}
}
