/*
 * Shows a metric filter as a two-thumb slider whose meaning depends on the report model's metric
 * condition type: plain values between the model's minimum and maximum, ranks from 1 to the
 * element count, or rank percentages from 0 to 1. loadRangeConfig sets the bounds, mode and
 * digits, createContentView builds the bar and labels, and applyRangesToSeekBar turns the stored
 * selection into normalized thumb positions. Thumb events reach onRangeChanged, which copies the
 * positions into normalizedMin and normalizedMax, rebuilds the label text and shows a tooltip
 * while dragging. On release, if a change is pending, a command string of function type, function
 * code and two limits goes to the manipulation delegate, and the include or exclude popup flips
 * the bar's include flag and marks such a pending change.
 */
package com.ralrerix.android.ui.view.selector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrerix.android.filter.model.InfoWindow;
import com.ralrerix.android.filter.model.LabelNode;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.SelectorController;
import com.ralrerix.android.ui.view.RangeSeekBar;
import com.ralrerix.android.utils.StyleUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The thumb positions live in two places: in the bar and in normalizedMin and normalizedMax, which
 * every label and command method reads, so the copies must be re-read from the bar after any
 * change to it.
 */
public class MetricSliderSelectorViewer extends SelectorViewerBase {
    LinearLayout includeExcludeLayout;
    CheckedTextView includeOption;
    CheckedTextView excludeOption;
    TextView currentValueView;
    TextView minValueView;
    TextView maxValueView;
    ImageView infoImage;
    /**
     * Built by updateCurrentValueLabel and pushed to currentValueView by refreshCurrentValue; it
     * is empty while the bar reports its full range.
     */
    String currentValueText;
    PopupWindow tooltipPopup;
    PopupWindow includeExcludePopup;
    TextView tooltipText;
    LinearLayout tooltipLayout;
    /**
     * Thumb positions are read and written here as normalized values from 0 to 1, and this class
     * converts them to values, ranks or percentages.
     */
    RangeSeekBar<Double> rangeSeekBar;
    /**
     * loadRangeConfig replaces the model's limits with 1 and the element count in rank modes, and
     * with 0 and 1 in percent modes.
     */
    private double upperBound; // The maximum value supported by the seek bar.
    private double lowerBound; // The minimum value supported by the seek bar.
    /**
     * 1 for values, 2 for ranks, 3 for rank percentages and 0 for an unknown condition type; it
     * picks the branch in label building, range loading and command building.
     */
    int functionType = 0;
    /**
     * Set when the include or exclude choice flips; hasPendingChange() reads and clears it, so it
     * counts toward one submission only.
     */
    boolean hasPendingChange = false;
    /**
     * Copy of the bar's thumb positions, refreshed in applyRangesToSeekBar and onRangeChanged;
     * both 0 or both 1 means the thumbs have collapsed together at one end, which isFullRange
     * tests.
     */
    double normalizedMin = 0;
    double normalizedMax = 1;
    /**
     * Formatted lower and upper limits shown in the tooltip and, outside value mode, sent as the
     * command's limits.
     */
    String minText;
    String maxText;
    /**
     * Maximum fraction digits for formatting and the tolerance exponent in isSameValue; forced to
     * 0 in rank and percent modes.
     */
    private int decimalDigits;
    /**
     * DecimalFormat pattern, used only in value mode.
     */
    private String valueFormat;
    /**
     * Chosen by indexing SliderMode with the condition type, so it is null until loadRangeConfig
     * runs.
     */
    private SliderMode valueType;

    public MetricSliderSelectorViewer(Context context,
                                      SelectorController viewerController) {
        super(context, viewerController);
        // Reads the condition type through reportModel, so that field must already be set when the
        // base constructor returns; createContentView computes the same value again.
        functionType = getFunctionType();
    }

    // Convert a value (0 to 1) to a corresponding rank.
    private int rankFromValue(double value) {
        // Adds one to the element index and clamps the result to 1 through the count: with 10
        // elements, 0.35 gives element 3 and rank 4, 1.0 gives rank 10, and an empty model still
        // yields 1.
        return Math.max(1, Math.min(elementFromValue(value) + 1, reportModel.getCount()));
    }

    // Convert a value (0 to 1) to a corresponding element.
    private int elementFromValue(double value) {
        // Truncates count times value and then caps at the last index, so a value of exactly 1
        // stays in range: with 10 elements, 1.0 gives 9 rather than 10, and with no elements the
        // result is -1.
        return Math.min((int) (reportModel.getCount() * value), reportModel.getCount() - 1);
    }

    /**
     * According the rank highest lowest value to create function
     *
     * @return the function
     */
    private int getFunction() {
        // Starts at -1, which is returned for any condition type outside 0 to 4. Each case group
        // has two codes. The first is used when the thumbs are collapsed at an end with include
        // on, or when exclude is on and the bar is not at its full range. The second is used in
        // every remaining case.
        int function = -1;
        switch (reportModel.getMetricConditionType()) {
            case 0:
                if (isFullRange()) {
                    if (selectorDef.isInclude()) {
                        function = 44;
                    } else {
                        function = 17;
                    }
                } else {
                    if (selectorDef.isInclude()) {
                        function = 17;
                    } else {
                        if (!rangeSeekBar.isFullRange()) {
                            function = 44;
                        } else {
                            function = 17;
                        }
                    }
                }
                break;
            // The highest-rank and highest-percent condition types share one pair of codes.
            case 1:
            case 3:
                if (isFullRange()) {
                    if (selectorDef.isInclude()) {
                        function = 14;
                    } else {
                        function = 13;
                    }
                } else {
                    if (selectorDef.isInclude()) {
                        function = 13;
                    } else {
                        if (!rangeSeekBar.isFullRange()) {
                            function = 14;
                        } else {
                            function = 13;
                        }
                    }
                }
                break;
            // The lowest-rank and lowest-percent condition types share the other pair.
            case 2:
            case 4:
                if (isFullRange()) {
                    if (selectorDef.isInclude()) {
                        function = 6;
                    } else {
                        function = 3;
                    }
                } else {
                    if (selectorDef.isInclude()) {
                        function = 3;
                    } else {
                        if (!rangeSeekBar.isFullRange()) {
                            function = 6;
                        } else {
                            function = 3;
                        }
                    }
                }
                break;

        }
        return function;
    }

