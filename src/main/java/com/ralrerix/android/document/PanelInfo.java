package com.ralrerix.android.document;

import org.json.JSONObject;

import com.ralrerix.android.filter.model.TitledControl;

class PanelInfo extends ColumnSizing implements TitledControl {
    private static final long serialVersionUID = -7842696578854828953L;

    private String title;
    private boolean isLoaded = false;
    private boolean hasChanged = false;
    private String layoutXML;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public boolean hasChanged() {
        return hasChanged;
    }

    @Override
    public String getKey() {
        return nodeKey;
    }

    @Override
    public String getLayoutXML() {
        return layoutXML;
    }

    @Override
    public void loadJson(JSONObject json) {
        super.loadJson(json);

        // After the base parse, the changed flag is cleared when this node's key is in the model's
        // getPuKeys list. A null list skips this.
        if (docModel.getPuKeys() != null && docModel.getPuKeys().contains(nodeKey)) {
            if (hasChanged) {
                hasChanged = false;
            }
        }
    }

    @Override
    void parseNodeJson(JSONObject json) {
        super.parseNodeJson(json);

        title = json.optString("ttl");
        // This is OR-assigned, so a later parse never clears the loaded flag; only
        // setLoaded(false) does.
        isLoaded |= json.optBoolean("l");
        // Null, not an empty string, when "layoutXML" is absent.
        layoutXML = json.optString("layoutXML", null);
    }

    @Override
    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    @Override
    public void setHasChanged(boolean changed) {
        hasChanged = changed;
    }
}
