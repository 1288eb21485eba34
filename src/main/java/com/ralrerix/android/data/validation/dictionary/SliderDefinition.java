/*
 * Parses a type-12 slider: maximum, minimum and interval, read as doubles.
 */
package com.ralrerix.android.data.validation.dictionary;

import org.json.JSONObject;

public class SliderDefinition extends FieldDefinition {
	private double max;
	private double min;
	private double interval;

    public SliderDefinition() {
    	this.type = 12;
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);
        // Any missing value becomes NaN, which SliderField passes on unchanged.
        max = json.optDouble("max");
        min = json.optDouble("min");
        interval = json.optDouble("itv");
    }

    public double getInterval() {
        return interval;
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }    
}
