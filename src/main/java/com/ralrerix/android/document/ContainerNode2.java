/*
 * Builds and refreshes a tree of document nodes from JSON. parseChildren picks the child array by
 * the definition's order or section type, creates one node per entry through createChild, and
 * indexes each node in childrenMap by key and widget id. On an update (parseJson), children found
 * by key and wid are re-parsed in place rather than recreated, and a matching group-by section or
 * a details field group is emptied first. Each parse also refreshes the threshold id and the
 * "pbes" integer list, and a change in visibility is reported to the doc model.
 */
package com.ralrerix.android.document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralrerix.android.filter.model.ContentNode;
import com.ralrerix.android.filter.model.ControlGroup;

import com.ralrerix.android.filter.model.LayoutElement;
import com.ralrerix.android.filter.model.NodeType;
import com.ralrerix.android.filter.model.SectionType;
import com.ralrerix.android.filter.model.TitledControl;

class ContainerNode2 extends ContainerNode implements ContentNode, com.ralrerix.android.document.model.ReportContentNode {

	private static final long serialVersionUID = -9073781597262668735L;
	String parentKey;
	String thresholdID = null;
	/**
	 * Keys are "key:wid" plus "key:-1". findChild does an exact lookup, so passing wid -1 finds
	 * the last child put under that key, whatever its widget id.
	 */
	private HashMap<String, com.ralrerix.android.filter.model.BaseNode> childrenMap = new HashMap<String, com.ralrerix.android.filter.model.BaseNode>();
	private List<Integer> currentGroupbyElements;

	// each child is registered under its key alone (widget id -1) and under its key with its widget id
	private void putChild(final String key, final int wid, final com.ralrerix.android.filter.model.BaseNode child) {
		// Example: key "K1" with wid 3 gives "K1:-1" and "K1:3". A later child "K1" with wid 4
		// replaces "K1:-1" but leaves "K1:3" in place.
		childrenMap.put(key + ":-1", child);
		childrenMap.put(key + ":" + wid, child);
	}

	@Override
	public void clearContent() {
		nodeDef = getBounds();
		// Only order-9 nodes drop their content. Because children becomes null, the next
		// parseChildren starts a fresh list.
		if (nodeDef.getOrder() == 9) {
			children = null;
			childrenMap.clear();
			currentGroupbyElements = null;
			if (nodeDef instanceof TitledControl) {
				((TitledControl) nodeDef).setLoaded(false);
			}
		}
	}

	@Override
	public String getThresholdID() {
		return thresholdID;
	}

	/** The threshold ("tid") whose format draws the section background; null for the node's own format. */
	@Override
	public String getBackgroundFormatKey() {
		return thresholdID;
	}

	@Override
	public com.ralrerix.android.filter.model.BaseNode findChild(final String key, final int wid) {
		// A null key returns null rather than looking up the string "null:wid".
		if (key == null) {
			return null;
		}
		return childrenMap.get(key + ":" + wid);
	}

	@Override
	void parseNodeJson(final JSONObject jsonObject) {
		parseChildren(jsonObject, false);
	}

	JSONArray getChildrenArray(final JSONObject nodeJSON) {
		nodeDef = getBounds();

		String key;
		// Orders 9 and 4 read "objects", 51 reads "fields", and 2, 3, 5, 6 and 7 read
		// "subsections". Any other order reads "sections" only for group-by section types;
		// otherwise no array is read.
		switch (nodeDef.getOrder()) {
		case 9:
			key = "objects";
			break;
		case 51:
			key = "fields";
			break;
		case 2:
		case 3:
		case 5:
		case 6:
		case 7:
			key = "subsections";
			break;
		case 4:
			key = "objects";
			break;
		default:
			if (nodeDef.getSectionType() == SectionType.DssRWSectionGroupBySection
					|| nodeDef.getSectionType() == SectionType.DssRWSectionGroupByHeader
					|| nodeDef.getSectionType() == SectionType.DssRWSectionGroupByFooter) {
				key = "sections";
			}
			else {
				key = null;
			}
			break;
		}

		if (key != null) {
			// optJSONArray gives null when the key is missing or is not an array, and no children
			// are then added.
			return nodeJSON.optJSONArray(key);
		}
		return null;

	}

	BaseNode createChild(final JSONObject childJsonObject) {
		BaseNode result = null;

		String childKey = childJsonObject.optString("k");
		// The child's definition is found by its "k" value within parentLayoutKey. An unknown key
		// returns null, and parseChildren skips that entry.
		LayoutElement def = docDef.getProperty(childKey, parentLayoutKey);
		if (def == null) {
			return null;
		}

		// Container orders, order 51 and group-by sections become ContainerNode2 nodes that
		// inherit this node's key as their parentKey. Orders with no case, outside group-by types,
		// produce no node.
		switch (def.getOrder()) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 9:
			result = new ContainerNode2();
			((ContainerNode2) result).parentKey = nodeKey;
			break;
		case 101:
		case 102:
		case 105:
		case 106:
		case 107:
		case 112:
			result = new CellValue();
			break;
		case 115:
		case 521:
		case 522:
		case 527:
			result = new XtabNode();
			result.dataLoaded = false;
			break;
		case 8:
			result = new PanelStack();
			break;
		case 51:
			ContainerNode2 g = new ContainerNode2();
			result = g;
			g.parentKey = nodeKey;
			break;
		case 111:
			result = new AttributeFilterNode();
			break;
		default:
			if (def.getSectionType() == SectionType.DssRWSectionGroupBySection
					|| def.getSectionType() == SectionType.DssRWSectionGroupByHeader
					|| def.getSectionType() == SectionType.DssRWSectionGroupByFooter) {
				result = new ContainerNode2();
				((ContainerNode2) result).parentKey = nodeKey;
			}
		}

