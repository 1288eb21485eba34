/*
 * Plain data holder for a cached item's URL, name and integer size.
 */
package com.ralrerix.android.infrastructure.cache;

public class CacheItem {
    public String url;
    public String name;
    public int size;

}
