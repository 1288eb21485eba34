/*
 * Holds one opened document or report built from JSON: its IDs and name, display flags, data sets,
 * prompts, cache info, and the definition and data halves. initFromJson must run first. It sets
 * messageID, builds a DocumentDefinition from "defn" and a DocumentData from "data", and links
 * both back to this object. parseJson then applies incremental updates: it refreshes the message
 * ID, pu keys, group-by key and current layout, and forwards the "defn" and "data" sections to
 * each half's updateJson. Selector keys accumulate through addSelectorKey and are joined by
 * getKey.
 */
package com.ralrerix.android.document;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralrerix.android.answers.EntryList;
import com.ralrerix.android.config.Project;

import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.SectionList;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.ReportRefresher;
import com.ralrerix.android.utils.StringUtils;

class DocumentModel implements DocumentSettings {
    private static final long serialVersionUID = -2939367141408307177L;

    private com.ralrerix.android.config.Project project;
    private com.ralrerix.android.answers.EntryList prompts;
    private boolean isReport;
    private DocumentDefinition rwDef;
    private DocumentData rwData;
    private String docID;
    private String messageID;
    private String updatedGBKey;

    private String currentLayoutKey;
    private JSONObject defJson;
    private JSONObject waterMarkJson;

    private String docName; /* document name */
    private String reportID;
    private int applyGBtoAllLayouts; // 2 -> saved

    private boolean showActionBarToggle;

    private int autoRefreshFrequency; /* rf */
    private boolean fromCache; /* ifc */

    private DocZoomType zoomType;
    /**
     * This starts true. initFromJson keeps it true unless "doc_supported" is an explicit 0.
     */
    private boolean isDocSupported = true;
    private boolean canReplayManipulation = true;
    private List<String> puKeys;

    private JSONObject dataSetsJson;
    private List<DataSetInfo> dataSets;

    private boolean enablePinchZoom;
    private ClientInfo cacheInfo; /* ci */

    /**
     * Because this is a set, a repeated key is stored once. HashSet iteration order is
     * unspecified, so getKey does not join keys in insertion order.
     */
    private Set<String> selectorKeySet = new HashSet<String>(0);
    private boolean isFullScreen;
    private boolean isVIDashboard;

    /**
     * Created with a reference to this model at construction, before any JSON has been read.
     */
    private ReportRefresher modelManager = new ReportRefresher(this);

    /**
     * One data set read in initFromJson, holding its attribute and metric lists.
     */
    static class DataSetInfo {
        public void setName(String name) {

        }

        public void setDefault(boolean isDefault) {

        }

        List<DataSetElement> attributes; // never null if exists
        List<DataSetElement> metrics;

        /**
         * A null argument is ignored and does not create the list, so the list stays null until a
         * real item is added.
         */
        public void addAttribute(DataSetElement att) {
            if (att != null) {
                if (attributes == null)
                    attributes = new ArrayList<DataSetElement>();
                attributes.add(att);
            }

        }

        /**
         * Follows the same rule as addAttribute: null is dropped and the list is created on the
         * first real metric.
         */
        public void addMetric(DataSetElement metric) {
            if (metric != null) {
                if (metrics == null)
                    metrics = new ArrayList<DataSetElement>();
                metrics.add(metric);
            }

        }
    }

    /**
     * Holds the position, in key iteration order, of the data set flagged "isDefault", or -1 when
     * none is flagged. If several are flagged, the last one wins.
     */
    private int defaultDataSetIndex = -1;

    /** An attribute or metric of a data set. */
    interface DataSetElement extends java.io.Serializable {
        String getId();

        String getName();
    }

    /** A data set attribute or metric read from its JSON: "id" and "n". */
    static class DataSetItem implements DataSetElement {
        private String id;
        private String name;