    /**
     * Maps condition type 0 to value mode 1, types 1 and 2 to rank mode 2, types 3 and 4 to
     * percent mode 3, and anything else to 0, which matches no case in the label and range
     * switches.
     */
    private int getFunctionType() {
        int functionType = 0;
        switch (reportModel.getMetricConditionType()) {
            case 0:
                functionType = 1;
                break;
            case 1:
            case 2:
                functionType = 2;
                break;
            case 3:
            case 4:
                functionType = 3;
                break;
            default:
                break;
        }
        return functionType;
    }

    /**
     * Needs the views found in createContentView and valueType from loadRangeConfig; it shows the
     * two bounds at the ends of the bar, aligned left and right.
     */
    private void updateValueLabels() {
        minValueView.setText(formatValue(lowerBound));
        maxValueView.setText(formatValue(upperBound));

        StyleUtils.applyTextStyle(this.viewerController, this.selectorDef.getFormat(), minValueView);
        StyleUtils.applyTextStyle(this.viewerController, this.selectorDef.getFormat(), maxValueView);

        minValueView.getPaint().setAntiAlias(true);
        maxValueView.getPaint().setAntiAlias(true);

        minValueView.setGravity(Gravity.LEFT);
        maxValueView.setGravity(Gravity.RIGHT);
    }

