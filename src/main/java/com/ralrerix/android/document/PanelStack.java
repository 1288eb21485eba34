/*
 * Parses a stack of panels from JSON, tracking the selected panel key and creating one child node
 * per panel entry. The first parse builds every child. parseJson re-parses with isUpdate set,
 * reloading children found by key and widget ID and adding any others. A new panel that is not
 * selected, and whose JSON holds only "k", "wid" or "invisible", has its definition's loaded flag
 * cleared. After an update, the other panels' definitions may be marked changed, depending on the
 * model's pu keys and on changeNonCurrentPanelEnabled.
 */
package com.ralrerix.android.document;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ControlGroup;
import com.ralrerix.android.filter.model.InfoWindow;
import com.ralrerix.android.filter.model.TitledControl;

class PanelStack extends ContainerNode implements ControlGroup {
    private static final long serialVersionUID = -3105861346721868363L;

    private String currentPanelKey;
    private int analysisSectionType;
    private boolean changeNonCurrentPanelEnabled = true;

    @Override
    public String getCurrentPanelKey() {
        return currentPanelKey;
    }

    /**
     * Takes the section type from the stack's own definition, or 0 when there is none.
     */
    @Override
    public int getCount() {
        int count = 0;
        InfoWindow section = (InfoWindow) getBounds();
        if (section != null) {
            count = section.getAnalysisSectionType();
        }
        return count;
    }

    @Override
    public boolean isActive() {
        // True only when the definition reports type 4.
        return getCount() == 4;
    }

    @Override
    void parseNodeJson(JSONObject json) {
        parsePanels(json, false);
    }

    void parsePanels(JSONObject json, boolean isUpdate) {
        super.parseNodeJson(json);
        currentPanelKey = json.optString("selKey");
        // This value comes from the stack's own JSON, separate from what getCount reads from the
        // definition. It is read before the panels because it decides their node type: 1 creates
        // SelectorContainerNode children.
        analysisSectionType = json.optInt("analysisSectionType", 0);

        // The list is created once and reused, so updates append to the children already there.
        if (children == null) {
            children = new ArrayList<BaseNode>();
        }

        JSONArray panels = json.optJSONArray("panels");
        if (panels != null) {
            for (int i = 0; i < panels.length(); i++) {
                JSONObject json1 = panels.optJSONObject(i);
                BaseNode existing = null;
                if (isUpdate) {
                    // A match needs both the key and the widget ID. A first parse does no lookup,
                    // so every entry becomes a new child.
                    existing = findChild(json1.optString("k"), json1.optInt("wid"));
                }

                if (isUpdate && existing != null) {
                    existing.parseJson(json1);
                } else {
                    PanelNode object;
                    if (analysisSectionType == 1)
                        object = new SelectorContainerNode();
                    else
                        object = new PanelNode();
                    // The definition, model, parent keys and parent are all set before the child
                    // parses its JSON.
                    object.setDocDef(docDef);
                    object.setDocModel(docModel);
                    object.setParentLayoutKey(parentLayoutKey);
                    object.setParentKey(nodeKey);
                    object.parent = this;
                    object.parseNodeJson(json1);
                    children.add(object);

                    // Example: a non-selected entry {"k":"P2","wid":3} has only skipped keys, so
                    // P2's loaded flag in the definition is cleared. An entry with any other key,
                    // such as "ttl", leaves the flag alone.
                    if (!object.getKey().equals(currentPanelKey) && !hasVisibleKeys(json1)) {
                        TitledControl panel = (TitledControl) docDef.getProperty(object.getKey(),
                                object.getLayoutKey());
                        if (panel != null && panel.isLoaded()) {
                            panel.setLoaded(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void parseJson(JSONObject json) {
        // The old key is captured first, because parsePanels overwrites currentPanelKey from
        // "selKey". A missing "selKey" makes it "" and the comparison fails.
        String oldActivePanelKey = currentPanelKey;
        parsePanels(json, true);
        // If the current panel is unchanged and listed in the model's getPuKeys, every other panel
        // is marked changed. Otherwise a flag turned off by setChangeNonCurrentPanelEnabled(false) is turned back on, so
        // it suppresses at most one parse.
        if (changeNonCurrentPanelEnabled && oldActivePanelKey.equals(currentPanelKey)
                && docModel.getPuKeys() != null && docModel.getPuKeys().contains(currentPanelKey)) {
            BaseNode prim;
            for (Iterator i = children.iterator(); i.hasNext();) {
                prim = (BaseNode) i.next();
                // Null children and the current panel itself are skipped, so only the other panels
                // are marked.
                if (prim == null || currentPanelKey.equals(prim.getKey()))
                    continue;
                TitledControl panel = (TitledControl) docDef.getProperty(prim.getKey(),
                        prim.getLayoutKey());
                if (panel != null)
                    panel.setHasChanged(true);
            }
        } else {
            if (!changeNonCurrentPanelEnabled)
                changeNonCurrentPanelEnabled = true;
        }
    }

    /**
     * Returns true as soon as any key other than "k", "wid" or "invisible" appears. Null or empty
     * JSON gives false.
     */
    private boolean hasVisibleKeys(JSONObject json) {
        if (json != null && json.length() > 0) {
            Iterator<String> i = json.keys();
            while (i.hasNext()) {
                String key = i.next();
                if ("k".equals(key))
                    continue;
                else if ("wid".equals(key))
                    continue;
                else if ("invisible".equals(key))
                    continue;
                else
                    return true;
            }
        }
        return false;
    }

    @Override
    public void setCurrentPanelKey(String key) {
        currentPanelKey = key;
    }

    @Override
    public void setChangeNonCurrentPanelEnabled(boolean enabled) {
        changeNonCurrentPanelEnabled = enabled;
    }
}
