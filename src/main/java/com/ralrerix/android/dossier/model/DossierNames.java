/*
 * Turns three kinds of input into DossierNames records: a collaboration notification gives type 1,
 * a push payload map gives type 2, and an offline transaction result gives type 3. Each record
 * carries an id, title, text, description and a deep-link URL. Each factory returns null when
 * required input is missing. Stored URLs are produced with wrapUrl, which percent-encodes the
 * target and places it as the url parameter of the app's external scheme. buildMessage and
 * resolveName compose the localized notification text from string resources and the current
 * library state.
 */
package com.ralrerix.android.dossier.model;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.collaboration.Notification2;
import com.ralrerix.android.collaboration.OfflineTransaction;
import com.ralrerix.android.collaboration.Topic;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.SessionUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;

public class DossierNames {

    private String url;
    private String text;
    private String title;
	private int type = 0;
	private String id;
	private String description;

    /**
     * Holds the instance obtained when the class initializes; resolveName reads user info through
     * it, while the other methods call LibraryCache.getInstance() directly.
     */
    private static LibraryCache libraryCache = LibraryCache.getInstance();


    /**
     * Picks a name by notification type: the mentioning comment's user id for type 1, the
     * invitation id for 2, and the topic id for 3. Any other type, or an empty name, yields null.
     * The record uses the notification id as id, the name as title and the built message as text.
     */
    public static  DossierNames fromNotification (Notification2 notification) {
        if(notification == null) return null;
        String name = null;

        switch (notification.getType()) {
            case  1: // mention
                name = notification.getComment().getUserDssId();
                break;
            case  2: // invitation
                name = notification.getInvitation().getInvitationId();
                break;
            case  3: // topic post
                name = notification.getTopic().getId();
                break;
        }

        if (name == null || name.isEmpty())
            return null;
        else {
            String text = buildMessage(notification);
            String url = notification.buildUrl(MstrApplication.getInstance().getServerInfo());
            // Pending invitations keep the invitation id as the description; every other case
            // leaves it empty.
            if (notification.getType() == 2 && notification.isPendingInvitation()){
                return new DossierNames(1,notification.getNotificationId(),name,text, notification.getInvitation().getInvitationId(),DossierNames.wrapUrl(url));
            }
            else if (CollaborationManager.getInstance().isCurrentProjectCollaborative()) {
                return new DossierNames(1,notification.getNotificationId(),name,text, "",DossierNames.wrapUrl(url));
            }
            else {
                return new DossierNames(1,notification.getNotificationId(),name,text, "",DossierNames.wrapUrl(url + "/share"));
            }

        }
    }

