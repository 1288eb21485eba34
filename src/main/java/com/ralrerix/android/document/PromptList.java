/*
 * Holds the prompts of one document and works out which of them still need showing. loadJson
 * builds the prompt list from JSON, and bindStyle attaches the project. bindData reads existing
 * answers from a link: it prefers the link's answer XML, then its URL parameters, then its source
 * answer XML. It records one AnswerEntry per matched prompt and then recomputes visiblePrompts.
 * getVisibleCount and getVisiblePrompt read either all prompts or only the visible ones, depending
 * on useAllPrompts, and getTitle joins all answers into one XML string.
 */
package com.ralrerix.android.document;

import android.util.Xml;

import com.ralrerix.android.document.PromptAnswer.AnswerMode;
import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.AnswerControl;
import com.ralrerix.android.answers.EntryFormatter;
import com.ralrerix.android.answers.EntryList;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.ui.model.DataItem;
import com.ralrerix.android.ui.model.DataSource;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class PromptList implements EntryList, DataSource {

    int localeId;
    /**
     * Counts every entry in the JSON prompts array, including entries of unknown type that were
     * not added, so it can exceed getCount.
     */
    int promptCount;

    Project dataModel;

    List<AnswerBase> prompts = new ArrayList<AnswerBase>();
    /**
     * Prompts that bindData found already answered, with at most one entry per prompt.
     */
    ArrayList<AnswerEntry> answers = new ArrayList<AnswerEntry>(1);
    /**
     * Starts as all loaded prompts. updateVisiblePrompts replaces it with the prompts still to be
     * answered.
     */
    ArrayList<AnswerBase> visiblePrompts = new ArrayList<AnswerBase>(1);
    /**
     * While true, getVisibleCount and getVisiblePrompt ignore visiblePrompts.
     */
    boolean useAllPrompts = true;


    static class AnswerEntry {
        public AnswerMode mode;
        public AnswerBase answer;

        @Override
        public boolean equals(Object object) {
            // Equality compares only the prompt instance, not the mode, so the contains checks
            // keep the first mode recorded for a prompt.
            return object != null && object instanceof AnswerEntry && ((AnswerEntry) object).answer == answer;
        }
    }

    @Override
    public List<AnswerBase> getPrompts() {
        return this.prompts;
    }

    @Override
    public int getPromptCount() {
        return this.promptCount;
    }

    @Override
    public void clearSelection() {
        if (prompts != null) {
            for (int i = 0; i < prompts.size(); i++) {
                prompts.get(i).resetAnswer();
            }
        }
    }

    @Override
    public boolean hasSelection() {
        // An empty list counts as having a selection. Otherwise, any prompt that is visible but
        // not enabled makes the result false.
        if (prompts == null || prompts.size() == 0)
            return true;

        for (AnswerBase answer : prompts) {
            if (answer.isVisible() && !answer.isEnabled())
                return false;
        }
        return true;
    }

    @Override
    public boolean isEditable() {
        boolean editable = false;
        if (prompts != null) {
            for (int i = 0; i < prompts.size(); i++) {
                // Stops at the first editable prompt.
                editable = editable || prompts.get(i).isEditable();
                if (editable) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getTitle() {
        // With no prompts the result is an empty string, not an empty rsl element.
        if (getCount() <= 0)
            return "";

        StringBuilder xml = new StringBuilder();
        // With localeId 7 and two prompts, the result is <rsl lcl="7">, then each prompt's answer
        // XML in list order, then </rsl>.
        xml.append("<rsl lcl=\"");
        xml.append(localeId);
        xml.append("\">");

        for (AnswerBase prompt : prompts) {
            xml.append(prompt.getAnswerXml());
        }

        xml.append("</rsl>");
        return xml.toString();
    }

    void loadJson(JSONObject json) {
        if (json == null) return;

        this.localeId = json.optInt("lcl");
        if (json.has("prompts")) {
            JSONArray jsonArr = json.optJSONArray("prompts");
            promptCount = jsonArr.length();
            for (int i = 0; i < jsonArr.length(); i++) {
                Prompt prompt = Prompt.createPrompt(jsonArr.optJSONObject(i));
                if (prompt != null) {
                    prompt.owner = this;
                    // Each prompt's position is set to the list's locale id, which
                    // Prompt.getLocaleId then returns.
                    prompt.setPosition(this.localeId);
                    prompts.add(prompt);
                }
            }
            // Until bindData finds answers, every loaded prompt counts as visible.
            visiblePrompts.addAll(prompts);
        }
    }

    @Override
    public int getCount() {
        return this.prompts.size();
    }

    private String extractParam(String url, String name) {
        String result = null;
        if (url != null && !url.isEmpty() && name != null && !name.isEmpty()) {
            // A match counts only after the first character and only when at least one character
            // follows it. The value starts one character past the name, skipping the separator. In
            // "a?valuePromptAnswers=5^6&x=1" the name is found at 2, start is 21, and the result
            // is "5^6".
            int valuePromptStart = url.indexOf(name);
            int start = valuePromptStart + 1 + name.length();
            if (valuePromptStart > 0 && url.length() > start) {
                result = url.substring(start);
                int valuePromptEnd = result.indexOf('&');
                if (valuePromptEnd >= 0) {
                    result = result.substring(0, valuePromptEnd);
                } // else result is what is remaining after the start
            }
        }
        return result;
    }

    private void parseValueAnswers(DossierLink link) {
        String url = link == null ? null : link.getLinkURL();
        if (url == null || url.isEmpty()) {
            return;
        }

        String valuePrompts = extractParam(url, "valuePromptAnswers");
        if (valuePrompts != null && !valuePrompts.isEmpty()) {
            parseValuePrompts(valuePrompts);
        }

        String elemPrompts = extractParam(url, "elementsPromptAnswers");
        if (elemPrompts != null && !elemPrompts.isEmpty()) {
            parseElementAnswers(elemPrompts);
        }
    }

    @Override
    public boolean check(final EntryList.DoneCallback callback) {
        boolean result = true;
        for (AnswerBase child : prompts) {
            // The callback runs the list's done callback only if every prompt reports required,
            // and stops at the first prompt that does not.
            boolean cur = child.check(new AnswerBase.ActionCallback() {
                @Override
                public void run() {
                    boolean required = true;
                    Iterator<AnswerBase> iter = prompts.iterator();
                    while (iter.hasNext() && required) {
                        required = iter.next().isRequired();
                    }
                    if (required) {
                        callback.run();
                    }
                }
            });
            // Every prompt is checked, even after one fails. The result is false if any check
            // returned false.
            if (!cur) result = false;
        }

        return result;
    }

    @Override
    public int getVisibleCount() {
        List<? extends AnswerBase> dataSource = useAllPrompts ?
                prompts : visiblePrompts;
        return dataSource != null ? dataSource.size() : 0;
    }

    private void parsePromptXml(String xmlString) {
        if (xmlString == null || xmlString.isEmpty())
            return;

        try {
            InputStream in = new ByteArrayInputStream(xmlString.getBytes());

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Each prm element is matched by its id attribute, or by orid when id is missing
                // or empty. It records the answer mode from its am attribute.
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("prm")) {
                    String id = parser.getAttributeValue(null, "id");
                    String orid = parser.getAttributeValue(null, "orid");
                    AnswerMode mode = PromptAnswer.parseAnswerMode(parser.getAttributeValue(null, "am"));
                    AnswerBase prompt = findPrompt(id, orid);
                    if (prompt != null) {
                        AnswerEntry entry = new AnswerEntry();
                        entry.mode = mode;
                        entry.answer = prompt;
                        if (!this.answers.contains(entry)) {
                            this.answers.add(entry);
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error is logged and ends the scan, and entries recorded before it remain.
            MstrLog.ignoreThrowable(e);
        }
    }

    private void parseValuePrompts(String valuePrompts) {
        if (valuePrompts == null || valuePrompts.isEmpty())
            return;
        int valuePromptCount = 0;
        // The caret is escaped because split takes a regular expression, so "5^6" gives two
        // values.
        String[] values = valuePrompts.split("\\^");
        if (values != null) {
            valuePromptCount = values.length;
        }

        if (valuePromptCount <= 0) {
            return;
        }
        int count = 0;
        // Only the number of values matters, not their content. That many EntryFormatter prompts,
        // taken in list order, are marked as answered, so with two values the first two such
        // prompts are marked.
        for (int i = 0; i < prompts.size(); i++) {
            AnswerBase prompt = prompts.get(i);
            if (prompt instanceof EntryFormatter) {
                AnswerEntry entry = new AnswerEntry();
                entry.mode = AnswerMode.EnumAnswerModeStatic;
                entry.answer = prompt;
                if (!answers.contains(entry)) {
                    answers.add(entry);
                }
                count++;
            }
            if (count == valuePromptCount) {
                // finished matching
                break;
            }
        }
    }

    private void parseElementAnswers(String elementPrompts) {
        if (elementPrompts == null || elementPrompts.isEmpty())
            return;

        String[] elems = elementPrompts.split(",");
        if (elems != null) {
            for (int i = 0; i < elems.length; i++) {
                String elem = elems[i];
                // Each comma-separated item needs a non-empty id before its first semicolon, and
                // items without one are skipped. The id is matched against the prompts' getFormat
                // values, not their text.
                int entriesEnd = elem.indexOf(';');
                if (entriesEnd > 0) {
                    String id = elem.substring(0, entriesEnd);
                    AnswerBase prompt = findPrompt(null, id);
                    if (prompt != null) {
                        AnswerEntry entry = new AnswerEntry();
                        entry.mode = AnswerMode.EnumAnswerModeStatic;
                        entry.answer = prompt;
                        if (!answers.contains(entry)) {
                            answers.add(entry);
                        }
                    }
                }
            }
        }
    }

    private void parseAnswerXml(String xml) {
        if (xml == null || xml.isEmpty())
            return;

        try {
            InputStream in = new ByteArrayInputStream(xml.getBytes());

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only the did attribute of pa elements is used, matched against prompt text, and
                // each match is recorded as a static answer.
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("pa")) {
                    String key = parser.getAttributeValue(null, "did");
                    AnswerBase prompt = findPrompt(key, null);
                    if (prompt != null) {
                        AnswerEntry entry = new AnswerEntry();
                        entry.mode = AnswerMode.EnumAnswerModeStatic;
                        entry.answer = prompt;
                        if (!this.answers.contains(entry)) {
                            this.answers.add(entry);
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    private AnswerBase findPrompt(String id, String orid) {
        for (int i = 0; i < prompts.size(); i++) {
            AnswerBase prompt = prompts.get(i);
            // A non-empty id is compared with getText only. orid is used only when id is null or
            // empty, and only for AnswerControl prompts.
            if (id != null && !id.isEmpty()) {
                if (id.equals(prompt.getText())) {
                    return prompt;
                }
            } else if (orid != null && prompt instanceof AnswerControl) {
                if (orid.equals(((AnswerControl) prompt).getFormat())) {
                    return prompt;
                }
            }
        }
        return null;
    }

    private void updateVisiblePrompts() {
        // With no recorded answers, visiblePrompts keeps its earlier contents.
        if (answers == null || answers.size() <= 0)
            return;

        visiblePrompts = new ArrayList<AnswerBase>(prompts);
        for (int i = 0; i < answers.size(); i++) {
            AnswerEntry answer = answers.get(i);
            // Prompts marked to be left unanswered stay visible. Other answered prompts are hidden
            // only if they are enabled.
            if (answer.mode == AnswerMode.EnumAnswerModeDoNotAnswer)
                continue;

            if (answer.answer.isEnabled()) {
                visiblePrompts.remove(answer.answer);
            }
        }
    }

    @Override
    public DataItem getVisiblePrompt(int position) {
        List<? extends AnswerBase> dataSource = useAllPrompts ?
                prompts : visiblePrompts;
        // A position out of range gives null instead of throwing.
        return dataSource != null && position >= 0 && position < dataSource.size() ?
                (DataItem) dataSource.get(position) : null;
    }

    @Override
    public void setUseAllPrompts(boolean value) {
        this.useAllPrompts = value;
    }

    @Override
    public void bindStyle(Project resource) {
        this.dataModel = resource;
    }

    @Override
    public void bindData(DossierLink link) {
        if (link == null) return;

        String answerXML = link.getLinkAnswers();
        // The sources are tried in order, and only the first one present is read. The source
        // answer XML is passed on even when empty, and parseAnswerXml then does nothing.
        if (answerXML != null && !answerXML.isEmpty()) {
            parsePromptXml(answerXML);
        } else {
            String url = link.getLinkURL();
            if (url != null && !url.isEmpty()) {
                parseValueAnswers(link);
            } else {
                answerXML = link.getSrcAnswerXML();
                if (answerXML != null) {
                    parseAnswerXml(answerXML);
                }
            }
        }
        // Runs even when nothing matched, in which case updateVisiblePrompts leaves the list
        // unchanged.
        updateVisiblePrompts();
    }

}
