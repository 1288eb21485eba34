/*
 * Holds one Topic table row, including its comment count and last-modified time.
 */
package com.ralrerix.android.dossier.collaboration.cache;

public class Topic {
    public String topicId;
    public String topicDssId;
    public String serverUrl;
    public int commentCount;
    public long lastModifiedTime;
}
