/*
 * Holds the settings shared by every dictionary field and builds the right subclass from one JSON
 * object. fromJson reads the "t" code, creates the matching definition and calls its parseJson.
 * Each override first runs this class's parseJson to fill the common fields and then reads its own
 * keys. The adapter classes wrap the result and cast it back to the concrete type, so a definition
 * has to reach the adapter that matches its code.
 */
package com.ralrerix.android.data.validation.dictionary;

import org.json.JSONObject;

public class FieldDefinition {
    /**
     * Set only by subclass constructors; for this base class it stays 0, even when fromJson builds
     * it for code 11 or an unknown code.
     */
    protected int type;
    protected int displayMode;// dm
    protected String key;// k
    protected int dataType;// dt
    protected boolean required;// req
    /**
     * True only when "ipt" is 2; some subclasses read the same key again for their own purpose.
     */
    protected boolean inputOnly = false;

    /**
     * Example: {"t":3,"max":10} gives a NumericDefinition with max 10. A missing "t" reads as 0
     * and falls into the default branch.
     */
    public static FieldDefinition fromJson(JSONObject json) {
        int fieldType = json.optInt("t");
        FieldDefinition def;
        switch (fieldType) {
            case 1:
                def = new TextFieldDefinition();
                ((TextFieldDefinition)def).parseJson(json);
                break;
            case 2:
                def = new ListDefinition();
                ((ListDefinition)def).parseJson(json);
                break;
            case 3:
                def = new NumericDefinition();
                ((NumericDefinition)def).parseJson(json);
                break;
            case 4:
                def = new NumericRangeDefinition();
                ((NumericRangeDefinition)def).parseJson(json);
                break;
            case 5:
                def = new TextRangeDefinition();
                ((TextRangeDefinition)def).parseJson(json);
                break;
            case 6:
                def = new SeparatorDefinition();
                ((SeparatorDefinition)def).parseJson(json);
                break;
            case 7:
                def = new ValueList();
                ((ValueList)def).parseJson(json);
                break;
            case 8:
                def = new CheckDefinition();
                ((CheckDefinition)def).parseJson(json);
                break;
            case 9:
                def = new SingleLineFlagDefinition();
                ((SingleLineFlagDefinition)def).parseJson(json);
                break;
            case 10:
                def = new OptionListDefinition();
                ((OptionListDefinition)def).parseJson(json);
                break;
            case 12:
                def = new SliderDefinition();
                ((SliderDefinition)def).parseJson(json);
                break;
            case 13:
                def = new TextDefinition();
                ((TextDefinition)def).parseJson(json);
                break;
            case 14:
                def = new OptionRangeDefinition();
                ((OptionRangeDefinition)def).parseJson(json);
                break;
            // Code 11 and every unlisted code, including negative ones, produce a plain
            // FieldDefinition that holds only the common fields.
            case 11:
            default:
                def = new FieldDefinition();
                def.parseJson(json);
        }
        return def;
    }

    public String getKey() {
        return key;
    }
    
    public int getType() {
    	return type;
    }
    
    public int getDataType() {
    	return dataType; 
    }
    
    public int getDisplayMode() {
    	return displayMode; 
    }
    
    public boolean isInputOnly() {
    	return inputOnly;
    }

    public boolean isRequired() {
    	return required;
    }

    /**
     * Subclass overrides call this first, because some of their derived values depend on
     * displayMode.
     */
    public void parseJson(JSONObject json) {
        displayMode = json.optInt("dm");
        key = json.optString("k");
        dataType = json.optInt("dt");
        // Only the integer 1 marks the field as required; a boolean true or any other number
        // leaves it optional.
        required = json.optInt("req") == 1;
        inputOnly = json.optInt("ipt") == 2;
    }
}
