/*
 * Applies a graph selector action. The constructor stores the selection key and value, the x and y
 * coordinates and a page number. execute passes them all, with a response callback from
 * createCallback, to RequestHelper.applyGraphSelectorAction and shows the returned content. A
 * failed request is reported through reportError rather than thrown, and the task logs under the
 * graph selection feature.
 */
package com.ralrerix.android.ui.manipulation;

import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.util.HashMap;

@MSTRLogInclude(tag = MSTRLogFeature.GraphSelection)
public class GraphSelectionTask extends Manipulation {
	private String selectionKey, selectionValue;
	private int x, y, page;

	public GraphSelectionTask(String selectionKey, String selectionValue, int x, int y, int page,
			HashMap<String, Object> responses, ViewController viewController, Runnable callback) {
		super(ManipulationType.ManipulationGraphSelection, responses, viewController, callback);

		this.selectionKey = selectionKey;
		this.selectionValue = selectionValue;
		this.x = x;
		this.y = y;
		this.page = page;
	}

	@Override
	public void execute() {
		super.execute();

		ResponseHandler callback = createCallback();
		String content;
		try {
			content = RequestHelper.applyGraphSelectorAction(selectionKey, selectionValue, x, y, page, callback);
			showMessage(content);
		} catch (InfrastructureException e) {
			reportError(e.getMessage(), false);
		}
	}

	@Override
	public String getLogName() {
		return MSTRLogFeature.GraphSelection.name;
	}

}
