package com.ralrerix.android.collaboration;

import android.text.TextUtils;

import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.dossier.model.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A discussion topic of the collaboration service (socket events "topic", "topic.array") with the
 * comments loaded for it so far. topicDssId is "project:dossier[:pageKey]".
 */
public class Topic {
    private String topicId;
    private String topicDssId;
    private String name;
    private String ownerId;
    private String ownerName;
    private boolean isPrivate;
    private long dateModified;
    private int commentCount;
    private final List<String> members = new ArrayList<>();
    private final List<String> mutedBy = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();

    /** A null json gives an empty topic. */
    public Topic(JSONObject json) {
        if (json == null) {
            return;
        }
        topicId = json.optString("topicId", null);
        topicDssId = json.optString("topicDssId", null);
        name = json.optString("name", null);
        ownerId = json.optString("ownerId", null);
        isPrivate = json.optBoolean("private", false);
        dateModified = json.optLong("dateModified", 0);
        commentCount = json.optInt("commentCount", 0);
        readStrings(json.optJSONArray("members"), members);
        readStrings(json.optJSONArray("mutedBy"), mutedBy);
    }

    /** A topic restored from the comment cache; its comments are read separately. */
    public Topic(com.ralrerix.android.dossier.collaboration.cache.Topic cached) {
        topicId = cached.topicId;
        topicDssId = cached.topicDssId;
        commentCount = cached.commentCount;
        dateModified = cached.lastModifiedTime;
    }

    private static void readStrings(JSONArray array, List<String> into) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                String s = o != null ? o.optString("id", null) : array.optString(i, null);
                if (s != null) {
                    into.add(s);
                }
            }
        }
    }

    /** Part index of a "project:dossier:pageKey" id (or of a topicDssId); null when it has no such part. */
    public static String getIdPart(String id, int index) {
        if (id == null) {
            return null;
        }
        String[] parts = id.split(":");
        return index < parts.length ? parts[index] : null;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getTopicDssId() {
        return topicDssId;
    }

    public String getName() {
        return name;
    }

    public boolean isUntitled() {
        return TextUtils.isEmpty(name);
    }

    /** A private channel without a name is shown by its owner's name. */
    public String getDisplayName() {
        return isUntitled() ? getOwnerName() : name;
    }

    public String getShortName() {
        return getIdPart(topicDssId, 1);
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName != null ? ownerName : ownerId;
    }

    /** Looks the owner's name up among the users of the current library state. */
    public void loadOwnerName() {
        if (ownerId != null && LibraryCache.getInstance().getCurrentState() != null) {
            User user = LibraryCache.getInstance().getCurrentState().getUser(ownerId);
            if (user != null) {
                ownerName = user.getDisplayName();
            }
        }
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public List<String> getMembers() {
        return members;
    }

    public boolean isMutedBy(String userId) {
        return userId != null && mutedBy.contains(userId);
    }

    public long getDateModified() {
        return dateModified;
    }

    /** The number of comments the server reports for the topic. */
    public int getCommentCount() {
        return commentCount;
    }

    /** The number of comments loaded here. */
    public int getCommentSize() {
        return comments.size();
    }

    public List<Comment> getComments() {
        return comments;
    }

    public Comment getLastComment() {
        return comments.isEmpty() ? null : comments.get(comments.size() - 1);
    }

    /** Comments are kept oldest first: the index where a comment created at the given time goes. */
    public int indexForDate(long dateCreated) {
        int index = 0;
        while (index < comments.size() && comments.get(index).getDate() != null
                && comments.get(index).getDate().getTime() < dateCreated) {
            index++;
        }
        return index;
    }

    /** An index outside the list appends. A comment already held is not added again. */
    public synchronized void addComment(int index, Comment comment) {
        if (comment == null || comments.contains(comment)) {
            return;
        }
        if (index < 0 || index > comments.size()) {
            comments.add(comment);
        } else {
            comments.add(index, comment);
        }
    }

    public void removeComment(String commentId) {
        for (int i = comments.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(comments.get(i).getCommentId(), commentId)) {
                comments.remove(i);
            }
        }
    }

    public void clearComments() {
        comments.clear();
    }

    /** Takes the other topic's server fields; the loaded comments stay. */
    public void updateFrom(Topic other) {
        if (other == null || other == this) {
            return;
        }
        topicDssId = other.topicDssId != null ? other.topicDssId : topicDssId;
        name = other.name;
        ownerId = other.ownerId;
        ownerName = other.ownerName;
        isPrivate = other.isPrivate;
        dateModified = other.dateModified;
        commentCount = other.commentCount;
        members.clear();
        members.addAll(other.members);
        mutedBy.clear();
        mutedBy.addAll(other.mutedBy);
    }
}
