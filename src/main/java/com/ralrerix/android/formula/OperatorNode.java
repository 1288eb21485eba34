package com.ralrerix.android.formula;

import com.ralrerix.android.utils.xml.XmlWriter;

import java.util.Iterator;
import java.util.Map;

/**
 * Nodes that represent an operator have children, which are its operands
 */
public class OperatorNode extends BaseNode implements OperatorView {

    /**
     * When null, no "prs" element is written.
     */
    protected Map<String, String> parameters;

    /**
     * opcode
     */
    protected int opcode;

    public OperatorNode(NodeFactory context) {
        super(context);
        // Kind 4 is what NodeKinds.isTypedNode matches.
        this.kind = /* ntoperator */4;
    }

    @Override
    public int getOpcode() {
        return opcode;
    }

    /**
     * set operator node attribute and opcode and parameters into xml writer
     */
    @Override
    public void writeDetails(XmlWriter writer) {
        try {
            // "op" is closed before "prs" opens, so the parameters are its sibling, not its child.
            writer.addChild("op");
            writer.attribute("fnt", opcode);
            writer.endElement();

            if (parameters != null) {
                writer.addChild("prs");
                // Entries are written in the map's iteration order, each as a "pr" with key "ix"
                // and value "v".
                Iterator<Map.Entry<String, String>> it = parameters.entrySet()
                        .iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it
                            .next();
                    writer.addChild("pr");
                    writer.attribute("ix", entry.getKey());
                    writer.attribute("v", entry.getValue());
                    writer.endElement();
                }
                writer.endElement();
            }
        } catch (Exception e) {
            // nothing to do; writing error
        }
    }

    /**
     * set opcode
     */
    @Override
    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

}
