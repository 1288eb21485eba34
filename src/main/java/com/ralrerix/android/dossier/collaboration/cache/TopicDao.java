/*
 * Declares how Topic rows are inserted and listed by topic id or topicDssId.
 */
package com.ralrerix.android.dossier.collaboration.cache;

import java.util.List;

public interface TopicDao {
    void insert(Topic users);

    List<Topic> findByTopicId(String topicId);

    List<Topic> findByTopicDssId(String topicDssId);
}
