package com.ralrerix.android.document.model;

import com.ralrerix.android.filter.model.BaseNode;

/**
 * A node shown by a widget (such as a map), carrying the widget's properties as a JSON string map.
 */
public interface WidgetNode extends BaseNode {
    String getWidgetProperties();
}
