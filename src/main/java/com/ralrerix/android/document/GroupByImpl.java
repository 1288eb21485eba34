package com.ralrerix.android.document;

import android.util.JsonReader;
import android.util.JsonToken;

import com.ralrerix.android.filter.model.LayoutInfo;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The group-by unit in the layout model.
 * 
 *
 */

class GroupByImpl implements LayoutInfo {

	/**
	 * The group-by elements.
	 * 
	 */
	private List<Element2> gbElements;

	/**
	 * The group-by style.
	 * 
	 * @exclude
	 */
	private int groupByStyle;

	/**
	 * The group-by type.
	 * 
	 * @exclude
	 */
	private int groupByType;

	/**
	 * The index of the selected group-by element.
	 * 
	 * @exclude
	 */
	private int selectedIndex;

	/**
	 * The index of the first loaded element.
	 * <p>
	 * 
	 * @exclude
	 */
	private int startIndex;

	/**
	 * The index of the last loaded element.
	 * 
	 * @exclude
	 */
	private int endIndex;

	/**
	 * The count of all elements.
	 * 
	 * @exclude
	 */
	private int allCount;

	/**
	 * The count of the elements when the new unit is loaded.
	 */
	private int unitCountForOneRequest;

	/** new loaded direction. True: new loaded unit is after old unit. */
	private boolean newLoadedDirection = false;

	/** List of new added elements. */
	private List<Element2> addedList;

	/**
	 * The target object for the group-by value.
	 */
	private ObjectReference target;

	/**
	 * Default Constructor.
	 * 
	 * @exclude
	 */
	protected GroupByImpl() {
	}

	/**
	 * Returns the number of loaded elements.
	 * 
	 * @return	0 if no elements are loaded, otherwise the number of elements.
	 * 
	 * @exclude
	 */
	@Override
	public int getTop()
	{
		return this.gbElements == null ? 0 : this.gbElements.size();
	}

	/**
	 * Returns the start index.
	 * 
	 * @return	The index of the first loaded element.
	 * 
	 * @exclude
	 */
	@Override
	public int getStartIndex()
	{
		return this.startIndex;
	}

	/**
	 * Returns the end index.
	 * 
	 * @return	The index of the last loaded element.
	 * 
	 * @exclude
	 */
	@Override
	public int getEndIndex()
	{
		return this.endIndex;
	}

	/**
	 * Returns the selected index.
	 * 
	 * @return	The index of the selected element.
	 * 
	 * @exclude
	 */
	@Override
	public int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	/**
	 * Parses this group by from JSON.
	 * <p>
	 * 
	 * @param gbJson
	 *            represents the JSON for the group by.
	 * 
	 * @exclude
	 */
	void parseGroupBy(JSONObject gbJson)
	{
		// Missing keys read as 0. gbElements is always replaced, so an absent "elms" gives an
		// empty list.
		this.groupByType = gbJson.optInt("t");
		this.groupByStyle = gbJson.optInt("style");
		this.selectedIndex = gbJson.optInt("idx");
		this.startIndex = gbJson.optInt("sidx");
		this.endIndex = gbJson.optInt("eidx");

		this.allCount = gbJson.optInt("all_cnt");
		this.unitCountForOneRequest = gbJson.optInt("cnt");

		JSONObject targetJson = gbJson.optJSONObject("target");
		if (targetJson != null)
		{
			target = new ObjectReference();
			target.parseFromJson(targetJson);
		}

		gbElements = new ArrayList<Element2>();
		JSONArray array = gbJson.optJSONArray("elms");
		if (array != null)
		{
			for (int i = 0; i < array.length(); i++)
			{
				ElementImpl elem = new ElementImpl();
				elem.parseJson(array.optJSONObject(i));
				gbElements.add(elem);
			}
		}

		return;
	}

	/**
	 * Returns the selected group by element.
	 * 
	 * @return The selected element, or null if it is not loaded
	 * 
	 * @exclude
	 */
	@Override
	public Element2 getElement() {
		// selectedIndex is absolute; subtracting startIndex maps it into the loaded list. Example:
		// selected 12, start 10 gives position 2.
		int index = this.selectedIndex;
		if (this.startIndex >= 0) {
			index -= this.startIndex;
		}
		return (this.gbElements == null || index < 0 || index >= this.gbElements
				.size()) ? null : this.gbElements.get(index);
	}

