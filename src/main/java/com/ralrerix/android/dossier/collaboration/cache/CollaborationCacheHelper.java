/*
 * Static bridge between collaboration model objects and the per-user cache database. Save methods
 * copy ids into columns and store each object's toString text as content. Read methods parse that
 * text back through the model's JSON constructor and silently skip rows that fail to parse. Every
 * call resolves its DAO through CollaborationCacheDatabase.getInstance, so the userName argument
 * picks which cache file is used.
 */
package com.ralrerix.android.dossier.collaboration.cache;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.model.CacheRecord;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollaborationCacheHelper {

    /**
     * The comment is copied into a cache row and inserted with INSERT OR REPLACE, so saving an
     * existing commentId overwrites it.
     */
    public static void saveComment(String userName, com.ralrerix.android.collaboration.Comment comment) {
        Comment cache = new Comment();
        cache.commentId = comment.getCommentId();
        cache.topicId = comment.getTopicId();
        // The stored content is the comment's toString text, which getComments later parses as
        // JSON.
        cache.contentString = comment.toString();
        // The date is stored as epoch milliseconds, which gives findByTopicId its sort key.
        cache.commentCreateTime = comment.getDate().getTime();
        getCommentDao(userName).insert(cache);
    }

    /**
     * A null id matches no row, because SQL equality with NULL is never true.
     */
    public static void deleteComment(String userName, String commentId) {
        getCommentDao(userName).deleteByCommentId(commentId);
    }

    /**
     * Removes every cached comment whose topicId equals the argument.
     */
    public static void deleteTopicComments(String userName, String topicId) {
        getCommentDao(userName).deleteByTopicId(topicId);
    }

    public static void deleteNotification(String userName, String notificationId) {
        getNotificationDao(userName).deleteByNotificationId(notificationId);
    }

    /**
     * Removes every cached notification stored under the given userId, in the userName's database.
     */
    public static void clearNotifications(String userName, String userId) {
        getNotificationDao(userName).deleteByUserId(userId);
    }

    public static void saveFeedback(String userName, com.ralrerix.android.collaboration.Notification2 feedback) {
        Notification2 notification = new Notification2();
        notification.notificationId = feedback.getNotificationId();
        notification.contentString = feedback.toString();
        // getUserId supplies the userId column, and getFeedbacks and clearNotifications match on
        // that same value.
        notification.userId = feedback.getUserId();
        getNotificationDao(userName).insert(notification);
    }

    /**
     * Comments come back newest first, since the DAO sorts by creation time descending, and any
     * row whose content is not valid JSON is logged and skipped.
     */
    public static List<com.ralrerix.android.collaboration.Comment> getComments(String userName, String topicId) {
        List<Comment> cacheComments = getCommentDao(userName).findByTopicId(topicId);
        List<com.ralrerix.android.collaboration.Comment> comments =  new ArrayList<>();
        for (Comment commentCache : cacheComments) {
            try {
                JSONObject json = JsonUtils.parseJson(commentCache.contentString);
                comments.add(new com.ralrerix.android.collaboration.Comment(json));
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
        return comments;
    }

    /**
     * Looks up the cached download record stored under the given local path.
     * @param userName the user name
     * @param localPath the local path
     * @return the cached model
     */
    public static CacheRecord getCachedModel(String userName, String localPath) {
        return getDownloadInfoDao(userName).findByLocalPath(localPath);
    }

    /**
     * Stores the record in the cache database of its user.
     * @param model the model
     */
    public static void saveDossierModel(CacheRecord model) {
        getDownloadInfoDao(model.user).insert(model);
    }

    /**
     * Returns the notifications stored under userId in the userName's database and skips any row
     * whose content fails to parse as JSON.
     */
    public static List<com.ralrerix.android.collaboration.Notification2> getFeedbacks(String userName, String userId) {
        List<Notification2> cacheNotifications = getNotificationDao(userName).findByUserId(userId);
        List<com.ralrerix.android.collaboration.Notification2> notifications = new ArrayList<>();
        for (Notification2 notificationCache : cacheNotifications) {
            try {
                JSONObject json = JsonUtils.parseJson(notificationCache.contentString);
                notifications.add(new com.ralrerix.android.collaboration.Notification2(json, ""));
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
        return notifications;
    }

    /**
     * Each DAO helper resolves its database afresh, but getInstance caches per user name, so
     * repeated calls reuse one database and one DAO.
     */
    private static CommentDao getCommentDao(String userName) {
        return CollaborationCacheDatabase.getInstance(MstrApplication.getInstance().getAppContext(), userName).getCommentDao();
    }

    private static DownloadInfoDao getDownloadInfoDao(String userName) {
        return CollaborationCacheDatabase.getInstance(MstrApplication.getInstance().getAppContext(), userName).getDownloadInfoDao();
    }

    private static TopicDao getTopicDao(String userName) {
        return CollaborationCacheDatabase.getInstance(MstrApplication.getInstance().getAppContext(), userName).getTopicDao();
    }

    private static NotificationDao getNotificationDao(String userName) {
        return CollaborationCacheDatabase.getInstance(MstrApplication.getInstance().getAppContext(), userName).getNotificationDao();
    }

    /**
     * The row key is topicId plus serverUrl, so the same topic saved with two servers becomes two
     * rows.
     */
    public static void saveTopic(String userName, com.ralrerix.android.collaboration.Topic topic, String serverUrl) {
        Topic cache = new Topic();
        cache.commentCount = topic.getCommentCount();
        cache.topicId = topic.getTopicId();
        cache.serverUrl = serverUrl;
        cache.lastModifiedTime = topic.getDateModified();
        cache.topicDssId = topic.getTopicDssId();
        getTopicDao(userName).insert(cache);
    }

    /**
     * One topicId may have rows for several servers, and only the first returned row is used; an
     * empty or null result gives null.
     */
    public static Topic findFirstMatch(String userName, String topicId) {
        List<Topic> topics = getTopicDao(userName).findByTopicId(topicId);
        return (topics == null || topics.size() <= 0) ? null : topics.get(0);
    }

    /**
     * Looks up a topic by topicDssId and returns the first row found, or null when there is none.
     */
    public static Topic findFirstItem(String userName, String topicDssId) {
        List<Topic> topics = getTopicDao(userName).findByTopicDssId(topicDssId);
        return (topics == null || topics.size() <= 0) ? null : topics.get(0);
    }
}
