/*
 * Typed element that supplies string pairs together with a summary and a unit string.
 */
package com.ralrerix.android.data.validation.dictionary;

import android.util.Pair;

import java.util.ArrayList;

public interface ListElement extends TypedElement {
    public ArrayList<Pair<String, String>> getPairs();
    public String getSummary();
    public String getUnit();
}
