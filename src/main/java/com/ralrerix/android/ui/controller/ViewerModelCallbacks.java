package com.ralrerix.android.ui.controller;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.NodeContainer;

import java.util.ArrayList;

/**
 * The observer interface used by the viewer to process events coming from the model side.
 *
 */
public interface ViewerModelCallbacks {
	/**
	 * Called when a viewer is requested to add a node as a result of a model event.
	 */
	public void onNodeAdded(BaseNode node, RenderTaskManager.TaskContext ctx);

	/**
	 * Called when a viewer is requested to remove a node as a result of a model event.
	 */
	public void onNodeRemoved(BaseNode node, RenderTaskManager.TaskContext ctx);

	/**
	 * Called when a viewer is requested to update a node as a result of a model event.
	 */
	public void onNodeUpdated(BaseNode node, RenderTaskManager.TaskContext ctx);

	/**
	 * Called when a viewer is requested to select the passed in node.
	 */
	public void onNodeSelected(BaseNode node, RenderTaskManager.TaskContext ctx);


	/*
	 * Method used to determine if the viewer is in a state suitable for replaying (live)
	 * the model events
	 */
	public boolean isReady();

	/**
	 * Find the nodes known by this object that match the given container.
	 */
	public ArrayList<BaseNode> findNodes(NodeContainer type);
}
