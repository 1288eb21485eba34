/*
 * Models one document node whose key, slice id and visibility come from a JSON object, and finds
 * its layout definition, settings and container through the injected document objects. The
 * package-private setters must run before the getters that need them: getBounds needs docDef, and
 * getContainer dereferences docModel. isReadOnly also loads data on demand. While dataLoaded is
 * false, it asks the server for the node's data synchronously, passes the reply to parseNodeJson
 * or the crosstab model, and records any failure text.
 */
package com.ralrerix.android.document;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentModel;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.NodeContainer;
import com.ralrerix.android.filter.model.LayoutElement;
import com.ralrerix.android.infrastructure.FragmentStack;
import com.ralrerix.android.network.SubmitTransactions.SubmitResult;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class BaseNode implements com.ralrerix.android.filter.model.BaseNode {

    private static final long serialVersionUID = -3808900676435222248L;

    protected DocumentModel docDef;

    protected String parentLayoutKey;
    protected LayoutElement nodeDef;
    protected DocumentSettings docModel;
    protected com.ralrerix.android.filter.model.BaseNode parent;

    protected String nodeKey;
    protected int wid;
    protected String errorMessage;

    protected boolean dataLoaded = true;
    private boolean isVisible = true;

    void setDocDef(DocumentModel docDef) {
        this.docDef = docDef;
    }

    void setParentLayoutKey(String key) {
        this.parentLayoutKey = key;
    }

    void setNodeDef(LayoutElement nodeDef) {
        this.nodeDef = nodeDef;
    }

    void setDocModel(DocumentSettings docModel) {
        this.docModel = docModel;
    }

    void parseNodeJson(JSONObject json) {
        if (json == null)
            return;

        // A missing "k" leaves an empty key and a missing "wid" leaves 0. Visibility is the
        // inverse of "invisible", so a node is visible by default.
        this.nodeKey = json.optString("k");
        this.wid = json.optInt("wid", 0);
        this.isVisible = json.optBoolean("invisible", false) ? false : true;
    }

    @Override
    public void parseJson(JSONObject json) {
        // Nodes that are also NodeContainer instances keep their fields untouched here.
        if (!(this instanceof NodeContainer)) {
            parseNodeJson(json);
        }
    }

    @Override
    public String getKey() {
        return nodeKey;
    }

    @Override
    public com.ralrerix.android.filter.model.BaseNode getParent() {
        return parent;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public LayoutElement getBounds() {
        // The definition is looked up once, by node key and parent layout key, and then cached.
        // While docDef is unset it stays null, and the lookup is tried again on the next call.
        if (nodeDef == null)
            if (docDef != null) {
                nodeDef = docDef.getProperty(nodeKey, this.parentLayoutKey);
            }
        return nodeDef;
    }

    @Override
    public String getLayoutKey() {
        return parentLayoutKey;
    }

    @Override
    public int getWid() {
        return wid;
    }

    @Override
    public boolean isDataLoaded() {
        return this.dataLoaded;
    }

    @Override
    public ContainerNode getContainer() {
        // Needs docModel to have been set through setDocModel.
        return this.docModel.getData().findSection(this.getLayoutKey());
    }

    @Override
    public DocumentSettings getDocumentSettings() {
        return this.docModel;
    }

    @Override
    public boolean isReadOnly() {
        // Once data is loaded, no request is made.
        if (this.dataLoaded)
            return true;

        try {
            final HashMap<Object, Object> params = new HashMap<Object, Object>();
            params.put("taskId", "getNodeData");
            params.put("nodeKey", this.nodeKey);
            // The slice id sent to the server is the wid parsed from the node JSON.
            params.put("sliceId", this.wid);
            final JSONObject request = new JSONObject();
            params.put("hostUrl", MstrApplication.getInstance().getSecureSessionUrl());
            params.put("currentDocument", FragmentStack.getCurrentPageId());
            request.put("params", new JSONObject(params));
            // Blocks the calling thread until the server answers.
            final SubmitResult r = MstrApplication.getInstance().getBinaryTransport()
                    .synchronousServerRequest("NativeMain", request.toString());
            if (r.success) {
                try {
                    // A crosstab node takes the raw reply as its model. Any other node parses the
                    // reply again, which can replace its key, wid and visibility.
                    if (this instanceof XtabNode) {
                        ((XtabNode) this).setModelData(r.message);
                    } else {
                        this.parseNodeJson(JsonUtils.parseJson(r.message));
                    }
                } catch (JSONException e) {
                    MstrLog.ignoreThrowable(e);
                }

                // A reply that failed to parse as JSON still counts as loaded.
                this.dataLoaded = true;
                return true;
            }
            // On failure a crosstab node gets a model holding only an "eg" entry. For example, a
            // reply of {"message":"Timeout"} becomes { "eg": "Timeout"}, and a reply that parses
            // to null keeps this default text.
            String rCstring = "Error when load data";
            if (this instanceof XtabNode) {
                JSONObject json = JsonUtils.parseJson(r.message);
                if (json != null)
                    rCstring = json.optString("message");
                ((XtabNode) this).setModelData("{ \"eg\": " + JSONObject.quote(rCstring) + "}");
            } else {
                this.errorMessage = r.message;
            }

        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
            // Any exception, including one from the request itself, is reduced to its text, and
            // the method then reports false.
            this.errorMessage = e.toString();
        }

        return false;
    }
}
