/*
 * Shows a choice list as a row of radio buttons, with two text lines under it naming the first and
 * last options. initViews runs from the superclass constructor, creates the scale bar and both
 * labels once, and then bindData fills them from a ChoiceListDelegate, which must be in place
 * before any measure pass. onMeasure first works out a content width wide enough for every radio
 * and the last option's text. It then rescales the children by the change in the delegate's scale
 * ratio and measures them. onLayout stacks the bar and labels inside a rectangle supplied by the
 * delegate, and radio checks are forwarded to the delegate as the selected value.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.R;

import java.util.ArrayList;

public class LikertScaleView extends BaseTransactionView implements LikertScaleBar.OnCheckChangedListener {

    private LikertScaleBar scaleBar;
    private TextView minLabel;
    private TextView maxLabel;

    /**
     * Set by bindData; it has no initializer, so the value assigned during the superclass
     * constructor survives.
     */
    private ChoiceListDelegate likertDelegate;

    private ArrayList<Pair<String, String>> options;
    /**
     * Rebuilt by computeContentBounds on every measure pass; its width is the exact width given to
     * the scale bar.
     */
    private Rect contentBounds;

    /**
     * Holds the ratio from the previous measure pass; it is 1 once construction finishes.
     */
    private float scaleRatio = 1;

    public LikertScaleView(Context context, TransactionElementDelegate delegate) {
        super(context, delegate);
    }

    @Override
    public void initViews() {

        if (scaleBar == null) {
            scaleBar = LikertScaleBar.create(getContext());
            scaleBar.setOnCheckChangedListener(this);

            // RelativeLayout rules are attached to the params, but this class's onLayout places
            // each child itself without reading them.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            addView(scaleBar, layoutParams);
            // The id is set here, before minLabel's params read it through getId for their BELOW
            // rule.
            scaleBar.setId(1);
        }

        if (minLabel == null) {
            minLabel = new TextView(getContext());

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, scaleBar.getId());
            addView(minLabel, layoutParams);

            minLabel.setId(2);
        }

        if (maxLabel == null) {
            maxLabel = new TextView(getContext());

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, minLabel.getId());
            addView(maxLabel, layoutParams);
        }

        bindData();
    }

    @Override
    public void onScaleChanged(float oldScale, float newScale) {

        // The labels are reset to the delegate's font size while the bar is scaled by the ratio;
        // the scaleRatio field is not updated here.
        float fontSize = likertDelegate.getFontSize();
        updateScale(oldScale, newScale, fontSize);
    }

    protected void computeContentBounds() {
        scaleRatio = getDelegate().getScaleRatio();
        Rect canvasRect = getDelegate().getBounds();

        int contentWidth;
        int contentHeight;

        Resources res = getContext().getResources();
        int itemPadding = res.getDimensionPixelOffset(R.dimen.likert_scale_bar_margin_between_radios);
        float fontSize = likertDelegate.getFontSize();

        Paint paint = new Paint();
        paint.setTextSize(fontSize);

        Drawable radioBg = res.getDrawable(R.drawable.mstr_selector_radiobutton_unselected);
        // Radio size is the unselected drawable's intrinsic width times the current scale; for
        // example, 40 px at 1.5 gives 60.
        int defaultRadioSize = Math.round(radioBg.getIntrinsicWidth() * scaleRatio);
        int longestTextWidth;

        if (options.size() >= 1) {
            // Only the last option's display text is measured; with no options, the text width
            // falls back to the radio size.
            longestTextWidth = (int) paint.measureText(options.get(options.size() - 1).first);
        } else {
            longestTextWidth = defaultRadioSize;
        }
        int gridItemWidth = defaultRadioSize > longestTextWidth ? defaultRadioSize : longestTextWidth;

        // Example: an item width of 60 with 5 radios and padding 10 gives 60*5 + 4*10 = 340, which
        // beats a 300 px canvas; a wider canvas wins instead, and the height always equals the
        // canvas height.
        int wrapContentWidth = gridItemWidth * scaleBar.getRadioCnt() + (scaleBar.getRadioCnt() - 1) * itemPadding;
        contentWidth = wrapContentWidth > canvasRect.width() ? wrapContentWidth : canvasRect.width();
        contentHeight = canvasRect.height();

        contentBounds = new Rect(0, 0, contentWidth, contentHeight);
    }

    protected void bindData() {
        likertDelegate = (ChoiceListDelegate) getDelegate();
        options = likertDelegate.getChoiceOptions();

        String selectedOption = likertDelegate.getDefaultValue();

        float fontSize = likertDelegate.getFontSize();

        scaleBar.setOptions(options, selectedOption, fontSize);

        int optionCount = options.size();
        if (optionCount >= 1) {
            // The first and last entries' first strings become the prefixes of the two lines; the
            // min line ends with getLabel and the max line with getDefaultKey.
            String leftEdge = options.get(0).first;
            String rightEdge = options.get(optionCount - 1).first;

            // Sizes are raw pixels, since the font size is applied with COMPLEX_UNIT_PX.
            minLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            maxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            minLabel.setText(leftEdge + ": " + likertDelegate.getLabel());
            maxLabel.setText(rightEdge + ": " + likertDelegate.getDefaultKey());

        }
    }

    /**
     * Both label rows use minLabel's height. The content size is clamped to the canvas and placed
     * with getBoundsAt, but children keep their measured widths even past the clamp.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Rect canvasBounds = getDelegate().getBounds();

        int scaleHeight = scaleBar.getMeasuredHeight();
        int minHeight = minLabel.getMeasuredHeight();

        int scaleWidth = scaleBar.getMeasuredWidth();
        int minWidth = minLabel.getMeasuredWidth();
        int maxWidth = maxLabel.getMeasuredWidth();

        int labelHeight = minHeight * 2;
        int totalContentHeight = scaleHeight + labelHeight;

        int hostWidth = canvasBounds.width();
        int hostHeight = canvasBounds.height();

        // Example: a bar 80 px high and label rows of 30 px give 140, which a canvas 100 px high
        // cuts to 100; a bar 340 px wide on a 300 px canvas gives 300.
        int contentWidth = scaleWidth < hostWidth ? scaleWidth : hostWidth;
        int contentHeight = totalContentHeight >= hostHeight ? hostHeight : totalContentHeight;

        // Children are offset from the left and top of the rectangle the delegate returns for this
        // size.
        Rect contentBounds = getDelegate().getBoundsAt(contentWidth, contentHeight);

        scaleBar.layout(contentBounds.left, contentBounds.top, contentBounds.left + scaleWidth,
                contentBounds.top + scaleHeight);
        minLabel.layout(contentBounds.left, contentBounds.top + scaleHeight, contentBounds.left + minWidth,
                contentBounds.top + scaleHeight + minHeight);
        maxLabel.layout(contentBounds.left, contentBounds.top + scaleHeight + minHeight, contentBounds.left + maxWidth,
                contentBounds.top + scaleHeight + labelHeight);

        if (scaleView != null) {
            scaleView.layout(0, 0, scaleView.getMeasuredWidth(), scaleView.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Rect canvasRect = getDelegate().getBounds();

        // The old ratio must be read before computeContentBounds overwrites the field with the
        // delegate's current ratio; the local below shadows the field with that new value.
        float oldRatio = scaleRatio;
        computeContentBounds();
        float scaleRatio = this.scaleRatio;
        float fontSize = likertDelegate.getFontSize();
        updateScale(oldRatio, scaleRatio, fontSize);

        final int boxWidthES = MeasureSpec.makeMeasureSpec(contentBounds.width(), MeasureSpec.EXACTLY);
        final int boxHeightUS = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The bar gets the exact computed content width, which can exceed the canvas; the labels
        // are only capped by the canvas size.
        scaleBar.measure(boxWidthES, boxHeightUS);

        final int boxWidthAS = MeasureSpec.makeMeasureSpec(canvasRect.width(), MeasureSpec.AT_MOST);
        final int boxHeightAS = MeasureSpec.makeMeasureSpec(canvasRect.height(), MeasureSpec.AT_MOST);
        minLabel.measure(boxWidthAS, boxHeightAS);
        maxLabel.measure(boxWidthAS, boxHeightAS);

        // When isDataDriven, the view wraps its content: the content width by the sum of the three
        // children's heights. Otherwise it takes the canvas size exactly.
        if (getDelegate().isDataDriven()) {
            setMeasuredDimension(contentBounds.width(),
                    scaleBar.getMeasuredHeight() + minLabel.getMeasuredHeight() + maxLabel.getMeasuredHeight());
        } else {
            setMeasuredDimension(canvasRect.width(), canvasRect.height());
        }

        // The overlay is forced to this view's own measured size.
        if (scaleView != null) {
            final int widthMS = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
            final int heightMS = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
            scaleView.measure(widthMS, heightMS);
        }
    }

    @Override
    public void onCheckChanged(String key) {
        // The key is passed as both arguments of onValueSelected.
        likertDelegate.onValueSelected(key, key);
    }

    private void updateScale(float oldScale, float newScale, float fontSize) {
        // Skipped when the old scale is 0 (no ratio), when the ratio is 1 (no change) or when it
        // is negative; for example, going from 1.0 to 2.0 scales the bar by 2.
        if (oldScale == 0) {
            return;
        }

        float ratio = newScale / oldScale;

        if (ratio == 1 || ratio < 0) {
            return;
        }

        // Label sizes are set to the absolute font size and are not multiplied by the ratio, while
        // the bar receives both the ratio and the font size.
        minLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        maxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        scaleBar.scaleContent(ratio, fontSize);

        if (scaleView != null) {
            scaleView.setScaleRatio(newScale);
        }
    }

}
