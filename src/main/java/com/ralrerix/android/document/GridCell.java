/*
 * Holds one grid cell decoded from JSON through fromJson: its display, real and raw values, style
 * and metric indexes, parent positions and several int codes. Missing keys fall back to defaults
 * that parseJson picks per field.
 */
package com.ralrerix.android.document;

import java.io.Serializable;

import org.json.JSONObject;

public class GridCell implements Serializable {
    private int modified;

    private String realValue;
    private String rawValue;
    private String value;
    private int ti;
    private int cssIndex;

    private int metricIndex;
    private int baseFormType;

    /**
     * -1 in these four fields means no parent position was sent.
     */
    private int leftParentColIndex = -1;
    private int leftParentRowIndex = -1;
    private int topParentColIndex = -1;
    private int topParentRowIndex = -1;
    private int actionType;

    /**
     * Uses has() so the default applies only when the key is absent: a missing "cni" gives -1,
     * while "cni":0 gives 0. A value that is present but not numeric gives 0.
     */
    private static int optIntOrDefault(JSONObject obj, String key, int value) {
        return obj.has(key) ? obj.optInt(key) : value;
    }

    public static GridCell fromJson(JSONObject jsObject) {
        GridCell gridCell = new GridCell();
        gridCell.parseJson(jsObject);
        return gridCell;
    }

    private void parseJson(JSONObject jsObj) {
        // A null object leaves every field at its Java default, with the parent indexes still at
        // -1.
        if (jsObj == null) {
            return;
        }

        value = jsObj.optString("v");
        cssIndex = optIntOrDefault(jsObj, "cni", -1);
        realValue = jsObj.optString("rv");

        // realValue becomes an empty string when "rv" is missing, but rawValue falls back to the
        // display value, so {"v":"12"} gives realValue "" and rawValue "12".
        if (jsObj.has("rv")) {
            rawValue = jsObj.optString("rv");
        } else {
            rawValue = value;
        }

        // top and left are each read only when present as objects; a missing ri or ci inside them
        // stays -1.
        if (jsObj.has("pi")) {
            JSONObject pi = jsObj.optJSONObject("pi");
            JSONObject top = pi.optJSONObject("top");
            if (top != null) {
                topParentRowIndex = top.optInt("ri", -1);
                topParentColIndex = top.optInt("ci", -1);
            }

            JSONObject left = jsObj.optJSONObject("pi").optJSONObject("left");
            if (left != null) {
                leftParentRowIndex = left.optInt("ri", -1);
                leftParentColIndex = left.optInt("ci", -1);
            }
        }

        ti = optIntOrDefault(jsObj, "ti", -1);
        actionType = optIntOrDefault(jsObj, "at", 0);

        metricIndex = optIntOrDefault(jsObj, "mix", 0);
        modified = optIntOrDefault(jsObj, "mdf", 0);
        baseFormType = optIntOrDefault(jsObj, "ts", 0);
    }

    public int getActionType() {
        return actionType;
    }

    public int getLeftParentColIndex() {
        return leftParentColIndex;
    }

    public int getLeftParentRowIndex() {
        return leftParentRowIndex;
    }

    public int getMetricIndex() {
        return metricIndex;
    }

    public String getRawValue() {
        return rawValue;
    }

    public String getValue() {
        return value;
    }

    public String getRealValue() {
        return realValue;
    }

    public int getTi() {
        return ti;
    }

    public int getTopParentColIndex() {
        return topParentColIndex;
    }

    public int getTopParentRowIndex() {
        return topParentRowIndex;
    }

    /**
     * Only the exact value 1 counts as modified; 2 or -1 read as false.
     */
    public boolean isModified() {
        return modified == 1;
    }

    public int getBaseFormType() {
        return baseFormType;
    }

    public int getCssIndex() {
        return cssIndex;
    }
}
