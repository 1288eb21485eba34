/*
 * Field definition that reads name and value pairs plus a user state string from JSON, after the
 * superclass has parsed its own keys.
 */
package com.ralrerix.android.data.validation.dictionary;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValueList extends FieldDefinition {
    private ArrayList<Pair<String, String>> values;
    private String userState;

    public ValueList() {
        type = 7;
    }

    @Override
    public void parseJson(JSONObject json) {
        // The superclass reads its keys first, and this method then adds the vls entries and ust.
        super.parseJson(json);

        JSONArray array = json.optJSONArray("vls");
        // The list is created on the first parse only, and later calls add to that same list.
        if (this.values == null)
            this.values = new ArrayList<Pair<String, String>>();

        // A missing or non-array vls gives a size of 0, which leaves the list empty rather than
        // null.
        int size = array != null ? array.length() : 0;
        for (int i = 0; i < size; i++) {
            JSONObject o = array.optJSONObject(i);
            // optString returns an empty string for a missing n or v key.
            Pair<String, String> entry = new Pair<String, String>(o.optString("n"), o.optString("v"));
            this.values.add(entry);
        }
        // A missing ust key is stored as an empty string.
        userState = json.optString("ust");
    }

    public String getUserState() {
        return userState;
    }


    public ArrayList<Pair<String, String>> getValues() {
        return values;
    }
}
