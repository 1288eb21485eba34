/*
 * Builds XML text incrementally in a lazily created StringBuffer through chained calls.
 * startElement or addChild writes a start tag, attribute calls append to it while its '>' is still
 * unwritten, text or rawText finishes the tag and appends content, and endElement writes a closing
 * or self-closing tag. Element2 objects in elementStack are reused by level rather than removed,
 * and depth tracks the parent of currentElement. build refuses to return output while an element
 * is still open, and in pretty mode it escapes the whole buffer once.
 */
package com.ralrerix.android.utils.xml;

import java.util.ArrayList;
import java.util.List;

public class XmlWriter {

    int bufferSize = 1000;

    StringBuffer buffer;

    protected Element2 currentElement;

    /**
     * One Element2 per nesting level reached so far; entries below the current level stay in the
     * list and are restarted by later startElement calls at that level.
     */
    private List elementStack = new ArrayList();

    /**
     * Index in elementStack of currentElement's parent; it is -1 at the root level and before any
     * element exists.
     */
    private int depth = -1;

    private boolean pretty;

    private boolean formatted;

    public XmlWriter() {
        this(1000, false);
    }

    public XmlWriter(int ssize, boolean p) {
        // A negative size falls back to 1000; zero is kept as given.
        bufferSize = (ssize < 0) ? 1000 : ssize;
        pretty = p;
    }

    protected StringBuffer getBuffer() {
        if (buffer == null) {
            buffer = new StringBuffer(bufferSize);
        }
        return buffer;

    }

    /**
     * Escapes element content: angle brackets and ampersands become entities, CR and LF become
     * numeric references, and quotes pass through.
     */
    private void escapeText(String text) {
        for (int i = 0, n = text.length(); i < n; i++) {
            char c = text.charAt(i);
            StringBuffer buffer = getBuffer();
            if (c == '>') {
                buffer.append("&gt;");
            }
            else if (c == '<') {
                buffer.append("&lt;");
            }
            else if (c == '&') {
                buffer.append("&amp;");
            }
            else if (c == '\r') {
                buffer.append("&#x0D;");
            }
            else if (c == '\n') {
                buffer.append("&#x0A;");
            }
            else {
                buffer.append(c);
            }
        }
    }

    private void escapeBuffer() {
        StringBuffer buffer = getBuffer();
        int bsize = buffer.length();
        // Capacity guess of ten percent growth, so 1000 chars give 1100; the StringBuffer still
        // grows if more entities are needed.
        StringBuffer tmp = new StringBuffer(bsize / 10 + bsize);
        // Every quote, apostrophe, ampersand and angle bracket in the whole buffer is replaced,
        // markup included, so "<a/>" becomes "&lt;a/&gt;".
        for (int index = 0; index < bsize; index++) {
            char c = buffer.charAt(index);
            if (c == '\'') {
                tmp.append("&apos;");
            }
            else if (c == '"') {
                tmp.append("&quot;");
            }
            else if (c == '&') {
                tmp.append("&amp;");
            }
            else if (c == '<') {
                tmp.append("&lt;");
            }
            else if (c == '>') {
                tmp.append("&gt;");
            }
            else {
                tmp.append(c);
            }
        }
        this.buffer = tmp;
    }

    public XmlWriter addChild(String element) throws XmlException {
        // Differs from startElement only by refusing when the current element already holds text
        // from text(); rawText does not set hasText.
        if (currentElement != null && currentElement.hasText) {
            throw new XmlException(
                    "Can not add a child to the element that already contains text.");
        }
        startElement(element);
        return this;
    }

    public XmlWriter startElement(String element) throws XmlException {
        // Opening a child finishes the parent's start tag, marks the parent as having children and
        // moves depth down one level.
        if (currentElement != null) {
            currentElement.closeOpenTag();
            currentElement.hasChildren = true;
            depth++;
        }
        // A new Element2 is made only when this level was never reached before. Example: with a
        // current after its child b has ended (depth -1, stack [a, b]), starting c raises depth to
        // 0 and restarts index 1 as c.
        if (depth + 1 == elementStack.size()) {
            currentElement = new Element2(element);
            elementStack.add(currentElement);
        }
        else {
            currentElement = (Element2) elementStack.get(depth + 1);
            currentElement.start(element);
        }
        return this;
    }

    public XmlWriter rawText(String text) throws XmlException {
        if (currentElement != null) {
            currentElement.closeOpenTag();
        }
        // Appended with no escaping, and hasText stays unset, so children may still follow.
        getBuffer().append(text);
        return this;
    }

