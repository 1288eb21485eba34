/*
 * Presents a ValueList definition to callers: its pairs become the options and its user state
 * becomes the title.
 */
package com.ralrerix.android.data.validation.dictionary;

import android.util.Pair;

import java.util.ArrayList;

public class ValueListAdapter extends FieldBase implements OptionField {
    public ValueListAdapter(FieldDefinition definition) {
        super(definition);
    }

    @Override
    public ArrayList<Pair<String, String>> getOptions() {
        // The cast requires the wrapped definition to be a ValueList; any other type throws
        // ClassCastException.
        return ((ValueList)this.getDefinition()).getValues();
    }

    @Override
    public String getTitle() {
        return ((ValueList)this.getDefinition()).getUserState();
    }
}
