/*
 * Extends the control node parse with a source object ID and type and an optional "numFmts" block.
 * The block is parsed into a NodeFormat, and its "cat", "dp" and "fm" values are also copied into
 * separate fields for the getters.
 */
package com.ralrerix.android.document;

import org.json.JSONObject;

import com.ralrerix.android.filter.model.LabelNode;

/**
 * Node parsed from JSON whose LabelNode getters return number-format fields: getFormatMask gives the
 * "fm" mask and getDecimalPlaces the "dp" count.
 */
class NumberFormatSettings extends ControlNode implements LabelNode {
    private NodeFormat numFormat;
    private int formatCategory;
    private int decimalPlaces;
    private String formatMask;
    private String srcObjectID;
    private int srcObjectType;

    @Override
    void parseNodeJson(JSONObject json) {
        super.parseNodeJson(json);
        srcObjectID = json.optString("srcid");
        srcObjectType = json.optInt("srct");

        JSONObject numberFormatJson = json.optJSONObject("numFmts");
        // Without "numFmts", the format fields keep their earlier values. On a first parse that
        // means getFormatMask returns null and getDecimalPlaces returns 0.
        if (numberFormatJson != null) {
            numFormat = new NodeFormat();
            numFormat.parseJson(numberFormatJson);
            formatCategory = numberFormatJson.optInt("cat");
            decimalPlaces = numberFormatJson.optInt("dp");
            formatMask = numberFormatJson.optString("fm");
        }
    }

    @Override
    public String getFormatMask() {
        return formatMask;
    }

    @Override
    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    /**
     * Fixed at true for every instance.
     */
    @Override
    public boolean isRepeatable() {
        return true;
    }
}