    public XmlWriter text(String text) throws XmlException {
        // A null text returns before any check, so it never throws.
        if (text == null) {
            return this;
        }
        beginText(true);
        escapeText(text);
        return this;
    }

    private void beginText(boolean checkChildren) throws XmlException {
        requireElement();
        if (checkChildren && currentElement.hasChildren) {
            throw new XmlException(
                    "Can not add text to the element that already has child elements.");
        }
        currentElement.closeOpenTag();
        currentElement.hasText = true;
    }

    private void requireElement() throws XmlException {
        if (currentElement == null) {
            throw new XmlException("No current element available");
        }
    }

    private void checkTagOpen() throws XmlException {
        requireElement();
        // open turns true once the start tag's '>' has been written, after which attributes can no
        // longer be placed inside it.
        if (currentElement.open) {
            throw new XmlException("Can not add attribute as tag already closed");
        }
    }

    public final XmlWriter attribute(String name, String value) throws XmlException {
        attribute(name, value, false);
        return this;
    }

    public XmlWriter attribute(String name, String value, boolean apos) throws XmlException {
        checkTagOpen();
        // A null value writes nothing. Example: with double quotes, value a"b<c is written as
        // name="a&quot;b&lt;c"; only the chosen quote character is escaped, so an apostrophe
        // inside double quotes stays.
        if (value == null) {
            return this;
        }

        int quote = '"';
        String entity = "&quot;";
        if (apos) {
            quote = '\'';
            entity = "&apos;";
        }

        StringBuffer buffer = getBuffer();
        buffer.append(' ').append(name).append('=').append((char) quote);

        for (int i = 0, n = value.length(); i < n; i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    buffer.append("&amp;");
                    break;
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '\t':
                    buffer.append("&#x09;");
                    break;
                case '\r':
                    buffer.append("&#x0D;");
                    break;
                case '\n':
                    buffer.append("&#x0A;");
                    break;
                default:
                    if (c == quote) {
                        buffer.append(entity);
                    }
                    else {
                        buffer.append(c);
                    }
            }
        }
        buffer.append((char) quote);
        return this;
    }

    public XmlWriter rawAttribute(String name, String value, boolean apos) throws XmlException {
        checkTagOpen();
        if (value == null) {
            return this;
        }

        int quote = '"';
        if (apos) {
            quote = '\'';
        }

        getBuffer().append(' ').append(name).append('=').append((char) quote).append(value).append(
                (char) quote);
        return this;
    }

    public XmlWriter attribute(String name, boolean value) throws XmlException {
        // A false value writes no attribute at all; true is written as 1.
        if (value) {
            rawAttribute(name, "1", false);
        }
        return this;
    }

    public XmlWriter attribute(String name, int value) throws XmlException {
        rawAttribute(name, String.valueOf(value), false);
        return this;
    }

    public XmlWriter endElement() throws XmlException {
        requireElement();
        currentElement.end();
        // Steps back to the parent stored at depth, then decrements; at the root level depth is
        // -1, so no element remains current and the next startElement restarts index 0.
        if (depth >= 0) {
            currentElement = (Element2) elementStack.get(depth--);
        }
        else {
            currentElement = null;
        }
        return this;
    }

    // ///////////////////////////////////////////
    // Build the final result
    // ///////////////////////////////////////////

    public StringBuffer build() throws XmlException {
        if (currentElement != null) {
            throw new XmlException("The document contains un-closed elements");
        }
        // Runs on the first build only; formatted keeps later builds from escaping entities a
        // second time.
        if (pretty && !formatted) {
            escapeBuffer();
            formatted = true;
        }
        return getBuffer();
    }

    @Override
    public String toString() {
        String rb = null;

        try {
            rb = build().toString();
            return rb;
        }
        catch (XmlException e) {
            // unclosed elements yield null
        }
        return null;
    }

    protected class Element2 {

        public String name;

        public boolean open;

        public boolean hasChildren;

        public boolean hasText;

        Element2(String name) {
            start(name);
        }

        public void start(String tagName) {
            getBuffer().append('<').append(tagName);
            name = tagName;
            open = false;
            hasChildren = false;
            hasText = false;
        }

        public void closeOpenTag() {
            if (!open) {
                getBuffer().append('>');
                open = true;
            }
        }

        public void end() {
            // An element whose '>' was written gets a full closing tag; one whose start tag is
            // unfinished is self-closed, so an empty element becomes <a/>.
            if (open) {
                getBuffer().append('<').append('/').append(name).append('>');
            }
            else {
                getBuffer().append('/').append('>');
            }
        }

    }
}
