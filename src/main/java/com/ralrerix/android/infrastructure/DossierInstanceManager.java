/*
 * Handles requests about dossier instances: publishing an instance for a dossier, fetching a new
 * instance id, and checking whether a dossier's shortcut is in the personal view. Tasks that use
 * this manager as listener are handed to the TaskHandler base with the caller's handler through
 * storeAndFinish. Their outcomes arrive in handleResult or handleError, which build a map with a
 * "success" flag for dispatchToHandler, and dispatchResult turns such a map into a call on an
 * InstanceCallback or InstanceListener. createOrReuseInstance chains the two lookups when no
 * usable dossier id is given.
 */
package com.ralrerix.android.infrastructure;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.BookmarkStateTask;
import com.ralrerix.android.request.PublishDossierTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.ShortcutOwnerTask;
import com.ralrerix.android.config.Project;

import java.util.Map;

import org.json.JSONObject;

/**
 * Manager class for multiple dossier features.
 */
public class DossierInstanceManager extends TaskHandler {
	
	public interface InstanceCallback {
		void onResult(boolean success, String instanceId);
	}
	
	public interface InstanceListener {
		void onInstanceId(String instanceId);
		void onPersonalViewResult(boolean success, boolean inPersonalView);
	}
	
	/**
	 * Created on the first call to getInstance and reused afterwards.
	 */
	static DossierInstanceManager instance;
	
	/**
	 * Get the singleton instance.
	 */
	public static synchronized DossierInstanceManager getInstance() {
		if (instance == null) {
			synchronized (DossierInstanceManager.class) {
				if (instance == null) {
					instance = new DossierInstanceManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Request a new dossier instance for the specified dossier.
	 * @param projectId	project id
	 * @param sessionKey session key
	 * @param dossierId dossier id
	 * @param callback {@link RequestListener}
	 */
	public void requestInstance(String projectId, String sessionKey, String dossierId, RequestListener callback) {
		PublishDossierTask pdeTask = new PublishDossierTask();
	
		pdeTask.setServerInfo(LoginManager.getInstance().getServer());
		// The dossier id is sent only when it is non-empty and not all zeros, so "000" is treated
		// the same as no id.
		if (dossierId != null && dossierId.length() > 0 && !dossierId.matches("[0]+")) {
			pdeTask.setSecondParam(dossierId);
		}
		
		// The project is built only from the server and the given project id.
		Project project = new Project(null, pdeTask.getServerInfo(), -1);
		project.setCachedPid(projectId);
		
		pdeTask.setProjectInfo(project);
		pdeTask.setFirstParam(sessionKey);
		pdeTask.setRunOnMainThread(true);
		// The caller's listener gets the task events directly, so this manager's result handling
		// is not used for this request.
		pdeTask.setListener(callback);
		pdeTask.executeParallel();
	}
	
	@Override
	protected void handleResult(BaseRequestTask task, Object result) {
		// A null result dispatches nothing. A shortcut-owner result is a Boolean. A bookmark-state
		// result is JSON whose "mid" becomes the new instance id, or an empty string when "mid" is
		// absent.
		if (result != null) {
			if (task instanceof ShortcutOwnerTask) {
				boolean owned = ((Boolean) result).booleanValue();
				dispatchToHandler(task, ImmutableMap.of("success", true, "inPersonalView", owned));
			} else if (task instanceof BookmarkStateTask) {
				JSONObject resultJson = (JSONObject) result;
				String newInstanceId = resultJson.optString("mid");
				dispatchToHandler(task, ImmutableMap.of("success", true, "newInstanceId", newInstanceId));
			}
		}
	}
	
	@Override
	protected void handleError(BaseRequestTask task, InfrastructureException error) {
		// A 404 from the owner check counts as success with the dossier not in the personal view.
		if (task instanceof ShortcutOwnerTask && error.errorCode == 404) {
			dispatchToHandler(task, ImmutableMap.of("success", true, "inPersonalView", false));
		} else {
			dispatchToHandler(task, ImmutableMap.of("success", false));
		}
	}
	
	@Override
	protected void dispatchResult(Object handler, Map<String, Object> resultData) {
		boolean success = isSuccess(resultData);
		if (handler instanceof InstanceCallback) {
			// A failure map has no "newInstanceId", so the callback then gets null.
			String newInstanceId = (String) resultData.get("newInstanceId");
			((InstanceCallback) handler).onResult(success, newInstanceId);
		} else if (handler instanceof InstanceListener) {
			// A missing "inPersonalView", as in a failure map, is read as false.
			boolean inPersonalView = resultData.get("inPersonalView") == null? false : ((Boolean) resultData.get("inPersonalView")).booleanValue();
			((InstanceListener) handler).onPersonalViewResult(success, inPersonalView);
		}
	}
	
	private void sendInstanceRequest(String projectId, String sessionKey, String dossierId, boolean forceMyLibrary, InstanceListener listener) {
		ShortcutOwnerTask ownerTask = new ShortcutOwnerTask(projectId, sessionKey, dossierId, forceMyLibrary);
	
		ownerTask.setListener(this);
		ownerTask.setServerInfo(LoginManager.getInstance().getServer());
		storeAndFinish(ownerTask, listener);
	}
	
	/**
	 * Sends the personal view request. Without a dossier id and unless forceMyLibrary is set,
	 * a new instance id is fetched first and passed to the listener.
	 */
	public synchronized void createOrReuseInstance(final String projectId, final String sessionKey, final String dossierId, final boolean forceMyLibrary, final InstanceListener listener) {
		// No id, an empty id and an all-zero id all count as empty.
		boolean emptyDossierId = (dossierId == null || dossierId.length() == 0 || dossierId.matches("[0]+"));
		if (!emptyDossierId || forceMyLibrary) {
			sendInstanceRequest(projectId, sessionKey, dossierId, forceMyLibrary, listener);
			return;
		}
		
		// The owner request is sent with the fetched instance id before onInstanceId reports that
		// id. If the fetch fails, the listener gets (false, false) and no owner request is sent.
		fetchInstanceMid(projectId, sessionKey, new InstanceCallback() {
			@Override
			public void onResult(boolean success, String instanceId) {
				if (success) {
					sendInstanceRequest(projectId, sessionKey, instanceId, forceMyLibrary, listener);
					if (listener != null) {
						listener.onInstanceId(instanceId);
					}
				} else {
					if (listener != null) {
						listener.onPersonalViewResult(false, false);
					}
				}
			}
		});
	}
	
	public void fetchInstanceMid(String projectId, String sessionKey, InstanceCallback callback) {
		BookmarkStateTask task = new BookmarkStateTask();
	
		task.setServerInfo(LoginManager.getInstance().getServer());
		Project project = new Project(null, task.getServerInfo(), -1);
		project.setCachedPid(projectId);
		task.setProjectInfo(project);
		task.setSessionKey(sessionKey);
		task.setListener(this);
		storeAndFinish(task, callback);
	}
}
