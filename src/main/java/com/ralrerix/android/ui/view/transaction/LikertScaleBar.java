/*
 * Shows a horizontal row of equal-width items, each inflated from one layout holding a label and
 * an icon-font radio mark. setOptions rebuilds the row and checks the item whose label matches the
 * numeric part of the given value. A tap on an item goes through its tag to selectIndex, which
 * swaps the radio icons and reports the option's first string to the listener. That report is held
 * back until the first pick that moves away from the initially checked item. scaleContent later
 * resizes the labels and radios by a ratio, keeping a fallback radio size for items that are not
 * laid out yet.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.R;

import java.util.ArrayList;

public class LikertScaleBar extends LinearLayout {

    private int radioCnt;
    /**
     * Position of the option that matched selectedValue in setOptions, or -1 when none matched.
     */
    private int initialIdx;
    /**
     * False from setOptions until the first change away from the initial item; after that, every
     * change notifies.
     */
    private boolean notified;
    /**
     * Fallback radio size in pixels: measured from the first item in setOptions and multiplied on
     * each scaleContent call.
     */
    private int radioWidth;
    private int radioHeight;
    /**
     * -1 means no item is checked; otherwise this is the child index whose radio shows the filled
     * icon.
     */
    private int checkedIndex = -1;
    /**
     * Label text size in pixels, applied with COMPLEX_UNIT_PX.
     */
    public float labelSize;

    private ArrayList<Pair<String, String>> options;

    public interface OnCheckChangedListener {
        void onCheckChanged(String s);
    }

    /**
     * Called without a null check in selectIndex, so it must be set before the user can tap an
     * item.
     */
    public OnCheckChangedListener checkChangedListener;

    public int getRadioCnt() {
        return radioCnt;
    }

    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        checkChangedListener = listener;
    }

    public static LikertScaleBar create(Context context) {
        return (LikertScaleBar) LayoutInflater.from(context).inflate(R.layout.likert_scale_bar, null);
    }

    public LikertScaleBar(Context context) {
        super(context, null);
    }

    public LikertScaleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Does nothing but invalidate when index is already checked. Otherwise it empties the old
     * radio (if any), fills the new one and records index as checked. Example: initial item 2, a
     * tap on 3 notifies and sets notified; a later tap back on 2 notifies as well.
     */
    private void selectIndex(int index) {
        if (index != checkedIndex) {
            if (checkedIndex != -1) {
                LinearLayout oldView = (LinearLayout) getChildAt(checkedIndex);
                TextView radio = (TextView) oldView.findViewById(R.id.radioImage);
                radio.setText(R.string.icon_check_circle_empty);
                radio.setTextColor(getResources().getColor(R.color.color_secondary_dark));
            }
            LinearLayout newView = (LinearLayout) getChildAt(index);
            TextView radio = (TextView) newView.findViewById(R.id.radioImage);
            radio.setText(R.string.icon_radio_button);
            radio.setTextColor(getResources().getColor(R.color.color_primary_theme));

            // The listener receives the option's first string, which is also the label text.
            String newSelectedValue = options.get(index).first;
            if (notified) {
                checkChangedListener.onCheckChanged(newSelectedValue);
            } else if (!notified && index != initialIdx) {
                notified = true;
                checkChangedListener.onCheckChanged(newSelectedValue);
            }

            checkedIndex = index;
        }
        invalidate();
    }

    /**
     * Rebuilds every item and resets notified. Nothing is checked, and every pick notifies, when
     * no option matches selectedValue, which must be non-null.
     */
    public void setOptions(ArrayList<Pair<String, String>> options, String selectedValue, float labelSize) {
        removeAllViews();

        radioCnt = options.size();
        notified = false;
        initialIdx = -1;
        checkedIndex = -1;
        this.options = options;
        this.labelSize = labelSize;
        for (int i = 0; i < radioCnt; i++) {
            String curName = options.get(i).first;

            LinearLayout curView = createItemView();
            TextView text = (TextView) curView.findViewById(R.id.textLabel);
            TextView radio = (TextView) curView.findViewById(R.id.radioImage);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.labelSize);
            text.setText(curName);
            // The click listener reads this tag back as the item's index, so it must remain the
            // Integer position.
            curView.setTag(i);

            // Width 0 with weight 1 splits the row's width equally among all items.
            LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            addView(curView, params);

            // Everything except digits, '.', ',' and '-' is removed from selectedValue before the
            // compare, so "4 pts" matches the label "4".
            if (curName.equals(selectedValue.replaceAll("[^0-9.,-]+",""))) {
                initialIdx = i;
                checkedIndex = i;
                radio.setText(R.string.icon_radio_button);
                radio.setTextColor(getResources().getColor(R.color.color_primary_theme));
            }

            curView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectIndex((Integer) view.getTag());
                }
            });

            // All items share one layout, so the first radio's size serves as the fallback in
            // scaleContent. The new item is not laid out yet, so its size is measured here.
            if (i == 0) {
                int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                radio.measure(unspecified, unspecified);
                radioWidth = radio.getMeasuredWidth();
                radioHeight = radio.getMeasuredHeight();
            }
        }
    }

    /**
     * Returns without change for ratio 1 or any negative ratio. Each radio is resized from its
     * laid-out size, or from the stored fallback when it has no size yet, so repeated calls
     * compound: width 40 scaled by 1.5 becomes 60.
     */
    public void scaleContent(float ratio, float newLabelSize) {
        if (ratio == 1 || ratio < 0) {
            return;
        }

        for (int i = 0; i < radioCnt; i++) {
            View curView = getChildAt(i);
            if (curView instanceof LinearLayout) {
                LinearLayout curItem = (LinearLayout)curView;
                TextView textLabel = (TextView)curItem.findViewById(R.id.textLabel);
                if (textLabel != null) {
                    textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, newLabelSize);
                }

                TextView radioBtn = (TextView)curItem.findViewById(R.id.radioImage);
                if (radioBtn != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) radioBtn.getLayoutParams();
                    // Fresh params are used when the radio has none; both of their sizes are
                    // replaced just below.
                    if (params == null) {
                        params = new LinearLayout.LayoutParams(1, 1);
                    }

                    int btnWidth = radioBtn.getWidth();
                    int btnHeight = radioBtn.getHeight();
                    if (btnWidth <= 0 || btnHeight <= 0) {
                        params.width = Math.round(radioWidth * ratio);
                        params.height = Math.round(radioHeight * ratio);
                    } else {
                        params.width = Math.round(btnWidth * ratio);
                        params.height = Math.round(btnHeight * ratio);
                    }

                    curItem.updateViewLayout(radioBtn, params);
                }
            }
        }

        // The fallback grows by ratio plus one before truncation: 40 * 1.5 + 1 truncates to 61.
        radioWidth = (int) (radioWidth * ratio + 1);
        radioHeight = (int) (radioHeight * ratio + 1);
        labelSize = newLabelSize;
    }

    /**
     * Inflated without a parent; setOptions supplies the item's LayoutParams when it adds the
     * item.
     */
    public LinearLayout createItemView() {
        return (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.likert_radio_view, null);
    }
}
