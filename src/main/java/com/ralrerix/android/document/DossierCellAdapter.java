/*
 * Batch loader whose requests delete dossiers. createRequest builds a delete task for an item, and
 * findModelFor maps a finished task back to the item it was built for.
 */
package com.ralrerix.android.document;

import android.content.Context;

import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.DeleteDossierTask;

public class DossierCellAdapter extends ModelBatchLoader {

	public DossierCellAdapter(Context context) {
		super(context);
	}

	@Override
	BaseRequestTask createRequest(DossierItem model) {
		BaseRequestTask task = null;
		
		task = new DeleteDossierTask(model, model.getName(), false); 
			
		return task;
	}

	@Override
	DossierItem findModelFor(BaseRequestTask task) {
		DossierItem model = null;
		// A task of any other type gives null.
		if (task instanceof DeleteDossierTask)
			model = ((DeleteDossierTask) task).getDossierInfo();
		return model;
	}

}
