/*
 * Process-wide singleton holding a string map, read by key, by count or as a key list.
 */
package com.ralrerix.android.config;

import java.util.HashMap;
import java.util.Set;

/**
 * Global singleton holding a string map that can be queried by key.
 */
public class StringStore {
    private static StringStore instance;
    private HashMap<String, String> map;

    private StringStore() {
        if (map == null) {
            map = new HashMap<String, String>();
        }
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized StringStore getInstance() {
        if (instance == null) {
            instance = new StringStore();
        }
        return instance;
    }

    public String[] keys() {
        Set<String> keySet = map.keySet();
        // Returns a new array in the map's unspecified iteration order, so changing the array does
        // not change the store.
        return keySet.toArray(new String[keySet.size()]);
    }

    public int size() {
        return map.size();
    }

    public String get(String key) {
        // Returns null for a key that is not present.
        return map.get(key);
    }
}
