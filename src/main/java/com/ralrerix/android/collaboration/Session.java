package com.ralrerix.android.collaboration;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One user's collaboration session (socket event "session {userDssId, …}"): the socket session
 * ids it holds and the store of that user's notifications and topics (CollaborationClient.getStore).
 */
public class Session {
    private String userDssId;
    private final List<String> sessionIds = new ArrayList<>();
    private final List<Notification2> notifications = new ArrayList<>();
    private final Map<String, Topic> topics = new HashMap<>();

    public Session(JSONObject json) {
        updateFromJson(json);
    }

    /** Reads userDssId and the session id(s): "sessionId" and/or a "sessionIds" array. */
    public synchronized void updateFromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        userDssId = json.optString("userDssId", userDssId);
        addSessionId(json.optString("sessionId", null));
        JSONArray ids = json.optJSONArray("sessionIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                addSessionId(ids.optString(i, null));
            }
        }
    }

    private void addSessionId(String id) {
        if (!TextUtils.isEmpty(id) && !sessionIds.contains(id)) {
            sessionIds.add(id);
        }
    }

    public String getUserDssId() {
        return userDssId;
    }

    public synchronized List<String> getSessionIds() {
        return new ArrayList<>(sessionIds);
    }

    public synchronized void mergeSession(Session other) {
        if (other == null || other == this) {
            return;
        }
        for (String id : other.sessionIds) {
            addSessionId(id);
        }
    }

    public synchronized void removeSessionId(String id) {
        sessionIds.remove(id);
    }

    /** The notifications, oldest first. */
    public synchronized List<Notification2> getTopics() {
        return new ArrayList<>(notifications);
    }

    public synchronized Notification2 findNotification(String notificationId) {
        if (notificationId != null) {
            for (Notification2 n : notifications) {
                if (notificationId.equals(n.getNotificationId())) {
                    return n;
                }
            }
        }
        return null;
    }

    public synchronized boolean hasTopic(String notificationId) {
        return findNotification(notificationId) != null;
    }

    /** Replaces the notification with the same id, or adds it as the latest. */
    public synchronized void updateTopic(Notification2 notification) {
        if (notification == null) {
            return;
        }
        Notification2 old = findNotification(notification.getNotificationId());
        if (old != null) {
            notifications.set(notifications.indexOf(old), notification);
        } else {
            notifications.add(notification);
        }
    }

    public synchronized void removeNotification(Notification2 notification) {
        if (notification != null) {
            Notification2 old = findNotification(notification.getNotificationId());
            notifications.remove(old != null ? old : notification);
        }
    }

    /** Visible notifications with unexamined items. */
    public synchronized int getUnreadCount() {
        int count = 0;
        for (Notification2 n : notifications) {
            if (n.isVisible() && n.getUnexaminedCount() > 0) {
                count++;
            }
        }
        return count;
    }

    public synchronized void clear() {
        notifications.clear();
    }

    public synchronized void cacheTopic(Topic topic, boolean refreshNames) {
        if (topic != null && topic.getTopicId() != null) {
            topics.put(topic.getTopicId(), topic);
            if (refreshNames) {
                refreshTopicNames();
            }
        }
    }

    public synchronized void cacheTopics(Map<String, Topic> all) {
        if (all != null) {
            topics.putAll(all);
            refreshTopicNames();
        }
    }

    public synchronized void clearTopicCache() {
        topics.clear();
    }

    /** Gives each notification of a known topic that topic's current name. */
    public synchronized void refreshTopicNames() {
        for (Notification2 n : notifications) {
            Topic own = n.getTopic();
            Topic cached = own != null ? topics.get(own.getTopicId()) : null;
            if (cached != null) {
                own.updateFrom(cached);
                n.setTopicName(cached.getDisplayName());
            }
        }
    }

    /** Marks the invitation notification with this invitation id as examined. */
    public synchronized void acceptInvitation(String invitationId) {
        for (Notification2 n : notifications) {
            if (n.getInvitation() != null && TextUtils.equals(invitationId, n.getInvitation().getInvitationId())) {
                n.getInvitation().setExamined(true);
            }
        }
    }
}