	/**
	 * Returns whether the loaded elements reach the start.
	 * 
	 * @return false if the elements before the loaded ones are missing
	 * 
	 * @exclude
	 */
	@Override
	public boolean isFloating() {
		// Same as: when allCount > 0 and startIndex != 0, true only if all allCount elements are
		// loaded; otherwise true.
		if ((this.startIndex != 0 || this.allCount <= 0)
				&& this.allCount > 0) {

			return !(this.gbElements == null || this.gbElements.size() != this.allCount);

		} else {
			return true;
		}

	}

	/**
	 * Sets the selected index.
	 * 
	 * @exclude
	 */

	@Override
	public void setSelectedIndex(int val) {
		this.selectedIndex = val;
	}

	/**
	 * Returns whether the loaded elements reach the end.
	 * 
	 * @return false if the elements after the loaded ones are missing
	 */
	@Override
	public boolean isResizable() {
		  // False only when allCount > 0, endIndex is not allCount - 1 and the loaded count
		  // differs from allCount. Example: allCount 50, endIndex 19, 20 loaded gives false.
		  return !((allCount <= 0 || endIndex != allCount - 1) &&
		  allCount > 0 && (gbElements == null || gbElements.size() !=
		  allCount));
		 
	}

	/**
	 * Returns the group by elements.
	 * <p>
	 * 
	 * @return group by elements
	 * 
	 * @exclude
	 */
	@Override
	public List<Element2> getElements() {
		return this.gbElements;
	}

	/**
	 * Returns the target object.
	 * <p>
	 * 
	 * @return the target object.
	 * 
	 */

	@Override
	public ObjectIdentity getTarget() {
		return target;
	}

	/**
	 * Clone the group by unit.
	 * <p>
	 * 
	 * @return cloned instance of the group by.
	 * @exclude
	 */
	@Override
	public GroupByImpl clone() {

		// gbElements must be non-null and hold only ElementImpl; each element is cloned, while
		// target is shared.
		GroupByImpl gb = new GroupByImpl();
		gb.groupByStyle = this.groupByStyle;
		gb.groupByType = this.groupByType;
		gb.selectedIndex = this.selectedIndex;
		gb.startIndex = this.startIndex;
		gb.endIndex = this.endIndex;
		gb.target = this.target;
		gb.allCount = this.allCount;
		List<Element2> gbEl = new ArrayList<Element2>();
		for (int i = 0; i < this.gbElements.size(); i++) {
			gbEl.add(((ElementImpl) this.gbElements.get(i)).clone());
		}
		gb.gbElements = gbEl;
		return gb;
	}

	/**
	 * Reads this group by from the JSON stream.
	 * 
	 * @param currentJsonReader		JsonReader pointing to the beginning of the group by object
	 * 
	 * @exception	IOException
	 * 				Thrown if the stream cannot be read.
	 * 
	 * @exclude
	 */

	void parseFromReader(JsonReader currentJsonReader) throws IOException {
		currentJsonReader.beginObject();

		while (currentJsonReader.hasNext()) {

			String childName = currentJsonReader.nextName();
			if ("t".equals(childName)) {

				this.groupByType = currentJsonReader.nextInt();

			} else if ("style".equals(childName)) {

				this.groupByStyle = currentJsonReader.nextInt();

			} else if ("idx".equals(childName)) {

				this.selectedIndex = currentJsonReader.nextInt();

			} else if ("target".equals(childName)
					&& currentJsonReader.peek() != JsonToken.NULL) {
				
				this.target = new ObjectReference();
				this.target.readFromStream(currentJsonReader);

			} else if ("elms".equals(childName)
					&& currentJsonReader.peek() != JsonToken.NULL) {
				
				this.parseElements(currentJsonReader);

			} else if ("cnt".equals(childName)) {

				this.unitCountForOneRequest = currentJsonReader.nextInt();

			} else if ("sidx".equals(childName)) {

				this.startIndex = currentJsonReader.nextInt();
				// A negative start is clamped to 0.
				if (this.startIndex < 0) {
					this.startIndex = 0;
				}

			} else if ("eidx".equals(childName)) {

				this.endIndex = currentJsonReader.nextInt();

			} else if ("all_cnt".equals(childName)) {

				this.allCount = currentJsonReader.nextInt();

			} else {
				currentJsonReader.skipValue();
			}

		}
		// Done after the loop so key order does not matter. Example: a negative eidx with sidx 20
		// and cnt 10 gives endIndex 29.
		if (this.endIndex < 0) {
			this.endIndex = this.startIndex + this.unitCountForOneRequest - 1;
		}

		currentJsonReader.endObject();

	}

