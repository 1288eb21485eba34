/*
 * Typed element that reports counts, a minimum, a maximum and an average, plus a key, string pair
 * entries and a display label.
 */
package com.ralrerix.android.data.validation.dictionary;

import android.util.Pair;

import java.util.List;

public interface MetricElement extends TypedElement {
    public int getTotal();

    public int getCount();

    public int getSize();

    public double getMinValue();

    public double getMaxValue();

    public double getAverage();

    public String getKey();

    public List<Pair<String, String>> getEntries();

    public String getDisplayLabel();
}
