/*
 * Parses and holds a document's definition, which is its page layouts, its viewports and the
 * selected view index, all read from JSON. The first parse builds every layout and view.
 * updateJson re-parses with isUpdate set, reloading layouts whose "k" matches and appending the
 * rest, but it never touches views. Lookups go through findNode by layout key, and getProperty
 * searches element keys in one layout or across all of them. setDocument should run before parsing
 * so that each new layout receives the document settings.
 */
package com.ralrerix.android.document;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralrerix.android.filter.model.DocumentModel;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.filter.model.LayoutElement;

class DocumentDefinition implements DocumentModel {
    private static final long serialVersionUID = 3768370007606486598L;

    private DocumentSettings document;
    private List<FormattedNode> layouts;
    private List<Viewport> docViews;
    private int selectedDocViewIndex;

    @Override
    public DocumentSettings getDocument() {
        return document;
    }

    @Override
    public List<FormattedNode> getLayouts() {
        return layouts;
    }

    @Override
    public List<Viewport> getDocViews() {
        return docViews;
    }

    @Override
    public boolean isLoaded() {
        // Only layouts count toward loaded; views are ignored.
        return (layouts != null && layouts.size() > 0);
    }

    void parseJson(JSONObject json) {
        parseLayouts(json, false);
    }

    void parseLayouts(JSONObject json, boolean isUpdate) {
        /* parse layouts */
        JSONArray laysJson = json.optJSONArray("layouts");

        if (layouts == null) {
            layouts = new ArrayList<FormattedNode>();
        }

        if (laysJson != null && laysJson.length() > 0) {
            for (int i = 0; i < laysJson.length(); i++) {
                JSONObject layJson = laysJson.optJSONObject(i);
                // findNode matches on getNodeKey, so "k" must equal the layout key for an update
                // to land in place.
                PageLayout lay = (PageLayout) findNode(layJson.optString("k"));
                if (isUpdate && lay != null) {
                    lay.loadJson(layJson);
                } else {
                    PageLayout layout = new PageLayout();
                    // The layout gets the document settings before it parses its JSON, and it is
                    // appended only after parsing.
                    layout.setDocModel(document);
                    layout.parseNodeJson(layJson);
                    layouts.add(layout);
                }
            }
        }

        /* parse views */
        JSONArray viewsJson = json.optJSONArray("views");

        if (docViews == null) {
            docViews = new ArrayList<Viewport>();
        }

        // Views are read only on the first parse, so repeated updates can neither duplicate nor
        // replace them.
        if (!isUpdate && viewsJson != null && viewsJson.length() > 0) {
            for (int i = 0; i < viewsJson.length(); i++) {
                JSONObject viewJson = viewsJson.optJSONObject(i);
                Viewport v = new Viewport();
                v.parseJson(viewJson);
                docViews.add(v);
            }
        }

        // This is reset on every call, updates included. A JSON without "viewIndex" sets -1 even
        // when an earlier parse gave a real index.
        selectedDocViewIndex = json.optInt("viewIndex", -1);
    }

    void setDocument(DocumentSettings doc) {
        document = doc;
    }

    @Override
    public FormattedNode findNode(String key) {
        if (layouts == null || layouts.size() == 0) {
            return null;
        }
        for (FormattedNode layout : layouts) {
            if (layout.getNodeKey().equals(key)) {
                return layout;
            }
        }
        return null;
    }

    /**
     * @return the selectedDocViewIndex
     */
    @Override
    public int getSelectedDocViewIndex() {
        return selectedDocViewIndex;
    }

    @Override
    public LayoutElement getProperty(String key, String value) {
        LayoutElement retval = null;

        // When a layout key is given, only that layout is searched. An unknown layout key returns
        // null and does not fall back to searching all layouts.
        if (value != null && value.length() > 0) {
            FormattedNode layout = this.findNode(value);
            if (layout != null) {
                retval = layout.getElement(key);
            }
            return retval;
        }

        /* no layout given: search every layout */
        if (layouts == null || layouts.size() == 0) {
            return retval;
        }

        // Layouts are tried in list order. An element key found in two layouts resolves to the
        // earlier one.
        for (FormattedNode n : layouts) {
            LayoutElement e = n.getElement(key);
            if (e != null) {
                retval = e;
                break;
            }
        }
        return retval;
    }

    @Override
    public LayoutElement findInfoWindowByKeys(String key, String value) {
        LayoutElement element = getProperty(key, value);
        // A null result, or an element of any other type, gives null.
        return element instanceof com.ralrerix.android.filter.model.InfoWindow ? element : null;
    }

    public void updateJson(JSONObject test) {
        if (test == null)
            return;
        /* update existing layouts from the Definition JSON */
        parseLayouts(test, true);
    }
}
