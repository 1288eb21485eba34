/*
 * Receives two kinds of results: a batch of dossier items with its offset and size, and a request
 * task's completion with its cancel flag, error and status.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.document.DossierHolder;
import com.ralrerix.android.document.ModelBatchLoader;

import java.util.List;

public interface ResultListener {
    public void onItemsLoaded(ModelBatchLoader loader, List<DossierHolder> items, int offset, int batch);
    public void onResponse(BaseRequestTask request, boolean isCancelled, InfrastructureException ex, int status);
}
