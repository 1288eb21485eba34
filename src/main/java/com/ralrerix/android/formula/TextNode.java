package com.ralrerix.android.formula;

import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.xml.XmlException;
import com.ralrerix.android.utils.xml.XmlWriter;

/**
 * TextNode contains a label and an optional raw text; a subclass of
 * LabeledNode.
 */

public class TextNode extends LabeledNode implements TextView2 {
    protected String text;

    public TextNode(NodeFactory context) {
        super(context);
        // Written as the "nt" attribute.
        kind = 6;
    }

    /**
     * text node write details to xml if hasText write text otherwise write
     * label
     */
    @Override
    public void writeDetails(XmlWriter writer) {

        try {
            // Raw text, when present, replaces the label. Only null counts as absent.
            if (hasText()) {
                writer.rawText(text);
            } else {
                writer.text(label);
            }
        } catch (XmlException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * check text is null or not
     * 
     * @return
     */
    public boolean hasText() {
        return text != null;
    }

}
