/*
 * Holds the data half of a document: layout nodes and a list of element strings, both read from
 * JSON. parseJson builds layouts from the "layouts" array, and updateJson re-parses with isUpdate
 * set so that entries whose "k" matches an existing layout reload it in place. Every call appends
 * entries that match no layout as new nodes. setDefinition and setModel should run before any
 * parse, because each new layout is handed whatever definition and model are set at that moment.
 */
package com.ralrerix.android.document;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralrerix.android.filter.model.DocumentModel;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.SectionList;

class DocumentData implements SectionList {
    private static final long serialVersionUID = 5580082562994153807L;

    private DocumentModel def;
    private DocumentSettings model;
    private List<String> elements;
    private List<ContainerNode> layouts;

    void parseJson(JSONObject json) {
        parseLayouts(json, false);
    }

    void parseLayouts(JSONObject json, boolean isUpdate) {
        JSONArray laysJson = json.optJSONArray("layouts");

        if (layouts == null) {
            layouts = new ArrayList<ContainerNode>();
        }

        if (laysJson != null && laysJson.length() > 0) {
            for (int i = 0; i < laysJson.length(); i++) {
                JSONObject layoutJson = laysJson.optJSONObject(i);
                // The lookup also runs on a first parse, but its result is used only when isUpdate
                // is true.
                LayoutNode layout = (LayoutNode) findSection(layoutJson.optString("k"));
                if (isUpdate && layout != null) {
                    layout.parseJson(layoutJson);
                } else {
                    LayoutNode layoutData = new LayoutNode();
                    layoutData.setDocDef(def);
                    layoutData.setDocModel(model);
                    layouts.add(layoutData);
                    // The node is appended before it is parsed. Example: a first parse of two
                    // entries both keyed "A" adds two layouts, and findSection("A") later returns
                    // the first one.
                    layoutData.mergeFromJson(layoutJson);
                }
            }
        }

        JSONArray elmsJson = json.optJSONArray("elems");
        // The element list is rebuilt on every call, updates included. An update without "elems"
        // therefore leaves it empty, while layouts accumulate across calls.
        elements = new ArrayList<String>();
        if (elmsJson != null) {
            for (int j = 0; j < elmsJson.length(); j++)
                elements.add(elmsJson.optString(j));
        }
    }

    void setDefinition(DocumentModel doc) {
        def = doc;
    }

    void setModel(DocumentSettings rw) {
        model = rw;
    }

    /**
     * @return the layouts
     */
    @Override
    public List<ContainerNode> getLayouts() {
        return layouts;
    }

    @Override
    public ContainerNode findSection(String key) {
        if (layouts != null) {
            for (ContainerNode layout : layouts) {
                // The first layout with an equal key wins. A null key never matches, so the method
                // returns null.
                if (layout.getKey().equals(key)) {
                    return layout;
                }
            }
        }
        return null;
    }

    public void updateJson(JSONObject json) {
        // With no model set, the whole update is skipped, including the rebuild of the element
        // list.
        if (model == null || json == null)
            return;

        /* update existing layouts from the Data JSON */
        parseLayouts(json, true);
    }
}
