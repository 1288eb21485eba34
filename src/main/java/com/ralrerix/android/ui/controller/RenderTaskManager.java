/*
 * Walks a node tree and reports each node to a ViewerModelCallbacks dispatcher, which must be set
 * with setDispatcher first. scheduleRender handles one node and, for a container, queues a
 * TaskExecutor task that recurses into its children and records the Future. waitForAll blocks
 * until every recorded future is done.
 */
package com.ralrerix.android.ui.controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.NodeContainer;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.utils.logging.MstrLog;

public class RenderTaskManager {
	ViewerModelCallbacks dispatcher;
	List<Future<?>> futures = Collections.synchronizedList(new ArrayList<Future<?>>());

	public class TaskContext {
		public ContainerController state;

		@Override
		public TaskContext clone() {
			TaskContext theClone = new TaskContext();
			// Only the reference is copied, so every child context shares the same
			// ContainerController.
			theClone.state = this.state;
			return theClone;
		}
	};

	public void setTaskListener(Commander listener) {
	}

	public void scheduleRender(BaseNode baseNode, TaskContext taskContext, boolean rebuild) {
		// if ready, no further action required
		if (getDispatcher().isReady()) {
			return;
		}

		final TaskContext context = taskContext;
		final int type = baseNode.getBounds().getOrder();
		// A checked bounds marks a container. Its children are scheduled with rebuild true, each
		// with its own cloned context.
		if (baseNode.getBounds().isChecked()) {
			// container node
			if (rebuild) {
				getDispatcher().onNodeAdded(baseNode, context);
			}
			final ArrayList<BaseNode> nodes = getDispatcher().findNodes((NodeContainer) baseNode);
			if (nodes.size() > 0) {
				Future<?> future = TaskExecutor.submit(new Runnable() {
					@Override
					public void run() {
						for (BaseNode child : nodes) {
							TaskContext childContext = context.clone();
							scheduleRender(child, childContext, true);
						}
					}
				});
				getFutures().add(future);
			}
		} else if (113 == type
				|| 521 == type
				|| 522 == type
				|| 527 == type
				|| 115 == type
		) {
			// The remaining order values select one dispatcher callback each; unmatched values do
			// nothing.
			if (rebuild) {
				getDispatcher().onNodeRemoved(baseNode, context);
			}
		} else if (51 == type
		) {
			if (rebuild) {
				getDispatcher().onNodeSelected(baseNode, context);
			}
		} else if (111 == type) {
			if (rebuild) {
				getDispatcher().onNodeUpdated(baseNode, context);
			}

		}

	}

	public ViewerModelCallbacks getDispatcher() {
		return dispatcher;
	}

	public void waitForAll() {
		// Repeats until the list stops growing. For example, two futures whose tasks add three
		// more give five on the second pass, and all five are waited on; failures and interrupts
		// are ignored.
		int count = 0;
		do {
			count = getFutures().size();
			for (int index = 0; index < count; index++) {
				try {
					getFutures().get(index).get();
				} catch (InterruptedException e) {
					MstrLog.ignoreThrowable(e);
				} catch (ExecutionException e) {
					MstrLog.ignoreThrowable(e);
				}
			}
		} while (count != getFutures().size());
	}

	public void setDispatcher(ViewerModelCallbacks dispatcher) {
		this.dispatcher = dispatcher;
	}

	public List<Future<?>> getFutures() {
		return futures;
	}
}
