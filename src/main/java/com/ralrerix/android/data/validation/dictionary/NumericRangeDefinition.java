/*
 * Parses a type-4 range field: the inclusive flag, display width, bounds, interval, option strings
 * and a default width.
 */
package com.ralrerix.android.data.validation.dictionary;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NumericRangeDefinition extends FieldDefinition {
    private boolean inclusive;
    private int displayWidth;
    private double max;
    private double min;
    private double interval;
    private ArrayList<String> options;
    private int defaultWidth;

    public NumericRangeDefinition() {
        this.type = 4;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        // Depends on displayMode from super.parseJson, so it must follow that call; "dm":1 means
        // inclusive.
        inclusive = displayMode == 1;
        int width = json.optInt("wm");
        double value = json.optDouble("w");
        // Takes the value stored under "ipt", which the base class also checks for inputOnly.
        displayWidth = json.optInt("ipt");
        // A missing bound or interval reads as NaN.
        max = json.optDouble("max");
        min = json.optDouble("min");
        interval = json.optDouble("itv");

        JSONArray jsonArray = json.optJSONArray("vls");
        if (options == null)
            options = new ArrayList<String>();

        // A missing "vls" counts as zero entries; each present entry adds only its "v" string.
        int length = jsonArray != null ? jsonArray.length() : 0;
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            options.add(jsonObject.optString("v"));
        }

        // Falls back to 20 when "ldw" is absent or not a number.
        defaultWidth = json.optInt("ldw", 20);
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public double getInterval() {
        return interval;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public ArrayList<String> getOptions() {
        return options;
    }

    public boolean isInclusive() {
        return inclusive;
    }
}
