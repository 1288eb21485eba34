/*
 * Parses a type-3 numeric field: display width, precision, input range, bounds, interval, unset
 * text and name/value options.
 */
package com.ralrerix.android.data.validation.dictionary;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NumericDefinition extends FieldDefinition {
    private int displayWidth; // st
    /**
     * Read from "ipt", the same key the base class reads into inputOnly, so "ipt":2 sets both
     * precision 2 and inputOnly true.
     */
    private int precision; // ipt
    private int inputRange; // ipr
    private double max; // max
    private double min;
    private String unsetText;
    private String key2; // k
    private double interval;
    private ArrayList<Pair<String, String>> options;

    public NumericDefinition() {
        this.type = 3;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        int displayMode = getDisplayMode();
        displayWidth = json.optInt("st");
        precision = json.optInt("ipt");

        json.optInt("wm");
        json.optDouble("w");
        inputRange = json.optInt("ipr");
        // org.json returns NaN for a missing or non-numeric double, so callers can see NaN for
        // max, min or interval.
        max = json.optDouble("max");
        min = json.optDouble("min");
        interval = json.optDouble("itv");
        // Read from "k", so it normally equals the base key.
        key2 = json.optString("k");
        JSONArray jsonArray = json.optJSONArray("vls");
        // Created only when null, so a missing "vls" still leaves an empty, non-null list.
        if (options == null)
            options = new ArrayList<Pair<String, String>>();
        // A missing array counts as zero entries and skips the loop.
        int length = jsonArray != null ? jsonArray.length() : 0;
        for (int i = 0; i < length; i++) {
            JSONObject object = jsonArray.optJSONObject(i);
            // Each pair holds the "n" string first and the "v" string second; for example,
            // {"n":"Low","v":"1"} becomes ("Low","1").
            Pair<String, String> pair = new Pair<String, String>(object.optString("n"), object.optString("v"));
            options.add(pair);
        }
        unsetText = json.optString("ust");
    }

    public int getPrecision() {
        return precision;
    }

    public double getInterval() {
        return interval;
    }

    public int getInputRange() {
        return inputRange;
    }

    public String getKey2() {
        return key2;
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public String getUnsetText() {
        return unsetText;
    }

    public ArrayList<Pair<String, String>> getOptions() {
        return options;
    }
}
