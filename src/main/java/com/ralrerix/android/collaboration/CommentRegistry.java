/*
 * Holds in-memory indexes of collaboration data: Session objects keyed by userDssId, Topic objects
 * keyed by topicId, and a lookup from topicDssId to topicId. Adding an object under a key already
 * present merges it into the stored object rather than replacing it. Removal keeps the name lookup
 * in step with the topic map. The constructor takes a connection and an id but keeps neither.
 */
package com.ralrerix.android.collaboration;

import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.config.ServerConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CommentRegistry
{
    /**
     * Session values keyed by userDssId.
     */
    private ConcurrentMap<String, Session> topics = new ConcurrentHashMap();
    private Map<String, Topic> comments = new ConcurrentHashMap();
    /**
     * A plain HashMap, unlike the two concurrent maps above it.
     */
    private Map<String, String> idsByName = new HashMap();

    public CommentRegistry(ServerConnection connection, String dossierId2)
    {
    }

    /**
     * A second session for the same user is merged into the stored one through mergeSession, and
     * the new object itself is not kept.
     */
    public void addTopic(Session topic) {
        if (topic == null)
            return;
        Session oldSession = this.topics.get(topic.getUserDssId());
        if (oldSession != null)
            oldSession.mergeSession(topic);
        else
            this.topics.put(topic.getUserDssId(), topic);
    }

    public Topic getComment(String topicId)
    {
        if (topicId == null)
            return null;
        return this.comments.get(topicId);
    }

    public Session getTopic(String userDssId) {
        if ((userDssId == null) || (userDssId.isEmpty()))
            return null;
        return this.topics.get(userDssId);
    }

    /**
     * Linear scan over all sessions that returns the first whose session ids include id.
     */
    public Session findTopicContaining(String id) {
        if (id != null) {
            for (Session t : this.topics.values()) {
                if (t.getSessionIds().contains(id)) {
                    return t;
                }
            }
        }
        return null;
    }

    public String getCommentName(String topicId) {
        Topic comment = getComment(topicId);
        if (comment != null)
            return comment.getTopicDssId();
        return null;
    }

    public String getIdByName(String name) {
        return this.idsByName.get(name);
    }

    /**
     * Drops the id from its session and removes the session once no ids are left.
     */
    public void removeTopicContaining(String id) {
        if ((id == null) || (id.isEmpty()))
            return;
        Session t = findTopicContaining(id);
        if (t != null) {
            t.removeSessionId(id);
            if (t.getSessionIds().size() == 0)
                this.topics.remove(t.getUserDssId());
        }
    }

    /**
     * The name entry is removed only while it still points at this topicId, so another topic that
     * claimed the same name keeps its mapping.
     */
    public void removeComment(String id)
    {
        if (id == null)
            return;
        Topic c = this.comments.get(id);
        if (c == null) return;
            this.comments.remove(id);
        String name = c.getTopicDssId();
        if (id.equals(this.idsByName.get(name)))
            this.idsByName.remove(name);
    }

    /**
     * A known topicId is updated in place through updateFrom. For a new topic in a collaborative
     * project, a private topic claims the name only when no entry exists, while any other topic
     * overwrites it. Outside collaborative projects every new topic overwrites. Public topics
     * therefore win the name lookup over private ones.
     */
    public void addComment(Topic comment)
    {
        if (comment == null)
            return;
        Topic oldComment = this.comments.get(comment.getTopicId());
        if (oldComment != null)
            oldComment.updateFrom(comment);
        else {
            this.comments.put(comment.getTopicId(), comment);
            if (CollaborationManager.getInstance().isCurrentProjectCollaborative()) {
                if (comment.isPrivate()) {
                    if (this.idsByName.get(comment.getTopicDssId()) == null)
                        this.idsByName.put(comment.getTopicDssId(), comment.getTopicId());
                }
                else this.idsByName.put(comment.getTopicDssId(), comment.getTopicId());
            }
            else this.idsByName.put(comment.getTopicDssId(), comment.getTopicId()); 
        }
    }

    /**
     * Finds the topic of the notification's comment. A private topic yields its display name and
     * any other its name. Returns null when the notification, its comment or the topic is missing.
     */
    public String resolveName(Notification2 notification) {
        if (notification == null)
            return null;
        Comment c = notification.getComment();
        if (c != null) {
            Topic comment = getComment(c.getTopicId());
            if (comment != null) {
                if (comment.isPrivate())
                    return comment.getDisplayName();
                return comment.getName();
            }
        }
        return null;
    }

    public Map<String, Topic> getComments() {
        return this.comments;
    }
}
