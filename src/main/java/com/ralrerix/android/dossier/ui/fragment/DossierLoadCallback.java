/*
 * Listens to the message status request started by DossierLoadTask. However the request ends, it
 * loads the dossier through the shared DossierWebFragment controller with the task's URL, link,
 * page key and the link's bookmark ids, and then runs the task's afterLoad. On an OK status it
 * first records the task's message id and status 1 in the page state. Otherwise it first clears
 * pending link-drill page keys and the selected dossier state.
 */
package com.ralrerix.android.dossier.ui.fragment;

import com.ralrerix.android.cache.SelectedDossierState;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.ResultStatusTask;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.ui.LinkDrillManager;

class DossierLoadCallback extends BaseRequestTask.EmptyRequestListener {
    final DossierLink link;
    final DossierLoadTask loadTask;

    DossierLoadCallback(DossierLoadTask loadTask, DossierLink link) {
        this.loadTask = loadTask;
        this.link = link;
    }

    @Override
    public void onRequestSucceeded(BaseRequestTask task, Object o) {
        // A request that succeeds but carries a non-OK status takes the failure path.
        if (!((ResultStatusTask) task).isStatusOk()) {
            onRequestFailed(task, null);
        } else {
            DossierWebFragment.currentDossierController.getPageState().setMessageId(loadTask.messageId);
            DossierWebFragment.currentDossierController.getPageState().setMessageStatus(1);
            DossierWebFragment.currentDossierController.loadDossier(loadTask.url, loadTask.documentLink, loadTask.pageKey, DossierLoadCallback.this.link.getBookmarkIds());
            loadTask.afterLoad();
        }
    }

    @Override
    public void onRequestEnd(BaseRequestTask task) {
        // Request end is routed to the failure path, with no task or exception.
        onRequestFailed(null, null);
    }

    @Override
    public void onRequestFailed(BaseRequestTask task, InfrastructureException e) {
        LinkDrillManager.INSTANCE.clearPendingPageKeys();
        SelectedDossierState.INSTANCE.clear();
        DossierWebFragment.currentDossierController.loadDossier(loadTask.url, loadTask.documentLink, loadTask.pageKey, DossierLoadCallback.this.link.getBookmarkIds());
        loadTask.afterLoad();
    }
}
