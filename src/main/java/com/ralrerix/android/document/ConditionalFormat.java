/*
 * Parses conditional formatting for a node: link URL, download info, threshold formats, tooltip,
 * object name and highlight display settings. parseNodeJson runs the parent parse and reads most
 * keys only when they are present, then hands off to parseDisplayStyle. parseDisplayStyle reads
 * the highlight fields only when "dpst" exists. getThresholdFormat builds the format for one named
 * threshold by filling the keys it lacks from the node's own format.
 */
package com.ralrerix.android.document;

import java.util.Iterator;

import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.utils.logging.MstrLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionalFormat extends NodeDefinition
    implements FormatSettings {
	
	private static final long serialVersionUID = 1706103006088431494L;
	private String url;
	private JSONObject cfInfo;
	private boolean topCornerOnly;
	private JSONObject dlInfo;
	private String iwKey;
	private String objName;
	private int displayStyle;
	private int fontHighlightColor;
	private int backgroundHighlightColor;
	private String normalURL;
	private String highlightURL;
	private String tooltip;
	private int fillEffect;
	
    /**
     * A displayStyle of -1 means no "dpst" key was parsed. The highlight colours and the fill
     * effect start at 0.
     */
    public ConditionalFormat() {
    	dlInfo = null;
    	objName = null;
		backgroundHighlightColor = 0;
		fontHighlightColor = 0;
    	displayStyle = -1;
		fillEffect = 0;
    }
    
    public String getIwKey() {
        return iwKey;
    }
    
    public boolean isTopCornerOnly() {
        return topCornerOnly;
    }
    
    public int getDisplayStyle() {
        return displayStyle;
    }
    
    public boolean hasThresholds() {
        return (cfInfo != null);
    }
    
    public String getHighlightURL() {
    	return highlightURL;
    }
    
    public int getBackgroundHighlightColor() {
    	return backgroundHighlightColor;
    }
    
	@Override
	void parseNodeJson(JSONObject def) {
		super.parseNodeJson(def);
		
		url = def.optString("url");
		String key = "ifw";
		if(def.has(key))
			iwKey = def.optString(key);
		else iwKey = null;
		// Download info is read only when "url" is missing or empty (optString then gives ""). A
		// node that has a URL keeps dlInfo null.
		if(url.length() <= 0){
			key = "dl";
			if(def.has(key))
				dlInfo = def.optJSONObject(key);
		}
		key = "thresholds";
		if(def.has(key)){
			cfInfo = def.optJSONObject(key);
		}
		key = "topc";
		if(def.has(key))
			topCornerOnly = def.optBoolean(key);
		key = "tooltip";
		tooltip = def.optString(key);
		key = "n";
		if(def.has(key))
			objName = def.optString(key);
		parseDisplayStyle(def);
	}

	public JSONObject getDownloadInfo() {
		return dlInfo;
	}
	
	public String getObjName() {
		return objName;
	}

	@Override
	public Geometry getThresholdFormat(String con) {
		// The threshold is looked up by name in the "thresholds" object. When there are no
		// thresholds, or no entry under that name, the method falls back to getFormat at the end.
		JSONObject fmtJson = (cfInfo != null) ? cfInfo.optJSONObject(con) : null;

		if (fmtJson != null) {	
			JSONObject CFTinfo = fmtJson;
			Geometry geo = getFormat();
			JSONObject base = geo.toJson();
			
			// Only keys the threshold lacks are copied from the base format. For example, a
			// threshold {a:1} merged with a base {a:2, b:3} gives {a:1, b:3}. The merge writes
			// into the stored threshold object itself, so the added keys remain there after the
			// first call.
			Iterator<String> iter = base.keys();
			while(iter.hasNext()){
				String key = iter.next();
				if (CFTinfo.opt(key) == null) {
					try {
						CFTinfo.putOpt(key, base.opt(key));
					} catch (JSONException e) {
						MstrLog.ignoreThrowable(e);
					}
				}
			}
			NodeFormat fmt = new NodeFormat();
			fmt.parseJson(CFTinfo);
			return fmt;
		}
		return getFormat();
	}

	public String getURL() {
		// An empty URL is reported as null, so callers test for null only.
		return (url != null && url.length() > 0) ? url : null;
	}

	public String getNormalURL() {
		return normalURL;
	}
	
	public String getTooltip() {
		return tooltip;
	}
	
	public int getFontHighlightColor() {
    	return fontHighlightColor;
    }

	private void parseDisplayStyle(JSONObject def) {
		String key = "dpst";
		// Without "dpst", none of the highlight fields change and they keep their constructor
		// values. In that case highlightURL and normalURL stay null.
		if(def.has(key)){
			displayStyle = def.optInt(key);
			key = "bhlc";
			if(def.has(key))
				backgroundHighlightColor = def.optInt(key);
			key = "fhlc";
			if(def.has(key))
				fontHighlightColor = def.optInt(key);
			key = "hlurl";
			if(def.has(key))
				highlightURL = def.optString(key);
			else highlightURL = null;
			key = "nmurl";
			if(def.has(key))
				normalURL = def.optString(key);
			else normalURL = null;
			key = "fe";
			if(def.has(key))
				fillEffect = def.optInt(key);
		}
	}

}