    /**
     * Must run before anything formats a value, since it sets valueType and decimalDigits. The
     * cast requires selectorDef to be a LabelNode, and indexing SliderMode.values() requires a
     * condition type from 0 to 4; anything else throws.
     */
    private void loadRangeConfig() {
        // Read settings from the selector options
        decimalDigits = ((LabelNode) (this.selectorDef)).getDecimalPlaces();
        valueFormat = ((LabelNode) (this.selectorDef)).getFormatMask();
        upperBound = reportModel.getMaxValue();
        lowerBound = reportModel.getMinValue();

        int qualifyType = this.reportModel.getMetricConditionType();
        valueType = SliderMode.values()[qualifyType];

        // Rank modes span ranks 1 through the element count and percent modes span 0 to 1, both
        // shown without decimals; value mode keeps the model's minimum and maximum.
        switch (valueType) {
            case RANK_LOWEST:
            case RANK_HIGHEST:
                decimalDigits = 0;
                lowerBound = 1;
                upperBound = reportModel.getCount();
                break;
            case RANK_PERCENT_LOWEST:
            case RANK_PERCENT_HIGHEST:
                decimalDigits = 0;
                lowerBound = 0;
                upperBound = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Called lazily from showTooltip on first use; the inflated layout is kept, so later calls
     * only change the text and position.
     */
    private void createTooltip() {
        tooltipPopup = new PopupWindow(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as parent with attachToRoot false resolves the layout params without adding
        // the tooltip to this view.
        tooltipLayout = (LinearLayout) layoutInflater.inflate(LayoutRes.tooltip, this, false);
        tooltipText = (TextView) tooltipLayout.findViewById(ViewIds.current_value_content);
        tooltipPopup.setContentView(tooltipLayout);
        tooltipPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//for dismiss popupwindow when click outside
        tooltipPopup.setOutsideTouchable(true);
    }

    /**
     * On click the info image show the include/exclude popup window
     */
    private void showIncludeExcludePopup() {
        /**
         * If the popup is null,we will inflate the linear
         */
        if (includeExcludePopup == null) {
            // Built once and reused; both options send clicks to onIncludeExcludeClick, which
            // tells them apart by each view's tag.
            includeExcludePopup = new PopupWindow(context);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            includeExcludeLayout = (LinearLayout) layoutInflater.inflate(LayoutRes.include_or_exlude_popupwindow, this, false);
            includeExcludePopup.setOutsideTouchable(true);
            includeExcludePopup.setContentView(includeExcludeLayout);
            includeExcludePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//for dismiss popupwindow when click outside
            View childView = includeExcludePopup.getContentView();
            View copyLayout = childView.findViewById(ViewIds.includeOrExcludeLayoutCopy);
            includeOption = (CheckedTextView) copyLayout.findViewById(ViewIds.include);
            includeOption.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIncludeExcludeClick(v);
                }
            });
            excludeOption = (CheckedTextView) copyLayout.findViewById(ViewIds.exclude);
            excludeOption.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onIncludeExcludeClick(v);
                }
            });
            //set the default value of include/exclude
            if (selectorDef.isInclude()) {
                includeOption.setTextColor(selectedBackgroundColor);
            } else {
                excludeOption.setTextColor(selectedBackgroundColor);
            }
        }
        //記算popupwindow location
        int[] w = new int[2];
        // The popup sits at the right edge of the info image, centred vertically on it: with the
        // image at (100, 200), 40 wide and 30 high, and a popup 80 high, x is 140 and y is 200 +
        // 15 - 40 = 175.
        infoImage.getLocationInWindow(w);
        int x = w[0] + infoImage.getWidth();
        // measure(0, 0) passes unspecified specs, so the layout reports its natural size, which
        // then sizes the popup.
        includeExcludeLayout.measure(0, 0);
        int y = (int) (w[1] + infoImage.getHeight() * 0.5f - includeExcludeLayout.getMeasuredHeight() * 0.5f);
        includeExcludePopup.setWidth(includeExcludeLayout.getMeasuredWidth()); // 设置popuwindow大小
        includeExcludePopup.setHeight(includeExcludeLayout.getMeasuredHeight());// 设置popuwindow大小
        includeExcludePopup.showAtLocation(infoImage, Gravity.NO_GRAVITY, x, y);
        //modify the check box status according to the report model
        if (selectorDef.isInclude()) {
            // Only the current choice's box is set here; the other box keeps whatever state
            // onIncludeExcludeClick left it in.
            includeOption.setChecked(true);
        } else {
            excludeOption.setChecked(true);
        }
    }

    /**
     * Used when the bar is at its full range, so the tooltip and command text fall back to the
     * bounds.
     */
    private void updateTextValues() {
        minText = formatValue(lowerBound);
        maxText = formatValue(upperBound);
    }

    /**
     * Needs currentValueView, so it works only after createContentView has found the views.
     */
    private void refreshCurrentValue() {
        updateCurrentValueLabel();
        currentValueView.setText(currentValueText);
    }

    /**
     * Closes whichever popups are open and calls the bar's releaseThumb; positions and labels are
     * not recomputed.
     */
    @Override
    public void refreshViewer() {
        if (includeExcludePopup != null && includeExcludePopup.isShowing()) {
            includeExcludePopup.dismiss();
        }
        if (tooltipPopup != null && tooltipPopup.isShowing()) {
            tooltipPopup.dismiss();
        }
        rangeSeekBar.releaseThumb();
    }

    /**
     * loadRangeConfig comes first because setRange and every label use the bounds, valueType and
     * digits it sets. The label views and the listener are in place before applyRangesToSeekBar,
     * since that method rebuilds the current value label.
     */
    @Override
    protected View createContentView() {

        //load  basic settings
        loadRangeConfig();

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View sliderView = layoutInflater.inflate(LayoutRes.metric_slider_selector, this, false);
        currentValueView = (TextView) sliderView.findViewById(ViewIds.current_value);

        StyleUtils.applyTextStyle(this.viewerController, this.selectorDef.getFormat(), currentValueView);

        currentValueView.setGravity(Gravity.TOP | Gravity.LEFT);
        minValueView = (TextView) sliderView.findViewById(ViewIds.minValue);
        maxValueView = (TextView) sliderView.findViewById(ViewIds.maxValue);
        infoImage = (ImageView) sliderView.findViewById(ViewIds.slider_info_image);
        rangeSeekBar = (RangeSeekBar<Double>) sliderView.findViewById(ViewIds.metric_slider);
        rangeSeekBar.setRange(lowerBound, upperBound);
        rangeSeekBar.setSelectorTag("MetricSliderSelector");
        // Initialize the controls
        rangeSeekBar.setInclude(selectorDef.isInclude());
        rangeSeekBar.setQualifyTpye(reportModel.getMetricConditionType());
        functionType = getFunctionType();
        // Tells the bar whether it works on values, ranks or percentages, using the same 1, 2, 3
        // code the labels use.
        rangeSeekBar.setQualifyOnValueOrRankOrPercent(functionType);
        RangeSeekBar.OnRangeSeekBarChangeListener<Double> listener =
                new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
                    @Override
                    public void onRangeSeekBarValuesChanged(
                            RangeSeekBar<?> bar, Double minValue,
                            Double maxValue, int function, boolean isNotified) {
                        // The function argument carries the thumb type, which onRangeChanged
                        // passes on to showTooltip and showInfoWindow.
                        onRangeChanged(bar, minValue, maxValue, function,
                                isNotified);
                    }
                };
        rangeSeekBar.setOnRangeSeekBarChangeListener(listener);

        // updateValueLabels needs the bounds just loaded; applyRangesToSeekBar then places the
        // thumbs and rebuilds the current value text.
        updateValueLabels();
        applyRangesToSeekBar(rangeSeekBar);
        //没有可选项
        if (!hasValidItems()) {
            rangeSeekBar.setEnabled(false);
            minValueView.setVisibility(View.INVISIBLE);
            maxValueView.setVisibility(View.INVISIBLE);
            currentValueView.setVisibility(View.INVISIBLE);
        } else {
            // Returning true makes the image consume the touch.
            infoImage.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showIncludeExcludePopup();
                    return true;
                }
            });
        }

        return sliderView;
    }

    /**
     * True only when both thumbs sit at 0 or both at 1, that is, collapsed together at one end;
     * this differs from the bar's own isFullRange, which the label and tooltip code also check.
     */
    boolean isFullRange() {
        return (normalizedMin == 0 && normalizedMax == 0) || (normalizedMin == 1 && normalizedMax == 1);
    }

    /**
     * Consumes the include or exclude flag: it is cleared whenever it was set, even when the bar's
     * own change check already made the result true, so a second call in the same release returns
     * only the bar's answer.
     */
    boolean hasPendingChange() {
        boolean result = rangeSeekBar.isValueChanged() || (hasPendingChange && !rangeSeekBar.isFullRange());
        if (hasPendingChange) {
            hasPendingChange = false;
        }

        return result;
    }

    /**
     * Does nothing when the tooltip has never been created or is hidden.
     */
    void dismissTooltip() {
        if (tooltipPopup != null && tooltipPopup.isShowing()) {
            tooltipPopup.dismiss();
        }
    }

    /**
     * Reads normalizedMin and normalizedMax, so they must be synced from the bar first. It writes
     * minText and maxText as well as currentValueText, and onRangeChanged later sends those texts
     * in the command. Outside the full-range case, functionType 0 writes nothing.
     */
    public void updateCurrentValueLabel() {
        if (rangeSeekBar.isFullRange()) {
            currentValueText = "";
            updateTextValues();
        } else {
            switch (functionType) {
                case 1:
                    // Maps positions back to values: with bounds 10 to 110, 0.25 gives 35 and 0.5
                    // gives 60.
                    double minValue = normalizedMin * (upperBound - lowerBound) + lowerBound;
                    double maxValue = normalizedMax * (upperBound - lowerBound) + lowerBound;
                    minText = formatValue(minValue);
                    maxText = formatValue(maxValue);
                    if (isFullRange()) {
                        currentValueText = prefixedLabel(minText);
                    } else if (isSameValue(minValue, maxValue)) {
                        if (selectorDef.isInclude()) {
                            currentValueText = "= " + minText;
                        } else {
                            currentValueText = "" + '\u2260' + minText;
                        }
                    } else if (normalizedMin == 0.0) {
                        minText = formatValue(lowerBound);
                        if (selectorDef.isInclude()) {
                            currentValueText = '\u2264' + maxText;
                        } else {
                            currentValueText = ">" + maxText;
                        }
                    } else if (normalizedMax == 1.0) {
                        maxText = formatValue(upperBound);
                        if (selectorDef.isInclude()) {
                            currentValueText = '\u2265' + minText;
                        } else {
                            currentValueText = "< " + minText;
                        }
                    } else {
                        if (selectorDef.isInclude()) {
                            // The resource's @ placeholders become positional arguments, so min
                            // fills the first and max the second.
                            currentValueText = String.format(toIndexedFormat(context.getString(StringResourceIds.METRIC_BETWEEN)), minText, maxText);
                        } else {
                            currentValueText = String.format(toIndexedFormat(context.getString(StringResourceIds.METRIC_NOT_BETWEEN)), minText, maxText);
                        }
                    }

                    break;
                case 2:
                    // Ranks come from rankFromValue: with 10 elements, 0.35 gives rank 4.
                    minValue = rankFromValue(normalizedMin);
                    maxValue = rankFromValue(normalizedMax);
                    minText = formatValue(minValue);
                    maxText = formatValue(maxValue);
                    if (isFullRange()) {
                        // Collapsed thumbs still show a rank through prefixedLabel: rank 1 at the
                        // start, or the count at the end.
                        currentValueText = prefixedLabel(minText);
                    } else if (normalizedMin == 0 || normalizedMax == 1) {
                        if (normalizedMin == 0) {
                            minText = formatValue(lowerBound);
                            maxValue = rankFromValue(normalizedMax);
                            if (selectorDef.isInclude()) {
                                // Type 1 is the highest-rank mode and uses the top string; type 2
                                // uses the bottom string.
                                if (reportModel.getMetricConditionType() == 1) {
                                    currentValueText = context.getString(StringResourceIds.RANK) + " " + context.getString(StringResourceIds.TOP) + " " + maxText;
                                } else {
                                    currentValueText = context.getString(StringResourceIds.RANK) + " " + context.getString(StringResourceIds.BOTTOM) + " " + maxText;
                                }
                            } else {
                                // Excluding everything up to the last rank leaves nothing, so that
                                // case shows the exclude-all text.
                                if (maxValue < reportModel.getCount()) {
                                    if (reportModel.getMetricConditionType() == 1) {
                                        currentValueText = context.getString(StringResourceIds.RANK) + " " + context.getString(StringResourceIds.EXCLUDE) + " " + context.getString(StringResourceIds.TOP) + " " + (maxText);
                                    } else {
                                        currentValueText = context.getString(StringResourceIds.RANK) + " " + context.getString(StringResourceIds.EXCLUDE) + " " + context.getString(StringResourceIds.BOTTOM) + " " + (maxText);
                                    }
                                } else {
                                    currentValueText = context.getString(StringResourceIds.EXCLUDEALL_ELEMENT);
                                }
                            }

                        } else if (normalizedMax == 1) {
                            maxText = formatValue(upperBound);
                            minValue = rankFromValue(normalizedMin);
                            if (selectorDef.isInclude()) {
                                // Starting above rank 1 leaves out the ranks before it, so the
                                // label names min minus one: with 10 elements and the lower thumb
                                // at 0.35, rank 4 gives 3.
                                if (minValue > 1) {
                                    if (reportModel.getMetricConditionType() == 1) {
                                        currentValueText = context.getString(StringResourceIds.RANK) + " " + context.getString(StringResourceIds.EXCLUDE) + " " + context.getString(StringResourceIds.TOP) + " " + ((int) minValue - 1);
                                    } else {
                                        currentValueText = context.getString(StringResourceIds.RANK) + " " + context.getString(StringResourceIds.EXCLUDE) + " " + context.getString(StringResourceIds.BOTTOM) + " " + ((int) minValue - 1);
                                    }
                                } else {
                                    // A lower thumb at rank 1 with the upper at the end covers
                                    // every rank, shown as a between text from 1 to the count.
                                    currentValueText = context.getString(StringResourceIds.RANK) + " " + String.format(toIndexedFormat(context.getString(StringResourceIds.METRIC_BETWEEN)), minText, maxText);
                                }
                            } else {
                                // With exclude on, the ranks kept are the first min minus one;
                                // starting at rank 1 excludes every element.
                                if (minValue > 1) {
                                    if (reportModel.getMetricConditionType() == 1) {
                                        currentValueText = context.getString(StringResourceIds.RANK) + " " + context.getString(StringResourceIds.TOP) + " " + ((int) minValue - 1);
                                    } else {
                                        currentValueText = context.getString(StringResourceIds.RANK) + " " + context.getString(StringResourceIds.BOTTOM) + " " + ((int) minValue - 1);
                                    }
                                } else {
                                    currentValueText = context.getString(StringResourceIds.EXCLUDEALL_ELEMENT);
                                }
                            }
                        }

                    } else {
                        // Compared as formatted text, since ranks are whole numbers.
                        if (minText.equals(maxText)) {
                            if (selectorDef.isInclude()) {
                                currentValueText = context.getString(StringResourceIds.RANK) + " = " + minText;
                            } else {
                                currentValueText = context.getString(StringResourceIds.RANK) + '\u2260' + minText;
                            }
                        } else {
                            if (selectorDef.isInclude()) {
                                currentValueText = context.getString(StringResourceIds.RANK) + " " + String.format(toIndexedFormat(context.getString(StringResourceIds.METRIC_BETWEEN)), minText,
                                        maxText);
                            } else {
                                currentValueText = context.getString(StringResourceIds.RANK) + " " + String.format(toIndexedFormat(context.getString(StringResourceIds.METRIC_NOT_BETWEEN)),
                                        minText, maxText);
                            }
                        }

                    }
                    break;
                case 3:
                    // Percent mode formats the normalized positions directly: 0.259 shows as 25%
                    // because formatValue rounds down.
                    minText = formatValue(normalizedMin);
                    maxText = formatValue(normalizedMax);
                    if (isFullRange()) {
                        currentValueText = prefixedLabel(minText);
                    } else if (normalizedMin == 0 || normalizedMax == 1) {
                        if (normalizedMin == 0) {
                            minText = formatValue(lowerBound);
                            if (selectorDef.isInclude()) {
                                // Type 3 is the highest-percent mode; with exclude on, the top and
                                // bottom strings swap relative to include.
                                if (reportModel.getMetricConditionType() == 3) {
                                    currentValueText = context.getString(StringResourceIds.TOP) + " " + maxText;
                                } else {
                                    currentValueText = context.getString(StringResourceIds.BOTTOM) + " " + maxText;
                                }
                            } else {
                                if (reportModel.getMetricConditionType() == 3) {
                                    currentValueText = context.getString(StringResourceIds.BOTTOM) + " " + maxText;
                                } else {
                                    currentValueText = context.getString(StringResourceIds.TOP) + " " + maxText;
                                }
                            }

                        } else if (normalizedMax == 1) {
                            // Upper thumb at the end: include names the excluded part before min,
                            // and exclude names the part it keeps.
                            maxText = formatValue(upperBound);
                            if (selectorDef.isInclude()) {
                                if (reportModel.getMetricConditionType() == 3) {
                                    currentValueText = context.getString(StringResourceIds.EXCLUDE) + " " + context.getString(StringResourceIds.TOP) + " " + minText;
                                } else {
                                    currentValueText = context.getString(StringResourceIds.EXCLUDE) + " " + context.getString(StringResourceIds.BOTTOM) + " " + minText;
                                }
                            } else {
                                if (reportModel.getMetricConditionType() == 3) {
                                    currentValueText = context.getString(StringResourceIds.TOP) + " " + minText;
                                } else {
                                    currentValueText = context.getString(StringResourceIds.BOTTOM) + " " + minText;
                                }
                            }
                        }

                    } else {
                        // In percent modes isSameValue uses a tolerance of 0.01, one percentage
                        // point.
                        if (isSameValue(normalizedMin, normalizedMax)) {
                            if (selectorDef.isInclude()) {
                                currentValueText = "=" + minText;
                            } else {
                                currentValueText = "\u2260" + minText;
                            }
                        } else {
                            if (selectorDef.isInclude()) {
                                currentValueText = String.format(toIndexedFormat(toIndexedFormat(context.getString(StringResourceIds.METRIC_BETWEEN))), minText,
                                        maxText);
                            } else {
                                currentValueText = String.format(toIndexedFormat(toIndexedFormat(context.getString(StringResourceIds.METRIC_NOT_BETWEEN))),
                                        minText, maxText);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Replaces each @ in turn with n$s, counting from 1, so a resource written as %@ to %@ becomes
     * %1$s to %2$s for String.format. The loop ends because the inserted text holds no @.
     * replaceFirst treats @ as a plain character, and the escaped dollar in the replacement
     * becomes a literal one.
     */
    private String toIndexedFormat(String s) {
        int index = 1;
        String newS = s;
        while (newS.contains("@")) {
            newS = newS.replaceFirst("@", index + "\\$s");
            index++;
        }
        return newS;
    }

    /**
     * minValue and maxValue are normalized positions here. checkThumbType 0 shows both limits, 1
     * the lower and 2 the upper, and a limit at 0 or 1 shows the unset text; any other type leaves
     * the text empty. Reads minText and maxText, so the label must be refreshed first.
     */
    private void showTooltip(RangeSeekBar<?> bar, int function, double minValue, double maxValue, int checkThumbType,
                             boolean isUpdate) {
        if (tooltipPopup == null) {
            createTooltip();
        }
        String currentRangeText = new String("");
        switch (checkThumbType) {
            case 0:
                if (bar.isFullRange()) {
                    currentRangeText = context.getString(StringResourceIds.UNSET);
                } else {
                    currentRangeText = String.format(toIndexedFormat(context.getString(StringResourceIds.RANGE_SLIDER_TEXT)), minText, maxText);
                }
                break;
            case 1:
                if (minValue == 0 || minValue == 1) {
                    currentRangeText = context.getString(StringResourceIds.UNSET);
                } else {
                    currentRangeText = minText;
                }
                break;
            case 2:
                if (maxValue == 0 || maxValue == 1) {
                    currentRangeText = context.getString(StringResourceIds.UNSET);
                } else {
                    currentRangeText = maxText;
                }
                break;
        }
        tooltipText.setText(currentRangeText);

        // Measured at natural size on every call, so the popup resizes with its text.
        tooltipLayout.measure(0, 0);
        int height = tooltipLayout.getMeasuredHeight();
        int width = tooltipLayout.getMeasuredWidth();
        tooltipPopup.setHeight(height);
        tooltipPopup.setWidth(width);

        // The toolTip always shows centered above the seek bar.
        int popUpX[] = new int[2];
        bar.getLocationInWindow(popUpX);
        // With the bar at (0, 500), 600 by 60, a 120 by 40 tooltip, a half thumb of 20 and a gap
        // of 8, x is 240 and y is 500 + 30 - 20 - 8 - 40 = 462.
        int barX = (int) (popUpX[0] + (bar.getWidth() * 0.5f - width * 0.5f));

        int halfThumbHeigt = (int) bar.getHalfThumbHeight();
        int barY = (int) (popUpX[1] + bar.getHeight() * 0.5f - halfThumbHeigt - context.getResources().getDimension(
                DimenRes.slider_selector_tooltip_height_above_slider_thumb) - height);

        // A popup that is already showing is moved rather than shown again; -1 keeps its current
        // height, and true forces the update.
        if (!tooltipPopup.isShowing()) {
            tooltipPopup.showAtLocation(bar, Gravity.NO_GRAVITY, barX, barY);
        } else {
            tooltipPopup.update(barX, barY, width, -1, true);
        }
    }

    /**
     * Labels a collapsed pair of thumbs. At the start, include reads below and exclude reads at
     * least; at the end, include reads above and exclude reads at most. Only normalizedMin is
     * checked, so callers must already know the thumbs have collapsed.
     */
    private String prefixedLabel(String label) {
        String prefixSymbol = "";
        if (normalizedMin == 0.0) {
            if (selectorDef.isInclude()) {
                prefixSymbol = "< ";
            } else {
                prefixSymbol = "" + '\u2265';
            }
        } else {
            if (selectorDef.isInclude()) {
                prefixSymbol = "> ";
            } else {
                prefixSymbol = "" + '\u2264';
            }
        }
        return prefixSymbol + label;
    }

    /**
     * Loads the stored selection into the bar. The thumbs reset to 0 and 1 first, so a missing
     * range or an unknown mode leaves the full span. One stored value moves the upper thumb when
     * only an upper limit applies, the lower thumb when only a lower limit applies, and both
     * thumbs otherwise. Two values set the lower thumb, then the upper.
     */
    void applyRangesToSeekBar(View view) {
        double[] ranges = toDoubleArray(getRangesForMetricSelector());
        // The default max and min value.
        rangeSeekBar.setNormalizedMinValue(0.0);
        rangeSeekBar.setNormalizedMaxValue(1.0);

        if (ranges == null || ranges.length == 0) {
            normalizedMin = rangeSeekBar.getNormalizedMinValue();
            normalizedMax = rangeSeekBar.getNormalizedMaxValue();
            refreshCurrentValue();
            return;
        }

        int rangeCount = ranges.length;
        // The category comes from the model's stored function code and decides which thumb a
        // single stored value moves.
        int functionCodeCategory = functionCodeCategory(functionType, reportModel.getWhichFunction());
        switch (functionType) {
            case 1:
                double span = upperBound - lowerBound;
                // A slider holding one value keeps its whole span selected, as the bar's own value setters do.
                if (span == 0) break;
                if (rangeCount == 1) {
                    if (functionCodeCategory == 1) {
                        // Value mode uses (stored - lower) / span, so 35 with bounds 10 to 110
                        // gives 0.25.
                        rangeSeekBar.setNormalizedMaxValue((ranges[0] - lowerBound) / span);
                    } else if (functionCodeCategory == 2) {
                        rangeSeekBar.setNormalizedMinValue((ranges[0] - lowerBound) / span);
                    } else {
                        rangeSeekBar.setNormalizedMinValue((ranges[0] - lowerBound) / span);
                        rangeSeekBar.setNormalizedMaxValue((ranges[0] - lowerBound) / span);
                    }
                } else {
                    rangeSeekBar.setNormalizedMinValue((ranges[0] - lowerBound) / span);
                    rangeSeekBar.setNormalizedMaxValue((ranges[1] - lowerBound) / span);
                }
                break;
            case 2:
                if (rangeCount == 1) {
                    if (functionCodeCategory == 1) {
                        // Rank mode uses (rank - 1) / count, so rank 4 of 10 gives 0.3, which
                        // rankFromValue turns back into 4.
                        rangeSeekBar.setNormalizedMaxValue((ranges[0] - 1) * 1.0 / (reportModel.getCount()));
                    } else if (functionCodeCategory == 2) {
                        rangeSeekBar.setNormalizedMinValue((ranges[0] - 1) * 1.0 / (reportModel.getCount()));
                    } else {
                        rangeSeekBar.setNormalizedMinValue((ranges[0] - 1) * 1.0 / (reportModel.getCount()));
                        rangeSeekBar.setNormalizedMaxValue((ranges[0] - 1) * 1.0 / (reportModel.getCount()));
                    }
                } else {
                    rangeSeekBar.setNormalizedMinValue((ranges[0] - 1) * 1.0 / (reportModel.getCount()));
                    rangeSeekBar.setNormalizedMaxValue((ranges[1] - 1) * 1.0 / (reportModel.getCount()));
                }
                break;
            case 3:
                if (rangeCount == 1) {
                    if (functionCodeCategory == 1) {
                        // Percent mode stores whole percentages, so 25 becomes 0.25.
                        rangeSeekBar.setNormalizedMaxValue(ranges[0] * 1.0 / 100);
                    } else if (functionCodeCategory == 2) {
                        rangeSeekBar.setNormalizedMinValue(ranges[0] * 1.0 / 100);
                    } else {
                        rangeSeekBar.setNormalizedMinValue(ranges[0] * 1.0 / 100);
                        rangeSeekBar.setNormalizedMaxValue(ranges[0] * 1.0 / 100);
                    }
                } else {
                    rangeSeekBar.setNormalizedMinValue(ranges[0] * 1.0 / 100);
                    rangeSeekBar.setNormalizedMaxValue(ranges[1] * 1.0 / 100);
                }
                break;
            default:
                break;
        }
        // Read back from the bar rather than taken from the computed numbers, so the copy matches
        // whatever the bar holds.
        normalizedMin = rangeSeekBar.getNormalizedMinValue();
        normalizedMax = rangeSeekBar.getNormalizedMaxValue();
        refreshCurrentValue();
    }

    /**
     * Reads the tapped view's tag. The colours and selectorDef's setDismissed flag change on every
     * tap of a known tag. The checks, the bar's include flag and the pending change change only
     * when the choice differs from the bar's. The popup is dismissed in every case, including a
     * missing tag.
     */
    public void onIncludeExcludeClick(View v) {
        boolean changed = false;
        String value = (String) v.getTag();
        if (value != null) {
            if (value.equals("include")) {
                includeOption.setTextColor(selectedBackgroundColor);
                excludeOption.setTextColor(Color.BLACK);
                selectorDef.setDismissed(true);
                if (!rangeSeekBar.isInclude()) {
                    includeOption.setChecked(true);
                    excludeOption.setChecked(false);
                    rangeSeekBar.setInclude(true);
                    hasPendingChange = true;
                    changed = true;
                }

            } else if (value.equals("exclude")) {
                includeOption.setTextColor(Color.BLACK);
                excludeOption.setTextColor(selectedBackgroundColor);
                selectorDef.setDismissed(false);
                if (rangeSeekBar.isInclude()) {
                    includeOption.setChecked(false);
                    excludeOption.setChecked(true);
                    rangeSeekBar.setInclude(false);
                    hasPendingChange = true;
                    changed = true;
                }
            }
            // Update the components of range seek bar.
            if (changed) {
                // Notifies the bar's listener with thumb type 1 and the update flag; if that
                // reaches onRangeChanged, the pending flag lets a submission happen without any
                // thumb moving.
                rangeSeekBar.notifyListener(1, true);
            }
        }
        includeExcludePopup.dismiss();
    }

    /**
     * Positions are read from the bar itself, and the label is rebuilt before either the tooltip
     * or the command uses minText and maxText.
     */
    private void onRangeChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue, int checkThumbType, boolean isUpdate) {
        normalizedMin = bar.getNormalizedMinValue();
        normalizedMax = bar.getNormalizedMaxValue();

        refreshCurrentValue();

        // Constantly show the tooltip when the user is dragging the thumb.
        if (!isUpdate) {
            // The normalized positions are passed as minValue and maxValue, which showTooltip
            // compares with 0 and 1.
            showTooltip(bar, 0, normalizedMin, normalizedMax, checkThumbType, true);
            if (bar.getDismissPopUpWindowFlag()) {
                dismissTooltip();
            }
        } else if (isUpdate) {
            // On release the tooltip closes, and a command is sent only when hasPendingChange
            // reports one, a call that also clears the include or exclude flag.
            dismissTooltip();

            if (hasPendingChange()) {
                // Update report model with new values
                String value = "";
                value += functionType;
                value += ";";
                value += getFunction();
                value += ";";
                String minValueText = "";
                String maxValueText = "";
                //if both thumbs sit at the same end, send the whole bounds
                if (isFullRange()) {
                    // In value mode the bounds are widened by one and sent as raw doubles, so
                    // bounds 10 and 110 go out as 9.0 and 111.0.
                    minValueText = formatValue(lowerBound);
                    maxValueText = formatValue(upperBound);
                    if (functionType == 1) {
                        minValueText = (lowerBound - 1) + "";
                        maxValueText = (upperBound + 1) + "";
                    }
                } else {
                    minValueText = minText;
                    maxValueText = maxText;
                    if (functionType == 1) {
                        // Value mode sends the raw double instead of the formatted text, keeping
                        // full precision and ignoring the format mask; rank and percent modes send
                        // label text such as 4 or 25%.
                        double minValue1 = normalizedMin * (upperBound - lowerBound) + lowerBound;
                        double maxValue1 = normalizedMax * (upperBound - lowerBound) + lowerBound;
                        minValueText = minValue1 + "";
                        maxValueText = maxValue1 + "";
                    }
                }
                value += minValueText;
                value += "\u001e";
                value += maxValueText;
                showInfoWindow(checkThumbType, value);
            }
        }
    }

    // Returns 1 when only an upper limit is set, 2 when only a lower limit is set,
    // 3 when both limits are set and 0 otherwise.
    private int functionCodeCategory(int functionType, int functionCode) {

        // Rank and percent modes share code tables, picked by whether the condition type is a
        // highest mode (1 or 3) or a lowest one (2 or 4). Unknown codes give 0, which
        // applyRangesToSeekBar handles like both limits.
        int functionCodeCategory = 0;
        switch (functionType) {
            case 1:
                switch (functionCode) {
                    case 9:
                    case 11:
                        functionCodeCategory = 1;
                        break;
                    case 8:
                    case 10:
                        functionCodeCategory = 2;
                        break;
                    case 6:
                    case 7:
                        functionCodeCategory = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 3:
                int qualifyType = reportModel.getMetricConditionType();
                if (qualifyType == 1 || qualifyType == 3) {
                    switch (functionCode) {
                        case 1:
                        case 20:
                            functionCodeCategory = 1;
                            break;
                        case 4:
                        case 18:
                            functionCodeCategory = 2;
                            break;
                        case 15:
                        case 16:
                            functionCodeCategory = 3;
                            break;
                        default:
                            break;
                    }
                } else if (qualifyType == 2 || qualifyType == 4) {
                    switch (functionCode) {
                        case 2:
                        case 19:
                            functionCodeCategory = 1;
                            break;
                        case 5:
                        case 17:
                            functionCodeCategory = 2;
                            break;
                        case 7:
                        case 8:
                            functionCodeCategory = 3;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        return functionCodeCategory;
    }

    /**
     * Returns null for a null or empty array, which applyRangesToSeekBar treats as no stored
     * range.
     */
    private double[] toDoubleArray(BigDecimal[] bigDecimal) {
        double[] ranges = null;
        if (bigDecimal != null && bigDecimal.length != 0) {
            ranges = new double[bigDecimal.length];
            for (int i = 0; i < bigDecimal.length; i++) {
                ranges[i] = bigDecimal[i].doubleValue();
            }
        }

        return ranges;
    }

    /**
     * Builds anchor options only when usePopupAnchor is set; otherwise options stay null. The
     * anchor rectangle centres on the relevant handle: the centre image for type 0, the lower
     * thumb for 1 and the upper thumb for 2. Nothing is submitted when the manipulation delegate
     * is null.
     */
    private void showInfoWindow(int checkThumbType, String commandValue) {
        HashMap<String, Object> options = null;
        if (usePopupAnchor) {
            options = new HashMap<String, Object>();
            int indentSizeX = 0, indentSizeY = 0;
            int centerImageWidth = (int) rangeSeekBar.getHalfThumbWidth();
            int centerImageHeigt = (int) rangeSeekBar.getHalfThumbHeight();

            options.put("POPUP_ANCHOR_VIEW", rangeSeekBar);
            int px = 0, py = 0;
            // A horizontal selector places the handle along x with y at the bar's middle;
            // otherwise the handle goes along y with x at the middle, and the half sizes are
            // swapped to match.
            boolean isTopPlacement = this.selectorDef.isHorizontal();
            switch (checkThumbType) {
                case 0:
                    if (isTopPlacement) {
                        indentSizeX = (int) rangeSeekBar.normalizedToPixel(rangeSeekBar.getNormalizedCenterImageValue());
                        centerImageWidth = (int) rangeSeekBar.getHalfCenterImageWidth();
                        centerImageHeigt = (int) rangeSeekBar.gethalfCenterImageHeight();
                    } else {
                        indentSizeY = (int) rangeSeekBar.normalizedToPixel(rangeSeekBar.getNormalizedCenterImageValue());
                        centerImageWidth = (int) rangeSeekBar.gethalfCenterImageHeight();
                        centerImageHeigt = (int) rangeSeekBar.getHalfCenterImageWidth();
                    }
                    break;
                case 1:
                    if (isTopPlacement) {
                        indentSizeX = (int) rangeSeekBar.normalizedToPixel(rangeSeekBar.getNormalizedMinValue());
                    } else {
                        indentSizeY = (int) rangeSeekBar.normalizedToPixel(rangeSeekBar.getNormalizedMinValue());
                    }
                    break;
                case 2:
                    if (isTopPlacement) {
                        indentSizeX = (int) rangeSeekBar.normalizedToPixel(rangeSeekBar.getNormalizedMaxValue());
                    } else {
                        indentSizeY = (int) rangeSeekBar.normalizedToPixel(rangeSeekBar.getNormalizedMaxValue());
                    }
                    break;
            }
            // With a horizontal bar 60 high, a thumb at pixel 300 and half sizes of 15 by 20, px
            // is 285, py is 10 and the rectangle runs from (285, 10) to (315, 50).
            if (isTopPlacement) {
                px = indentSizeX;
                py = (int) (rangeSeekBar.getHeight() * 0.5f);
            } else {
                px = (int) (rangeSeekBar.getWidth() * 0.5f);
                py = indentSizeY;
                // Type 0 already read the centre image's sizes swapped, so only the thumb types
                // are swapped here.
                if (checkThumbType != 0) {
                    int temp = centerImageWidth;
                    centerImageWidth = centerImageHeigt;
                    centerImageHeigt = temp;
                }
            }

            px -= centerImageWidth;
            py -= centerImageHeigt;
            Rect rect = new Rect(px, py, px + centerImageWidth * 2, py + centerImageHeigt * 2);
            options.put("POPUP_ANCHOR_RECT", rect);
            ArrayList<InfoWindow.WindowPlacement> preferredPlacements = new ArrayList<InfoWindow.WindowPlacement>();
            // The preferred side follows the orientation: above for horizontal, to the right
            // otherwise.
            if (selectorDef.isHorizontal()) {
                preferredPlacements.add(InfoWindow.WindowPlacement.EnumRWInfoWindowPlacementTop);
            } else {
                preferredPlacements.add(InfoWindow.WindowPlacement.EnumRWInfoWindowPlacementRight);
            }
            options.put("POPUP_PREFERRED_PLACEMENTS", preferredPlacements);
        }
        Commander.ResultListener resultListener = this.manipulationDelegate;
        if (resultListener != null) {
            resultListener.submitSelection(reportModel, commandValue, options);
        }
    }

    /**
     * The tolerance is 10 to the power of minus precision, where precision is decimalDigits, or 2
     * in percent modes. With 2 digits, 3.004 and 3.0 match; with 0 digits, any values less than 1
     * apart match.
     */
    private boolean isSameValue(double a, double b) {
        int precision = decimalDigits;
        if (valueType == SliderMode.RANK_PERCENT_HIGHEST || valueType == SliderMode.RANK_PERCENT_LOWEST)
            precision = 2;
        double p = 1;
        for (int i = 0; i < precision; i++) {
            p /= 10;
        }
        return (a == b) || Math.abs(a - b) < p;
    }

    /**
     * Depends on valueType from loadRangeConfig, and NaN gives an empty string. Rank modes
     * truncate to an int. Value mode applies the mask with decimalDigits as the fraction limit.
     * Percent modes multiply by 100 in the default locale, capped at three integer digits and
     * rounded down, so 0.259 gives 25% and 1.0 gives 100%.
     */
    private String formatValue(double v) {
        String valuString = "";
        if (!Double.isNaN(v)) {
            switch (valueType) {
                case RANK_HIGHEST:
                case RANK_LOWEST:
                    valuString = (int) (v) + "";
                    break;
                case VALUE:
                    String formatString = valueFormat;
                    // A mask containing $ has its double quotes removed before DecimalFormat
                    // parses it.
                    if (formatString != null && formatString.contains("$")) {
                        formatString = formatString.replace("\"", "");
                    }
                    DecimalFormat decimalFormat = new DecimalFormat(formatString);
                    decimalFormat.setMaximumFractionDigits(decimalDigits);
                    valuString = decimalFormat.format(v);
                    break;
                case RANK_PERCENT_HIGHEST:
                case RANK_PERCENT_LOWEST:
                    NumberFormat percentFormat = NumberFormat.getPercentInstance();
                    percentFormat.setMaximumIntegerDigits(3);
                    percentFormat.setMaximumFractionDigits(decimalDigits);
                    percentFormat.setRoundingMode(RoundingMode.DOWN);
                    valuString = percentFormat.format(v);
            }
        }
        return valuString;
    }

    /**
     * Declaration order must match condition types 0 to 4, because loadRangeConfig picks the mode
     * by index.
     */
    enum SliderMode {VALUE, RANK_HIGHEST, RANK_LOWEST, RANK_PERCENT_HIGHEST, RANK_PERCENT_LOWEST}

    /**
     * Rebuilds from the model after the base class applies the options: config first, then the
     * bar's range and include flag, the labels and finally the thumb positions. Needs
     * createContentView to have run, since it uses rangeSeekBar and the label views.
     */
    @Override
    public void resetOptions(HashMap<String, Object> options) {
        super.resetOptions(options);
        loadRangeConfig();
        rangeSeekBar.setRange(Double.valueOf(lowerBound), Double.valueOf(upperBound));
        rangeSeekBar.setInclude(selectorDef.isInclude());
        updateValueLabels();
        applyRangesToSeekBar(rangeSeekBar);
    }

    /**
     * Draws a small filled triangle, 12 by 20 dp, with its point at the left middle and a flat
     * vertical side at the right.
     */
    public static class AnchorTipView extends View {
        private float tipWidth = StyleUtils.dpToPxValue(12, (Context) null);
        private float tipHeight = StyleUtils.dpToPxValue(20, (Context) null);
        /**
         * ARGB colour copied into the paint by initPaint; changing this field afterwards has no
         * effect, while setTipColor changes the paint itself.
         */
        public int tipColor = 0x80CCCCCC;

        private Path tipPath;
        private Paint tipPaint;

        public AnchorTipView(Context context) {
            super(context);
            initPaint();
        }


        public AnchorTipView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initPaint();
        }

        public AnchorTipView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initPaint();
        }

        /**
         * Coordinates are converted from dp with the view's context, so the path is built from the
         * constructors only after super has set that context.
         */
        private void buildPath() {
            tipPath = new Path();
            tipPath.moveTo(0, StyleUtils.dpToPxValue(10, this.getContext()));
            tipPath.lineTo(StyleUtils.dpToPxValue(12, this.getContext()), 0);
            tipPath.lineTo(StyleUtils.dpToPxValue(12, this.getContext()), StyleUtils.dpToPxValue(20, this.getContext()));
            tipPath.close();

        }

        /**
         * Builds the path before the paint; both must exist before the first onDraw.
         */
        private void initPaint() {
            buildPath();
            tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tipPaint.setColor(tipColor);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(tipPath, tipPaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's specs and always requests 12 by 20 dp, matching the path.
            setMeasuredDimension((int) StyleUtils.dpToPxValue(12, this.getContext()), (int) StyleUtils.dpToPxValue(20, this.getContext()));
        }

        /**
         * Changes the paint only; the new colour appears on the next draw.
         */
        public void setTipColor(int color) {
            tipPaint.setColor(color);
        }
    }

}
