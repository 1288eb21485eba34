/*
 * Parses a layout definition payload into page geometry, display flags, units keyed by node key,
 * transaction definitions, a target-to-control index and cgbMap pairs. parseNodeJson runs a full
 * parse and loadJson a merge, both through updateFromJson, which reuses units already stored under
 * a key and creates missing ones by type code through createUnit. The maps persist across calls,
 * so later payloads add entries or overwrite same-key entries and never replace a map.
 */
package com.ralrerix.android.document;

import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.LayoutElement;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.filter.model.NodeType;
import com.ralrerix.android.filter.model.SectionType;
import com.ralrerix.android.data.validation.DictionaryInfo;
import com.ralrerix.android.data.validation.DictionaryInfoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Layout-level node that keeps page geometry, display flags and units keyed by node key. The
 * FormattedNode accessors return layout fields, e.g. isUsePageWidthAsLayoutWidth is the use-page-width flag and
 * getZoomFactor the zoom factor.
 */
class PageLayout extends NodeDefinition implements FormattedNode {

	private static final long serialVersionUID = -4630223673433696517L;
	private int marginBottom;
	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int pageHeight;
	private int pageWidth;
	private DocumentSettings.DocOrientation orientation;
	private boolean isInfoWindow;
	private boolean displayPageByBar;
	private boolean displayRepromptIcon;
	private String title;
	private boolean isLoaded = false;
	private boolean usePageWidthAsLayoutWidth;
	private HashMap<String, LayoutElement> units;
	private String visName;
	private HashMap<String, DictionaryInfo> transactionDefMap;
	private HashMap<String, String> cgbMap;
	private double zoomFactor;
	private String visGridKey;
	private HashMap<String, ArrayList<LayoutElement>> mapTargetToControlNodes;

	PageLayout() {
	}

	void updateFromJson(JSONObject obj, boolean isMerge) {
		// The base node fields are parsed first on every call, whether or not this is a merge.
		super.parseNodeJson(obj);
		
		JSONObject unitsObj = obj.optJSONObject("units");
		this.title = obj.optString("title");
		boolean isLoaded = obj.optBoolean("loaded");
		// The loaded flag is sticky: a later payload without it does not clear it, only
		// setLoaded(false) does.
		this.isLoaded = this.isLoaded || isLoaded;
		this.orientation = DocumentSettings.DocOrientation.fromValue(obj.optInt("or"));
		// visName and visGridKey are read only from payloads that carry loaded=true; other
		// payloads keep the earlier values, which LayoutNode.expand relies on.
		if(isLoaded){
			this.visName =obj.optString("visName");
			this.visGridKey = obj.optString("visGK");
		}
		this.isInfoWindow = obj.optBoolean("iw");
		this.displayPageByBar = obj.optBoolean("dpb");
		this.displayRepromptIcon = obj.optBoolean("dri");
		this.sectionType = SectionType.DssRWSectionGeneric;
		// org.json's optDouble gives NaN when "zf" is missing.
		this.zoomFactor = obj.optDouble("zf");
		// Page width is used as layout width unless the payload sets upw to false.
		this.usePageWidthAsLayoutWidth = obj.optBoolean("upw", true);
		this.pageWidth = NodeFormat.parsePixels(obj.optString("pagewidth"));
		this.pageHeight = NodeFormat.parsePixels(obj.optString("pageheight"));
		this.marginLeft = NodeFormat.parsePixels(obj.optString("marginLeft"));
		this.marginTop = NodeFormat.parsePixels(obj.optString("marginTop"));
		this.marginRight = NodeFormat.parsePixels(obj.optString("marginRight"));
		this.marginBottom = NodeFormat.parsePixels(obj.optString("marginBottom"));
		
		if (this.units == null) {
			this.units = new HashMap<String, LayoutElement>();
		}

		if (unitsObj != null) {
			Iterator<String> keys = unitsObj.keys();
			if(mapTargetToControlNodes==null)
				mapTargetToControlNodes = new HashMap<String, ArrayList<LayoutElement>>();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject unitObj = unitsObj.optJSONObject(key);
				// nt defaults to -1, which matches no enum ordinal, so a unit with an unmatched
				// type and no nt ends up null.
				int unitType = unitObj.optInt("t");
				int unitNodeType = unitObj.optInt("nt", -1);

				// Reusing the stored unit keeps its identity, so a merge updates the same object
				// that other maps already hold.
				NodeDefinition unit = (NodeDefinition)this.getElement(key);
				if ( unit == null ) {
					unit = createUnit(unitObj, unitType, unitNodeType);
				}

				// A null unit is skipped here, but its txi data below is still recorded.
				if (unit != null) {
					unit.setNodeKey(key);
					unit.setDocModel(docModel);
					
					if (isMerge) {
						unit.loadJson(unitObj);
					} else {
						unit.parseNodeJson(unitObj);
					}
					
					this.units.put(key, unit);
					if(unitObj.has("tks")){
						// The unit leaves every target list before its current keys are added, and
						// lists left empty stay in the map.
						for (ArrayList<LayoutElement> list : mapTargetToControlNodes.values())
							list.remove(unit);
						String targetkeys = unitObj.optString("tks");
						// A present but empty "tks" only removes the unit from all targets.
						if(targetkeys!=null && targetkeys.length()>0){
							// target keys are separated by the record separator character
							String[] tkeys = targetkeys.split("\u001e");
							// Each target key maps to the units that list it; a unit's earlier
							// entries are dropped before its current target keys are added.
							for(int i=0; tkeys!=null && i<tkeys.length; i++){
								// Two keys A and B joined by the separator put the unit into the
								// lists for A and B; a key repeated within tks adds the unit
								// twice.
								ArrayList<LayoutElement>nodelist=mapTargetToControlNodes.get(tkeys[i]);
								 if(nodelist==null)
									 nodelist = new ArrayList<LayoutElement>();
								 nodelist.add(unit);
								 mapTargetToControlNodes.put(tkeys[i], nodelist);
							}
						}
					}					
				}
				
				JSONObject txidObj = unitObj.optJSONObject("txi");
				if (txidObj != null) {
					DictionaryInfoImpl dObj = new DictionaryInfoImpl();
					// When fgk is present the definition is marked legacy and takes fgk and tt
					// before it parses txi.
					if (unitObj.has("fgk")) {
						dObj.setLegacy(true);
						dObj.setLanguageCode(unitObj.optString("fgk"));
						dObj.setDepth(unitObj.optInt("tt"));
					}
					dObj.parse(txidObj);
					dObj.setHint(key);
					dObj.setMode(unitType);
					if (transactionDefMap == null) {
						transactionDefMap = new HashMap<String, DictionaryInfo>();
					}
					// A later payload for the same key replaces the earlier definition.
					transactionDefMap.put(key, dObj);
				}
			}
		}
		
