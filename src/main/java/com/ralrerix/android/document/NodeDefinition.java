/*
 * Holds the layout definition of one document node parsed from JSON: its type and section
 * ordinals, unit and grid-graph codes, parent key, visibility, a pixel format and raw threshold
 * overrides. getOrder and isChecked derive values from the parsed codes. getAttribute builds a
 * format with one named threshold's properties laid over the base format. parseNodeJson can run
 * again through loadJson, and several fields keep their earlier values when their key is absent.
 */
package com.ralrerix.android.document;

import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.Geometry;
import com.ralrerix.android.filter.model.LayoutElement;
import com.ralrerix.android.filter.model.NodeType;
import com.ralrerix.android.filter.model.SectionType;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class NodeDefinition implements LayoutElement {

    private static final long serialVersionUID = -6914149840046630191L;
    protected DocumentSettings docModel;

    protected NodeType nodeType;
    protected String nodeKey;
    protected SectionType sectionType;
    protected int realGridGraphType;
    protected int unitType;
    protected String parentKey;
    protected boolean isVisible;

    protected NodeFormat format;
    protected JSONObject thresholdJson = null;

    // without a "qsm" value the unit type is used as it is
    @Override
    public int getOrder ()
    {
        // Otherwise "qsm" 1 gives 521, 2 gives 522, and any other value falls back to 521.
        if (realGridGraphType == -1) {
            return unitType;
        }
        else if (realGridGraphType == 1) {
            return 521;
        }
        else if (realGridGraphType == 2) {
            return 522;
        }
        return 521;
    }

    @Override
    public SectionType getSectionType ()
    {
        return sectionType;
    }

    @Override
    public String getNodeKey ()
    {
        return nodeKey;
    }

    @Override
    public Geometry getFormat ()
    {
        return format;
    }

    void setDocModel(DocumentSettings docModel)
    {
        this.docModel = docModel;
    }

    void parseNodeJson(JSONObject json) {
        JSONObject format = json.optJSONObject("fmts");
        // The thresholds object is kept raw and is merged into a format only when getAttribute
        // asks for one by name.
        if (json.has("thresholds")) {
            thresholdJson = json.optJSONObject("thresholds");
        }

        // Without "fmts", any earlier format is kept.
        if (format != null) {
            this.format = new NodeFormat();
            this.format.parseJson(format);
        }

        if (json.has("qsm")) {
            this.realGridGraphType = json.optInt("qsm");
        } else {
            this.realGridGraphType = -1;
        }

        // unitType keeps its earlier value when "t" is absent.
        if (json.has("t")) {
            this.unitType = json.optInt("t");
        }

        // A missing or out-of-range "nt" maps to the first NodeType. For example, "nt": 99 gives
        // NodeType.values()[0].
        int ordinal = json.optInt("nt");
        if (ordinal < 0 || ordinal >= NodeType.values().length) {
            ordinal = 0;
        }
        nodeType = NodeType.values()[ordinal];

        // A missing "k" keeps the key set earlier, for example through setNodeKey.
        nodeKey = json.optString("k", this.nodeKey);

        // A missing "st" yields -1, which is clamped to the first SectionType.
        ordinal = json.optInt("st", -1);
        if (ordinal < 0 || ordinal >= SectionType.values().length) {
            ordinal = 0;
        }
        sectionType = SectionType.values()[ordinal];

        parentKey = json.optString("pnk");
        if (json.has("visible")) {
            isVisible = json.optBoolean("visible", true);
        } else {
            isVisible = json.optBoolean("visible:", true);
        }
    }

    void setNodeKey(String value) {
        nodeKey = value;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public NodeType getType() {
        return nodeType;
    }

    @Override
    public String getParentKey() {
        return parentKey;
    }

    @Override
    public boolean isSelected() {
        // True only when the format carries a nested "ttl" object, which NodeFormat.getParent
        // parses.
        return format != null && format.getParent() != null;
    }

    @Override
    public boolean isChecked() {
        // Unit types 2 through 9 are always checked. Other unit types are checked unless their
        // section type is DssRWSectionTypeReserved.
        switch (unitType) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return true;
            default:
                return sectionType != SectionType.DssRWSectionTypeReserved;
        }
    }

    @Override
    public Geometry getAttribute(String name) {
        // without a threshold name the node's own format is returned
        if (name == null) {
            return format;
        }

        NodeFormat result = null;
        JSONObject threshold = thresholdJson == null ? null : thresholdJson.optJSONObject(name);
        if (threshold == null) {
            return format;
        }
        // The base format is copied through its string form, so the overrides never change the
        // shared format JSON.
        JSONObject original = format.toJson();
        try {
            JSONObject thresholded = new JSONObject(original.toString());

            Iterator<String> iterator = threshold.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Threshold values replace base values key by key. A base of
                // {"top":"10px","color":"red"} with threshold {"color":"blue"} yields top 10 and
                // color blue.
                thresholded.put(key, threshold.opt(key));
            }

            result = new NodeFormat();
            result.parseJson(thresholded);
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        // Null if the copy or merge throws a JSONException.
        return result;
    }

    public void loadJson(JSONObject json) {
        parseNodeJson(json);
    }
}
