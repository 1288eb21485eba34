/*
 * Shows an attribute-element row, using its own header layout and building the summary from the
 * controller's current items, each turned into text by ItemList.formatItem, while the title, error
 * line and header sizing stay with DynamicListItemView.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import android.content.Context;

import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.ui.controller.ItemList;

import java.util.ArrayList;
import java.util.List;

public class AttributeElementItemView extends DynamicListItemView
{
    public AttributeElementItemView(Context a_context)
    {
        super(a_context);
    }

    @Override
    protected void updateHeader()
    {
        super.updateHeader();
    }

    @Override
    protected int getHeaderLayoutResource()
    {
        return  LayoutRes.dynamic_list_item_attribute_element;
    }

    @Override
    protected List<String> getSummaryString()
    {
        ItemList itemList = getDataItem().getController();
        List<?> items = itemList.getItems();
        if (items != null && items.size() != 0)
        {
            // Only the first 50 items are summarized.
            int itemCount = items.size() > 50 ? 50 : items.size();

            List<String> summaryStringList = new ArrayList<String>();
            for (int i = 0; i < itemCount; i++)
            {
                summaryStringList.add(itemList.formatItem(items.get(i), getContext()));
            }
            return summaryStringList;
        }
        // A null list or one with no items returns null, which makes setSummaryView hide the
        // summary; RangeSliderItemView puts its ALL text in its place.
        return null;
    }
}
