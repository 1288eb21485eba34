/*
 * Applies or clears sorting on a grid node through a server request. The constructor stores the
 * ids and sort settings. execute logs, creates the response handler and lets sortType pick the
 * request, then shows any returned text or reports an InfrastructureException.
 */
package com.ralrerix.android.ui.manipulation;

import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

@MSTRLogInclude(tag = MSTRLogFeature.GridSort)
public class GridSortManipulation extends Manipulation {
	private int    sortType;
	private String projectId = null;
	private String documentId;
	private String nodeKey;
	private int    sortMode;
	private int    sortColumn;
	private int    sortOrder;

	public GridSortManipulation(String projectId, String documentId, String nodeKey, int sortColumn, int sortOrder,
			int sortMode, int sortType, HashMap<String, Object> params, ViewController owner, Runnable finishAction) {
		super(ManipulationType.ManipulationGridSort, params, owner, finishAction);
		this.projectId = projectId;
		this.documentId = documentId;
		this.nodeKey = nodeKey;
		this.sortColumn = sortColumn;
		this.sortOrder = sortOrder;
		this.sortMode = sortMode;
		this.sortType = sortType;
	}

    @Override
	public void execute() {
		super.execute();
		ResponseHandler handler = this.createCallback();
		try {
			String msg = "";
			// -1 clears the sorts, 0 and 1 apply the sort with the given flag
			switch(this.sortType) {
			// For example, sortType 1 calls applySortsWithAxis with false and sortType 0 calls it
			// with true, while clearing needs only the project id. Any other value matches no
			// case, so no request is sent and the empty msg shows nothing, even though the handler
			// was already created and started set.
			case 1:
				msg = RequestHelper.applySortsWithAxis(this.projectId, this.documentId, this.nodeKey, this.sortColumn, this.sortOrder, this.sortMode, false, handler);
				break;
			case -1:
				msg = RequestHelper.clearSorts(this.projectId, handler);
				break;
			case 0:
				msg = RequestHelper.applySortsWithAxis(this.projectId, this.documentId, this.nodeKey, this.sortColumn, this.sortOrder, this.sortMode, true, handler);
				break;
			}
			showMessage(msg);
		} catch (InfrastructureException e) {
			reportError(e.getMessage(), false);
		}
	}

	@Override
    public String getLogName() {
	    return MSTRLogFeature.GridSort.name;
	}
}
