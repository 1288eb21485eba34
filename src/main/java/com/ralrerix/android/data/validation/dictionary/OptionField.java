/*
 * Field contract for name/value option pairs plus a title.
 */
package com.ralrerix.android.data.validation.dictionary;

import android.util.Pair;

import java.util.ArrayList;

public interface OptionField extends TypedElement {
    public ArrayList<Pair<String, String>> getOptions();
    public String getTitle();
}
