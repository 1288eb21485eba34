/*
 * Base for prompts read from a JSON object. The static factory picks a concrete subclass by the
 * "ptp" type code and fills it through loadJson, and the owning PromptList then sets owner and
 * position. Display text and answer XML both call the resolveValue hook first, so subclasses can
 * compute value before it is read. Validation messages come only from prompts that also implement
 * EntryFormatter.
 */
package com.ralrerix.android.document;

import android.content.Context;

import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.EntryFormatter;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.model.DataItem;
import com.ralrerix.android.utils.logging.MstrLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prompt read from JSON. The interface getters map onto the parsed fields: isVisible returns the
 * "reqd" flag.
 */
abstract class Prompt implements AnswerBase, DataItem {

    int promptType;
    int dataPromptType;
    String title;

    String answersJson;
    boolean hasAnswer;

    String dataSources;
    PromptLocation location;
    boolean required;
    String value;

    int position;
    boolean touched = false;

    PromptList owner;

    static Prompt createPrompt(JSONObject json)
    {
        if (json == null) return null;
        int type = json.optInt("ptp");
        Prompt prompt = null;
        // Type 1 builds a NamedValueModel and type 2 an AttributeElementPrompt. Any other code
        // returns null, which PromptList skips.
        if (type == 1) // value prompt
        {
            ValuePrompt valuePrompt = new NamedValueModel();
            valuePrompt.loadJson(json);
            prompt = valuePrompt;
        }
        else if (type == 2)
        {
            AttributeElementPrompt objectPrompt = new AttributeElementPrompt();
            objectPrompt.loadJson(json);
            prompt = objectPrompt;
        }
        return prompt;
    }

    @Override
    public Project getDocument() {
        // The owning list's data model, which bindStyle sets. Null until the prompt is added to a
        // list.
        return owner != null ? owner.dataModel : null;
    }

    public String buildDisplayText(Context ctx) {
        // Subclasses build their own text; without one the resolved answer is shown.
        resolveValue();
        return value;
    }

    void resolveValue() {
        // Subclasses resolve value from their controllers; here it stays as parsed.
    }

    void loadJson(JSONObject json) {
        if (json == null) return;

        this.promptType = json.optInt("ptp");
        this.dataPromptType = json.optInt("dptp");
        this.title = json.optString("ttl");
        json.optString("mn");
        json.optInt("pin");
        this.answersJson = json.optString("prs");
        this.hasAnswer = json.optBoolean("hasAns");
        this.dataSources = json.optString("dsrcs");

        // Without "loc", location stays null, so getText returns null and PromptList.findPrompt
        // cannot match this prompt by id.
        if (json.has("loc"))
            this.location = new PromptLocation(json.optJSONObject("loc"));

        // An absent "reqd" counts as not required.
        this.required = json.optBoolean("reqd", false);
    }

    @Override
    public String getTitle() {
        return this.getPlaceholder();
    }

    @Override
    public boolean isTouched() {
        return touched;
    }

    @Override
    public boolean hasError() {
        return !isChanged();
    }

    /**
     * The message for an entered value that fails validation; null for other prompts and valid
     * values.
     */
    @Override
    public String getErrorMessage(Context ctx) {
        if (!(this instanceof EntryFormatter)) {
            return null;
        }
        // The current display text, including any resolveValue result, is what gets validated.
        AnswerBase.ValueError error = ((EntryFormatter) this).getValidationInfo(getDisplayText(ctx)).valueError;
        if (error == null) {
            return null;
        }
        // Minimum violations, whether defined or data-type, share one message, and so do maximum
        // violations. Other error kinds give no message.
        switch (error) {
            case EnumLessThanDefinedMinValue:
            case EnumLessThanDataTypeMinValue:
                return ctx.getString(StringResourceIds.VALUE_TOO_SMALL);
            case EnumGreaterThanDefinedMaxValue:
            case EnumGreaterThanDataTypeMaxValue:
                return ctx.getString(StringResourceIds.VALUE_TOO_BIG);
            case EnumNoAnswerInRequired:
                return ctx.getString(StringResourceIds.ANSWER_REQUIRED);
            default:
                return null;
        }
    }

    void setPosition(int i) {
        this.position = i;
    }

    @Override
    public String getPropertyValue(String value) {
        if (value == null) return null;

        String target = null;
        try {
            // answersJson holds an array of {"n": name, "v": value} objects. With
            // [{"n":"a","v":"1"}], asking for "a" gives "1". No match, or text that does not parse
            // (such as the empty default), gives null.
            JSONArray jsonArr = new JSONArray(answersJson);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.optJSONObject(i);
                if (value.equals(jsonObj.optString("n"))) {
                    target = jsonObj.optString("v");
                    break;
                }
            }
        } catch (JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
        return target;
    }

    @Override
    public String getDisplayText(Context ctx) {
        return buildDisplayText(ctx);
    }

    @Override
    public String getAnswerXml() {
        // Same value that buildDisplayText uses, after the same resolveValue hook.
        resolveValue();
        return value;
    }

    @Override
    public boolean isRequired() {
        // This base always reports required. PromptList.check fires its done callback only while
        // every prompt says so.
        return true;
    }

    @Override
    public String getDataSources() {
        return dataSources;
    }

    @Override
    public int getPromptType() {
        return promptType;
    }

    @Override
    public boolean isVisible() {
        return required;
    }

    @Override
    public boolean check(AnswerBase.ActionCallback callback) {
        // Validation always passes at this level, and the callback is never invoked here.
        return true;
    }

    @Override
    public String getPlaceholder() {
        return title;
    }

    @Override
    public String getText() {
        return location != null ? location.id : null;
    }

    @Override
    public int getLocaleId() {
        // position is whatever setPosition stored, and PromptList passes its own locale id.
        return position;
    }

    static class PromptLocation {
        String id;
        int type;
        int pin;

        PromptLocation(JSONObject json) {
            // With null JSON the id stays null, and type and pin stay 0.
            if (json == null) return;

            this.id = json.optString("did");
            this.type = json.optInt("t");
            this.pin = json.optInt("pin");
        }
    }
}