		JSONObject obj2 = obj.optJSONObject("cgbMap");
		// Created even when cgbMap is missing, so the map exists after the first parse.
		if(this.cgbMap==null) {
			this.cgbMap = new HashMap<String, String>();
		}
		if(obj2 != null){
			Iterator<String> iter = obj2.keys();
			while(iter.hasNext()){
				String key = iter.next();
				String targetkey = obj2.optString(key);
				cgbMap.put(key, targetkey);
			}
		}

	}

	@Override
	void parseNodeJson(JSONObject obj) {
		updateFromJson(obj, false);
	}	

	@Override
	public void loadJson(JSONObject obj) {
		updateFromJson(obj, true);
	}

	@Override
	public boolean isUsePageWidthAsLayoutWidth() {
		return this.usePageWidthAsLayoutWidth;
	}

	@Override
	public boolean isLoaded() {
		return isLoaded;
	}

	@Override
	public boolean isDisplayPageByBar() {
		return this.displayPageByBar;
	}

	@Override
	public DocumentSettings.DocOrientation getOrientation() {
		return this.orientation;
	}

	@Override
	public double getZoomFactor() {
		return this.zoomFactor;
	}

	@Override
	public float getLineHeight() {
		// Returns the page width less the left and right margins: 800 - 30 - 20 = 770.
		return this.pageWidth - this.marginLeft - this.marginRight;
	}

	@Override
	public void setLoaded(boolean loaded) {
		this.isLoaded = loaded;
	}

	@Override
	public float getPageWidth() {
		return this.pageWidth;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public String getVisName() {
		return this.visName;
	}

	@Override
	public int getOrder() {
		// Always returns the fixed order 1000.
		return 1000;
	}

	@Override
	public LayoutElement getElement(String key) {

		// units is null until the first parse, so lookups before that return null.
		if (this.units != null) {
			return this.units.get(key);
		}

		return null;
	}

	@Override
	public boolean isChecked() {
		return true;
	}

	@Override
	public boolean isDisplayRepromptIcon() {
		return this.displayRepromptIcon;
	}

	@Override
	public boolean isInfoWindow() {
		return this.isInfoWindow;
	}

	@Override
	public HashMap<String, ArrayList<LayoutElement>> getMapTargetToControlNodes() {
		// Null until a payload that contains units has been parsed.
		return this.mapTargetToControlNodes;
	}

	@Override
	public HashMap<String, DictionaryInfo> getTransactionDefMap() {
		// Null until some unit has carried a txi object.
		return this.transactionDefMap;
	}

	@Override
	public float getPageHeight() {
		return this.pageHeight;
	}

	@Override
	public String getVisGridKey() {
		return this.visGridKey;
	}

	private NodeDefinition createUnit(JSONObject obj, int unitType, int unitNodeType) {
		NodeDefinition unit = null;
		// The unit class comes from the "t" code; code 111 splits further on style, and any other
		// code falls back to nt, returning null when nt matches neither case.
		switch (unitType) {
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
				unit = new GroupByElement();
				break;
			case 4: // ColumnSizing
				unit = new ColumnSizing();
				break;
			case 8: // SectionDef
				unit = new SectionDef();
				break;
			case 9: // PanelInfo
				unit = new PanelInfo();
				break;
			case 105:
			case 106:
			case 101: 
			case 102:
			case 112: { 
				unit = new ConditionalFormat();
				break;
			}
			case 527:
			case 522:
			case 521:
			case 115: { // TreeSelector
				unit = new TreeSelector();
				break;
			}
			case 107:
				unit = new ContainerModel();
				break;
			case 111: {
				int hostType = obj.optInt("style");
				// A style of 7 or 8 gives NumberFormatSettings; any other style gives ControlNode.
				if (hostType == 8 || hostType == 7)
					unit = new NumberFormatSettings();
				else
					unit = new ControlNode();
				break;
			}
			default:
				// Field groups get a plain NodeDefinition with unitType set to 51; sections get a
				// GroupByElement.
				if (unitNodeType == NodeType.DssRWNodeFieldGroup.ordinal()) {
	                unit = new NodeDefinition();
	                unit.unitType = 51;
				} else if (unitNodeType == NodeType.DssRWNodeSection.ordinal()) {
					unit = new GroupByElement();
				}
				break;
		}
		return unit;
	}
}
