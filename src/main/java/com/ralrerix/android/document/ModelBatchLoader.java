/*
 * Processes a queue of DossierItems one request at a time. start takes the head, createRequest
 * builds its task with this object as listener, and each success or failure records its result and
 * starts the next item. When the queue is empty at a notification, preloadThen sends one
 * AddItemsRequest that removes the loaded dossiers from their groups and favorites, and then
 * onItemsLoaded reports the errors and counts once. finishIfDone ends the batch early when offline
 * by turning the current and pending items into no-network errors.
 */
package com.ralrerix.android.document;

import android.content.Context;

import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.ResultListener;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.BaseRequestTask.EmptyRequestListener;
import com.ralrerix.android.request.DeleteDossierTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.group.AddItemsRequest;
import com.ralrerix.android.resources.StringResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Batch loader for loading {@link DossierItem} objects. Subclasses must
 * implement the required abstract methods to distinguish request type and
 * required properties.
 */
public abstract class ModelBatchLoader implements RequestListener {
	/**
	 * Item whose request is running; it is null between requests.
	 */
	private DossierItem currentModel;
	private BaseRequestTask currentRequest;
	private LinkedList<DossierItem> pendingModels = new LinkedList<DossierItem>();
	private Context context;
	/**
	 * Created lazily by the first failure or by collectErrors.
	 */
	private List<DossierHolder> errors;
	// loaded dossiers
	private ArrayList<DossierItem> loadedModels = new ArrayList<DossierItem>();
	
	private ResultListener resultListener;
	/**
	 * Adds up the sizes of every addPendingModels call, so it counts items queued over the whole
	 * batch.
	 */
	private int totalCount;
	private int successCount;
	private int requestId;

	ModelBatchLoader(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Cancels the running request and turns the current item and every queued item into no-network
	 * errors, draining the queue.
	 */
	private void collectErrors() {
		if(errors == null) {
			errors = new ArrayList<DossierHolder>();
		}
		if(currentModel != null) {
			errors.add(createError(currentModel, context.getResources().getString(StringResourceIds.NO_NETWORK_CONNECTION)));
		}
		if(currentRequest != null) {
			currentRequest.cancel();
		}
		while(!pendingModels.isEmpty()) {
			DossierItem item = takePending();
			errors.add(createError(item, context.getResources().getString(StringResourceIds.NO_NETWORK_CONNECTION)));
		}
	}
	
	/**
	 * Does nothing when the queue is empty.
	 */
	private void startNext() {
		if(!pendingModels.isEmpty()) {
			currentModel = takePending();
			currentRequest = createRequest(currentModel);
			currentRequest.setListener(this);
			currentRequest.executeParallel();
		}
	}
	
	public void start() {
		startNext();
	}
	
	public void setResultListener(ResultListener listener) {
		this.resultListener = listener;
	}
	
	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}
	
	/**
	 * Items added while a request runs are picked up when it finishes.
	 */
	public void addPendingModels(LinkedList<DossierItem> models) {
		totalCount += models.size();
		pendingModels.addAll(models);
	}
	
	/**
	 * LinkedList.remove throws NoSuchElementException when the queue is empty.
	 */
	public DossierItem takePending() {
		return pendingModels.remove();
	}
	
	abstract BaseRequestTask createRequest(DossierItem model);
	
	abstract DossierItem findModelFor(BaseRequestTask task);

	@Override
	public void onRequestStart(BaseRequestTask task) {
	}

	@Override
	public void onRequestEnd(BaseRequestTask task) {	
	}
	
	@Override
	public void onRequestSucceeded(BaseRequestTask task, Object result) {
		successCount++;
		// The task must be a DeleteDossierTask; its dossier info is kept for preloadThen.
		DeleteDossierTask deleteTask = (DeleteDossierTask)task;
		loadedModels.add(deleteTask.getDossierInfo());
		// Notification happens before the next item is taken, so an empty queue here means this
		// was the last item. With two items, the first success still sees one queued item, and
		// only the second triggers the final report.
		notifyResultListener(task, true, null);
		currentModel = null;
		currentRequest = null;
		startNext();
	}

