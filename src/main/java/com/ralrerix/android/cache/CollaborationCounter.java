package com.ralrerix.android.cache;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.dossier.collaboration.cache.CollaborationCacheHelper;
import com.ralrerix.android.dossier.collaboration.cache.Topic;
import com.ralrerix.android.dossier.model.Chapter;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.Page;
import com.ralrerix.android.keyboard.UiThread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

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
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final Executor reader = Executors.newSingleThreadExecutor();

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
        counts.clear();
    }

    public void setStatus(boolean success, String dossierId) {
        ResultListener l = listener;
        if (l != null) {
            l.onResult(success, dossierId);
        }
    }

    public int getCountForDossier(DossierItem dossier) {
        return countFor(dossier.getProjectID() + ":" + dossier.getTargetID(), dossier.getObjectID());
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
                count += countFor(dossier.getProjectID() + ":" + dossier.getTargetID() + ":" + page.getId(), dossier.getObjectID());
            }
        }
        return count;
    }

    /**
     * The cache is read off the main thread: a count not read yet is 0 until the read ends, and
     * the listener then hears (success false: the drawn count was not current) that the dossier's
     * badge is to be drawn again.
     */
    private int countFor(final String topicDssId, final String dossierId) {
        final String user = SessionUtils.getActiveUser() == null ? null : SessionUtils.getActiveUser().getUserId();
        if (user == null || MstrApplication.getInstance() == null) {
            return 0;
        }
        Integer known = counts.get(topicDssId);
        if (known != null) {
            return known;
        }
        counts.put(topicDssId, 0);
        reader.execute(new Runnable() {
            @Override
            public void run() {
                Topic topic = CollaborationCacheHelper.findFirstItem(user, topicDssId);
                int count = topic == null ? 0 : topic.commentCount;
                counts.put(topicDssId, count);
                if (count != 0) {
                    UiThread.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setStatus(false, dossierId);
                        }
                    });
                }
            }
        });
        return 0;
    }
}
