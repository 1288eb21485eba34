/*
 * Parses a form element's JSON into its name, ids, child elements, sub-forms, spans, link
 * parameters, selector and drill paths, which the getters then return. fromJson creates an
 * instance and runs parseJson once. A null object leaves every field at its default, so the lists
 * stay null. Link data from "lm" is read twice: the first pass keeps only the first link of each
 * entry, and the second keeps all of its links along with a default index per entry.
 */
package com.ralrerix.android.document;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralrerix.android.utils.logging.MstrLog;

public class FormElement implements Serializable {
	private String name;
	private String id;
	private Element2[] elements;
	
	private String[] subForms;
	private String[] subFormNames;
	
	private String formID;
	private int colSpan;
	private int rowSpan;
	private int cssIndex;
	private int actionType;
	private ControlTargetInfo selectorParameter;
	private ArrayList<DossierLink> linkParameters;
	private int formType;
	private int objectType;
	private int baseFormType;
	public FlagSet outlineMode;
	private int depth;
	private ArrayList<Integer> defaultLinkIndex;
	private ArrayList<ArrayList<DossierLink>> linkParametersForGrid;
	private ArrayList<ArrayList<DrillInfo>> drillPathsArray;
	
	public static FormElement fromJson(JSONObject json) {
		FormElement f = new FormElement();
		f.parseJson(json);
		return f;
	}
	
	private void parseJson(JSONObject json) {
		if (json == null) {
			return;
		}
		
		name = json.optString("n");
		id = json.optString("id");
		
		JSONArray array = json.optJSONArray("es");
		if (array != null) {
			// Each entry of "es" is parsed into its own ElementImpl, in array order.
			elements = new Element2[array.length()];

			for (int i = 0; i < array.length(); i++) {
				ElementImpl el = new ElementImpl();
				el.parseJson(array.optJSONObject(i));
				elements[i] = el;
			}
		}
		
		array = json.optJSONArray("fs");
		if (array != null) {
			subForms = new String[array.length()];
			subFormNames = new String[array.length()];
			
			// If an entry is not an object, getJSONObject throws. That index then stays null in
			// both arrays and the loop goes on to the next entry.
			for (int i = 0; i < array.length(); ++i) {
				try {
					subForms[i] = array.getJSONObject(i).optString("id");
					// A sub-form without its own "n" takes this form's name.
					subFormNames[i] = array.getJSONObject(i).optString("n", name);
				} catch (JSONException e) {
					MstrLog.ignoreThrowable(e);
				}
			}
		}
		
		formID = json.optString("fid");
		formType = json.optInt("ftp");
		objectType = json.optInt("otp");
		// Spans default to 1 when absent, and the other ints default to 0.
		colSpan = json.optInt("cs", 1);
		rowSpan = json.optInt("rs", 1);
		cssIndex = json.optInt("cni");
		actionType = json.optInt("at");
		baseFormType = json.optInt("ts");
		linkParameters = new ArrayList<DossierLink>();
		
		array = json.optJSONArray("lm"); //Link Array 
		// linkParameters always gets at least one entry. It gets one per "lm" entry, with null
		// where an entry has no links, or a single null when "lm" is missing or empty.
		if (array != null && array.length() != 0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				JSONArray linksArray = obj.optJSONArray("links");
				if (linksArray != null && linksArray.length() > 0) {
					DossierLink dl = new DossierLink();
					dl.loadFromJson(linksArray.optJSONObject(0));
					linkParameters.add(dl);
				} else {
					linkParameters.add(null); // Add a null pointer to represent the missing link
				}
			}
		} else {
			linkParameters.add(null); // Add a null pointer to represent the missing link
		}
		