        /**
         * A null object leaves both fields null. A missing "id" or "n" gives an empty string,
         * because optString defaults to "".
         */
        void parseJson(JSONObject json) {
            if (json != null) {
                id = json.optString("id");
                name = json.optString("n");
            }
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    public DocumentModel() {

    }

    @Override
    public Project getProject() {
        return this.project;
    }

    @Override
    public EntryList getPrompts() {
        return prompts;
    }

    @Override
    public void setPrompts(com.ralrerix.android.answers.EntryList eNative) {
        prompts = eNative;
    }

    @Override
    public void setProject(com.ralrerix.android.config.Project pProjectNative) {
        this.project = pProjectNative;
    }

    @Override
    public boolean isReport() {
        return isReport;
    }

    @Override
    public boolean isVIDashboard() {
        return this.isVIDashboard;
    }

    /**
     * Sets the report flag read by isReport and getLabel, not the VI flag read by isVIDashboard.
     */
    @Override
    public void setReport(boolean pNative) {
        isReport = pNative;
    }

    @Override
    public void setReportID(String reportID) {
        this.reportID = reportID;
    }

    @Override
    public String getLabel() {
        // Example: a report with reportID "R1" returns "R1". A report without a reportID, or any
        // non-report, returns docID.
        if (isReport && reportID != null) {
            return reportID;
        }
        return docID;
    }

    @Override
    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Sets the replay flag returned by canReplayManipulation. isFullScreen reads the full-screen flag instead.
     */
    @Override
    public void setCanReplayManipulation(boolean pNative) {
        canReplayManipulation = pNative;
    }

    @Override
    public com.ralrerix.android.filter.model.DocumentModel getDefinition() {
        return rwDef;
    }

    @Override
    public SectionList getData() {
        return rwData;
    }

    @Override
    public boolean isShowActionBarToggle() {
        return showActionBarToggle;
    }

    @Override
    public String getCurrentLayoutKey() {
        return currentLayoutKey;
    }

    @Override
    public void setCurrentLayoutKey(String currentLayoutKey) {
        this.currentLayoutKey = currentLayoutKey;
    }

    @Override
    public String getMessageID() {
        return messageID;
    }

    @Override
    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    @Override
    public String getUpdatedGBKey() {
        return updatedGBKey;
    }

    @Override
    public String getDocName() {
        return docName;
    }

    @Override
    public boolean isEnablePinchZoom() {
        return enablePinchZoom;
    }

    @Override
    public ReportRefresher getModelManager() {
        return modelManager;
    }

    @Override
    public DocZoomType getZoomType() {
        return zoomType;
    }

    @Override
    public List<String> getPuKeys() {
        return puKeys;
    }

    @Override
    public void addPuKey(String key) {
        // Null or blank keys are dropped. Duplicates are kept, since the list is never checked for
        // them.
        if (StringUtils.isNullOrBlank(key)) {
            return;
        }
        if (puKeys == null) {
            puKeys = new ArrayList<String>();
        }
        puKeys.add(key);
    }

    @Override
    public int getAutoRefreshFrequency() {
        return autoRefreshFrequency;
    }

    @Override
    public boolean isFromCache() {
        return fromCache;
    }

    @Override
    public ClientInfo getCacheInfo() {
        return cacheInfo;
    }

    @Override
    public JSONObject getDefJson() {
        return defJson;
    }

    @Override
    public JSONObject getWaterMarkJson() {
        return waterMarkJson;
    }

    @Override
    public boolean isEmpty() {
        // True when the document is supported and either is not a VI dashboard or
        // Commander.isDossierSupported() (library mode).
        return isDocSupported && (!this.isVIDashboard() || Commander.isDossierSupported());
    }

    /**
     * Joins the selector keys, each followed by the \u001e separator.
     */
    @Override
    public String getKey() {
        // An empty set gives null, not an empty string, and a non-empty result always ends with a
        // separator.
        if (selectorKeySet.size() == 0)
            return null;
        StringBuilder keys = new StringBuilder();
        for (String key : selectorKeySet) {
            keys.append(key);
            keys.append("\u001e");
        }
        return keys.toString();
    }

    @Override
    public boolean isSaved() {
        // Example: 2 gives true, while the default 0 or a value of 1 gives false.
        return (applyGBtoAllLayouts == 2);
    }

    @Override
    public boolean canReplayManipulation() {
        return canReplayManipulation;
    }

    @Override
    public void parseJson(JSONObject json) {
        // An ID made only of zeros is replaced by "mid"; any other ID is kept. messageID must be
        // non-null here, so initFromJson or setMessageID has to run first.
        if (messageID.matches("[0]+")) {
            messageID = json.optString("mid");
        }
        // This is replaced on every parse. A missing or all-empty value yields null, which
        // PanelInfo and PanelStack treat as having no keys.
        puKeys = parseList(json.optString("pukeys"));
        // An absent "updategb" overwrites the previous key with "".
        updatedGBKey = json.optString("updategb");
        // This falls back to the current value, so a missing "currlaykey" keeps the previous
        // layout.
        currentLayoutKey = json.optString("currlaykey", currentLayoutKey);
        JSONObject test = json.optJSONObject("defn");
        // rwDef and rwData must already exist from initFromJson. Each update ignores a null section.
        rwDef.updateJson(test);
        test = json.optJSONObject("data");
        rwData.updateJson(test);
    }

    private List<String> parseList(String key) {
        List<String> retval = new ArrayList<String>();
        if (key != null) {
            String[] keys = key.split("\u001e");
            for (int i = 0; i < keys.length; i++) {
                final String part = keys[i];
                if (part != null && part.length() > 0)
                    retval.add(part);
            }
        }
        return retval.size() == 0 ? null : retval;
    }

    void initFromJson(JSONObject json) {
        // "datasets" is optional. Without it, dataSets stays null and defaultDataSetIndex stays
        // -1.
        this.dataSetsJson = json.optJSONObject("datasets");

        if (this.dataSetsJson != null) {
            this.dataSets = new ArrayList<DataSetInfo>();

            Iterator<String> cc = this.dataSetsJson.keys();
            this.dataSetsJson.length();

            // index is incremented before each use, so the first data set visited is 0.
            int index = -1;
            while (cc.hasNext()) {
                index++;

                String key = cc.next();
                JSONObject temp = dataSetsJson.optJSONObject(key);

                DataSetInfo info = new DataSetInfo();
                this.dataSets.add(info);
                info.setName(key);
                boolean val = temp.optBoolean("isDefault");
                if (val) {
                    this.defaultDataSetIndex = index;
                }
                info.setDefault(val);
                // "att" holds the data set's attributes and "mx" its metrics. Each entry is parsed
                // into a DataSetItem and added to the list.
                JSONArray atts = dataSetsJson.optJSONObject(key).optJSONArray("att");
                if (atts != null && atts.length() > 0) {
                    for (int i = 0; i < atts.length(); i++) {
                        DataSetItem item = new DataSetItem();
                        item.parseJson(atts.optJSONObject(i));
                        info.addAttribute(item);
                    }

                }

                JSONArray metrics = dataSetsJson.optJSONObject(key).optJSONArray("mx");
                if (metrics != null && metrics.length() > 0) {
                    for (int i = 0; i < metrics.length(); i++) {
                        DataSetItem item = new DataSetItem();
                        item.parseJson(metrics.optJSONObject(i));
                        info.addMetric(item);
                    }
                }
            }
        }

        this.docID = json.optString("oid");
        this.docName = json.optString("n");
        this.messageID = json.optString("mid");
        this.currentLayoutKey = json.optString("currlaykey");
        // "zt" selects a DocZoomType by ordinal, so an absent value picks the first constant.
        this.zoomType = DocZoomType.values()[json.optInt("zt")];
        this.defJson = json.optJSONObject("defn");
        // Only an explicit 0 marks the document unsupported, and only exactly 1 marks it as a VI
        // dashboard.
        this.isDocSupported = json.optInt("doc_supported", 1) == 0 ? false : true;
        this.isVIDashboard = (json.optInt("isVI", 0) == 1) ? true : false;
        this.applyGBtoAllLayouts = json.optInt("applyGBtoAllLayouts", 0);
        this.enablePinchZoom = json.optBoolean("enableZoom", false);

        // The definition is created before the data half so that rwData.setDefinition receives it.
        // Without "defn", rwData gets a null definition.
        if (defJson != null) {
            this.rwDef = new DocumentDefinition();
            // This is set before parsing so that each PageLayout created in
            // DocumentDefinition.parseLayouts is given this object through setDocModel.
            this.rwDef.setDocument(this);
            this.rwDef.parseJson(defJson);
        }

        JSONObject jData = json.optJSONObject("data");
        if (jData != null) {
            rwData = new DocumentData();
            rwData.setDefinition(rwDef);
            rwData.setModel(this);
            rwData.parseJson(jData);
        }

        JSONObject jPrompt = null;
        // Prompts are replaced only when "prompt" is present; otherwise any earlier value is kept.
        if (json.has("prompt")) {
            jPrompt = json.optJSONObject("prompt");
            prompts = ModelFactory.getInstance().createChartModel(jPrompt);
        }

        if (json.has("ci")) {
            this.cacheInfo = new ClientInfo();
            this.cacheInfo.parseJson(json.optJSONObject("ci"));
        }

        // "rf" defaults to -1 when absent.
        autoRefreshFrequency = json.optInt("rf", -1);
        fromCache = json.optBoolean("ifc", false);
        isFullScreen = json.optBoolean("fs");
        showActionBarToggle = json.optBoolean("ShowingBarsTemporarily", true); // defaults to true
        waterMarkJson = json.optJSONObject("wm");
    }

    void addSelectorKey(String key) {
        selectorKeySet.add(key);
    }
}
