/*
 * Holds the group-by entries of one layout section, identified by a layout key. The first
 * parseJson streams the whole "groupbys" array into new GroupByEntryImpl entries. Later calls find
 * existing entries by key and update them: with the status when it is between 0 and 3, otherwise
 * with a plain parse. clone deep-copies the entries but shares docModel and pageByTree, and
 * getContainer needs setDocModel to have been called first.
 */
package com.ralrerix.android.document;

import android.util.JsonReader;
import android.util.JsonToken;

import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.ItemList;
import com.ralrerix.android.filter.model.KeyedItem;
import com.ralrerix.android.filter.model.LayoutElement;
import com.ralrerix.android.document.Stub;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GroupByList implements ItemList {

	private static final long serialVersionUID = -6598509344926943021L;
	private DocumentSettings docModel;
	/**
	 * Stays null until a full load reads a non-null "groupbys" array; parseJson uses the null as
	 * its first-load marker.
	 */
	private List<KeyedItem> groupBys;
	
	/**
	 * refresh clears this flag together with pageByTree.
	 */
	private boolean pageByTreeHasBeenBuilt = false;
	private PageByTree pageByTree;
	private String layoutKey;

	public GroupByList(String layoutKey) {
		this.layoutKey = layoutKey;
	}

	@Override
	public List<KeyedItem> getItems() {
		return groupBys;
	}

	@Override
	public boolean pageByTreeHasBeenBuilt() {

		return pageByTreeHasBeenBuilt;
	}
	
	// if groupBys is null, this is the first json parse of the group by list
	// and the whole list is loaded; otherwise the existing items are updated.
	@Override
	public void parseJson(JSONObject json) {
		
		if (groupBys == null) {
			this.loadFromJsonObject(json);			
		}
		else {
			// A missing "status" gives -1, which isValidStatus rejects, so such updates take the
			// plain parse path.
			int status = json.optInt("status", -1);
			if (this.isValidStatus(status)) {
				JSONArray gpArray = json.optJSONArray("groupbys");
				try {
					this.applyStatusToGroupBys(gpArray, status);
				} catch (JSONException e) {
					MstrLog.ignoreThrowable(e);
				}
			}
			else {
				try {	
					this.applyGroupBys(json.optJSONArray("groupbys"));
				} catch (JSONException e) {
					MstrLog.ignoreThrowable(e);
				}			
			}
		}
		
	}

	/**
	 * Turns the JSONObject back into text so JsonReader can stream it. An IOException is logged
	 * and ignored, which can leave a partly filled list, since readGroupBys creates the list
	 * before reading.
	 */
	void loadFromJsonObject(JSONObject groupByListJSONObject) {

		JsonReader reader = 
			new JsonReader(new StringReader(groupByListJSONObject.toString()));
		try {
			readFromJsonReader(reader);
		} catch (IOException e) {
			MstrLog.ignoreThrowable(e);
		}
	}
		
	@Override
	public void refresh() {
		pageByTree = null;
		pageByTreeHasBeenBuilt = false;
	}

	/**
	 * Only drops the document settings; the entries remain.
	 */
	@Override
	public void clear() {
		docModel = null;
	}

	/**
	 * A null or empty key, or an empty list, yields null. When keys repeat, the first match wins.
	 */
	@Override
	public KeyedItem findItem(String key) {
		KeyedItem item = null;
		if (this.getSize()==0 || key == null || key.equals("")) {
			return item;
		}
		for (KeyedItem gpby : groupBys) {
			if (key.equals(gpby.getKey())) {
				item = gpby;
				break;
			}
		}
		return item;
	}

	@Override
	public int getSize() {
		return groupBys != null ? groupBys.size() : 0;
	}


	@Override
	public String getLayoutKey() {
		return this.layoutKey;
	}

	/**
	 * Requires a non-null docModel.
	 */
	@Override
	public ContainerNode getContainer() {
		return docModel.getData().findSection(this.getLayoutKey());
	}

	@Override
	public DocumentSettings getDocumentSettings() {
		return docModel;
	}

	/**
	 * Each entry is cast to GroupByEntryImpl, which is the type readGroupBys creates.
	 */
	@Override
	public ItemList clone() {
		GroupByList clone = new GroupByList(this.layoutKey);
		clone.docModel = this.docModel;
		clone.pageByTreeHasBeenBuilt = this.pageByTreeHasBeenBuilt;
		clone.pageByTree = this.pageByTree;

		if (groupBys != null) {
			List<KeyedItem> cloneGroupBys = new ArrayList<KeyedItem>();
	        for (int i=0; i<groupBys.size(); i++) {
	        	KeyedItem item = groupBys.get(i);
	        	cloneGroupBys.add(((GroupByEntryImpl)item).clone());
	        }
	        clone.groupBys = cloneGroupBys;
		}
		
		return clone;
	}
	
	void readGroupBys(JsonReader reader) throws IOException {
		groupBys = new ArrayList<KeyedItem>();
	    reader.beginArray();
	    while (reader.hasNext()) {
	    	GroupByEntryImpl gpe = new GroupByEntryImpl();	        
	    	gpe.parseFrom(reader);
	    	groupBys.add(gpe);
	    }
	    reader.endArray();
	}
	
	/**
	 * Entries whose key is not already in the list are ignored, so status updates never add items.
	 */
	private void applyStatusToGroupBys(JSONArray gpArray, int status) throws JSONException {
		if (gpArray == null) return;
		
		for (int i=0; i<gpArray.length(); i++) {
			//find the item by its key
			JSONObject jsObj = gpArray.optJSONObject(i);
			String key = jsObj.optString("k");
			KeyedItem gpItem = findGroupBy(key);
			if (null != gpItem) {
				gpItem.parseJsonAt(gpArray.getJSONObject(i), status);
			}			
		}		
	}
	
	/**
	 * An empty list returns null for any index; otherwise the index must be in range.
	 */
	@Override
	public KeyedItem getItem(int index) {
		KeyedItem item;
		if(getSize() == 0) {
			item = null;
		} else {
			item = groupBys.get(index);
		}
		return item;
	}
	
	private KeyedItem findGroupBy(String key){
		return findItem(key);
	}
	
	/**
	 * Looks at no more array entries than there are existing items. For example, with 3 cached
	 * items and 5 array entries only the first 3 are examined, each matched by its "k" value
	 * rather than by position.
	 */
	private void applyGroupBys(JSONArray gpArray) throws JSONException {
		if (gpArray == null) return;
		KeyedItem groupInCache;

		int size = groupBys.size();

		for (int i = 0; i < gpArray.length() && i < size; i++) {
			JSONObject groupObj = gpArray.getJSONObject(i);
			groupInCache = findGroupBy(groupObj.optString("k", null));
			groupInCache.parseJson(groupObj);
		}

	}
	
	void readFromJsonReader(JsonReader reader) throws IOException {
		reader.beginObject();
	    while (reader.hasNext()) {
	      String name = reader.nextName();
	      // Keys other than "groupbys", and a null "groupbys", are skipped. A null array leaves
	      // groupBys null, so the next parseJson does a full load again.
	      if ("groupbys".equals(name) && reader.peek() != JsonToken.NULL) {
	        this.readGroupBys(reader);
	      } else {
	        reader.skipValue();
	      }
	    }
	    reader.endObject();		
	}

	void setDocModel(DocumentSettings docModel) {
		this.docModel = docModel;
	}

	private boolean isValidStatus(int status){
		if(status == 0|| status == 1 || status == 2 || status == 3){
			return true;
		}
		return false;
	}

	@Override
	public String getKey() {
		return "";
	}

	@Override
	public com.ralrerix.android.filter.model.BaseNode getParent() {
		return null;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public LayoutElement getBounds() {
		return null;
	}

	@Override
	public int getWid() {
		return 0;
	}

	@Override
	public boolean isDataLoaded() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
