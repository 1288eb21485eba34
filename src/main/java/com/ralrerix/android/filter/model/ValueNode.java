/*
 * A base node holding one value in display and raw form, together with null, link, embedded-image,
 * format and dataset details.
 */
package com.ralrerix.android.filter.model;

import org.json.JSONArray;

public interface ValueNode extends BaseNode {
     boolean isNull();

     String getValue();

     String getLinkURL();

     boolean isEmbeddedImage();

     JSONArray getDataset();

     String getCfCategory();

     String getFormatString();

     String getRawValue();
}
