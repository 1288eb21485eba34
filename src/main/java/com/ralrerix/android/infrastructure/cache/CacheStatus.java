/*
 * Plain holder of an enabled flag, a label, a level and a ConnectionInfo configuration.
 */
package com.ralrerix.android.infrastructure.cache;

public class CacheStatus {
    public boolean enabled;
    public ConnectionInfo config;
    public String label;
    public int level;
}
