/*
 * Handles one project's submit response on the main thread. A success drops that project's groups;
 * then the queue is fetched again through requestSubmit. After the last project it shows
 * notifications in collaboration mode, passes the records to response listeners and clears the
 * submitting flag.
 */
package com.ralrerix.android.offline.queue;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.NotificationHelper;
import com.ralrerix.android.collaboration.OfflineTransaction;
import com.ralrerix.android.ui.controller.Commander;

import java.util.ArrayList;

class ResponseRunnable implements Runnable {
    final TransactionSubmitter submitter;
    final boolean success;
    final boolean allDone;

    ResponseRunnable(TransactionSubmitter submitter, boolean success, boolean allDone) {
        this.submitter = submitter;
        this.success = success;
        this.allDone = allDone;
    }

    @Override
    public void run() {
        if (success) {
            submitter.queue.removeGroup(submitter.key);
            if (submitter.queue.adapter != null) {
                submitter.queue.adapter.notifyDataSetChanged();
            }
        }

        // Runs after failures too, so the queue is reloaded either way.
        submitter.queue.requestSubmit(submitter.callback, allDone);

        if (allDone) {
            boolean silent = Commander.isCollaborationEnabled();
            if (silent) {
                for (OfflineTransaction one : ((ArrayList<OfflineTransaction>) submitter.records)) {
                    NotificationHelper.getInstance().showFromMessage(MstrApplication.getInstance().getApplicationContext(), one);
                }
            }
            submitter.queue.notifyResponseListeners(submitter.records);
            submitter.queue.setSubmitting(false);
        }
    }
}
