/*
 * Wraps a SAX attribute list so image handlers can read tag attribute values by namespace and
 * local name.
 */
package com.ralrerix.android.ui.view.grid.html;

import org.xml.sax.Attributes;

public class HtmlAttributes {
	Attributes attributes;
	
	public HtmlAttributes(Attributes attributes) {
		this.attributes = attributes;
	}
	
	public String getAttribute(String nameSpace, String attr) {
		return attributes.getValue(nameSpace, attr);
	}
}