		// These setters must run before parseNodeJson, because a nested createChild reads docDef,
		// docModel and parentLayoutKey from the child.
		if (result != null) {
			result.setNodeDef(def);
			result.setDocDef(docDef);
			result.setDocModel(docModel);
			result.setParentLayoutKey(parentLayoutKey);
			result.parent = this;
			result.parseNodeJson(childJsonObject);
			// A ControlGroup child is added to the data section found under parentLayoutKey, but
			// only when the model, its data and that section all exist.
			if (result instanceof ControlGroup && docModel != null && docModel.getData() != null) {
				if(docModel.getData().findSection(parentLayoutKey) != null) {
					docModel.getData().findSection(parentLayoutKey).addChild((ControlGroup)result);
				}
			}
		}

		return result;
	}

	@Override
	public String getParentKey() {
		return parentKey;
	}

	void parseChildren(final JSONObject jsonObject, final boolean update) {
		if (jsonObject == null) {
			return;
		}

		super.parseNodeJson(jsonObject);
		JSONArray childrenArray = getChildrenArray(jsonObject);

		// An update keeps the existing list, so any new children are appended after the existing
		// ones.
		if (children == null) {
			children = new ArrayList<com.ralrerix.android.filter.model.BaseNode>();
		}

		nodeDef = getBounds();
		// A non-empty parent key from the definition wins. Otherwise the node keeps the key that
		// createChild assigned.
		parentKey = (nodeDef.getParentKey() != null && nodeDef.getParentKey().length() > 0) ? nodeDef.getParentKey() : parentKey;

		// On an update, a group-by section whose parentKey equals the model's updated group-by key
		// drops all its children, so they are rebuilt from the new JSON. docModel must be set
		// here.
		if (update && parentKey != null) {
			if (parentKey.equals(docModel.getUpdatedGBKey())) {
				if (nodeDef.getSectionType() == SectionType.DssRWSectionGroupBySection) {
					children.clear();
					childrenMap.clear();
				}
			}

		}

		// when a details section is updated, clear out its current children (fields)
		if (update && (getBounds().getType() == NodeType.DssRWNodeFieldGroup) && isInDetailsSection()) {
			children.clear();
			childrenMap.clear();
		}

		if (childrenArray != null) {

			for (int i = 0; i < childrenArray.length(); i++) {
				JSONObject thisChild = childrenArray.optJSONObject(i);

				BaseNode ch = null;
				if (update) {
					// A missing "k" reads as "" and a missing "wid" reads as 0, so such an entry
					// is looked up as ":0".
					ch = (BaseNode) findChild(thisChild.optString("k"), thisChild.optInt("wid"));
				}

				// A matched child keeps its place. Children absent from the new JSON are neither
				// removed nor re-parsed.
				if (update && ch != null) {
					// if this child was already created, don't create a new one: just update the JSON
					ch.parseJson(thisChild);
				}
				else {
					ch = createChild(thisChild);
					if (ch != null) {
						children.add(ch);
						putChild(thisChild.optString("k"), thisChild.optInt("wid"), ch);
					}
				}
			}

		}

		JSONArray pbes = jsonObject.optJSONArray("pbes");

		// parse threshold id
		if (jsonObject.has("tid")) {
			// When "tid" is absent, a threshold left over from an earlier parse is cleared to
			// null.
			thresholdID = jsonObject.optString("tid");
		}
		else {
			thresholdID = null;
		}

		// The list is replaced on every parse. A missing "pbes" yields an empty list, not null,
		// and a non-integer entry reads as 0.
		currentGroupbyElements = new ArrayList<Integer>();
		if (pbes != null) {
			for (int i = 0; i < pbes.length(); i++) {
				currentGroupbyElements.add(pbes.optInt(i));
			}
		}
	}

	public void setParentKey(final String parentKey) {
		this.parentKey = parentKey;
	}

	boolean isInDetailsSection() {
		com.ralrerix.android.filter.model.BaseNode p = getParent();
		if (p != null) {
			p = p.getParent();
		}

		// True only when the grandparent, not the parent, is a details section.
		return (p != null && p.getBounds().getType() == NodeType.DssRWNodeSection && p.getBounds().getSectionType() == SectionType.DssRWSectionDetails);
	}

	//this method is called when data is updated
	@Override
	public void parseJson(final JSONObject jsonObject) {
		// Visibility is sampled before the update so that a change caused by the new JSON adds
		// nodeKey to the model's list.
		boolean wasVisible = isVisible();
		parseChildren(jsonObject, true);
		//notify the model when the visibility has changed
		if (wasVisible != isVisible()) {
			docModel.addPuKey(nodeKey);
		}
	}

}
