/*
 * Reads a control's settings from JSON in parseNodeJson and exposes them through getters, several
 * of which derive their value. A key missing from JSON falls back to the optX defaults: "" for
 * strings, 0 for ints and false for booleans. The exceptions are searchOnServer, which defaults to
 * true, and infowindowTarget, which stays null. Some fields depend on others: action types 4 and
 * 16 force subsequentAction to 4, type 16 also turns off confirmation, and style 9 is lowered to 6
 * when enableSearchBox is false.
 */
package com.ralrerix.android.document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import com.ralrerix.android.filter.model.MessageNode;

class ControlNode extends NodeDefinition implements MessageNode {

	private static final long serialVersionUID = -8610647718556303529L;
	private boolean showElementCount;
	private String name, displayText, controlKey, controlKeyContext, title;
	private int controlType, selectionStyle, selectionColor, actionType, controlStyle, widthMode, heightMode, itemWidthMode, subsequentAction;
	/**
	 * enableSearchBox starts true. While it stays true, both the style downgrade at parse time and
	 * isWarning remain inactive.
	 */
	private boolean isInclude, isMulti, isHorizontal, isDocked, showAll, enableSearchBox = true, originalTypeIsSearchBox = false;
	private List<String> targetKeys;
	private String infowindowTarget, attributeName;
	private ElementImpl currentSelection;
	private List<String> cgbs;

	private String message;
	private String resultSetId;
	private int resultSetType;
	private boolean needsConfirmation, searchOnServer;

	@Override
	public int getSubsequentAction() {
		return subsequentAction;
	}

	@Override
	public int getActionType() {
		return actionType;
	}

	@Override
	public String getControlKeyContext() {
		return controlKeyContext;
	}

	@Override
	public int getSelectionColor() {
		return selectionColor;
	}

	@Override
	public boolean isDismissed() {
		// Dismissed is derived only from control type 4. setDismissed does not change it.
		return controlType == 4;
	}

	@Override
	public boolean isMulti() {
		return isMulti;
	}

	@Override
	public boolean isShowAll() {
		return showAll;
	}

	@Override
	public List<String> getTargetKeys() {
		return targetKeys;
	}

	@Override
	public String getControlKey() {
		return controlKey;
	}

	@Override
	public boolean isHorizontal() {
		return isHorizontal;
	}

	@Override
	void parseNodeJson(final JSONObject ndJSON) {
		super.parseNodeJson(ndJSON);
		showElementCount = ndJSON.optBoolean("sec");
		name = ndJSON.optString("n");
		title = ndJSON.optString("ttl");
		displayText = ndJSON.optString("dpTxt");

		controlKey = ndJSON.optString("ckey");
		controlKeyContext = ndJSON.optString("ck");
		controlType = ndJSON.optInt("ct");
		controlStyle = ndJSON.optInt("style");
		// A null default, with "" folded to null below, so getInfowindowTarget returns null whether the key
		// is missing or empty.
		infowindowTarget = ndJSON.optString("infowindowTarget", null);

		if (infowindowTarget != null && infowindowTarget.isEmpty()) {
			infowindowTarget = null;
		}

		attributeName = ndJSON.optString("attributeName");

		// Records whether the parsed control type was 9, for isWarning to read.
		if(controlType == 9){
			originalTypeIsSearchBox = true;
		}
		else{
			originalTypeIsSearchBox = false;
		}
		// Style 9 becomes 6 only when enableSearchBox is false. Otherwise the parsed style is
		// kept.
		if(controlStyle == 9 && !enableSearchBox) {
			controlStyle = 6;
		}
		String targets = ndJSON.optString("tks");
		if (targets != null) {
			targetKeys = Arrays.asList(targets.split("\u001e"));
		}

		widthMode = ndJSON.optInt("wm");
		heightMode = ndJSON.optInt("hm");
		itemWidthMode = ndJSON.optInt("iwm");
		selectionStyle = ndJSON.optInt("sstyle");
		selectionColor = ndJSON.optInt("ssc");
		isInclude = ndJSON.optBoolean("include");
		isDocked = ndJSON.optBoolean("dk");

		JSONObject cgbJSON = ndJSON.optJSONObject("cgb");
		// Rebuilt on every parse. Since this is an if and not a loop, only the value of the first
		// key the iterator returns is kept.
		cgbs = new ArrayList<String>();;
		if (cgbJSON != null) {
			Iterator<String> iter = cgbJSON.keys();
			if (iter.hasNext()) {
				cgbs.add(cgbJSON.optString(iter.next()));
			}
		}

		isHorizontal = ndJSON.optBoolean("horiz");
		isMulti = ndJSON.optBoolean("multi");
		showAll = ndJSON.optBoolean("showall");

		actionType = ndJSON.optInt("aa");
		// Action types 4 and 16 ignore "sac" and always use subsequent action 4.
		if (actionType == 4 || actionType == 16) {
			subsequentAction = 4;
		}
		else {
			subsequentAction = ndJSON.optInt("sac");
		}

		message = ndJSON.optString("msg");
		resultSetId = ndJSON.optString("rsid");
		resultSetType = ndJSON.optInt("rst");
		// Action type 16 never asks for confirmation. Every other type reads "dpCfm".
		if(actionType == 16) {
			needsConfirmation = false;
		}
		else {
			needsConfirmation = ndJSON.optBoolean("dpCfm");
		}

		// Defaults to true when "searchOnServer" is absent.
		searchOnServer = ndJSON.optBoolean("searchOnServer", true);
	}

	//MessageNode interface
	@Override
	public boolean needsConfirmation() {
		return needsConfirmation;
	}

	@Override
	public boolean isWarning() {
		// True only when the parsed type was 9 and enableSearchBox is false.
		if(originalTypeIsSearchBox && !enableSearchBox) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public String getDisplayText() {
		return displayText;
	}

	@Override
	public String getResultSetId() {
		return resultSetId;
	}

	@Override
	public int getControlStyle() {
		return controlStyle;
	}

	@Override
	public String getAttributeName() {
		return attributeName;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public boolean isSearchOnServer() {
		return this.searchOnServer;
	}

	@Override
	public String getInfowindowTarget() {
		return infowindowTarget;
	}

	@Override
	public boolean isDocked() {
		return isDocked;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	// second part of the control key context, if any
	@Override
	public String getAction() {
		final String[] split = controlKeyContext.split("\u001e");
		if(split != null && split.length > 1) {
			return split[1];
		}
		return null;
	}

	@Override
	public int getControlType() {
		return controlType;
	}

	@Override
	public int getItemWidthMode() {
		return itemWidthMode;
	}

	@Override
	public boolean isShowElementCount() {
		return showElementCount;
	}

	@Override
	public int getHeightMode() {
		return heightMode;
	}

	@Override
	public boolean isInclude() {
		return isInclude;
	}

	@Override
	public int getResultSetType() {
		return resultSetType;
	}

	@Override
	public boolean isButtonMode() {
		// Any nonzero action type counts as button mode.
		return actionType != 0;
	}

	@Override
	public boolean isMultiColumn() {
		// Reports the same "horiz" flag as isHorizontal.
		return isHorizontal;
	}

	@Override
	public void setDismissed(final boolean isDismissed) {
		// Writes the include flag, which isInclude then returns. No other field changes.
		isInclude = isDismissed;
	}

}
