/*
 * Shows a list row whose header holds a two-thumb range slider over item positions 0 to count - 1,
 * with the text of the first and last items as end labels. Moving the slider rewrites the
 * controller's item list to the chosen span, notifies the selection listener and redraws the
 * header, whose summary then lists those items or the ALL text. The slider is built lazily on
 * refresh once the controller has items. The row reports itself as neither editable nor
 * single-valued.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.ItemList;
import com.ralrerix.android.ui.view.RangeSeekBar;

import java.util.ArrayList;
import java.util.List;

public class RangeSliderItemView extends AttributeElementItemView
{
    private RangeSeekBar<Integer> rangeSeekBar;
    private ItemList.ItemListener<?> onSelectionChangeListener;
    private View multiSliderLayout;

    public RangeSliderItemView(Context context)
    {
        super(context);
    }

    /**
     * Runs from the base constructor, before this class's constructor body. multiSliderLayout has
     * no initializer, so the view stored here is kept, and later calls return the same view.
     */
    @Override
    protected View inflateHeaderView()
    {
        if (multiSliderLayout == null)
        {
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            multiSliderLayout = inflater.inflate(LayoutRes.dynamic_list_item_multi_slider, this, false);
        }
        return multiSliderLayout;
    }

    @Override
    public void refresh()
    {
        // Header first, then the slider; the indexOfChild check stops the slider from being added
        // again on each refresh.
        super.refresh();

        RangeSeekBar<Integer> slider = getRangeSeekBar();
        if (slider != null)
        {
            FrameLayout seekBarContainer = (FrameLayout)findViewById(ViewIds.dynamic_list_item_slider_container);
            if (seekBarContainer != null && seekBarContainer.indexOfChild(slider) < 0)
            {
                seekBarContainer.addView(slider);
            }

            TextView minValueTextView = (TextView)findViewById(ViewIds.dynamic_list_item_range_min);
            minValueTextView.setText(getMinString());

            TextView maxValueTextView = (TextView)findViewById(ViewIds.dynamic_list_item_range_max);
            maxValueTextView.setText(getMaxString());
        }
    }

    /**
     * Both labels index the controller directly. They are read only from refresh after the slider
     * exists, which needs at least one item, so getItemCount() - 1 is never negative there.
     */
    protected String getMaxString()
    {
        ItemList itemList = getDataItem().getController();
        return itemList.formatItem(itemList.getItem(itemList.getItemCount() - 1), getContext());
    }

    protected String getMinString()
    {
        ItemList itemList = getDataItem().getController();
        return itemList.formatItem(itemList.getItem(0), getContext());
    }

    public ItemList.ItemListener<?> getOnSelectionChangeListener()
    {
        return onSelectionChangeListener;
    }

    /**
     * Returns null while the controller has no items and tries again on each call; once built, the
     * slider is kept.
     */
    protected RangeSeekBar<Integer> getRangeSeekBar()
    {
        if (rangeSeekBar == null)
        {
            ItemList items = getDataItem().getController();

            if (items.getItemCount() > 0)
            {
                rangeSeekBar = new RangeSeekBar<Integer>(0, items.getItemCount() - 1, getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Top and bottom margins of 8 and 4 dp are converted to pixels for the current
                // display density.
                params.setMargins(0,
                        (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()),
                        0,
                        (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
                rangeSeekBar.setLayoutParams(params);
                rangeSeekBar.setNotifyWhileDragging(true);

                rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>()
                {
                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue, int index, boolean isMax)
                    {
                        // The list from getItems is cleared and refilled in place with the item at
                        // each index from min to max inclusive; min 2 and max 4 give items 2, 3
                        // and 4.
                        List<Object> itemList = items.getItems();
                        itemList.clear();

                        for (int h = minValue; h <= maxValue; h++)
                        {
                            itemList.add(items.getItem(h));
                        }

                        if (onSelectionChangeListener != null)
                        {
                            // Notify with a faux ItemList event.
                            onSelectionChangeListener.onItemChosen(null, 0, false);
                        }

                        // Redrawing the header rebuilds the summary from the new selection.
                        updateHeader();
                    }
                });
            }
        }
        return rangeSeekBar;
    }

    @Override
    protected List<String> getSummaryString()
    {
        // An empty selection shows the ALL string as the only summary entry instead of hiding the
        // summary.
        List<String> summaryTextList = super.getSummaryString();
        if (summaryTextList == null || summaryTextList.size() == 0)
        {
            if (summaryTextList == null)
            {
                summaryTextList = new ArrayList<String>();
            }

            String allString = getResources().getString(StringResourceIds.ALL);
            summaryTextList.add(allString);
        }
        return summaryTextList;
    }

    public void setOnSelectionChangeListener(ItemList.ItemListener<?> onSelectionChangeListener)
    {
        this.onSelectionChangeListener = onSelectionChangeListener;
    }

    @Override
    public boolean isSingleValue()
    {
        return false;
    }

    @Override
    public boolean isEditable()
    {
        return false;
    }
}