	@Override
	public void onRequestFailed(BaseRequestTask task, InfrastructureException ex) {
		if(errors == null) {
			errors = new ArrayList<DossierHolder>();
		}
		final DossierItem model = findModelFor(task);
		final String error = ex.errorMessage;
		// A failure with no matching model is neither recorded nor reported. If it is the last
		// item, onItemsLoaded is not fired from this path.
		if(model != null) {
			errors.add(createError(model, error));
			notifyResultListener(task, false, ex);
		}
		currentModel = null;
		currentRequest = null;
		startNext();
	}
	
	private DossierHolder createError(DossierItem item, String errorMsg) {
		return new DossierHolder(item, errorMsg);
	}
	
	/**
	 * With no listener nothing is reported and preloadThen is not run.
	 */
	private void notifyResultListener(BaseRequestTask task, boolean success,
			InfrastructureException ex) {
		if (resultListener != null) {
			resultListener.onResponse(task, success, ex, requestId);
			if (pendingModels.isEmpty()) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						resultListener.onItemsLoaded(
								ModelBatchLoader.this, errors, successCount, totalCount);
						// Clearing the listener makes the final report fire only once.
						resultListener = null;
					}
				};
				preloadThen(runnable);
			}
		}
	}

	@Override
	public void onRequestProgress(BaseRequestTask task, long current, long total) {
	}
	
	/**
	 * Acts only while a listener is set, the connection is down and work remains. Otherwise it
	 * does nothing and leaves the batch running.
	 */
	public void finishIfDone(boolean connected) {
		if(resultListener != null) {
			if(!connected && (!pendingModels.isEmpty() || currentModel != null)) {
				collectErrors();
				resultListener.onItemsLoaded(this, errors, successCount, totalCount);
				resultListener = null;
			}
		}		
	}

	// sends the group ids and favorites of the loaded dossiers, then runs the callback
	private void preloadThen(final Runnable callback) {
		// nothing loaded, just finish
		if (loadedModels == null || loadedModels.size() == 0) {
			if (callback != null) {
				callback.run();
			}
			return;
		}
		
		// Maps each group ID to "objectID_projectID" strings. For example, dossier A in project P
		// belonging to groups g1 and g2 gives g1→[A_P] and g2→[A_P]. Favorites use the target ID
		// instead.
		HashMap<String, ArrayList<String>> groupInfo = new HashMap<String, ArrayList<String>>();
		ArrayList<String> favDossiers = new ArrayList<String>();	
		for (DossierItem dossierEntity : loadedModels) {
			List<String> groupIds = dossierEntity.getGroupIds();
			if (groupIds != null && groupIds.size() > 0) {
				for (String id : groupIds) {

					String dossierId = dossierEntity.getObjectID() + "_"
							+ dossierEntity.getProjectID();

					ArrayList<String> groupIdList = groupInfo.get(id);
					if (groupIdList == null) {
						groupIdList = new ArrayList<String>();
						groupInfo.put(id, groupIdList);
					}
					groupIdList.add(dossierId);
				}
			}
			boolean isFav = dossierEntity.isInFavorite();
			if (isFav) {
				String favId = dossierEntity.getTargetID() + "_"
						+ dossierEntity.getProjectID();
				favDossiers.add(favId);
			}
		}
		
		// Emptied before the request goes out, so a later batch starts from an empty list.
		loadedModels.clear();
		
		if(groupInfo.size() == 0 && favDossiers.size() == 0){
			if (callback != null) {
				callback.run();
			}
			return;
		}
		
		AddItemsRequest 
			reqAdd = new AddItemsRequest(null, null);
		// The callback runs whether the request succeeds or fails, so the final report is not
		// blocked by this request.
		reqAdd.setListener(new EmptyRequestListener() {
			@Override
			public void onRequestSucceeded(BaseRequestTask task, Object response) {
				if (callback != null) {
					callback.run();
				}
			}

			@Override
			public void onRequestFailed(BaseRequestTask task, InfrastructureException e) {
				if (callback != null) {
					callback.run();
				}
			}
		});	
		
        for (Map.Entry<String, ArrayList<String>> entry : groupInfo.entrySet()) {
           	reqAdd.removeItems(entry.getKey(),entry.getValue());
        }
        if(favDossiers.size() > 0){
        	reqAdd.removeItems("FAVORITES",favDossiers );  
        }
        
        reqAdd.executeParallel();
	}
}