		// For each "lm" entry, this pass keeps all of its links and its "di" index (0 when
		// absent), so both lists match "lm" in length. Example: two entries, the first with 3
		// links and "di":2 and the second with none, give [[3 links],[]] and [2,0]; linkParameters
		// becomes [first link, null].
		linkParametersForGrid = new ArrayList<ArrayList<DossierLink>>();
		defaultLinkIndex = new ArrayList<Integer>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				ArrayList<DossierLink> dls =  new ArrayList<DossierLink>();
				int defaultIdx = (obj.has("di"))? obj.optInt("di"): 0;
				JSONArray linksArray = obj.optJSONArray("links");
				if (linksArray != null && linksArray.length() > 0) {
					for (int j = 0; j < linksArray.length(); j++) {
						DossierLink dl = new DossierLink();
						dl.loadFromJson(linksArray.optJSONObject(j));
						dls.add(dl);
					}
				}
				linkParametersForGrid.add(dls);
				defaultLinkIndex.add(defaultIdx);
			}
		}
		JSONObject json2 = json.optJSONObject("sc");
		// An empty "sc" object is treated like a missing one.
		if (json2 != null && json2.length() != 0) {
			selectorParameter = new ControlTargetInfo();
			selectorParameter.parseJson(json2);
		} else
			selectorParameter = null;
		
		// The list gets one entry per "dpsArray" entry, keeping only non-empty objects. An entry
		// that is not an array gives an empty list, so indexes still line up with "dpsArray".
		drillPathsArray = new ArrayList<ArrayList<DrillInfo>>();
		JSONArray json3 = json.optJSONArray("dpsArray");
		if (json3 != null) {
			for (int i = 0; i < json3.length(); i++) {
				ArrayList<DrillInfo> dis =  new ArrayList<DrillInfo>();
				array = json3.optJSONArray(i);
				if (array != null) {
					for (int j = 0; j < array.length(); j++) {
						JSONObject obj3 = array.optJSONObject(j);
						if (obj3 != null && obj3.length() != 0) {
							DrillInfo di = new DrillInfo();
							di.fromJson(obj3);
							dis.add(di);
						}
					}
				}
				drillPathsArray.add(dis);
			}
		}
		// The flags come from "omp", and are 0 when it is absent.
		outlineMode = new FlagSet(json.optInt("omp"));
		depth = json.optInt("dpt");
	}
	
	public int getActionType() { return actionType; }
	/**
	 * getColSpan below returns the same value.
	 */
	public int getColumnSpan() { return colSpan; }
	/** The form shown by default ("fid"). */
	public String getDefaultFormId() { return formID; }
	public int getFormatIndex() { return cssIndex; }
	/** The outline level ("dpt"); consecutive elements of one level form a group. */
	public int getGroupId() { return depth; }
	
    public String[] getSubForms() { return subForms; }
	
	public ControlTargetInfo getSelectorParameter() { return selectorParameter; }
	
	public int getColSpan() { return colSpan; }
	
	public ArrayList<Integer> getDefaultLinkIndex() { return defaultLinkIndex; }
	
	public int getDepth() { return depth; }
	
	public String getName() { return name; }

	public ArrayList<ArrayList<DrillInfo>> getDrillPathsArray() { return drillPathsArray; }

	public int getElementCount() {
		return (elements == null) ? 0 : elements.length;
	}
	
	public String getFormID() { return formID; }
	
	public Element2 getElement(int which) {
		// -1 is the only index that means no element. Any other index reads the array directly, so
		// an index out of range throws, and so does a form that had no "es".
		if (which == -1) {
			// No element
			return null;
		} else {
			return elements[which];
		}
	}

	public String getSubFormName(int befmtIdx) {
		// An index past the end, or a form with no sub-forms, gives "" rather than throwing.
		return (subFormNames != null && befmtIdx < subFormNames.length)? subFormNames[befmtIdx]: "";
	}

	public int getRowSpan() { return rowSpan; }

	public String getId() { return id;	}

	public int getBaseFormType() {
		return baseFormType;
	}

	public ArrayList<ArrayList<DossierLink>> getLinkParametersForGrid() {
		return linkParametersForGrid;
	}

	public int getCssIndex() { return cssIndex; }
}