    /**
     * Prefers the app URL of the matching dossier in the current library. When that dossier is not
     * found, it falls back to a URL built from the transaction's own server, project and dossier
     * ids, and returns null when no URL results.
     */
    public static DossierNames fromTransaction(OfflineTransaction transaction) {
        if (transaction == null) {
            return null;
        }
        String dossierName = transaction.getDocumentName();
        String url = null;
        DossierItem dossierItem = null;
        DossierManager dm = LibraryCache.getInstance().getCurrentLibrary();
        if (dm != null) {
            dossierItem = dm.getItemByKeys(transaction.getDossierId(), transaction.getProjectId());
        }
        if (dossierItem == null) {
            url = buildTransactionUrl(transaction, true);
        }
        else {
            // The popup action is appended after wrapping, so it sits outside the encoded url
            // parameter, the same as in buildTransactionUrl.
            url = DossierNames.wrapUrl(dossierItem.buildAppUrl(MstrApplication.getInstance().getServerInfo())) + "/" + "openRSDOfflineTransactionPopup";
        }
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The id argument below is null, so getIdOrTitle falls back to this title: "transaction"
        // followed by a random signed long, such as "transaction-42".
        String id = "transaction"+(new SecureRandom()).nextLong();
        // The success and failure counts fill the result template. Given the constructor's
        // argument order, the dossier name becomes text and this message becomes the description,
        // which getDisplayText joins for type 3.
        String text = String.format(MstrApplication.getInstance().getApplicationContext().getString(R.string.TRANSACTION_SUBMIT_RESULT), transaction.getSuccessCount(), transaction.getFailureCount());
        return new DossierNames(3, null, id, dossierName, text, url);
    }
    /**
     * Builds an instance from a notification payload map.
     */
    public static DossierNames fromMap (Map<String, String> map) {
        if (map == null) return null;
        final String restServerUrl = map.get("restServerUrl");
        ServerConnection serverConnection = ServerConnection.fromName(restServerUrl);
        // A payload takes the topic branch when its server reports the newer version or when it
        // carries any non-empty topicPrivate value.
        boolean isNew = (serverConnection!= null && serverConnection.isVersion11_3());
        String topicPrivate = map.get("topicPrivate");
        if (!TextUtils.isEmpty(topicPrivate)) {
            isNew = true;
        }
        String topicID = map.get("topicId");
        // This branch requires topicDssId. When restServerUrl is absent, it produces nothing and
        // the method reaches the final null.
        if (isNew && topicID != null) {
            String dossierId = map.get("topicDssId");
            if (dossierId == null) {
                return null;
            }
            // An optional comment page key is appended to the dossier id as an extra segment, so
            // "P1:D1" with key "K" becomes "P1:D1/K".
            String commentPageKey =  map.get("commentPageKey");
            if (!TextUtils.isEmpty(commentPageKey)) {
                dossierId = dossierId + "/" + commentPageKey;
            }
            String commentId = map.get("commentId");
            // A comment id takes precedence over the topic id as the record's identifier.
            String id = commentId != null ? commentId : topicID;
            if (id == null) {
                return null;
            }
            final String title = map.get("title");
            final String text = map.get("body");
            String shareUrl = null;
            if (restServerUrl != null) {
                String projectUrl = restServerUrl.substring(0,restServerUrl.lastIndexOf('/'));
                if(!SessionUtils.hasServerUrl(restServerUrl, projectUrl)){
                    return null;
                }

                // A topic counts as private when the payload says "true" or when the current
                // collaboration session knows it as private; the session can only add privacy,
                // never remove it.
                boolean isPrivate = !TextUtils.isEmpty(topicPrivate)?topicPrivate.equals("true"): false;
                if (CollaborationManager.getInstance().getCurrentSession() != null) {
                    Topic topic = CollaborationManager.getInstance().getCurrentSession().getTopic(topicID);
                    if (topic != null) {
                        if (topic.isPrivate()) {
                            isPrivate = true;
                        }
                    }
                }
                // For a comment, private topics link through /channel/{topic} and public ones
                // through /topic/{topic}; without a comment both use /topic/{topic}. Colons become
                // slashes, so dossier "P1:D1" with topic T yields ".../app/P1/D1/topic/T".
                if (isPrivate) {
                    String path = "";
                    if (commentId != null) {
                        path = "/channel/"+topicID+"/comment/"+commentId;
                    }
                    else {
                        path = "/topic/"+topicID;
                    }
                    shareUrl = DossierNames.wrapUrl(projectUrl + "/app/" + dossierId.replaceAll(":", "/") + path);
                }
                else {
                    String path = "";
                    if (commentId != null) {
                        path = "/topic/" + topicID + "/comment/" + commentId;
                    }
                    else {
                        path = "/topic/"+topicID;
                    }
                    shareUrl = DossierNames.wrapUrl(projectUrl + "/app/" + dossierId.replaceAll(":", "/") + path);
                }
                // The id argument is null, so the comment or topic id fills the title slot, the
                // payload title fills text and the body fills description.
                return new DossierNames(2, null,id,title,text,shareUrl);
            }
        }
        else {
            // In this branch the id is the comment id or else the invitation id, and the dossier
            // id is topicDssId or else resourceId. Without a dossier id or REST URL, the method
            // falls through to null.
            String commentId = map.get("commentId");
            String invitationID = map.get("invitationId");
            String id = commentId != null ? commentId : invitationID;
            if (id == null) {
                return null;
            }
            final String title = map.get("title");
            final String text = map.get("body");
            String dossierId = map.get("topicDssId");
            String xDossierId = map.get("resourceId");
            dossierId = (dossierId != null) ? dossierId : xDossierId;
            String bookmarkKey = map.get("dossierBookmarkId");

            if (dossierId != null && restServerUrl != null) {
                String projectUrl = restServerUrl.substring(0,restServerUrl.lastIndexOf('/'));
                if(!SessionUtils.hasServerUrl(restServerUrl, projectUrl)){
                    return null;
                }
                String shareUrl = null;
                if (bookmarkKey != null) {
                    // The bookmark url uses resourceId when present, else the resolved dossier id,
                    // and puts the bookmark key as the raw query. The invitation id is appended as
                    // a second parameter.
                    String shareUrlPath = (xDossierId != null ? xDossierId : dossierId).replaceAll(":", "/") + "/bookmarks?"+bookmarkKey+ (invitationID==null?"":("&invitationId="+invitationID));
                    shareUrl = DossierNames.wrapUrl(projectUrl + "/app/" + shareUrlPath);
                }
                else {
                    // Without a bookmark the link opens the share view, for one comment when
                    // commentId is present, e.g. ".../app/P1/D1/comment/C/share".
                    String shareUrlPath = (commentId != null)? "/comment/" + commentId + "/share" : "/share";
                    shareUrl = DossierNames.wrapUrl(projectUrl + "/app/" + dossierId.replaceAll(":", "/") + shareUrlPath);
                }
                return new DossierNames(2,null,id,title,text,shareUrl);
            }
        }

        return null;
    }

