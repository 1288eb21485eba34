/*
 * Holds object load tasks for one project so that duplicate loads are skipped and loads no longer
 * needed can be cancelled. enqueue first drops finished tasks from the head, then refuses an id
 * that is already queued, and otherwise creates the task through the factory and starts it on the
 * serial executor. setProject must be called first, because enqueue does nothing without a
 * project.
 */
package com.ralrerix.android.cache;

import com.ralrerix.android.request.ObjectDescriptor;
import com.ralrerix.android.request.ObjectLoadTask;
import com.ralrerix.android.request.ObjectLoadTaskFactory;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.keyboard.TaskExecutor;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

// queues object load tasks, skipping duplicates and cancelling ones no longer needed
public class RequestQueue {
	private final LinkedBlockingQueue<ObjectLoadTask> queue;
	private ObjectLoadTaskFactory factory;
	private Project project;

	RequestQueue(ObjectLoadTaskFactory factory) {
		queue = new LinkedBlockingQueue<ObjectLoadTask>();
		this.factory = factory;
	}

	public void enqueue(ObjectDescriptor descriptor) {
		enqueue(descriptor, null);
	}

	public void enqueue(ObjectDescriptor descriptor, Map<String, Object> executionStates) {
		if (descriptor == null || project == null) {
			return;
		}

		synchronized (queue) {
			LinkedBlockingQueue<ObjectLoadTask> tasks = getPendingTasks();
			// skip duplicate requests
			for (ObjectLoadTask task : tasks) {
				if (task.getDescriptor().getId().equals(descriptor.getId())) {
					return;
				}
			}
			ObjectLoadTask task = factory.createLoadTask(project, descriptor, executionStates);
			queue.offer(task);
			TaskExecutor.executeSerial(task);
		}
	}

	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * Polls finished tasks only from the head, stopping at the first unfinished one, and returns
	 * the live queue rather than a copy.
	 */
	public LinkedBlockingQueue<ObjectLoadTask> getPendingTasks() {
		synchronized (queue) {
			while (queue.size() > 0) {
				ObjectLoadTask task = queue.peek();
				if (task.isFinished()) {
					queue.poll();
				} else {
					break;
				}
			}
			return queue;
		}
	}

	/**
	 * Example: queued ids p1, p2, p3 with ["p2"] kept cancel p1 and p3. Kept ids that are not
	 * queued are ignored.
	 */
	synchronized public void cancelTasksExcept(String[] objectIds) {
		HashSet<String> ids = new HashSet<String>();
		for (ObjectLoadTask task : getPendingTasks()) {
			if (task.getDescriptor() != null) {
				ids.add(task.getDescriptor().getId());
			}
		}
		for (String id : objectIds) {
			if (ids.contains(id)) {
				ids.remove(id);
			}
		}
		cancelTasks(ids);
	}

	private void cancelTasks(HashSet<String> objectIds) {
		synchronized (queue) {
			for (ObjectLoadTask task : getPendingTasks()) {
				if (objectIds.contains(task.getDescriptor().getId())) {
					task.cancel();
				}
			}
		}
	}
}
