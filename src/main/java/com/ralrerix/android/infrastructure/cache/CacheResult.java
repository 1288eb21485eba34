/*
 * Plain holder pairing a loaded flag with a CacheItem payload.
 */
package com.ralrerix.android.infrastructure.cache;

public class CacheResult {
    public boolean loaded;
    public CacheItem data;
}