    /**
     * Returns null unless the transaction has a server base URL, a project id and a dossier id.
     * Otherwise it yields base/app/project/dossier, wrapped when wrap is true, with
     * "/openRSDOfflineTransactionPopup" appended outside any wrapping.
     */
    public static String buildTransactionUrl(OfflineTransaction transaction, boolean wrap) {
        String url = null;

        if (transaction != null && !TextUtils.isEmpty(transaction.getServerBaseUrl()) && !TextUtils.isEmpty(transaction.getProjectId()) && !TextUtils.isEmpty(transaction.getDossierId())) {
            url = new StringBuilder(transaction.getServerBaseUrl()).append("/app/").append(transaction.getProjectId()).append('/').append(transaction.getDossierId()).toString();
            url = new StringBuilder(wrap? DossierNames.wrapUrl(url):url).append("/").append("openRSDOfflineTransactionPopup").toString();
        }
        return url;
    }
    /**
     * Percent-encodes the whole URL as UTF-8 and makes it the url query value of the app's
     * external scheme, so "h/a b" becomes "<scheme>://?url=h%2Fa+b". Null input returns null. If
     * encoding failed, the unencoded URL would be used.
     */
    public static String wrapUrl(String url) {
        if(url == null) return null;
        try {
            url = URLEncoder.encode(url,"utf-8");
        } catch (UnsupportedEncodingException e) {
            MstrLog.ignoreThrowable(e);
        }
        return MstrApplication.getInstance().getString(R.string.external_url_scheme) +"://?url="+ url;
    }

    /**
     * Looks up the notification's target id in the current library state, returning an empty
     * string when there is no state or no such user.
     */
    private static String resolveName (Notification2 notification) {
        String id= notification.getTargetId();
        com.ralrerix.android.cache.SessionUtils userInfo = DossierNames.libraryCache.getCurrentState();
        User user = userInfo == null ? null : userInfo.getUser(id);
        return  user == null? "" : user.getDisplayName();
    }

