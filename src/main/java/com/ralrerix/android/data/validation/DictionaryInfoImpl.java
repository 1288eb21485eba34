/*
 * Fills a DictionaryInfo from JSON. setLegacy must be called before parse, because the flag
 * decides which top-level flags are read and how the 'dic' object is read: either as
 * attribute-form and matrix maps, or as a single root FieldDefinition. The maps are created on
 * first use and merged into on later parse calls. The getters return these maps themselves.
 */
package com.ralrerix.android.data.validation;

import com.ralrerix.android.data.validation.dictionary.FieldDefinition;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class DictionaryInfoImpl implements DictionaryInfo {
    private boolean legacy;
    private boolean textArea;
    private boolean scientific;
    private String languageCode;
    private int tcaMode;

    private FieldDefinition rootNode;
    private HashMap<String, HashMap<String, FieldDefinition>> attributeForms;
    private HashMap<String, FieldDefinition> matrixes;

    public void setLegacy(boolean legacy) {
        this.legacy = legacy;
    }

    @Override
    public boolean isTextArea() {
        return textArea;
    }

    @Override
    public String getLanguageCode() {
        return languageCode;
    }

    @Override
    public FieldDefinition getRootNode() {
        return rootNode;
    }

    @Override
    public HashMap<String, FieldDefinition> getMatrixes() {
        return matrixes;
    }

    @Override
    public HashMap<String, HashMap<String, FieldDefinition>> getAttributeForms() {
        return attributeForms;
    }

    @Override
    public boolean isTcaMode() {
        // tca is read with optInt, so a missing key gives 0 and this returns false; only the value
        // 2 counts.
        return (tcaMode == 2);
    }

    /**
     * Builds attributeId to formId to FieldDefinition. Forms for an attribute that is already
     * present are extended in place, so a second parse adds forms rather than replacing them. An
     * unseen attribute with an empty forms object is stored with a null map.
     */
    private void parseAttributeForms(JSONObject atts) {
        if (attributeForms == null) {
            attributeForms = new HashMap<String, HashMap<String, FieldDefinition>>();
        }
        Iterator idKeys = atts.keys();
        while (idKeys.hasNext()) {
            String attributeId = (String)idKeys.next();
            HashMap<String, FieldDefinition> forms = attributeForms.get(attributeId);
            JSONObject formsJson = atts.optJSONObject(attributeId);
            Iterator formIdKeys = formsJson.keys();
            while (formIdKeys.hasNext()) {
                String formId = (String)formIdKeys.next();
                FieldDefinition fieldDefinition = FieldDefinition.fromJson(formsJson.optJSONObject(formId));
                if (forms == null) {
                    forms = new HashMap<String, FieldDefinition>();
                }
                forms.put(formId, fieldDefinition);
            }
            attributeForms.put(attributeId, forms);
        }
    }

    /**
     * In legacy mode, fromJson runs even when dictionary is null. Outside it, a null dictionary or
     * missing 'att' or 'mtx' keys leave the maps as they were.
     */
    private void parseDictionary(JSONObject dictionary) {
        if (!legacy && dictionary != null) {
            JSONObject att = dictionary.optJSONObject("att");
            if (att != null) {
                parseAttributeForms(att);
            }
            JSONObject mtx = dictionary.optJSONObject("mtx");
            if (mtx != null) {
                parseMatrixes(mtx);
            }
        } else if (legacy) {
            parseRootNode(dictionary);
        }
    }

    private void parseRootNode(JSONObject dictionary) {
        this.rootNode = FieldDefinition.fromJson(dictionary);
    }

    /**
     * A key that repeats across parse calls replaces the earlier matrix definition.
     */
    private void parseMatrixes(JSONObject mtx) {
        if (matrixes == null) {
            matrixes = new HashMap<String, FieldDefinition>();
        }
        Iterator keys = mtx.keys();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            FieldDefinition fieldDefinition = FieldDefinition.fromJson(mtx.optJSONObject(key));
            matrixes.put(key, fieldDefinition);
        }
    }

    public void setHint(String hint) {
        // Ignored.
    }

    public void setMode(int mode) {
        // Ignored.
    }

    public void setDepth(int depth) {
        // Ignored.
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    @Override
    public boolean isScientific() {
        return scientific;
    }

    /**
     * A null argument returns before any field changes. Outside legacy mode, txar, sci and tca are
     * read with opt defaults, so missing keys become false or 0.
     */
    public void parse(JSONObject dictionary) {
        if (dictionary == null) {
            return;
        }
        if (!legacy) {
            textArea = dictionary.optBoolean("txar");
            scientific = dictionary.optBoolean("sci");
            tcaMode = dictionary.optInt("tca");
        } else if (legacy) {
            scientific = dictionary.optBoolean("sci");
        }
        JSONObject dic = dictionary.optJSONObject("dic");
        parseDictionary(dic);
    }
}
