/*
 * Wraps one notification JSON. It builds its Comment and Topic, and for type 2 an Invitation,
 * reads the read and visibility state, and splits a colon-separated id into project, dossier and
 * page key. The type code drives most methods: type 1 links to a comment, type 2 to shared
 * bookmarks or a share page, and types 3 and 6 to a topic. canOpen checks the current
 * collaboration session's switches, and the display methods fall back from the stored topic name
 * to a dossier lookup to server-resolved text. The name setters write back into the same JSON
 * through putValue.
 */
package com.ralrerix.android.collaboration;

import android.text.TextUtils;
import com.ralrerix.android.collaboration.core.CollaborationManager;

import com.google.common.collect.ImmutableList;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierManager;
import com.ralrerix.android.dossier.model.EmbeddedBookmark;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification2 extends OfflineItem
{
    private JSONObject json;
    private Comment comment;
    private Topic topic;
    private Invitation invitation;
    private int type;
    private int unexaminedCount;
    private String authorName;
    private String shortName;
    private String topicName;
    private String userId;
    protected boolean invisible = false;
    private String pageKey;

    /**
     * json must not be null, since it is read at once.
     */
    public Notification2(JSONObject json, String resourceId)
    {
        this.json = json;
        this.type = json.optInt("type");
        // isMessage false keeps mention markers in the text. A missing comment object gives a
        // Comment with null fields rather than null, so comment is never null here.
        this.comment = new Comment(json.optJSONObject("comment"), false);
        JSONObject topicObject = json.optJSONObject("topic");
        // topic is never null either, even when the JSON has no topic object.
        this.topic = new Topic(topicObject);
        // Without a resourceId, the topic's topicDssId serves as the fallback id source.
        if ((resourceId == null) && (topicObject != null))
            resourceId = topicObject.optString("topicDssId");
        // invitation stays null for every other type, and methods that read it either check type 2
        // first or test it for null.
        if (type == 2) {
            this.invitation = new Invitation(json.optJSONObject("invitation"));
        }
        title = json.optString("notificationId");
        // A missing dateCreated falls back to the current time.
        this.createTime = new Date(json.optLong("dateCreated", System.currentTimeMillis()));
        JSONObject states = json.optJSONObject("states");
        // Without a states object, read keeps its inherited value, invisible stays false and
        // unexaminedCount is 0.
        if (states != null) {
            this.read = states.optBoolean("examined");
            this.invisible = states.optBoolean("invisible");
            this.unexaminedCount = states.optInt("unexaminedCount", 0);
        }
        this.authorName = json.optString("commentAuthorName");
        this.shortName = json.optString("commentShortName");
        this.topicName = json.optString("commentTopicName");

        // Ids have the form projectId:dossierId[:pageKey]
        String[] idParts = new String[0];
        // A top-level topicDssId wins over resourceId. Type 2 uses the invitation's resourceId
        // instead. "P:D:K" gives project P, dossier D and pageKey K. "P:D" leaves pageKey
        // unset, and a single part sets nothing.
        String ids = json.optString("topicDssId", resourceId);
        if (this.type == 2)
            ids = this.invitation.getResourceId();
        if (ids != null)
            idParts = ids.split(":");
        if (idParts.length >= 2) {
            setProjectId(idParts[0]);
            setDossierId(idParts[1]);
        }
        if (idParts.length >= 3) {
            setPageKey(idParts[2]);
        }
        // When the notification carried no topic object, the current session's topic for the
        // comment is copied in, but only if that topic is private.
        if ((this.type == 1) && (CollaborationManager.getInstance().isCurrentProjectCollaborative())) {
            // In a collaborative project, the comment's page key replaces pageKey taken from
            // the ids.
            if ((this.comment != null) && (this.comment.getPageKey() != null))
                setPageKey(this.comment.getPageKey());
            CollaborationClient client = CollaborationManager.getInstance().getCurrentSession();
            if ((this.comment != null) && (topicObject == null) && (client != null))
            {
                Topic t = client.getTopic(this.comment.getTopicId());
                if ((t != null) && (t.isPrivate())) {
                    this.topic.setTopicId(t.getTopicId());
                    this.topic.updateFrom(t);
                }
            }
        }
    }

    /**
     * No session, or comments switched off, blocks everything, and type 2 then always opens. A
     * notification with a topic also needs notifications enabled, and one without a topic needs
     * topics enabled.
     */
    public boolean canOpen() {
        CollaborationClient client = CollaborationManager.getInstance().getCurrentSession();
        if (client == null)
        {
            return false;
        }
        boolean commentsEnabled = client.isCommentsEnabled();
        boolean topicsEnabled = client.isTopicsEnabled();
        boolean notificationsEnabled = client.isNotificationsEnabled();

        if (!commentsEnabled) return false;
        if (this.type == 2)
            return true;
        if ((hasTopic()) && (!notificationsEnabled))
            return false;
        return (hasTopic()) || (topicsEnabled);
    }

    /**
     * Returns null without a connection or for types other than 1, 2, 3 and 6. Type 1 links end in
     * comment/<commentId>: a collaborative project inserts channel/<topicId> for private topics or
     * topic/<topicId> for others, and other projects add no topic part.
     */
    public String buildUrl(ServerConnection connection)
    {
        if (connection == null) {
            return null;
        }
        String projectId = getProjectId();
        String dossierId = getDossierId();
        if (this.type == 1) {
            if (CollaborationManager.getInstance().isCurrentProjectCollaborative())
            {
                if ((this.topic != null) && (this.topic.isPrivate()))
                {
                    return 
                        connection.getServerKey() + "/app/" + projectId + "/" + dossierId + "/" + getPageKey() + "/channel/" + getComment().getTopicId() + "/" + "comment" + "/" + getComment().getCommentId() + demoSuffix(connection);
                }

                return 
                    connection.getServerKey() + "/app/" + projectId + "/" + dossierId + "/" + getPageKey() + "/topic/" + getComment().getTopicId() + "/" + "comment" + "/" + getComment().getCommentId() + demoSuffix(connection);
            }

            return 
                connection.getServerKey() + "/app/" + projectId + "/" + dossierId + "/" + getPageKey() + "/" + "comment" + "/" + getComment().getCommentId() + demoSuffix(connection);
        }if (this.type == 2) {
            // Bookmarked invitations link to a bookmarks list with no demo suffix. Example:
            // bookmarks b1 and b2 end the link with
            // /bookmarks?ids=b1,b2&invitationId=<invitationId>.
            if (hasBookmarks()) {
                StringBuilder sb = new StringBuilder();
                sb.
                    append(connection.getServerKey()).
                    append("/app/").
                    append(projectId).append("/").
                    append(dossierId);
                List bookmarks = this.invitation.getBookmarks();

                sb.
                    append("/bookmarks").
                    append("?ids=");
                for (int i = 0; i < bookmarks.size(); i++) {
                    EmbeddedBookmark bm = (EmbeddedBookmark)bookmarks.get(i);
                    sb.append(bm.getBookmarkId());
                    if (i < bookmarks.size() - 1)
                        sb.append(",");
                }
                sb.
                    append("&invitationId=").
                    append(this.invitation.getInvitationId());

                return sb.toString();
            }
            return 
                connection.getServerKey() + "/app/" + projectId + "/" + dossierId + "/" + "share" + demoSuffix(connection);
        }if ((this.type == 3) || (this.type == 6)) {
            // Types 3 and 6 link to the topic by its id.
            return 
                connection.getServerKey() + "/app/" + projectId + "/" + dossierId + "/" + "topic" + "/" + getTopic().getTopicId() + demoSuffix(connection);
        }return null;
    }

    public void setVisible(boolean visible) {
        this.invisible = (!visible);
    }

    /**
     * Adds the demo flag to every link except the bookmarks one. isDmo must not return null,
     * because it is unboxed.
     */
    private String demoSuffix(ServerConnection connection) {
        return connection.isDmo().booleanValue() ? "/?demoApp=true" : "";
    }
    /**
     * The field and the stored JSON are kept in step, so toString shows the new name.
     */
    public void setAuthorName(String name) {
        this.authorName = name;
        putValue("commentAuthorName", this.authorName);
    }

    public void setShortName(String name) {
        this.shortName = name;
        putValue("commentShortName", this.shortName);
    }

    public void setTopicName(String name) {
        this.topicName = name;
        putValue("commentTopicName", this.topicName);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Notification2)) {
            return false;
        }
        Notification2 notification = (Notification2)object;
        if (notification == null)
            return false;
        // Notification ids must match, or both be null, and the comments must be equal by
        // Comment.equals, which compares commentId.
        return (((this.title == null) && (notification.title == null)) || ((notification.title != null) && (this.title != null) & notification.title.equals(this.title))) && (((getComment() == null) && (notification.getComment() == null)) || ((notification.getComment() != null) && (getComment() != null) & notification.getComment().equals(getComment())));
    }

    /**
     * Does nothing for hidden notifications, outside collaborative projects, or without a topic.
     * Otherwise it only asks the topic to load its owner name.
     */
    public void markTopicExamined()
    {
        if (this.invisible) {
            return;
        }
        if ((!CollaborationManager.getInstance().isCurrentProjectCollaborative()) || 
            (!hasTopic())) {
            return;
        }

        if (this.topic != null)
            this.topic.loadOwnerName();
    }

    /**
     * Looks the dossier up in the current library by dossier and project id and caches it. When
     * the lookup fails, it returns a new placeholder with those ids that is not cached, so the
     * next call looks up again. Returns null only when no dossier id is known.
     */
    public DossierItem getDossier()
    {
        if (this.dossierModel == null) {
            if ((this.dossierId == null) || (this.dossierId.isEmpty()))
                return this.dossierModel;
            DossierManager library = LibraryCache.getInstance().getCurrentLibrary();
            if (library != null) {
                DossierItem dossier = library.getItemByKeys(
                    this.dossierId, this.projectId);
                setDossierModel(dossier);
            }
            if (this.dossierModel == null) {
                DossierItem placeholder = new DossierItem();
                placeholder.setTargetID(this.dossierId);
                placeholder.setProjectID(this.projectId);
                return placeholder;
            }
        }

        return this.dossierModel;
    }

    /**
     * Tries, in order, the invitation name for type 2, the topic name from the JSON, the dossier
     * name, the server-resolved text, and finally an empty string.
     */
    public String getDisplayTitle()
    {
        if (this.type == 2) {
            return this.invitation.getName();
        }
        if (!TextUtils.isEmpty(this.topicName)) {
            return this.topicName;
        }
        DossierItem doc = getDossier();
        if ((doc != null) && (doc.getName() != null)) {
            return doc.getName();
        }
        if (resolveName() != null) {
            return resolveName();
        }
        return "";
    }

    /**
     * Uses the same library lookup as getDossier but makes no placeholder. The page name comes
     * from the dossier by page key, then from the comment's embedded page, and may be null.
     */
    public String getDisplayName()
    {
        if (this.dossierModel == null) {
            if ((this.dossierId != null) && (!TextUtils.isEmpty(this.dossierId))) {
                DossierManager library = LibraryCache.getInstance().getCurrentLibrary();
                if (library != null) {
                    DossierItem dossier = library.getItemByKeys(
                        this.dossierId, this.projectId);
                    setDossierModel(dossier);
                }
            }
        }
        String pageName = null;
        if (this.dossierModel != null) {
            pageName = this.dossierModel.findPageName(getPageKey());
        }
        if (TextUtils.isEmpty(pageName)) {
            if (this.comment != null)
                pageName = this.comment.getPageName();
        }
        return pageName;
    }

    public Comment getComment()
    {
        return this.comment;
    }
    public String getAuthorName() {
        return this.authorName;
    }

    /**
     * Every type other than 2 returns the comment text, which keeps its markers because the
     * comment was built with isMessage false.
     */
    public String getMessageText() {
        if (this.type == 2) {
            return this.invitation.getMessage();
        }
        return this.comment.getMessage();
    }

    public String getShortName() {
        return this.shortName;
    }

    public String getDossierName() {
        DossierItem dossier = getDossier();
        if ((dossier != null) && (dossier.getName() != null)) {
            return dossier.getName();
        }
        return "";
    }

    /**
     * Returns the comment's filter mentions only, sorted by start offset.
     */
    public ArrayList<Comment.Mention> getCommentMentions()
    {
        if (this.comment == null) {
            return null;
        }
        return this.comment.getFilters();
    }

    public Invitation getInvitation() {
        return this.invitation;
    }

    public String getPageKey() {
        return this.pageKey;
    }
    public String getTargetId() {
        // Type 2 gives the sender, type 1 the comment's userDssId, and type 3 the topic owner. All
        // other types give null.
        return this.type == 2 ? this.invitation.getSenderUserId() : this.type == 1 ? this.comment.getUserDssId() : this.type == 3 ? this.topic.getOwnerId() : null;
    }

    public Topic getTopic()
    {
        return this.topic;
    }

    /**
     * Delegates to CollaborationManager, which may return null; getDisplayTitle relies on that
     * fallback.
     */
    public String resolveName() {
        return CollaborationManager.getInstance().getNotificationText(this);
    }

    @Override
    public String toString()
    {
        return this.json.toString();
    }

    public int getType() {
        return this.type;
    }

    public int getUnexaminedCount() {
        return this.unexaminedCount;
    }

    /** The server's notificationId, kept in title. */
    public String getNotificationId() {
        return this.title;
    }

    public String getUserId() {
        return this.userId;
    }

    public boolean hasTopic() {
        if ((this.type == 3) || (this.type == 4) || (this.type == 5) || (this.type == 6))
            return true;
        if ((this.type == 1) && (this.topic != null) && (this.topic.isPrivate()))
            return true;
        return false;
    }
    /** An invitation whose shared bookmarks are not accepted yet. */
    public boolean isPendingInvitation() {
        return hasBookmarks() && !this.invitation.isExamined();
    }

    public boolean hasBookmarks() {
        return (this.invitation != null) && (this.invitation.hasBookmarkList());
    }

    public boolean isVisible() {
        return !this.invisible;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    /**
     * Returns the path between the dossier id and the comment part, followed by the 24-hex comment
     * id, or null when nothing matches. In a collaborative project a URL containing /channel/ uses
     * the channel form, and any other URL uses the topic form; the topic or channel id itself is
     * not returned. Example: .../app/<32 hex>/<32 hex>/K/topic/<24 hex>/comment/<24 hex C> yields
     * [K, C].
     */
    public static ImmutableList<String> parseCommentUrl(String url) {
        if ((url == null) || (url.isEmpty()))
            return null;
        Matcher matcher;
        if (CollaborationManager.getInstance().isCurrentProjectCollaborative()) {
            String pattern = ".*/app/[0-9A-Fa-f]{32}?/[0-9A-Za-f]{32}?/(.*)/topic/[0-9A-Fa-f]{24}/comment/([0-9A-Fa-f]{24}).*";

            if (url.contains("/channel/"))
                pattern = ".*/app/[0-9A-Fa-f]{32}?/[0-9A-Za-f]{32}?/(.*)/channel/[0-9A-Fa-f]{24}/comment/([0-9A-Fa-f]{24}).*";

            matcher = Pattern.compile(pattern).matcher(url);
            if ((matcher.matches()) && (matcher.groupCount() == 2)) {
                return ImmutableList.of(matcher.group(1), matcher.group(2));
            }
        }
        else
        {
            String pattern = ".*/app/[0-9A-Fa-f]{32}?/[0-9A-Za-f]{32}?/(.*)/comment/([0-9A-Fa-f]{24}).*";
            matcher = Pattern.compile(pattern).matcher(url);
            if (matcher.matches()) {
                return ImmutableList.of(matcher.group(1), matcher.group(2));
            }
        }
        return null;
    }

    /**
     * The inherited title keeps the notification id.
     */
    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    /**
     * Parts 0, 1 and 2 of the url become the project, dossier and pageKey.
     */
    public void parseIds(String url) {
        setProjectId(Topic.getIdPart(url, 0));
        setDossierId(Topic.getIdPart(url, 1));
        setPageKey(Topic.getIdPart(url, 2));
    }

    /**
     * Failures from put are logged and ignored. Unlike Comment.putValue, this method is not
     * synchronized.
     */
    public void putValue(String name, String value) {
        if (this.json != null)
            try {
                this.json.put(name, value);
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
    }
}
