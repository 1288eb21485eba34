/*
 * Comment table access: insert, find by topic, and delete by comment id or topic id.
 */
package com.ralrerix.android.dossier.collaboration.cache;

import java.util.List;

public interface CommentDao {
    void insert(Comment comment);

    void deleteByCommentId(String commentId);

    List<Comment> findByTopicId(String topicId);

    void deleteByTopicId(String topicId);
}
