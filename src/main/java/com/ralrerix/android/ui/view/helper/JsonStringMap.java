/*
 * Copies each entry of a JSONObject into a string map and answers lookups with an empty string
 * when the key is absent. fromJson builds a new map on every call and stores it in a static field,
 * replacing the previous one.
 */
package com.ralrerix.android.ui.view.helper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import com.ralrerix.android.utils.logging.MstrLog;

public class JsonStringMap {

	private Map<String, String> values;

	private static JsonStringMap instance;

	private JsonStringMap(JSONObject json){
		if ( null != json ) {
			Iterator keys = json.keys();

			this.values = new HashMap<String, String>();

			// a key whose value cannot be read keeps the previous key's value
			String value = "";
			while( keys.hasNext() ){
				String key = keys.next().toString();
				try {
					value = json.getString(key).toString();
				} catch (Exception e) {
					MstrLog.ignoreThrowable(e);
				}
				this.values.put(key, value);
			}
		}
	}

	public static JsonStringMap fromJson(JSONObject json){
		instance = new JsonStringMap(json);
		return instance;
	}

	public String getValue(String key){
		// values stays null when the constructor got a null JSONObject.
		if( null == this.values ){
			return "";
		}
		return this.values.get(key) != null ? this.values.get(key) : "";
	}
}
