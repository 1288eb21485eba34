/*
 * Serializable identity of an object: its ID, type and name, a text form, and a way to write
 * itself to an XmlWriter.
 */
package com.ralrerix.android.document;

import java.io.Serializable;

import com.ralrerix.android.utils.xml.XmlWriter;

public interface ObjectIdentity extends Serializable {

    public String toJsonString();
	
	public String getObjectID();

	public void setObjectID(String objectID);
	
	public int getObjectType();
	
	public String getObjectName();
	
	public void writeTo(XmlWriter writer);
}
