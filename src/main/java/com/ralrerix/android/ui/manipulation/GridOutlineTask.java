/*
 * Expands or collapses a grid outline. execute sends the outline key, start row, row and column
 * counts and the expand flag through RequestHelper.outlineManipulation, then shows the returned
 * content; a failed request goes to reportError.
 */
package com.ralrerix.android.ui.manipulation;

import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

@MSTRLogInclude(tag = MSTRLogFeature.GridOutline)
public class GridOutlineTask extends Manipulation {
	private String outlineKey;
	private int startRow;
	private int rowCount;
	private int columnCount;
	private boolean expanded;

	public GridOutlineTask(String key, int startRow, int rowCount, int columnCount, boolean isExpanding) {
		this.outlineKey = key;
		this.startRow = startRow;
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		this.expanded = isExpanding;
		// No type is passed to a superclass constructor here, so it is assigned directly. Every
		// instance has the type ManipulationOutlineAll, whether it expands or collapses.
		type = ManipulationType.ManipulationOutlineAll;
	}

	@Override
	public void execute() {
		super.execute();
		ResponseHandler callback = this.createCallback();

		try {
			// The second argument is always 0 for this task.
			String content = RequestHelper.outlineManipulation(outlineKey, 0, startRow, rowCount, columnCount,
					expanded, callback);
			showMessage(content);
		} catch (InfrastructureException e) {
			this.reportError(e.getMessage(), false);
		}
	}

	@Override
	public String getLogName() {
		return MSTRLogFeature.GridOutline.name;
	}
}
