/*
 * Holds one prompt answer from a link definition and turns it into a prm XML element for
 * DossierLink.buildLinkAnswers. loadFromJson fills the fields and derives answerMode from the m
 * string via parseAnswerMode. appendTo then picks its XML shape from answerMode, so loadFromJson
 * must run first. The element pairs are transient and written by hand in writeObject and
 * readObject, which must keep the same order.
 */
package com.ralrerix.android.document;

import android.util.Pair;

import com.ralrerix.android.utils.xml.XmlException;
import com.ralrerix.android.utils.xml.XmlWriter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromptAnswer implements Serializable {

    public enum AnswerMode {
        EnumAnswerModeNONE,
        EnumAnswerModeSamePrompt,
        EnumAnswerModeDoNotAnswer,
        EnumAnswerModeClose,
        EnumAnswerModeDynamic,
        EnumAnswerModeStatic,
        EnumAnswerModeCurrentUnit,
        EnumAnswerModeAllValidUnits,
        EnumAnswerModeDefaultAnswer
    }

    /**
     * Prompt type code. The value 1 is what DossierLink checks in its first-prompt lookups, and
     * what appendTo uses to choose text answers.
     */
    public int pt;
    public String id;
    /**
     * Raw mode string from m, written back unchanged as the am attribute.
     */
    public String am;
    public String baseFormId;
    /**
     * Filled from the po object; the dynamic case of appendTo matches promptMap keys that contain
     * it.
     */
    public String poId;
    public String poType;
    public AnswerMode answerMode;
    /**
     * Pairs of element id and display name from es. Transient, so it is serialized manually.
     */
    public transient ArrayList<Pair<String, String>> elements;
    public ArrayList<String> dunits;

    public PromptAnswer() {

    }

    /**
     * Maps "1" to "8" to the matching modes; null, "0" and any other string give
     * EnumAnswerModeNONE.
     */
    public static AnswerMode parseAnswerMode(String answerMode) {
        AnswerMode parsedMode = AnswerMode.EnumAnswerModeNONE;

        if (answerMode == null) {
            return parsedMode;
        }

        if (answerMode.equalsIgnoreCase("1")) {
            parsedMode = AnswerMode.EnumAnswerModeSamePrompt;
        } else if (answerMode.equalsIgnoreCase("2")) {
            parsedMode = AnswerMode.EnumAnswerModeDoNotAnswer;
        } else if (answerMode.equalsIgnoreCase("3")) {
            parsedMode = AnswerMode.EnumAnswerModeClose;
        } else if (answerMode.equalsIgnoreCase("4")) {
            parsedMode = AnswerMode.EnumAnswerModeDynamic;
        } else if (answerMode.equalsIgnoreCase("5")) {
            parsedMode = AnswerMode.EnumAnswerModeStatic;
        } else if (answerMode.equalsIgnoreCase("6")) {
            parsedMode = AnswerMode.EnumAnswerModeCurrentUnit;
        } else if (answerMode.equalsIgnoreCase("7")) {
            parsedMode = AnswerMode.EnumAnswerModeAllValidUnits;
        } else if (answerMode.equalsIgnoreCase("8")) {
            parsedMode = AnswerMode.EnumAnswerModeDefaultAnswer;
        }

        return parsedMode;
    }

    /**
     * Every addChild below is closed by an endElement, returning the writer to the parent level,
     * and the last one closes prm. Modes other than Static and Dynamic write an empty prm that
     * carries only attributes.
     */
    public void appendTo(XmlWriter writer, Map<String, String> promptMap) throws XmlException {
        writer.addChild("prm");
        writer.attribute("id", this.id);
        writer.attribute("am", this.am);
        writer.attribute("pt", this.pt);
        if (poId != null) {
            writer.attribute("orid", poId);
        }
        if (poType != null) {
            writer.attribute("ortp", poType);
        }
        switch (answerMode) {
            // Writes the fixed element list as pa > es > e, each e carrying id, display name and
            // emt 1. A null list leaves es empty.
            case EnumAnswerModeStatic:
                writer.addChild("pa");
                writer.attribute("ia", "1");
                writer.addChild("es");
                writer.attribute("dispForms", "");
                if (elements != null) {
                    for (int i = 0; i < elements.size(); i++) {
                        writer.addChild("e");
                        writer.attribute("ei", elements.get(i).first);
                        writer.attribute("disp_n", elements.get(i).second);
                        writer.attribute("emt", "1");
                        writer.endElement();
                    }
                }
                writer.endElement();
                writer.endElement();
                break;
            case EnumAnswerModeDynamic:
                // For pt 1, each promptMap entry whose key contains poId becomes its own pa with
                // the value as text; poId "P7" matches key "P7:a", for example. Other prompt types
                // gather the matches as e children under one es, using the key as the element id.
                if (pt == 1) {
                    for (Map.Entry<String, String> entry : promptMap.entrySet()) {
                        String key = entry.getKey();
                        if (key != null && key.contains(this.poId)) {
                            writer.addChild("pa");
                            writer.attribute("ia", "1");
                            writer.text(entry.getValue());
                            writer.endElement();
                        }
                    }
                } else {
                    writer.addChild("pa");
                    writer.attribute("ia", "1");
                    writer.addChild("es");
                    writer.attribute("dispForms", "");
                    for (Map.Entry<String, String> entry : promptMap.entrySet()) {
                        String key = entry.getKey();
                        if (key != null && key.contains(this.poId)) {
                            writer.addChild("e");
                            writer.attribute("ei", key);
                            writer.attribute("disp_n", entry.getValue());
                            writer.attribute("emt", "1");
                            writer.endElement();
                        }
                    }
                    writer.endElement();
                    writer.endElement();
                }
                break;
            case EnumAnswerModeCurrentUnit:
                break;
            default:
                break;
        }
        writer.endElement();
    }

    /**
     * A missing pt becomes 0, a missing pid or m becomes an empty string, and a missing bfi stays
     * null. An empty m parses to NONE.
     */
    public void loadFromJson(JSONObject json) {

        pt = json.optInt("pt");
        id = json.optString("pid");

        am = json.optString("m");
        baseFormId = json.optString("bfi", null);
        answerMode = PromptAnswer.parseAnswerMode(am);

        JSONArray ml = json.optJSONArray("dunits");
        if (ml == null) {
            dunits = null;
        } else {
            dunits = new ArrayList<String>();
            for (int i = 0, n = ml.length(); i < n; i++) {
                JSONObject embedded = ml.optJSONObject(i);
                dunits.add(embedded.optString("id"));
            }
        }

        JSONObject po = json.optJSONObject("po");
        // Without po, poId and poType keep their earlier values (null on a new object), and
        // appendTo then omits orid and ortp.
        if (po != null) {

            poId = po.optString("did");
            poType = po.optString("t");
        }

        JSONArray es = json.optJSONArray("es");

        if (es == null) {
            elements = null;
        } else {
            elements = new ArrayList<Pair<String, String>>();
            for (int i = 0, n = es.length(); i < n; i++) {
                JSONObject embedded = es.optJSONObject(i);
                elements.add(Pair.create(embedded.optString("id"), embedded.optString("n")));
            }
        }
    }

    /**
     * Writes -1 for a null list, otherwise the size followed by first and second of each pair, so
     * readObject can tell null apart from empty.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        if (elements == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(elements.size());
        for (Pair<String, String> pair : elements) {
            out.writeObject(pair.first);
            out.writeObject(pair.second);
        }
    }

    /**
     * Reads in the same order as writeObject; a negative count restores null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int n = in.readInt();
        if (n < 0) {
            elements = null;
            return;
        }
        elements = new ArrayList<Pair<String, String>>();
        for (int i = 0; i < n; i++) {
            String first = (String) in.readObject();
            String second = (String) in.readObject();
            elements.add(Pair.create(first, second));
        }
    }

}
