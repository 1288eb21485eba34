package com.ralrerix.android.document;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralrerix.android.filter.model.ValueNode;

/**
 * Maps the cell fields onto the ValueNode getters. getLinkURL returns the link URL,
 * getCfCategory the "tid" value, and isEmbeddedImage the embedded-image flag. isNull is true only
 * when "mdf" is 1.
 */
class CellValue extends BaseNode implements ValueNode {
	
	private String formatString;
	private String value;
	private String rawValue;
	private String cfCategory;
	private boolean invisible;
	private String linkURL;
	private int modified;
	private JSONArray mDataset;
	private Boolean isEmbeddedImage;
	
	@Override
	public String getLinkURL() { return linkURL; }
	@Override
	public JSONArray getDataset() {
		return mDataset;
	}
	
	@Override
	public boolean isEmbeddedImage() { return isEmbeddedImage; }
	
	@Override
	void parseNodeJson(JSONObject def) {
		super.parseNodeJson(def);
		value = def.optString("v");
		linkURL = def.optString("url");
		// Only "tid" falls back to null. The other strings fall back to empty.
		cfCategory = def.optString("tid", null);
		rawValue = def.optString("rv");
		formatString = def.optString("formatString");
		modified = def.optInt("mdf");
		mDataset = def.optJSONArray("vls");
		isEmbeddedImage = def.optBoolean("isEmbeddedImage", false);
	}

	@Override
	public String getFormatString() {
		return formatString;
	}

	@Override
	public String getRawValue() {
		return rawValue;
	}

	@Override
	public String getValue() {
		return value;
	}
	
	@Override
	public String getCfCategory() {
		return cfCategory;
	}	
	@Override
	public boolean isNull() {
		return (modified == 1);
	}

}
