package com.ralrerix.android.document;

import android.util.JsonReader;
import android.util.JsonToken;

import com.ralrerix.android.filter.model.KeyedItem;
import com.ralrerix.android.filter.model.LayoutInfo;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group-By entry.
 * <p>
 */

class GroupByEntryImpl implements KeyedItem {

	/**
	 * The group-by key.
	 * 
	 * @exclude
	 */
	private String key;
	
	/**
	 * The group-by level.
	 * 
	 * @exclude
	 */
	private int gbLevel;

	/**
	 * The group-by unit.
	 * 
	 * @exclude
	 */
	private GroupByImpl gbUnit;

	/**
	 * Default Constructor.
	 * 
	 * @exclude
	 */
	public GroupByEntryImpl() {
	}

	/**
	 * Update the selection of the group by unit.
	 * 
	 * @param unitJson
	 *            the group by entry json.
	 * 
	 * @exclude
	 * @throws JSONException 
	 */
	@Override
	public void parseJson(JSONObject unitJson) throws JSONException {
		// unitJson must not be null and gbUnit must already exist; a missing or empty "unit"
		// leaves the selection unchanged.
		JSONObject gbJson = unitJson.optJSONObject("unit");
		if (gbJson != null && gbJson.length() > 0) {
			gbUnit.updateSelection(gbJson);
		}
		return;
	}

	/**
	 * return the group by key.
	 * 
	 * @return the key.
	 */
	@Override
	public String getKey() {
		return key;
	}

	/**
	 * Return the group-by unit.
	 * 
	 * @return the instance of group by unit.
	 */
	@Override
	public LayoutInfo getGbUnit() {
		return gbUnit;
	}

	/**
	 * Clone this group by entry.
	 * 
	 * @return the cloned group by entry.
	 * @exclude
	 */
	@Override
	public GroupByEntryImpl clone() {

		GroupByEntryImpl gbEntry = new GroupByEntryImpl();
		gbEntry.key = this.key;
		gbEntry.gbLevel = this.gbLevel;
		// gbUnit must be set; the copy gets its own element list through GroupByImpl.clone.
		gbEntry.gbUnit = this.gbUnit.clone();
		return gbEntry;
	}
	
	/**
	 * Reads this group-by entry from the stream.
	 * 
	 * @param currentJsonReader		JsonReader pointing to the beginning of the entry object
	 * 
	 * @exclude
	 */
	void parseFrom(JsonReader currentJsonReader) throws IOException
	{
		currentJsonReader.beginObject();

		while (currentJsonReader.hasNext())
		{
			String name = currentJsonReader.nextName();

			if ("k".equals(name))
			{
				this.key = currentJsonReader.nextString();
			}
			else if ("lvl".equals(name))
			{
				this.gbLevel = currentJsonReader.nextInt();
			}
			else if ("unit".equals(name) && currentJsonReader.peek() != JsonToken.NULL)
			{
				this.gbUnit = new GroupByImpl();
				this.gbUnit.parseFromReader(currentJsonReader);
			}
			else
			{
				currentJsonReader.skipValue();
			}
		}
		// Unknown keys are skipped so the reader ends exactly after this object.
		currentJsonReader.endObject();
	}

	@Override
	public void parseJsonAt(JSONObject entryJson, int index) {
		
		if (entryJson == null) {
			return;
		}
		
		JSONObject jo = entryJson.optJSONObject("unit");
		// index is passed as the update mode: 0, 1 and 3 reload, 2 appends. gbUnit must be set; a
		// null "unit" changes nothing.
		this.gbUnit.applyUpdate(jo, index);
		return;
	}

}
