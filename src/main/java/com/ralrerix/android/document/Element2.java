package com.ralrerix.android.document;

import java.io.Serializable;

/**
 * An element identified by its element id, with a name and a raw value.
 *
 */
public interface Element2 extends Serializable {

	/**
	 * In ElementImpl this is the level count derived from the element id.
	 */
	public int getArtCode();
	
	public String getName();
	
	public String getRawValue();

	public int getType();

	public String getElementId();

	public String getObjectId();

	public int getElementMode();

	/** What a grid cell shows when it can't show the element as text: the element's icon ("icon"). */
	public String getFallbackText();
}
