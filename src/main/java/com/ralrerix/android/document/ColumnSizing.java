/*
 * Reads a node's sizing flags and limits from its JSON definition and returns them through
 * getters. parseNodeJson runs the parent parse first. It then reads "hideIfEmpty" from the top
 * level, reads the max sizes and grow and shrink flags from the nested "fmts" object, and copies
 * the "ck" object into a map of ints. The getters return whatever the last parse stored.
 */
package com.ralrerix.android.document;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.ralrerix.android.filter.model.FlaggedNode;

import org.json.JSONObject;

/**
 * Exposes the parsed sizing fields through the FlaggedNode getters. getMaxHeight returns max height and
 * getMaxWidth returns max width. Each boolean getter returns one of the hide, grow or shrink flags.
 */
class ColumnSizing extends NodeDefinition implements FlaggedNode {
	private static final long serialVersionUID = -329540052497289721L;
	private boolean hideIfEmpty;
	private int maxHeight;
	private int maxWidth;
	private boolean canGrow;
	private boolean canShrink;
	private boolean canGrowHorizontal;
	private boolean canShrinkHorizontal;
	/**
	 * Holds one entry per key of "ck", each with its int value.
	 */
	private Map<String, Integer> childDisplayOption;
	
	@Override
	public boolean canShrinkHorizontal() { return canShrinkHorizontal; }
	@Override
	public boolean canShrink() { return canShrink; }
	@Override
	public boolean canGrowHorizontal() { return canGrowHorizontal; }
	@Override
	public boolean canGrow() { return canGrow; }
	@Override
	public boolean isHideIfEmpty() { return hideIfEmpty; }
	@Override
	public int getMaxHeight() { return maxHeight; }
	@Override
	public int getMaxWidth() { return maxWidth; }

	@Override
	void parseNodeJson(JSONObject definition){
		super.parseNodeJson(definition);
		
		hideIfEmpty = definition.optBoolean("hideIfEmpty", false);
		JSONObject f = definition.optJSONObject("fmts");
		// When "fmts" is absent, an empty object is used instead, so each read below falls back to
		// its default: optString gives "" and optBoolean gives false.
		if(f==null){
			f = new JSONObject();
		}
		maxHeight = NodeFormat.parsePixels(f.optString("max-height"));
		maxWidth = NodeFormat.parsePixels(f.optString("max-width"));
		canGrow = f.optBoolean("canGrow");
		canShrink = f.optBoolean("canShrink");
		canGrowHorizontal = f.optBoolean("canGrowHorizontal");
		canShrinkHorizontal = f.optBoolean("canShrinkHorizontal");
		JSONObject json = definition.optJSONObject("ck");
		// The map is rebuilt on each parse, so keys from an earlier definition don't carry over. A
		// value that is not a number becomes 0 through optInt.
		childDisplayOption = new HashMap<String, Integer>();
		if(json!=null){			
			Iterator<String> itor = json.keys();
			while(itor.hasNext()){
				String key= itor.next();
				childDisplayOption.put(key, json.optInt(key));
			}
		}
	}

}
