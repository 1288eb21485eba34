/*
 * Controls a filter panel for a dossier page and turns the user's element selections into a
 * page-state request. toggleFilter builds a FilterPanel on first use and shows it over the window
 * content. setSelections stores the chosen indices, serialises them with buildFilterStateJson and
 * hands a PageStateTask to the commander. The runnable passed with that task later applies the
 * stored selection to the element group's items through applySelectionState. setPageModel must be
 * called before a selection is applied, since the page model supplies the project id.
 */
package com.ralrerix.android.cache;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.FrameLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.Element2;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.filter.model.ElementGroup;
import com.ralrerix.android.filter.model.MessageNode;
import com.ralrerix.android.filter.model.TableNode;
import com.ralrerix.android.dossier.model.Page;
import com.ralrerix.android.dossier.ui.view.filter.FilterPanel;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.ModelController;
import com.ralrerix.android.ui.manipulation.PageStateTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterPageController extends ModelController {

	FilterPanel filterView;
	private boolean filterVisible;
	private Page pageModel;
	/**
	 * Last map given to setSelections, keyed by item index with element indices as values; read
	 * again when the task's runnable runs.
	 */
	private HashMap<Integer, LinkedList<Integer>> selectedElements;

	public FilterPageController(Commander commander, ElementGroup controller) {
		super(commander, controller);
	}

	public void hideFilter() {
		this.filterVisible = false;
		if (getFilterView() != null && (getFilterView() == null || this.getFilterView().isShowing())) {
			this.getFilterView().hidePanel(false, true);
		}
	}

	public FilterPanel getFilterView() {
		return this.filterView;
	}

	/**
	 * Refreshes the cached flag from the panel on each call instead of trusting the last toggle.
	 */
	public boolean isFilterVisible() {
		if (this.getFilterView() == null) {
			return false;
		} else {
			this.filterVisible = this.getFilterView().isShowing();
			return this.filterVisible;
		}
	}

	public void toggleFilter() {
		// With a null or empty item list the toggle does nothing.
		ArrayList<TableNode> items = (ArrayList<TableNode>) this.model.getItems();
		if (items != null && items.size() != 0) {
			if (this.getFilterView() != null && this.getFilterView().isShowing()) {
				this.hideFilter();
			} else {
				this.filterVisible = true;
				// The panel is created once and kept for later toggles.
				if (this.getFilterView() == null) {
					this.setFilterView(new FilterPanel(this, this.getActivityCompat()));
				}
				FrameLayout decor = (FrameLayout) getActivityCompat().getWindow().findViewById(android.R.id.content);
				this.getFilterView().show(decor, true);
			}
		}
	}

	/**
	 * selected maps an index in getItems() to indices into that item's getElements().
	 */
	public void setSelections(HashMap<Integer, LinkedList<Integer>> selected) {
		this.selectedElements = selected;
		String selection = buildFilterStateJson(this.getElementGroup().getItems(), selected);

		applyFilterSelection(selection);
	}

	/**
	 * The project is looked up in the app configuration by the page's dossier project id. The
	 * runnable reads the controller's field when it runs, so it applies whatever selection is
	 * stored at that moment.
	 */
	public void applyFilterSelection(String filterState) {
		String selectedProject = this.pageModel.getDossier().getProjectId();

		MstrApplication application = MstrApplication.getInstance();
		Project project = application.getAppConfig().findObjectInServer(application.getServerInfo(),
				selectedProject);

		Runnable oldScopedRunnable = new Runnable() {
			public void run() {
				FilterPageController.applySelectionState(FilterPageController.this.getElementGroup().getItems(),
						FilterPageController.this.selectedElements);
			}
		};

		PageStateTask task = new PageStateTask(true, filterState, null, this, null, oldScopedRunnable);
		task.setPage(this.pageModel);
		task.setProject(project);

		this.getCommander().addManipulation(task);
	}

	/**
	 * Rewrites each selected item's current elements from indices into its element list, sorting
	 * each index list in place first. Example: selection [2, 0] becomes [0, 2] and the current
	 * elements become elements 0 and 2. A null or empty list selects element 0. Nothing happens
	 * for an empty map or item list.
	 */
	public static void applySelectionState(List<TableNode> items, HashMap<Integer, LinkedList<Integer>> selected) {
		if (selected != null && selected.size() != 0 && items != null && items.size() != 0) {
			Set<Integer> keySet = selected.keySet();
			Iterator<Integer> iterator = keySet.iterator();

			while (iterator.hasNext()) {
				int key = iterator.next();
				TableNode nodeModel = items.get(key);
				LinkedList<Integer> selection = selected.get(key);
				if (selection != null) {
					Collections.sort(selection);
				}

				List selectedRows = nodeModel.getCurrentElements();
				List columns = nodeModel.getElements();
				selectedRows.clear();

				for (int i = 0; selection != null && i < selection.size(); ++i) {
					int column = selection.get(i);
					selectedRows.add(columns.get(column));
				}

				if (selection == null || selection.size() == 0) {
					selectedRows.add(columns.get(0));
				}
			}
		}

	}

	public void setFilterView(FilterPanel filterView) {
		this.filterView = filterView;
	}

	public void setPageModel(Page selectedPageModel) {
		this.pageModel = selectedPageModel;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	static public String buildFilterStateJson(List<TableNode> items, HashMap<Integer, LinkedList<Integer>> selected) {
		String filterState = null;

		if (selected != null && selected.size() != 0 && items != null && items.size() != 0) {
			JSONObject filterJson = new JSONObject();

			try {
				JSONArray selectors = new JSONArray();
				JSONArray filters = new JSONArray();

				Set<Integer> keySet = selected.keySet();
				Iterator<Integer> iterator = keySet.iterator();
				while (iterator.hasNext()) {
					int index = iterator.next();
					TableNode nodeModel = items.get(index);
					// The bounds are cast to MessageNode to read the include flag and the control
					// key context.
					MessageNode tableModel = (MessageNode) nodeModel.getBounds();
					selectors.put(nodeModel.getKey());

					JSONObject included = new JSONObject();
					included.put("unset", false);
					included.put("include", tableModel.isInclude());

					included.put("ctlKey", nodeModel.getKey());

					String severity = tableModel.getControlKeyContext();
					String keyContext[] = severity.split("\u001e");
					JSONArray kc = new JSONArray();
					for (int k = 0; k < keyContext.length; k++) {
						kc.put(keyContext[k]);
					}

					included.put("keyContext", kc);

					// Element ids follow the selection list's own order; a null or empty list
					// sends the single entry "OA:(All)" instead.
					JSONArray entries = new JSONArray();
					LinkedList<Integer> selection = selected.get(index);
					int i = 0;
					while (selection != null && i < selection.size()) {
						int selectedElement = selection.get(i);
						Element2 selectedElementNodeModel = nodeModel.getElements().get(selectedElement);
						entries.put(selectedElementNodeModel.getElementId());
						++i;
					}

					if (selection == null || selection.size() == 0) {
						entries.put("OA:(All)");
					}

					included.put("elemList", entries);

					filters.put(included);
				}

				JSONObject pageState = new JSONObject();
				pageState.put("filters", filters);
				filterJson.put("pageState", pageState);

				JSONObject dataOptions = new JSONObject();
				JSONObject partialUpdate = new JSONObject();
				partialUpdate.put("selectors", selectors);
				dataOptions.put("partialUpdate", partialUpdate);
				filterJson.put("dataOptions", dataOptions);

			} catch (JSONException e) {
			}

			filterState = filterJson.toString();
		}

		return filterState;
	}
}
