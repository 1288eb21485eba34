package com.ralrerix.android.document;

import com.ralrerix.android.filter.model.ItemInfo;

import org.json.JSONObject;

/**
 * Layout node that reads its container type from the "ht" key.
 */
public class ContainerModel extends ConditionalFormat implements ItemInfo {

	private int containerType;

	@Override
	public int getContainerType() {
		return containerType;
	}

	@Override
	void parseNodeJson(JSONObject json){
		super.parseNodeJson(json);
		// A missing "ht" gives 0; the value is exposed through getContainerType.
		containerType = json.optInt("ht");		
	}
}
