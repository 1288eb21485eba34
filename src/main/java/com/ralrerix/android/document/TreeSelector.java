/*
 * Parses a tree selector node. It keeps the whole definition object, which toJson returns, and
 * reads the display state, tree type, title, "ck" context and an optional selector from "sc".
 */
package com.ralrerix.android.document;

import com.ralrerix.android.filter.model.JsonWidget;

import org.json.JSONObject;

class TreeSelector extends NodeDefinition implements JsonWidget {
	private int displayState;
	private int treeType;
	private String title;
	private String selectorKeyContext;
	private JSONObject definition;
	private ControlTargetInfo selectorParameter;
	
	@Override
	public JSONObject toJson() { return definition; }

	@Override
	void parseNodeJson(JSONObject definition) {
		super.parseNodeJson(definition);
		
		// Stores the same object that was passed in, so any later change to it shows up in toJson.
		this.definition = definition;
		
		displayState = definition.optInt("ds");
		treeType = definition.optInt("tt");
		title = definition.optString("ttl");
		selectorKeyContext = definition.optString("ck");
		JSONObject json = definition.optJSONObject("sc");
		// An empty "sc" object is treated like a missing one and leaves selectorParameter null.
		if (json != null && json.length() != 0) {
			selectorParameter = new ControlTargetInfo();
			selectorParameter.parseJson(json);
		} else
			selectorParameter = null;
	}
	
	@Override
	public String getTitle() { return title; }
}