	void parseElements(JsonReader elementsReader) throws IOException {
		// Replaces any earlier list rather than appending to it.
		this.gbElements = new ArrayList<Element2>();
		
		elementsReader.beginArray();
		while (elementsReader.hasNext()) {

			ElementImpl elem = new ElementImpl();
			elem.parseFromReader(elementsReader);
			this.gbElements.add(elem);

		}
		elementsReader.endArray();

	}

	/**
	 * Reads and applies an updates to this group-by entry as described by the
	 * json model.
	 * 
	 * @param gbJson
	 *            JSON update model for this group-by.
	 * @param gbUpdateMode
	 *            update action to perform.
	 */
	public void applyUpdate(JSONObject gbJson, int gbUpdateMode) {

		// model has no changes
		if (gbJson == null) {
			return;
		}

		int newIndex = 0;
		// Modes 0, 1 and 3 reload the whole unit and need gbElements non-null; mode 2 merges a
		// neighbouring page; other modes do nothing.
		switch (gbUpdateMode) {
		case 0:
		case 1:
		case 3:
			this.selectedIndex = gbJson.optInt("idx");
			this.gbElements.clear();
			this.parseGroupBy(gbJson);
			break;
		case 2:
		    // 1. update start and end index.
			newIndex = gbJson.optInt("sidx");
			if (newIndex < startIndex) {
				startIndex = newIndex;
				newLoadedDirection = false;
			}
			newIndex = gbJson.optInt("eidx");
			if (newIndex > endIndex) {
				endIndex = newIndex;
				newLoadedDirection = true;
			}

			// 2. add elements.
			JSONArray elementsJSON = null;
			// A missing or non-array "elms" is logged and skipped, so only the indices change.
			try {
				elementsJSON = gbJson.getJSONArray("elms");
			} catch (JSONException e) {
				MstrLog.ignoreThrowable(e);
			}
			appendElements(elementsJSON);
			break;
		}
	}

	/**
	 * Append the group by elements to this group by.
	 *
	 * @param elementsJSON
	 *            Json that contains the elements.
	 */
	private void appendElements(JSONArray elementsJSON) {
		if (elementsJSON != null) {
			// addedList is reused and holds only the most recent batch.
			if (addedList == null) {
				addedList = new ArrayList<Element2>();
			} else {
				addedList.clear();
			}
			for (int i = 0; i < elementsJSON.length(); i++) {
				ElementImpl elem = new ElementImpl();
				elem.parseJson(elementsJSON.optJSONObject(i));
				addedList.add(elem);
			}
			// True appends after the loaded elements; false inserts the batch before them, keeping
			// its order.
			if (this.newLoadedDirection) {
				this.gbElements.addAll(addedList);
			} else {
				this.gbElements.addAll(0, addedList);
			}
		}
	}

	/**
	 * Updates this group by to reflect any change in selection.
	 * 
	 * @param unitJson
	 *            JSON model of this group by.
	 */
	public void updateSelection(JSONObject unitJson) throws JSONException {
		// A missing or negative "idx" leaves the selection unchanged.
		int index = unitJson.optInt("idx", -1);
		if (index < 0) {
			return;
		}
		JSONArray optJSONArray = unitJson.optJSONArray("elms");
		// If the update holds the element at idx, the selection is found by its "v" id among
		// loaded elements (-1 if absent); otherwise idx is used directly.
		if (optJSONArray != null && index < optJSONArray.length()) {
			JSONObject elementObj = optJSONArray.getJSONObject(index);
			String elementId = elementObj.optString("v", null);
			if (elementId != null) {
				int position = this.indexOfElement(elementId);
				this.selectedIndex = (position < 0 || this.startIndex < 0) ? position
						: position + this.startIndex;
			}
		} else {
			this.selectedIndex = index;
		}
	}

	/**
	 * Returns the position in the loaded list, or -1. Every loaded element must have a non-null
	 * id.
	 */
	int indexOfElement(String elementId) {
		if (this.gbElements != null) {

			for (int i = 0; i < this.gbElements.size(); ++i) {
				if (this.gbElements.get(i).getElementId().equals(elementId)) {
					return i;
				}
			}
		}
		return -1;
	}
}
