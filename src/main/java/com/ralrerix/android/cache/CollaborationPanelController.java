package com.ralrerix.android.cache;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.adapters.CollaborationAdapter;
import com.ralrerix.android.collaboration.Comment;
import com.ralrerix.android.collaboration.Notification2;
import com.ralrerix.android.collaboration.Topic;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.view.collaboration.CommentPopupWindow;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The comments panel of an open document: it keeps the document's topic key and title, pages the
 * topic's comments in, holds the mentions of the comment being written and passes collaboration
 * events to the panel (a CommentPopupWindow) while it exists.
 */
public class CollaborationPanelController implements CollaborationManager.TopicListener,
        CollaborationManager.NotificationListener, CollaborationManager.CommentListener,
        com.ralrerix.android.cache.CollaborationManager.CollaborationListener,
        DocumentViewerActivity.ActivityLifecycleListener {

    /** Page directions of requestComments, sent as the comment.load relation (1 newer, else older). */
    public static final int LOAD_NEWER = 1;
    public static final int LOAD_OLDER = 2;
    public static final int LOAD_AROUND = 3;
    /** The next page of older comments. */
    public static final int LOAD_MORE = LOAD_OLDER;
    private static final int PAGE_SIZE = 20;

    /** A panel state code the panel must not switch to; -1 ignores none. */
    public static int ignoredStateCode = -1;

    /** Callbacks from this controller to the panel that shows the comments. */
    public interface PanelCallback {
        void onCommentChanged(JSONObject result);

        CollaborationAdapter getListAdapter();

        void onReloadRequested();

        void onDialogCancel();

        void onPanelOpened();

        void onSessionChanged(boolean inProgress, boolean sessionInvalid);

        void onCommentListRefresh();

        void onViewAttached();

        void onAnchorChanged(View anchorView);

        void onCommentUpdated(JSONObject result);

        void onCommentReceived(JSONObject result);

        void onListChanged(Topic topic);

        void onOfflineChanged(boolean connected);

        void onModelChanged(Comment model);

        void onRefreshPanel();

        void onDataRefreshed();

        void onUserSelected(String text);

        void onPanelClosed();

        void onPageLoaded(List<Comment> pageData, Comment lastLoadedItem, int loadMoreAt);
    }

    private final AppCompatActivity activity;
    private final DossierItem dossier;
    private CommentPopupWindow panel;
    private String objectId;
    private String title;
    private String targetKey;
    private boolean pendingRequest = false;
    private Comment pendingAnchor;
    private int pendingDirection = LOAD_OLDER;
    private Comment lastLoaded;
    private final ArrayList<Comment.Mention> mentions = new ArrayList<>();

    public CollaborationPanelController(AppCompatActivity activity, DossierItem dossier) {
        this.activity = activity;
        this.dossier = dossier;
    }

    /** The collaboration session can be used now: the network is up and no reconnect runs. */
    public static boolean isSessionActive() {
        return com.ralrerix.android.cache.CollaborationManager.getInstance().isConnectable();
    }

    public DossierItem getDossier() {
        return dossier;
    }

    /** key is the document's topic key (its dssId), title the topic name. */
    public void setObjectId(String key, String title) {
        this.objectId = key;
        this.title = title;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getTargetKey() {
        return targetKey;
    }

    /** The oldest comment loaded so far: the anchor for the next page. */
    public Comment getLastLoaded() {
        return lastLoaded;
    }

    private String getTopicId() {
        return CollaborationManager.getInstance().getServerSetting(MstrApplication.getInstance().getServerInfo(), objectId);
    }

    private Topic getTopic() {
        String topicId = getTopicId();
        return topicId == null || CollaborationManager.getInstance().getCurrentSession() == null ? null
                : CollaborationManager.getInstance().getCurrentSession().getTopic(topicId);
    }

    /** Comments the topic holds on the server. */
    public int getCommentCount() {
        Topic topic = getTopic();
        return topic == null ? 0 : topic.getCommentCount();
    }

    public int getCommentCountValue() {
        return getCommentCount();
    }

    public void setPendingRequest(boolean pending) {
        this.pendingRequest = pending;
    }

    /**
     * Asks for a page of the topic's comments next to anchor (a null anchor: the first page). The
     * page arrives through onCommentsLoaded. Returns false while a request is pending (unless
     * force) or when there is no session.
     */
    public boolean requestComments(Comment anchor, int direction, boolean force) {
        if ((pendingRequest && !force) || CollaborationManager.getInstance().getCurrentSession() == null || objectId == null) {
            return false;
        }
        pendingRequest = true;
        pendingAnchor = anchor;
        pendingDirection = direction;
        long anchorTime = anchor == null || anchor.getDate() == null ? -1 : anchor.getDate().getTime();
        CollaborationManager.getInstance().updateTopicData(objectId, getTopicId(), PAGE_SIZE, anchorTime,
                anchor == null ? -1 : (direction == LOAD_NEWER ? 1 : 2));
        return true;
    }

    /** Loads the first page of the document's comments again. */
    public void refreshCollaborationView() {
        CollaborationManager.getInstance().setCommentListener(this);
        pendingRequest = false;
        requestComments(null, LOAD_AROUND, true);
    }

    private CommentPopupWindow ensurePanel() {
        if (panel == null) {
            panel = new CommentPopupWindow(this, activity);
        }
        return panel;
    }

    /** Opens the panel at the anchor view; commentId (may be null) is the comment to scroll to. */
    public void showCollaborationAnchored(View anchor, String commentId) {
        if (anchor == null || activity.isFinishing()) {
            return;
        }
        targetKey = commentId;
        CollaborationManager.getInstance().setCommentListener(this);
        ensurePanel().showAt(anchor, Gravity.TOP | Gravity.RIGHT, 0, 0);
        requestComments(null, LOAD_AROUND, true);
    }

    public boolean isPanelShowing() {
        return panel != null && panel.isShowing();
    }

    public boolean isCollaborationViewShowing() {
        return isPanelShowing() || (panel != null && panel.isDialogShown());
    }

    public void hidePanel() {
        if (panel != null) {
            panel.dismissWith(true);
        }
    }

    /** A page switch: hiding closes the panel. */
    public void setCollaborationVisible(boolean visible) {
        if (!visible) {
            hidePanel();
        }
    }

    /** Relays the panel out after a configuration change. */
    public void setPanelVisible() {
        if (panel != null) {
            panel.onConfigurationChanged();
        }
    }

    /** Closes the panel (its comment dialog first); true when something was closed. */
    public boolean dismissMoreMenu() {
        if (isPanelShowing()) {
            panel.dismiss();
            return true;
        }
        return false;
    }

    /** Marks the document's comments as read up to now. */
    public void saveSessionState() {
        String topicId = getTopicId();
        if (topicId != null) {
            CollaborationManager.getInstance().updateTopicDate(topicId, new Date());
        }
    }

    public void setActionBarDot(boolean hasDot) {
        if (activity instanceof DocumentViewerActivity && ((DocumentViewerActivity) activity).getActionBarView() != null) {
            ((DocumentViewerActivity) activity).getActionBarView().setHasNewComment(hasDot);
        }
    }

    public void clearActionBarDot() {
        setActionBarDot(false);
    }

    /** A comment that arrived while the panel is closed shows the dot; null clears it. */
    public void updateNewCommentDot(Comment comment) {
        setActionBarDot(comment != null && !isPanelShowing());
    }

    // ---- mentions of the comment being written ----

    public void addMention(Comment.Mention mention) {
        if (mention != null) {
            mentions.add(mention);
        }
    }

    public void removeMention(int index) {
        if (index >= 0 && index < mentions.size()) {
            mentions.remove(index);
        }
    }

    public void clearMentions() {
        mentions.clear();
    }

    public int getMentionCount() {
        return mentions.size();
    }

    public Comment.Mention getMention(int index) {
        return mentions.get(index);
    }

    public boolean hasMentionAt(int position) {
        for (Comment.Mention mention : mentions) {
            if (mention.containsOffset(position)) {
                return true;
            }
        }
        return false;
    }

    /** Drops the mentions that no longer fit in the edited text. */
    public void updateMentionNames(String content) {
        int length = content == null ? 0 : content.length();
        for (int i = mentions.size() - 1; i >= 0; i--) {
            if (mentions.get(i).getEndOffset() >= length) {
                mentions.remove(i);
            }
        }
    }

    /** Posts the comment with its mentions (users, groups, filters) to the document's topic. */
    public void sendMentions(String content) {
        JSONObject embedded = new JSONObject();
        try {
            JSONArray users = new JSONArray(), groups = new JSONArray(), filters = new JSONArray();
            for (Comment.Mention mention : mentions) {
                (mention.getType() == 2 ? groups : mention.getType() == 3 ? filters : users).put(mention.toJson());
            }
            embedded.put("users", users).put("groups", groups).put("filters", filters);
        } catch (JSONException e) {
            // the comment goes without mentions
        }
        String topicId = getTopicId();
        if (topicId == null) {
            // no topic yet: open (or create) it; the comment waits for the user to post again
            CollaborationManager.getInstance().sendMessage(objectId, title);
            return;
        }
        CollaborationManager.getInstance().newComment(topicId, content, embedded);
        clearMentions();
    }

    private void toPanel(final Runnable r) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (panel != null) {
                    r.run();
                }
            }
        });
    }

    // ---- TopicListener ----

    @Override
    public void onCommentsLoaded(final List<Comment> comments) {
        final Comment anchor = pendingAnchor;
        final int direction = pendingDirection;
        if (comments != null && !comments.isEmpty()) {
            lastLoaded = comments.get(comments.size() - 1);
        }
        pendingRequest = false;
        toPanel(new Runnable() {
            @Override
            public void run() {
                List<Comment> page = comments == null ? new ArrayList<Comment>() : new ArrayList<>(comments);
                if (anchor == null) {
                    // The first page: the topic is subscribed, and the panel can take comments.
                    panel.setSubscribed(true);
                    panel.loadInitialComments(page);
                } else {
                    panel.onPageLoaded(page, anchor, direction);
                }
            }
        });
    }

    @Override
    public void onAccessChanged(final boolean sessionReady) {
        toPanel(new Runnable() {
            @Override
            public void run() {
                panel.onOfflineChanged(sessionReady);
            }
        });
    }

    @Override
    public void onTopicsChanged() {
        toPanel(new Runnable() {
            @Override
            public void run() {
                panel.onViewAttached();
            }
        });
    }

    @Override
    public void onTopicSubscribed(final JSONObject subscription) {
        toPanel(new Runnable() {
            @Override
            public void run() {
                panel.updateComments(subscription);
            }
        });
    }

    // ---- CommentListener and NotificationListener ----

    @Override
    public void onBookmarksLoaded() {
    }

    @Override
    public void onCommentReceived(final Comment comment) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNewCommentDot(comment);
                if (panel != null) {
                    panel.onModelChanged(comment);
                }
            }
        });
    }

    @Override
    public void onTopicReceived(final Topic topic) {
        toPanel(new Runnable() {
            @Override
            public void run() {
                panel.onListChanged(topic);
            }
        });
    }

    @Override
    public void onTopicIdChanged(String topicId) {
        toPanel(new Runnable() {
            @Override
            public void run() {
                panel.onRefreshPanel();
            }
        });
    }

    /** A failed request (comment.new / comment.delete ...): the writer is enabled again, a failed delete shows its banner. */
    @Override
    public void onStatusReceived(final JSONObject status) {
        toPanel(new Runnable() {
            @Override
            public void run() {
                panel.onCommentUpdated(status);
            }
        });
    }

    @Override
    public void onCommentsRefreshed(List<Comment> comments) {
        toPanel(new Runnable() {
            @Override
            public void run() {
                panel.onDataRefreshed();
            }
        });
    }

    @Override
    public void onCommentDeletedEvent(final JSONObject content) {
        toPanel(new Runnable() {
            @Override
            public void run() {
                panel.onCommentReceived(content);
            }
        });
    }

    /** comment.status replies go to the list and the writer (a posted comment closes it), topic.status ones as a subscription. */
    @Override
    public void onTopicStatusUpdated(final JSONObject result) {
        toPanel(new Runnable() {
            @Override
            public void run() {
                if (result != null && result.optString("operation").startsWith("comment.")) {
                    panel.onCommentChanged(result);
                } else {
                    panel.updateComments(result);
                }
            }
        });
    }

    @Override
    public void onNotificationRemoved(Notification2 n) {
    }

    @Override
    public void onNotificationResponse(boolean successful, String ticketId) {
    }

    @Override
    public void onBookmarksStatusChanged(boolean ready) {
    }

    @Override
    public void onCommentsCleared() {
        toPanel(new Runnable() {
            @Override
            public void run() {
                panel.onRefreshPanel();
            }
        });
    }

    @Override
    public void onResetRequested() {
        toPanel(new Runnable() {
            @Override
            public void run() {
                panel.onReloadRequested();
            }
        });
    }

    // ---- connection status ----

    @Override
    public void onReconnected() {
        toPanel(new Runnable() {
            @Override
            public void run() {
                panel.onDataRefreshed();
            }
        });
    }

    @Override
    public void onReconnecting() {
        toPanel(new Runnable() {
            @Override
            public void run() {
                panel.onPanelOpened();
            }
        });
    }

    @Override
    public void onOnlineChanged(boolean online) {
        onAccessChanged(online);
    }

    @Override
    public void onResetChanged(boolean resetPending) {
        if (resetPending) {
            onResetRequested();
        }
    }

    @Override
    public void onTimeOut() {
        toPanel(new Runnable() {
            @Override
            public void run() {
                panel.onCommentListRefresh();
            }
        });
    }

    // ---- activity ----

    @Override
    public void onActivityAttached(Activity activity) {
    }

    /** The document closes: the panel goes and this controller stops listening. */
    @Override
    public void onActivityDetached(Activity activity) {
        hidePanel();
        CollaborationManager.getInstance().removeTopicListener(this);
        CollaborationManager.getInstance().removeCommentListener(this);
        com.ralrerix.android.cache.CollaborationManager.getInstance().removeListener(this);
    }

    @Override
    public void onActivityChanged(Activity activity) {
        setPanelVisible();
    }
}
