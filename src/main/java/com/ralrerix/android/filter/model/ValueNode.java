package com.ralrerix.android.filter.model;

import org.json.JSONArray;

/**
 * Exposes a node value in raw, display and default forms, or as a JSON array when multi-valued.
 */
public interface ValueNode extends BaseNode {
     boolean isNull();

     String getValue();

     String getDisplayValue();

     boolean isMultiValue();

     JSONArray getValues();

     String getDefaultValue();

     String getFormatString();

     String getRawValue();
}
