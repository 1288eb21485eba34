package com.ralrerix.android.document;

import android.util.JsonReader;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Default implementation of an Element.
 * <p>
 * 
 * 
 */
class ElementImpl implements Element2 {

	private static final long serialVersionUID = 25239967992885190L;

	private String elementID;

	private String name;

	private int type;

	private String icon;

	private String oid;

	private int elementMode;

	private String rawValue;
	
	private int artCode;

	/**
	 * Default Constructor.
	 * 
	 * @exclude
	 */
	protected ElementImpl() {

	}
	
	@Override
	public int getArtCode() {
		return artCode;
	}

	@Override
	public String getFallbackText() {
		return icon;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof Element2) {
			// Equality uses only the element id; two elements with null ids are equal.
			return (this.elementID == null && ((Element2)other).getElementId() == null) || (this.elementID != null && this.elementID.equals(((Element2)other).getElementId()));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.elementID == null ? 0 : this.elementID.hashCode();
	}

	/**
	 * Update the element using JSON.
	 * 
	 * @param elmJson
	 *            the JSON to update the element with.
	 * 
	 * @exclude
	 */
	void parseJson(JSONObject elmJson) {

		// Name prefers "n", then "en"; with neither present it becomes the empty string.
		if (elmJson.has("n")){
			this.name = elmJson.optString("n");
		} else {
			this.name = elmJson.optString("en");
		}

		// The id comes from the first present key among v, ei, id and dssid; with none present the
		// previous id stays.
		if (elmJson.has("v")){
			this.elementID = elmJson.optString("v");
		} else if (elmJson.has("ei")){
			this.elementID = elmJson.optString("ei");
		} else if (elmJson.has("id")){	
			this.elementID = elmJson.optString("id");
		} else if (elmJson.has("dssid")){
		    this.elementID = elmJson.optString("dssid");
		}
		
		// artCode depends on the id, so it must be computed after the id is set.
		artCode = countLevels(this.elementID);
		this.type = elmJson.optInt("t");
		// "tp" overrides "t" when both are present.
		if(elmJson.has("tp")) {
			this.type = elmJson.optInt("tp");
		}
		this.icon = elmJson.optString("icon");
		// Element mode defaults to 1 when "emt" is absent.
		this.elementMode = elmJson.optInt("emt", 1);
		if (elmJson.has("oid")) {
			this.oid = elmJson.optString("oid");
		}
		
		// Without "rv", the raw value falls back to the name.
		if(elmJson.has("rv")) {
			this.rawValue = elmJson.optString("rv");
		} else {
			this.rawValue = this.name;
		}
	}
	/**
	 * Return the name of the element.
	 * 
	 * @return name of the element
	 */
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public String getRawValue() {
		return this.rawValue;
	}

	@Override
	public int getType() {
		return this.type;
	}

	@Override
	public String getElementId() {
		return this.elementID;
	}

	@Override
	public String getObjectId() {
		return oid;
	}

	@Override
	public int getElementMode() {
		return elementMode;
	}
	
	/**
	 * Clone this element.
	 * 
	 * @return the cloned element entry.
	 * @exclude
	 */
	@Override
	public ElementImpl clone() {

		ElementImpl elm = new ElementImpl();
		elm.elementID = this.elementID;
		elm.name = this.name;
		elm.type = this.type;
		elm.icon = this.icon;
		elm.oid = this.oid;
		elm.elementMode = this.elementMode;
		elm.rawValue = this.rawValue;
		elm.artCode = this.artCode;
		return elm;
	}
	
	/**
	 * Reads the element from the JSON stream.
	 * 
	 * @param currentJsonReader		JsonReader pointing to the beginning of the element object
	 * 
	 * @exception	IOException
	 * 				Thrown if the stream cannot be read.
	 * 
	 * @exclude
	 */
	void parseFromReader(JsonReader currentJsonReader) throws IOException
	{
		// Only n, v and t are read; other fields keep their previous values.
		currentJsonReader.beginObject();

		while (currentJsonReader.hasNext())
		{
			String childName = currentJsonReader.nextName();
			if ("n".equals(childName))
			{
				this.name = currentJsonReader.nextString();
			}
			else if ("v".equals(childName))
			{
				this.elementID = currentJsonReader.nextString();
				// Recomputed here because artCode must follow every change of the id.
				artCode = countLevels(this.elementID);
			}
			else if ("t".equals(childName))
			{
				this.type = currentJsonReader.nextInt();
			}
			else
			{
				currentJsonReader.skipValue();
			}
		}

		currentJsonReader.endObject();
	}

	// number of ':' separators minus the number of "*:" sequences
	static int countLevels(final String eID)
	{
		if(eID == null)
		{
			return 0;
		}

		// Both counters start at -1 because each loop runs once more for the final failed search.
		// Example: "a:b*:c" has 2 colons and 1 "*:", giving 1.
		int lastOpeningBracket = -1;
		int lastClosingBracket = -1;

		for(int aux = 0; aux >= 0;)
		{
			lastClosingBracket++;
			aux = eID.indexOf(":", aux);
			if(aux >=0)
			{
				aux++;
			}
		}
		for(int aux = 0; aux >= 0;)
		{
			lastOpeningBracket++;
			aux = eID.indexOf("*:", aux);
			if(aux >=0)
			{
				aux++;
			}
		}
		
		return lastClosingBracket - lastOpeningBracket;
	}

}
