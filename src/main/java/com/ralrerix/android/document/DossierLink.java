/*
 * Describes a link to a target document or dossier, built either from a link URL or from a JSON
 * link definition, and answers questions about it such as its IDs, its prompts and whether it can
 * be opened from the local cache. setLinkURL parses the URL query into linkParams and resolves
 * project and document IDs; for URLs that match the dossier app pattern, it also reads extra state
 * from the linkingInfo JSON. loadFromJson fills target and the PromptAnswer list instead. getParam
 * reads target before linkParams, so values from loadFromJson win over URL parameters.
 * buildLinkAnswers turns the loaded answers into an XML string kept in linkAnswers, which
 * updateMessageIdInLinkAnswers and addToMap later use.
 */
package com.ralrerix.android.document;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.document.PromptAnswer.AnswerMode;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.xml.XmlException;
import com.ralrerix.android.utils.xml.XmlWriter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DossierLink implements Serializable {

    /**
     * Query keys whose presence in linkParams makes hasPrompts report true.
     */
    private static String[] promptKeys = {"promptsAnswerXML", "elementsPromptAnswers", "valuePromptAnswers", "objectsPromptAnswers"};


    /**
     * The name of the target
     */
    private String name;
    /**
     * Page share mode
     */
    private int daMode;

    /**
     * The type describes the source of the link
     */
    private int type;
    /**
     * Contains information of the source object of the link like the unique id of the view filter in the link
     */
    private String sourceObject;
    /**
     * The target document ID
     */
    private Map<String, String> target;

    /**
     * The list of prompt answers if any
     */
    private ArrayList<PromptAnswer> answers;

    /**
     * XML prompt answers: built by buildLinkAnswers, taken from linkingInfo, or decoded from a
     * legacy linkAnswers= URL parameter. Null means there are none.
     */
    private String linkAnswers = null;
    private String srcAnswerXML = null;

    /**
     * Set by setLinkURL when the URL matches the dossier app pattern. It switches parseLinkURL to
     * reading linkingInfo and enables the path-based ID fallback.
     */
    private boolean linkFromDossier = false;
    private String sourceProjectId;
    private String sourceDocumentId;
    private boolean isSourceRSD;
    private int passFilter = 0;
    /**
     * Zero means no selector, and hasLinkAnswersOrSelection then ignores the viz selection and the
     * pass filter.
     */
    private int selectorMode = 0;
    private String targetPageKey;
    private String vizSelection;
    private String messageID;
    /*
	 * Default 0, need server application
	 */
    private boolean promptsRequireServerApplication = false;

    /**
     * Raw URL kept for extractUrlValue, which reads IDs and legacy answers straight from it
     * instead of from linkParams.
     */
    private String linkURL;

    /**
     * Decoded query parameters, replaced with a new map on each parse; getParam consults this map
     * only after target.
     */
    private Map<String, String> linkParams;

    /**
     * Used to link document to search for replace seach content with.
     */
    private String reusableMessageID = null;

    public DossierLink() {

    }

    /**
     * Looks up target first, then linkParams, so a key present in both yields the target value.
     * Returns an empty string when neither map has the key.
     */
    private String getParam(String paramName) {

        String value;

        if (target != null && target.containsKey(paramName)) {
            value = target.get(paramName);
        } else if (linkParams != null && linkParams.containsKey(paramName)) {
            value = linkParams.get(paramName);
        } else {
            value = "";
        }

        return value;
    }

    /**
     * Returns the text following the given key in the link URL, up to the next '&'.
     */
    private String extractUrlValue(String paramName) {
        String value = "";

        if (paramName != null && linkURL != null) {

            String lowerCaseUrl = linkURL;
            // Matches the first occurrence of the key text anywhere in the URL and returns the
            // rest undecoded. For example, key "objectID=" on "...?objectID=ABC&x=1" gives "ABC";
            // with no later '&' the value runs to the end of the URL.
            int paraIndex = lowerCaseUrl.indexOf(paramName);

            if (paraIndex == -1) {
                return "";
            }

            int ampIndex = lowerCaseUrl.indexOf("&", paraIndex);
            if (ampIndex == -1) {
                value = linkURL.substring(paraIndex + paramName.length());
            } else {
                value = linkURL.substring(paraIndex + paramName.length(), ampIndex);
            }
        }
        return value;
    }

    private void parseLinkURL(String linkURL) {

        // Without a '?', indexOf returns -1, so the whole URL is treated as the query.
        int queryStartIndex = linkURL.indexOf("?");
        String query = linkURL.substring(queryStartIndex + 1);

        String[] pairs = query.split("&");

        linkParams = new HashMap<String, String>();

        for (int i = 0; i < pairs.length; i++) {

            String pair = pairs[i];

            // Only the text between the first and second '=' becomes the value, and a pair with no
            // '=' gets an empty value.
            String[] keyValue = pair.split("=");

            if (keyValue.length <= 0) {
                //invalid format
                continue;
            }

            String key = keyValue[0];

            String value;

            if (keyValue.length > 1) {
                value = keyValue[1];
            } else {
                value = "";
            }

            // The placeholder values NONE and undefined are dropped, and so are the ID and legacy
            // answer keys. Those keys are read undecoded from the raw URL by
            // resolveProjectAndDocumentIds and setLinkURL instead.
            if (value.equalsIgnoreCase("NONE") || value.equalsIgnoreCase("undefined")
                    || key.equals("objectID") || key.equals("documentID") || key.equals("linkAnswers")) {
                continue;
            }

            try {
                // The value is decoded here. For example, "%2541" becomes "%41".
                linkParams.put(key, URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // this should never happen
                MstrLog.ignoreThrowable(e);
                linkParams.remove(key);
            }

        }

        // Runs after the loop because getParam("projectID") inside it reads the freshly filled
        // linkParams. The resolved IDs then overwrite any projectID or did taken from the query.
        String[] ids = resolveProjectAndDocumentIds();
        linkParams.put("projectID", ids[0]);
        linkParams.put("did", ids[1]);

        // linkingInfo supplies the message ID, answers, page key, selection, pass filter and
        // selector mode. A missing promptsAnswers key leaves linkAnswers null. A JSON failure
        // returns early and keeps the earlier values.
        if (linkFromDossier) {
            String linkingInfoStr = linkParams.get("linkingInfo");
            JSONObject linkingInfo = null;
            try {
                linkingInfo = JsonUtils.parseJson(linkingInfoStr);
                String message = linkingInfo.optString("sourceInstanceId");
                if (!TextUtils.isEmpty(message)) {
                    this.setMessageID(message);
                }

                this.linkAnswers = linkingInfo.optString("promptsAnswers", null);
                this.targetPageKey = linkingInfo.optString("targetPageKey");
                this.vizSelection = linkingInfo.optString("vizSelection");
                this.passFilter = linkingInfo.optInt("passFilter", 0);
                this.selectorMode = linkingInfo.optInt("selectorMode", 0); //Default has no selector.
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
                return;
            }
        } else {
            // Outside dossier links, selectorMode comes from the query. A non-numeric value falls
            // back to zero, and an absent key leaves the previous value.
            if (linkParams.containsKey("selectorMode")) {
                try {
                    this.selectorMode = Integer.parseInt(linkParams.get("selectorMode"));
                } catch (NumberFormatException e) {
                    this.selectorMode = 0;
                }
            }
        }
    }

    /**
     * Returns the prefix before the first character that is not an uppercase letter or digit:
     * "ABC12x9" gives "ABC12" and "abc" gives an empty string. Null and empty input come back
     * unchanged.
     */
    private String trimToUpperAlnum(String fullString) {
        if (TextUtils.isEmpty(fullString)) {
            return fullString;
        }

        int invalidIndex = -1;
        for (int ii = 0; ii < fullString.length(); ii++) {
            char currentChar = fullString.charAt(ii);
            if (!((currentChar >= 'A' && currentChar <= 'Z') || (currentChar >= '0' && currentChar <= '9'))) {
                invalidIndex = ii;
                break;
            }
        }

        if (invalidIndex >= 0 && invalidIndex < fullString.length()) {
            return fullString.substring(0, invalidIndex);
        }

        return fullString;
    }

    /**
     * Returns {projectID, document ID}. The document ID comes from objectID=, then documentID=,
     * then reportID= in the raw URL, and the first non-empty one wins.
     */
    private String[] resolveProjectAndDocumentIds() {

        String[] ids = new String[2];

        ids[0] = getParam("projectID");

        // Get doc ID from link URL, if it's set, override doc ID
        String usedKey = "objectID=";
        String tempDocId = extractUrlValue(usedKey);
        if (tempDocId.equals("")) {
            usedKey = "documentID=";
        }

        tempDocId = extractUrlValue(usedKey);
        // Set doc ID
        ids[1] = tempDocId.equals("") ? extractUrlValue("reportID=") : tempDocId;

        // For dossier app URLs, empty IDs are filled from the path. For ".../app/P1/D2/K3?x=1" the
        // project is "P1" and tempStr is "D2/K3", giving document "D2". Only empty slots are
        // replaced.
        if (linkFromDossier && (TextUtils.isEmpty(ids[0]) || TextUtils.isEmpty(ids[1]))) {
            String tagApp = "app/";
            int offset = linkURL.indexOf(tagApp) + tagApp.length();
            int nextTag = linkURL.indexOf("/", offset);
            String projectId = linkURL.substring(offset, nextTag);

            int querySplitter = linkURL.indexOf("?");
            String tempStr;
            if (querySplitter > 0) {
                tempStr = linkURL.substring(nextTag + 1, querySplitter);
            } else {
                tempStr = linkURL.substring(nextTag + 1);
            }

            int endTag = tempStr.indexOf("/");
            String docId;
            if (endTag >= 0) {
                docId = tempStr.substring(0, endTag);
            } else {
                docId = tempStr;
            }
            // Cuts the document ID at the first character outside A-Z and 0-9.
            docId = trimToUpperAlnum(docId);
            ids[0] = TextUtils.isEmpty(ids[0]) ? projectId : ids[0];
            ids[1] = TextUtils.isEmpty(ids[1]) ? docId : ids[1];
        }

        return ids;
    }

    /**
     * Copies every entry into a JSONObject and returns null for a null or empty map. The caller's
     * put then leaves that key out, because org.json removes a key put with a null value.
     */
    private JSONObject toJson(Map<String, String> map) {
        Set<Entry<String, String>> entries = map == null ? null : map.entrySet();

        if (entries == null || entries.size() <= 0) {
            return null;
        }
        try {
            JSONObject jsonObj = new JSONObject();

            // Prepare JSONObject
            Iterator<Entry<String, String>> entIter = entries.iterator();
            while (entIter.hasNext()) {
                Entry<String, String> ent = entIter.next();
                jsonObj.put(ent.getKey(), ent.getValue());
            }
            return jsonObj;
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
            return null;
        }
    }

    public String getMessageID() {
        return messageID;
    }

    public String getSrcAnswerXML() {
        return srcAnswerXML;
    }

    public String getDid() {
        return getParam("did");
    }

    public String getTargetPageKey() {
        return targetPageKey;
    }

    public String getSubtype() {
        return getParam("subtype");
    }

    public String getVizSelection() {
        return vizSelection;
    }

    /**
     * Any non-zero passFilter counts, including negative values.
     */
    public boolean hasPassFilter() {
        return passFilter != 0;
    }

    /**
     * True when any of the four prompt keys was in the query, or when linkAnswers is non-null,
     * even if it is empty.
     */
    public boolean hasPrompts() {
        if (linkParams != null) {
            for (int i = 0; i < promptKeys.length; i++) {
                if (linkParams.containsKey(promptKeys[i])) {
                    return true;
                }
            }
        }
        return linkAnswers != null;
    }

    public boolean requiresServerApplication() {
        return promptsRequireServerApplication;
    }

    /**
     * Convert the dossier link object to JSON object and serialize it to string
     *
     * @return
     */
    public String toJsonString() {

        // Null maps, a null linkURL and null linkAnswers are left out of the output, since
        // org.json drops keys put with null.
        try {
            JSONObject jsonObj = new JSONObject();

            jsonObj.put("templateTargetSet", toJson(target));
            jsonObj.put("linkParamSet", toJson(linkParams));
            jsonObj.put("linkURL", linkURL);
            jsonObj.put("linkAnswers", linkAnswers);
            jsonObj.put("promptRequestServerApplication", promptsRequireServerApplication);

            return jsonObj.toString();
        } catch (JSONException e1) {
            // this should never happen
            MstrLog.ignoreThrowable(e1);
            return null;
        }

    }

    /**
     * Replaces the quoted value after the first "mid=" with messageID and keeps both quotes, so
     * mid="OLD" becomes mid="M9". Nothing changes when messageID is empty or all zeros, when
     * linkAnswers is empty, or when no quoted value follows.
     */
    public void updateMessageIdInLinkAnswers() {

        boolean isMessageIDValid = false;

        if (!TextUtils.isEmpty(messageID) && !messageID.matches("0+")) {
            isMessageIDValid = true;
        }

        if (!TextUtils.isEmpty(linkAnswers) && isMessageIDValid) {
            String midStr = "mid=";
            if (linkAnswers.contains(midStr)) {
                int midIndex = linkAnswers.indexOf(midStr);
                int start = linkAnswers.indexOf('"', midIndex + midStr.length());
                int end = linkAnswers.indexOf('"', start + 1);
                if (start > 0 && end > 0) {
                    linkAnswers = linkAnswers.substring(0, start + 1) + messageID + linkAnswers.substring(end);
                }
            }
        }
    }

    public boolean hasLinkAnswersOrSelection() {
        // && binds tighter than ||. The result is true when linkAnswers is non-empty, or when a
        // selector mode is set together with either a viz selection or a pass filter.
        return !TextUtils.isEmpty(linkAnswers) || !(selectorMode == 0) && (!TextUtils.isEmpty(vizSelection) || hasPassFilter());
    }

    /**
     * Fills the name, type, source object and target from a link definition, renaming the target's
     * st and t keys to subtype and type so getSubtype and getParam can read them. Each answer in
     * SamePrompt, Close or DoNotAnswer mode sets promptsRequireServerApplication, and nothing here
     * clears that flag.
     */
    public void loadFromJson(JSONObject json) {

        if (json == null) {
            return;
        }

        daMode = json.optInt("daMode");

        name = json.optString("n");
        type = json.optInt("t");
        sourceObject = json.optString("so");

        // Load the target
        target = new HashMap<String, String>();
        JSONObject t = json.optJSONObject("target");
        target.put("n", t.optString("n")); // name
        target.put("did", t.optString("did"));// id
        target.put("subtype", t.optString("st")); // subtype
        // This local shadows the type field, so the field keeps the value read from the outer "t".
        String type = t.optString("t");
        target.put("type", type); // type

        JSONArray ans = json.optJSONArray("ans");

        // A missing ans array leaves answers null, which buildLinkAnswers treats as having no
        // answers.
        if (ans == null) {
            answers = null;
        } else {
            answers = new ArrayList<PromptAnswer>();
            for (int i = 0, n = ans.length(); i < n; i++) {
                JSONObject embeded = ans.optJSONObject(i);
                PromptAnswer promptAnswer = new PromptAnswer();
                promptAnswer.loadFromJson(embeded);
                AnswerMode am = promptAnswer.answerMode;
                if (am == AnswerMode.EnumAnswerModeSamePrompt ||
                        am == AnswerMode.EnumAnswerModeClose ||
                        am == AnswerMode.EnumAnswerModeDoNotAnswer) {
                    this.promptsRequireServerApplication = true;
                }
                answers.add(promptAnswer);
            }
        }
    }

    /**
     * Returns the baseFormId of the first answer whose pt is 1; that value is null when the answer
     * had no bfi. Also returns null when no answer matches.
     */
    public String getFirstPromptFormId() {
        if (answers != null && answers.size() > 0) {
            for (PromptAnswer answer : answers) {
                if (answer.pt == 1) {
                    return answer.baseFormId;
                }
            }
        }
        return null;
    }

    public String getEvent() {
        return getParam("evt");
    }

    public String getLinkAnswers() {
        return linkAnswers;
    }

    public Map<String, String> getLinkParams() {
        return linkParams;
    }

    public String getName() {
        return name;
    }

    public String getLinkURL() {
        return linkURL;
    }

    public int getPassFilter() {
        return passFilter;
    }

    public String getProjectId() {
        return getParam("projectID");
    }

    public String getReusableMessageID() {
        return reusableMessageID;
    }

    public int getSelectorMode() {
        return this.selectorMode;
    }

    public String getSourceDocumentId() {
        return sourceDocumentId;
    }

    public void setLinkURL(String linkURL) {
        // An empty URL is ignored and leaves all earlier state intact.
        if (TextUtils.isEmpty(linkURL)) {
            return;
        }

        this.linkURL = linkURL;

        // Must be set before parseLinkURL, which branches on linkFromDossier.
        linkFromDossier = com.ralrerix.android.dossier.model.DossierLink.appPattern.matcher(linkURL).matches();

        // Any exception during parsing returns early, keeping the new linkURL but skipping the
        // prompt checks and the legacy answers below.
        try {
            parseLinkURL(linkURL);
        } catch (Exception e1) {
            // this should not happen
            return;
        }

        if (linkParams != null) {

            String valuePromptAnswers = linkParams.get("valuePromptAnswers");
            String objectsPromptAnswers = linkParams.get("objectsPromptAnswers");
            String elementsPromptAnswers = linkParams.get("elementsPromptAnswers");

            // Assigns rather than ORs, so a true value left by loadFromJson is replaced here
            // before the answer mode check.
            promptsRequireServerApplication = valuePromptAnswers != null || objectsPromptAnswers != null || elementsPromptAnswers != null;

            // SamePrompt, Close and DoNotAnswer, parsed from "1", "3" and "2", also require the
            // server. A missing parameter parses to NONE.
            AnswerMode promptAnswerMode = PromptAnswer.parseAnswerMode(linkParams.get("promptAnswerMode"));

            if (promptAnswerMode == AnswerMode.EnumAnswerModeSamePrompt ||
                    promptAnswerMode == AnswerMode.EnumAnswerModeClose ||
                    promptAnswerMode == AnswerMode.EnumAnswerModeDoNotAnswer) {
                this.promptsRequireServerApplication = true;
            }
        }

        // for legacy case
        String promptsAnswer = extractUrlValue("linkAnswers=");
        if (promptsAnswer != null && !promptsAnswer.equals("")) {
            linkAnswers = URLDecoder.decode(promptsAnswer);
            linkAnswers = linkAnswers.replace("&", "&amp;");
        }
    }

    /**
     * The event is checked before the subtype, so evt "2048001" returns false even when the
     * subtype is "768". getParam yields empty strings, so missing values fall through to false.
     */
    public boolean isDossierNavigable() {
        String evt = getEvent();
        if (evt.equals("2048001")) {
            return false;
        }
        if (evt.equals("4001")) {
            return true;
        }
        String subtype = getSubtype();
        if (subtype.equals("768")) {
            return true;
        }
        if (subtype.equals("769")) {
            return true;
        }

        if (subtype.equals("14081")) {
            return false;
        }
        return false;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    /**
     * Creates linkParams on demand so the ID can be set before any URL is parsed; a later
     * setLinkURL replaces the whole map.
     */
    public void setProjectId(String projectId) {
        if (linkParams == null) {
            linkParams = new HashMap<String, String>();
        }
        linkParams.put("projectID", projectId);
    }

    public void setReusableMessageID(String reusableMessageID) {
        this.reusableMessageID = reusableMessageID;
    }

    public void setSource(String projectId, String docId, boolean isRSD) {
        sourceProjectId = projectId;
        sourceDocumentId = docId;
        isSourceRSD = isRSD;
    }

    /**
     * Writes the server flag, then so, then every link parameter, so a parameter with the same key
     * overwrites the earlier entries. srcMsgId is added only when linkAnswers contains a <prms>
     * element, as built by buildLinkAnswers.
     */
    public void addToMap(HashMap<String, Object> map) {
        map.put("promptsRequireServerApplication", promptsRequireServerApplication);

        if (sourceObject != null && !sourceObject.isEmpty()) {
            map.put("so", sourceObject);
        }
        if (linkParams != null) {
            map.putAll(linkParams);
        }
        if (linkAnswers != null) {
            map.put("linkAnswers", linkAnswers);
            if (linkAnswers.contains("<prms>")) {
                map.put("srcMsgId", getMessageID());
            }
        }
    }

    /**
     * Copy what we need from RSD
     *
     * @param srcRSD
     */
    public void setSrcAnswerXML(DocumentSettings srcRSD) {

        // Keeps only the title of the source prompts. A null settings object or null prompts
        // leaves the previous value.
        if (srcRSD != null && srcRSD.getPrompts() != null) {
            srcAnswerXML = srcRSD.getPrompts().getTitle();
        }
    }

    /**
     * Builds <hl mid srct="2" aopam=daMode><prms>...</prms></hl> with one prm per answer via
     * PromptAnswer.appendTo, and stores the result in linkAnswers.
     */
    public static void buildLinkAnswers(DossierLink link, Map<String, String> promptMap, String messageID)
            throws XmlException {
        if (link == null) {
            return;
        }

        // && binds first, so answers are cleared when the list is null, or when it is empty and
        // daMode is 2. An empty list with any other daMode still yields an empty prms element.
        if (link.answers == null || link.answers.size() == 0 && link.daMode == 2) {
            link.linkAnswers = null;
            return;
        }

        XmlWriter writer = new XmlWriter();
        writer.addChild("hl");
        writer.attribute("mid", messageID);
        writer.attribute("srct", "2");
        writer.attribute("aopam", link.daMode);
        if (link.answers != null) {
            writer.addChild("prms");

            for (int i = 0; i < link.answers.size(); i++) {
                PromptAnswer answer = link.answers.get(i);
                // promptMap supplies the values for dynamic answers, matched by keys that contain
                // the answer's poId.
                answer.appendTo(writer, promptMap);
            }
            writer.endElement();
        }
        writer.endElement();
        link.linkAnswers = writer.build().toString();
    }

    /**
     * Set the project ID and doc ID
     *
     * @param projectId
     * @param docId
     */
    public void setProjectAndDid(String projectId, String docId) {
        if (linkParams == null) {
            linkParams = new HashMap<String, String>();
        }
        linkParams.put("projectID", projectId);
        linkParams.put("did", docId);
    }

    /**
     * Same scan as getFirstPromptFormId, but returns true even when the matching answer's
     * baseFormId is null.
     */
    public boolean hasFirstPrompt() {
        if (answers != null && answers.size() > 0) {
            for (PromptAnswer answer : answers) {
                if (answer.pt == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when the target is in the local document cache or subscription cache for
     * the chosen subtype. A null link or app gives false; beyond that check, mstrApp is not read.
     */
    public static boolean canOpen(DossierLink dossierLink, MstrApplication mstrApp, Project project) {
        if (dossierLink != null && mstrApp != null) {
            String docId = dossierLink.getDid();
            int subType;

            if (dossierLink.isDossierNavigable()) {
                subType = 768; /* dossier */
            } else {
                subType = 14081; /* document */
            }

            boolean isCached = RequestHelper.isDocumentCached(project, docId, subType, true, true);
            if (isCached || RequestHelper.isSubscriptionCached(project, docId, subType, true)) {
                return true;
            }
        }
        return false;
    }

    public boolean canBeOpenedBy(MstrApplication app, Project project) {
        // Links that require a server application are refused before any cache lookup.
        return !requiresServerApplication() && DossierLink.canOpen(this, app, project);
    }

}
