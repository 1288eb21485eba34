/*
 * Process-wide singleton holding a string map; getInstance is synchronized, so concurrent first
 * calls still create a single instance.
 */
package com.ralrerix.android.config;

import java.util.HashMap;

public class PropertyMap {
	private static PropertyMap instance;
	private HashMap<String, String> map;

	private PropertyMap() {
		if (this.map == null) {
			this.map = new HashMap<String, String>(); 
		}
	}
	
	public static synchronized PropertyMap getInstance() {
		if (instance == null) {
			instance = new PropertyMap();
		}
		return instance;
	}
	
	/**
	 * Returns the live map, so changes made by one caller are seen by every other caller.
	 */
	public HashMap<String, String> getMap() {
		return map;
	}
}
