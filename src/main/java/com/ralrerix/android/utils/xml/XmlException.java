/*
 * Checked exception that XmlWriter throws when a call breaks its element rules.
 */
package com.ralrerix.android.utils.xml;

public class XmlException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlException(String s) {
        super(s);
    }

}
