/*
 * Plain holder of active and dirty flags, a message and a CacheItem entry.
 */
package com.ralrerix.android.infrastructure.cache;

public class CacheUpdate {
    public boolean active;
    public boolean dirty;
    public String message;
    public CacheItem entry;
}
