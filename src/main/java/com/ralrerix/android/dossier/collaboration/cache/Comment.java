/*
 * Row of the Comment table, whose content holds the comment's serialized JSON text.
 */
package com.ralrerix.android.dossier.collaboration.cache;

public class Comment {
    public String commentId;
    public String topicId;
    public String contentString;
    public long commentCreateTime;
}
