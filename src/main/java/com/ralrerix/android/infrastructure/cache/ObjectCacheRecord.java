/*
 * Plain record grouping version, title, summary, count, a CacheItem header and ConnectionInfo.
 */
package com.ralrerix.android.infrastructure.cache;

public class ObjectCacheRecord {
    public int version;
    public String title;
    public CacheItem header;
    public ConnectionInfo info;
    public String summary;
    public int count;
}
