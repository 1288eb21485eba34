/*
 * Identity of an object that is read from JSON, either streamed or as a JSONObject, and written
 * out as an XML element. writeTo picks the element name from the object type. writeObject then
 * emits the attributes, calls writeExtras, and closes the element. toJsonString returns the text
 * of that XML, or null if building it fails.
 */
package com.ralrerix.android.document;

import android.util.JsonReader;

import java.io.IOException;

import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.xml.XmlException;
import com.ralrerix.android.utils.xml.XmlWriter;

import org.json.JSONObject;

class ObjectReference implements ObjectIdentity {
	private static final long serialVersionUID = 939241572679418657L;
	private String objectName;
	private String objectDisplayName;
	private String objectID;
	private String objectDateFormID;
	private int objectType;
	private int objectSubType;
    /**
     * Both defaults are written out as "acg" and "dvm", and nothing in this class changes them.
     */
    private int accessGranted = 255;
    private int viewMedia = -1;
    private String owner;
    
    ObjectReference() { }
    
    ObjectReference(int type) {
        // Uses the default subtype for the type; for example, type 4 gives subtype 1024.
        this(type, getSubTypeFor(type));
    }

    ObjectReference(int type, int subType) {
        objectType = type;
        objectSubType = subType;
    }
	
	/**
	 * Text with data needed to deserialize this object e.g. JSON or XML with
	 *         ID, subtype, etc
	 */
	public String toJsonString() {
		String result = null;
		XmlWriter writer = new XmlWriter();
		
		writeTo(writer);
		
		try {
			result = writer.build().toString();
		} catch (XmlException e) {
			MstrLog.ignoreThrowable(e);
		}
		
		return result;
	}

	@Override
	public String getObjectID() {
		return objectID;
	}

    @Override
    public void setObjectID(String objectId) {
        objectID = objectId;
    }

	@Override
	public String getObjectName() {
		return objectName;
	}

	@Override
	public int getObjectType() {
		return objectType;
	}
    
    public int getObjectSubType() {
        return objectSubType;
    }

	// Default subtype for an object type; 0 when there is none.
	static int getSubTypeFor(int type) {
        int subType = 0;
        
        // Each listed type maps to the type times 256, for example 12 gives 3072. Any other type
        // gives 0.
        switch (type) {
        case 1:
            subType = 256;
            break;
        case 4:
            subType = 1024;
            break;
        case 8:
            subType = 2048;
            break;
        case 12:
            subType = 3072;
            break;
        case 21:
            subType = 5376;
            break;
        }
        
        return subType;
    }

	/**
	 * Expects the reader to be positioned at the start of an object. Unknown keys are skipped so
	 * the reader stays in step, and keys that are missing leave their fields unchanged.
	 */
	void readFromStream(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			
			if ("did".equals(name)) {
				objectID = reader.nextString();
			} else if ("dateFormID".equals(name)) {
				objectDateFormID = reader.nextString();
			} else if ("n".equals(name)) {
				objectName = reader.nextString();
			} else if ("t".equals(name)) {
				objectType = reader.nextInt();
			} else if ("st".equals(name)) {
				objectSubType = reader.nextInt();
			} else if ("disp_n".equals(name)) {
				objectDisplayName = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}
	
	/**
	 * Unlike readFromStream, a missing key here overwrites its field with "" or 0.
	 */
	void parseFromJson(JSONObject json) {
		objectID = json.optString("did");
		objectDateFormID = json.optString("dateFormID");
		objectType = json.optInt("t");
		objectSubType = json.optInt("st");
		objectName = json.optString("n");
		objectDisplayName = json.optString("disp_n");
	}
	
	public void writeTo(XmlWriter writer) {
        String element = null;
        // Type 8 has a default subtype but no element name of its own, so it is written as "oi".
        switch(objectType) {
        case 1:
            element = "f";
            break;
        case 4:
            element = "mt";
            break;
        case 12:
            element = "at";
            break;
        case 21:
            element = "fm";
            break;
        default:
            element = "oi";
            break;
        }
        writeObject(writer, element);
	}

	void writeObject(XmlWriter writer, String elementName) {
    	
    	// If any step throws an XmlException, the remaining steps are skipped, endElement
    	// included, and the exception is not rethrown.
    	try {
			writer.addChild(elementName);
			writer.attribute("did", objectID);
	    	writer.attribute("n", objectName);
	    	writer.attribute("disp_n", objectDisplayName);
	    	writer.attribute("tp", String.valueOf(objectType));
	    	writer.attribute("stp", String.valueOf(objectSubType));
	    	writer.attribute("acg", String.valueOf(accessGranted));
	    	writer.attribute("dvm", String.valueOf(viewMedia));
	    	writer.attribute("own", owner);
	    	writeExtras(writer);
	    	writer.endElement();
		} catch (XmlException e) {
			MstrLog.ignoreThrowable(e);
		}
    }

	/**
	 * Lets subclasses add content before the element closes; this class adds none.
	 */
	void writeExtras(XmlWriter writer) { }

	public String getObjectDateFormID() {
		return objectDateFormID;
	}
}
