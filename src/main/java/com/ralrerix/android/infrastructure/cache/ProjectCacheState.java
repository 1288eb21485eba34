/*
 * Plain holder of a validity flag, an id string and a CacheItem.
 */
package com.ralrerix.android.infrastructure.cache;

public class ProjectCacheState {
    public boolean valid;
    public String id;
    public CacheItem item;

}
