package com.ralrerix.android.document.model;

import com.ralrerix.android.filter.model.BaseNode;

import org.json.JSONObject;

/**
 * A node shown by a widget (such as a map), carrying the widget's properties as JSON.
 */
public interface WidgetNode extends BaseNode {
    JSONObject getWidgetProperties();
}
