/*
 * Mutable holder for one GraphTooltipViewer, which starts empty as null.
 */
package com.ralrerix.android.ui.view;

public class ItemHolder
{
    public GraphTooltipViewer item;
    public ItemHolder()
    {
        item = null;
    }
}