    /**
     * Types other than 1, 2 and 3 produce an empty string. The resolved name is computed up front,
     * but only the mention template and the non-pending invitation template use it.
     */
    private static String buildMessage (Notification2 notification) {

        String msg = "";

        String resolvedDossierName = resolveName(notification);
        String target;
        switch (notification.getType()) {
            case  1: // mention
                target = notification.getDisplayTitle();

                // In a collaborative project, a mention in a private topic gets a
                // discussion-comment message and returns early. Otherwise the embedded resource's
                // display name is added to the target, e.g. "Sales / Chart 1".
                if (CollaborationManager.getInstance().isCurrentProjectCollaborative()){
                    Topic currentTopic = notification.getTopic();
                    if (currentTopic!= null && currentTopic.isPrivate()) {
                        String user = notification.getAuthorName();
                        String name = notification.getDossierName();
                        // A missing dossier name falls back to a default-name string resource; the
                        // topic-post case below does the same.
                        if (TextUtils.isEmpty(name)) {
                            name = String.format(MstrApplication.getInstance().getAppContext().getString(R.string.COLLAB_NOTIFICATION_DOSSIER_DEFAULT_NAME));
                        }
                        if (currentTopic.isUntitled()) {
                            msg = String.format(MstrApplication.getInstance().getAppContext().getString(R.string.COLLAB_NOTIFICATION_DISCUSSION_COMMENT_DEFAULT), user, name);
                        }
                        else {
                            String discussionName = currentTopic.getDisplayName();
                            msg = String.format(MstrApplication.getInstance().getAppContext().getString(R.string.COLLAB_NOTIFICATION_DISCUSSION_COMMENT), user, discussionName, name);
                        }
                        return msg;
                    }
                    String resourceEmbededsName = notification.getDisplayName();
                    if (!TextUtils.isEmpty(resourceEmbededsName)) {
                        target += " / " + resourceEmbededsName;
                    }
                }

                msg = String.format(MstrApplication.getInstance().getAppContext().getString(R.string.MENTIONED_YOU_ON_FOR_ANDROID_VERSION),resolvedDossierName,target);
                break;
            case  2: // invitation
                if (notification.isPendingInvitation()) {
                    msg = ScreenUtils.getInvitationMessage(MstrApplication.getInstance().getAppContext(),notification);
                }
                else {
                    msg = String.format(MstrApplication.getInstance().getAppContext().getString(R.string.INVITED_YOU_TO_LOOK_AT_THE_DOSSIER), resolvedDossierName,notification.getDisplayTitle());
                }

                break;
            case  3: // topic post
                Topic topic = notification.getTopic();
                // Type 3 notifications are expected to carry a topic, since its fields are read
                // here directly.
                boolean isUntitle = topic.isUntitled();
                String topicName = null;
                String dossierName = notification.getDossierName();
                if (TextUtils.isEmpty(dossierName)) {
                    dossierName = String.format(MstrApplication.getInstance().getAppContext().getString(R.string.COLLAB_NOTIFICATION_DOSSIER_DEFAULT_NAME));
                }
                topicName = notification.getTopic().getDisplayName();
                User ownerUser = null;
                com.ralrerix.android.cache.SessionUtils userInfoManager = LibraryCache.getInstance().getCurrentState();
                if (userInfoManager != null) {
                    ownerUser = userInfoManager.getUser(topic.getOwnerId());
                }
                // Owner label: empty when the owner is unknown, the initials when the display name
                // is empty, otherwise the display name.
                String ownerName = ownerUser == null ? "" : ownerUser.getDisplayName().isEmpty()? ownerUser.getInitials() : ownerUser.getDisplayName();
                // A topic with exactly one member uses the owner-join template; larger topics use
                // the untitled join template or the named join template.
                if (topic.getMembers().size() == 1) {
                    msg = String.format(MstrApplication.getInstance().getAppContext().getString(R.string.COLLAB_NOTIFICATION_DISCUSSION_ONE_MEMBER_JOIN), ownerName, dossierName);
                }
                else {
                    if (isUntitle) {
                        msg = String.format(MstrApplication.getInstance().getAppContext().getString(R.string.COLLAB_NOTIFICATION_DISCUSSION_DEFAULT_NAME_JOIN), dossierName);
                    }
                    else {
                        msg = String.format(MstrApplication.getInstance().getAppContext().getString(R.string.COLLAB_NOTIFICATION_DISCUSSION_JOIN), topicName, dossierName);
                    }

                }
                break;
        }



        return msg;
    }



	/**
	 * Only the factories create records, so their argument order decides which field holds which
	 * value.
	 */
	private DossierNames(int type, String id, String title, String text, String description, String url) {
		this.title = title;
		this.text = text;
		this.description = description;
		this.url = url;
		this.type = type;
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}
	
	/**
	 * A whitespace-only id counts as missing. The type 2 and type 3 factories pass a null id, so
	 * for those records this returns the title.
	 */
	public String getIdOrTitle() {
		if (id != null && !id.trim().isEmpty()) {
			return id;
		}
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public int getType() {
		return type;
	}
	
	/**
	 * Transaction records (type 3) show text and description joined by two spaces; other types
	 * show text only.
	 */
	public String getDisplayText(){
		if(type == 3){
			return getText() + "  " + getDescription();
		} else {
			return getText();
		}
	}

}
