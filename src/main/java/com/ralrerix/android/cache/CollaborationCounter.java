package com.ralrerix.android.cache;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.collaboration.cache.CollaborationCacheHelper;
import com.ralrerix.android.dossier.collaboration.cache.Topic;
import com.ralrerix.android.dossier.model.Chapter;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.Page;

/**
 * Counts for the library badges: the unread total of the notifications panel, and the comments
 * of a dossier (or of its pages) from the cached collaboration topics ("project:dossier[:page]").
 * One listener, the library adapter, hears when a count operation ends.
 */
public class CollaborationCounter {
    public interface ResultListener {
        void onResult(boolean success, String dossierId);
    }

    private static CollaborationCounter instance;
    private ResultListener listener;
    private int totalCount;

    public static synchronized CollaborationCounter getInstance() {
        if (instance == null) {
            instance = new CollaborationCounter();
        }
        return instance;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public synchronized int getTotalCount() {
        return totalCount;
    }

    public synchronized void setCount(int count) {
        totalCount = Math.max(0, count);
    }

    public synchronized void incrementCount() {
        totalCount++;
    }

    public synchronized void decrementCount() {
        totalCount = Math.max(0, totalCount - 1);
    }

    /** Starts again from zero, as after a log out. */
    public synchronized void refreshCount() {
        totalCount = 0;
    }

    public void setStatus(boolean success, String dossierId) {
        ResultListener l = listener;
        if (l != null) {
            l.onResult(success, dossierId);
        }
    }

    public int getCountForDossier(DossierItem dossier) {
        return countFor(dossier.getProjectID() + ":" + dossier.getTargetID());
    }

    /** Comments on the given pages of the dossier. */
    public int getCountForItems(DossierItem dossier, Chapter[] chapters) {
        if (chapters == null) {
            return 0;
        }
        int count = 0;
        for (Chapter chapter : chapters) {
            if (chapter == null || chapter.getPages() == null) {
                continue;
            }
            for (Page page : chapter.getPages()) {
                count += countFor(dossier.getProjectID() + ":" + dossier.getTargetID() + ":" + page.getId());
            }
        }
        return count;
    }

    private int countFor(String topicDssId) {
        String user = SessionUtils.getActiveUser() == null ? null : SessionUtils.getActiveUser().getUserId();
        if (user == null || MstrApplication.getInstance() == null) {
            return 0;
        }
        Topic topic = CollaborationCacheHelper.findFirstItem(user, topicDssId);
        return topic == null ? 0 : topic.commentCount;
    }
}
