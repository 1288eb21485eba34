/*
 * A node parsed from JSON that adds a group-by key, a horizontal flag and a docked-section number
 * to the base node fields. It counts as marked only when the docked section is -1.
 */
package com.ralrerix.android.document;

import org.json.JSONObject;

import com.ralrerix.android.filter.model.FlagNode;

class GroupByElement extends NodeDefinition implements FlagNode {
    private static final long serialVersionUID = 8470953087317501830L;

    protected String groupbyKey;
    protected int dockedSection;
    protected boolean isHorizontal;

    @Override
    public boolean isMarked() {
        return dockedSection == -1;
    }

    @Override
    public boolean isHorizontal() {
        return isHorizontal;
    }

    @Override
    void parseNodeJson(JSONObject json) {
        super.parseNodeJson(json);
        groupbyKey = json.optString("gby");
        isHorizontal = json.optBoolean("horiz");
        // Only a present "dk" overwrites the field. The default 0, or an earlier parsed value,
        // survives otherwise, so isMarked stays false until "dk" is -1.
        if (json.has("dk")) {
            dockedSection = json.optInt("dk");
        }
    }

}
