/*
 * Listens to one project's submit request, started by OfflineTransactionQueue.submitQueue. Start
 * and finish callbacks for each transaction update the matching queue entry, remove it on success
 * and forward the event to transaction listeners. With collaboration enabled, the finish callback
 * also tallies results into a per-document record shared by every submitter of the run.
 * returnResponse adds this key to the shared doneKeys; once its size equals the key count, the
 * records are saved and ResponseRunnable is posted as finished.
 */
package com.ralrerix.android.offline.queue;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.collaboration.OfflineTransaction;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.Date;

class TransactionSubmitter implements SubmitTransactions.SubmitTransactionListener {
    final OfflineTransactionQueue queue;
    final ArrayList doneKeys;
    final Project.ProjectIdentity key;
    final ArrayList allKeys;
    final ArrayList records;
    final OfflineTransactionQueue.SubmitCallback callback;

    TransactionSubmitter(OfflineTransactionQueue queue, ArrayList doneKeys, Project.ProjectIdentity key, ArrayList allKeys, ArrayList records, OfflineTransactionQueue.SubmitCallback callback) {
        this.queue = queue;
        this.doneKeys = doneKeys;
        this.key = key;
        this.allKeys = allKeys;
        this.records = records;
        this.callback = callback;
    }

    @Override
    @MSTRLogInclude(tag= MSTRLogFeature.OfflineTransaction)
    public void onSubmitSingleTransactionFinish(final boolean success, String projectId, String iServer, String targetObjectName, int iServerPort, String documentId, String dossierName, String timestamp) {
        // If the project is not found, the queue updates below find no entry and change nothing.
        Project project = MstrApplication.getInstance().getAppConfig().findObject(iServer, targetObjectName, projectId);
        queue.setEntrySubmitting(project, documentId, timestamp, false);
        // When success is false this also clears pending, leaving the entry in the queue as a
        // failed one.
        queue.setEntryFlag(project, documentId, timestamp, success);
        if(success) {
            queue.removeEntry(project, documentId, timestamp);
        }

        queue.notifyTransactionListeners(false, success, projectId, iServer, targetObjectName, iServerPort, documentId, timestamp);

        if(!Commander.isCollaborationEnabled()) {
            return;
        }

        // Example: two transactions for one document finish, one succeeding and one failing; they
        // leave a single record with success count 1 and failure count 1.
        OfflineTransaction record = queue.findRecord(records, projectId, documentId);
        if(null == record) {
            if(project == null) {
                return;
            }
            record = new OfflineTransaction(project.getServer().getServerKey(), projectId, documentId, dossierName, 0, 0, new Date());
            records.add(record);
        }

        record.setCreateTime(new Date());
        if(success) {
            record.setSuccessCount(1 + record.getSuccessCount());
        } else {
            record.setFailureCount(1 + record.getFailureCount());
        }

        MstrLog.info(String.format("Submitting transaction ends, project: \"%s\", document: \"%s\", timestamp: \"%s\", success: \"%s\"", projectId, dossierName, timestamp, success ? "true" : "false"));
    }

    @Override
    @MSTRLogInclude(tag= MSTRLogFeature.OfflineTransaction)
    public void onSubmitSingleTransactionStart(String projectId, String iServer, String targetObjectName, int iServerPort, String documentId, String dossierName, String timestamp) {
        Project project = MstrApplication.getInstance().getAppConfig().findObject(iServer, targetObjectName, projectId);
        queue.setEntrySubmitting(project, documentId, timestamp, true);
        MstrLog.info(String.format("Submitting transaction starts, project: \"%s\", document: \"%s\", timestamp: \"%s\"", projectId, dossierName, timestamp));

        queue.notifyTransactionListeners(true, false, projectId, iServer, targetObjectName, iServerPort, documentId, timestamp);
    }

    @Override
    public void reportProgress(int progress) {
    }

    @Override
    public void returnResponse(String status, boolean success) {
        doneKeys.add(key);
        // Example: with three keys, whichever response arrives third sees size 3 and marks the run
        // finished.
        boolean finished = doneKeys.size() == allKeys.size();
        if(finished && Commander.isCollaborationEnabled()) {
            OfflineTransaction.saveAll(records, true);
        }
        queue.handler.post(new ResponseRunnable(this, success, finished));
    }
}
