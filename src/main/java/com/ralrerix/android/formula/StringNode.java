package com.ralrerix.android.formula;

import com.ralrerix.android.utils.xml.XmlWriter;

/**
 * String node with label and type code
 */
public class StringNode extends LabeledNode implements StringNodeView {

    public StringNode(NodeFactory context) {
        super(context);
        // Written as the "nt" attribute by BaseNode.writeTo.
        kind = 3;
    }

    /**
     * set attributes and write text into xml writer
     */
    @Override
    public void writeDetails(XmlWriter writer) {
        try {
            // The label goes inside a "cst" element, with typeCode as its "ddt". Write errors are
            // swallowed.
            writer.addChild("cst");
            writer.attribute("ddt", typeCode);
            writer.text(label);
            writer.endElement();
        } catch (Exception e) {
            //nothing to do; writing error
        }
    }
}
