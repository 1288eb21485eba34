/*
 * Drives a dossier viewer: it loads the dossier model, keeps a small cache of per-page controllers
 * and shows the selected page in a DossierPageContainer. A dossier result arriving through the
 * request callbacks loads the model and calls selectPage. selectPage either shows the page at once
 * or first sends a model request, whose success moves the model's current page and then shows it.
 * Showing a page cancels queued loads for other objects, reuses or creates a PageDataController,
 * puts its fragment on top of the FragmentStack and notifies the PageChangeListener. Nothing is
 * shown until setPageContainer has been called, and after close every request callback is ignored.
 */
package com.ralrerix.android.cache;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.DossierIdTask;
import com.ralrerix.android.request.ModelRequestTask;
import com.ralrerix.android.request.ObjectLoadTaskFactory;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.RequestTaskFactory;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.dossier.model.Dossier;
import com.ralrerix.android.dossier.model.Page;
import com.ralrerix.android.dossier.ui.fragment.DossierViewerFragment;
import com.ralrerix.android.dossier.ui.view.DossierPageContainer;
import com.ralrerix.android.infrastructure.FragmentStack;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import java.util.ArrayList;

import org.json.JSONObject;

public class DossierController implements RequestListener {
	/**
	 * Most page controllers kept at once; adding one more evicts the earliest added, see addPage.
	 */
	private static final int DOCUMENT_CAPACITY = 3;
	private RequestQueue requestQueue;

	private PageDataController pages[] = new PageDataController[DOCUMENT_CAPACITY];
	private DossierPageContainer pageContainer;
	private AppCompatActivity activity;
	private Dossier model;
	private Project project;
	/**
	 * Index of the page now shown, -1 until switchToPage first shows one; it can differ from the
	 * model's current page index returned by getActivePage.
	 */
	private int currentPage = -1;
	private boolean closed = false;
	/**
	 * Page index to open once the dossier loads, used instead of the model's current page whenever
	 * it is above -1.
	 */
	private int pendingPage = -1;
	private PageChangeListener pageChangeListener;
	public static boolean sDebugEnabled = false;

	public DossierController(AppCompatActivity activity, Project project, String dossierId) {
		requestQueue = new RequestQueue(new ObjectLoadTaskFactory());
		this.activity = activity;
		this.project = project;
		model = new Dossier(dossierId);
		requestQueue.setProject(project);
		model.setCallback(this);
	}

	/**
	 * Returns early without a container or when the index is already shown, so a repeated call
	 * does no work.
	 */
	private void switchToPage(int index) {
		if (pageContainer == null || getCurrentPage() == index) {
			return;
		}
		Page page = model.getPage(index);

		// Cancels every queued load except the one for this page's id, so loads for pages the user
		// left stop running.
		requestQueue.cancelTasksExcept(new String[] { page.getId() });
		PageDataController d = findPageByKey(page.getPageID());

		// Cache miss: a new controller and fragment are wired to each other and to the queue, and
		// page data is requested before the controller is cached.
		if (d == null) {
			d = new PageDataController(activity, project, page);

			DossierViewerFragment f = new DossierViewerFragment();

			f.setSession(d);
			d.setPageLoader(requestQueue);
			d.setFragment(f);
			d.setCallback(f);

			d.requestPageData();
			addPage(d);
		} else {
			// Cache hit with data already loaded: the page definition is registered again as the
			// current view; a failure there is only logged and the page is still shown.
			if (page.getPageData() != null) {
				try {
					RequestHelper.setCurrentView(MstrApplication.getInstance(), null,
							page.getDocumentInfo(), String.valueOf(page.getPageData().getDefJson()), project, true, null);
				} catch (InfrastructureException e) {
					MstrLog.ignoreThrowable(e);
				}
			}
		}

		// Removing before pushing keeps a single stack entry for the fragment and leaves it on
		// top.
		FragmentStack.removeFragment(d.getFragment());
		FragmentStack.pushFragment(d.getFragment());

		pageContainer.showFragment(d.getFragment(), index);
		setCurrentPage(index);

		PageChangeListener listener = this.pageChangeListener;
		if (listener != null) {
			listener.onPageChanged(page, index);
		}
	}

	private void reloadPage(int index) {
		switchToPage(index);
	}

	@Override
	public void onRequestSucceeded(BaseRequestTask task, Object result) {
		if (closed) {
			return;
		}
		if (task instanceof DossierIdTask) {
			// A dossier result that is not a JSONObject goes to onRequestFailed, which shows a
			// toast and finishes the activity.
			if (!(result instanceof JSONObject)) {
				onRequestFailed(task, new InfrastructureException("Dossier data error"));
				return;
			}
			model.load((JSONObject) result);
			if (pageContainer != null) {
				pageContainer.setPageCount(model.getPageCount());
			}

			// Example: pendingPage 2 opens page 2; with the default -1 the model's own current
			// page index is opened.
			boolean hasPendingPage = pendingPage > -1;
			int startingPage = hasPendingPage ? pendingPage : getActivePage();
			selectPage(startingPage);
		} else if (task instanceof ModelRequestTask) {
			// The model's current page moves to the page whose key the request carried, and that
			// page is then shown.
			String cpk = ((ModelRequestTask) task).getCpk();
			model.setCurrentPage(model.findPageByKey(cpk));
			reloadPage(getActivePage());
		}
	}

	public void setCurrentPage(int pageKey) {
		currentPage = pageKey;

	}
	public void setPendingPage(int pageKey) {
		pendingPage = pageKey;
	}

	public Dossier getModel() {
		return model;
	}

	public void submitModel() {
		requestQueue.enqueue(model);
	}

	/**
	 * Sends a model request for the page's cpk on the parallel executor; its result comes back to
	 * onRequestSucceeded on the main thread.
	 */
	private void requestPageData(int pageKey) {
		// task type 4: model request
		ModelRequestTask task = (ModelRequestTask) RequestTaskFactory.getInstance()
				.createTask(4);
		task.setProjectInfo(this.project);
		task.setFirstParam(model.getDossierId());
		task.setSecondParam(model.getMid());
		task.setCpk(model.getPage(pageKey).getCpk());
		task.setModel(model);
		task.setListener(this);
		task.setRunOnMainThread(true);
		task.executeParallel();
	}

	public AppCompatActivity getActivity() {
		return activity;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getActivePage() {
		return model != null ? model.getCurrentPageIndex() : -1;
	}

	/**
	 * Null when the model has no page at the shown index or that page's controller has been
	 * evicted from the cache.
	 */
	public PageDataController getCurrentPageView() {
		if (model == null || model.getPage(getCurrentPage()) == null) {
			return null;
		}
		return findPageByKey(model.getPage(getCurrentPage()).getPageID());
	}

	/**
	 * Out-of-range indices are ignored. A page other than the model's current one first needs a
	 * round trip through requestPageData; the current one is shown directly.
	 */
	public void selectPage(int pageIndex) {
		if (pageIndex >= 0 && pageIndex < model.getPageCount()) {
			if (getActivePage() != pageIndex) {
				requestPageData(pageIndex);
			} else {
				reloadPage(pageIndex);
			}
		}
	}

	public void setPageChangeListener(PageChangeListener listener) {
		this.pageChangeListener = listener;
	}

	private PageDataController findPageByKey(String pageKey) {
		for (int i = 0; i < pages.length; i++) {
			PageDataController d = pages[i];
			if (d != null && d.getModel().getPageID().equals(pageKey)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Example with all three slots holding A, B, C: adding D evicts A and leaves B, C, D. A cache
	 * hit in switchToPage doesn't reorder slots, so eviction follows insertion order.
	 */
	private void addPage(PageDataController d) {
		int index = -1;
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] == null) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			pages[index] = d;
		} else {
			// The evicted fragment leaves the stack, its page id is reported to RequestHelper and
			// its view is cleared before the slot is reused.
			final DossierViewerFragment documentFragment = pages[0].getFragment();
			FragmentStack.removeFragment(documentFragment);

			try {
				RequestHelper.setCurrentView(MstrApplication.getInstance(), (new ArrayList<String>() {
					{
						add(documentFragment.getPageId());
					}
				}), "0", "", project, true, null);
			} catch (InfrastructureException e) {
				MstrLog.ignoreThrowable(e);
			}

			documentFragment.clearView();

			pages[0] = null;
			System.arraycopy(pages, 1, pages, 0, pages.length - 1);
			pages[pages.length - 1] = d;
		}
	}

	/**
	 * Only raises the flag that the success and failure callbacks check.
	 */
	public void close() {
		closed = true;
	}

	@Override
	public void onRequestStart(BaseRequestTask task) {
	}

	@Override
	public void onRequestProgress(BaseRequestTask task, long bytesRead, long bytesTotal) {
	}

	@Override
	public void onRequestEnd(BaseRequestTask task) {
	}

	@Override
	public void onRequestFailed(BaseRequestTask task, InfrastructureException e) {
		if (closed) {
			return;
		}
		// The server's message is shown, not its raw error body.
		SafeToast.makeText(getActivity(), (e == null ? "Error" : e.messageForEndUser == null || e.messageForEndUser.isEmpty() ? e.errorMessage : e.messageForEndUser), Toast.LENGTH_SHORT).show();
		// A dossier that can't be opened leaves the viewer, as one with incomplete info does.
		if (task instanceof DossierIdTask && getActivity() != null) {
			getActivity().finish();
		}
		// A failed page request leaves the model's current page unchanged, so the container is
		// moved back to that page.
		if (task instanceof ModelRequestTask && pageContainer != null) {
			pageContainer.selectPage(getActivePage());
		}
	}

	/**
	 * Links the container back to this controller and sets its page count when a model exists;
	 * switchToPage stays a no-op while no container is set.
	 */
	public void setPageContainer(DossierPageContainer container) {
		pageContainer = container;
		if (container != null) {
			container.setDossierController(this);
			if (model != null) {
				container.setPageCount(model.getPageCount());
			}
		}
	}

	public interface PageChangeListener {
		public void onPageChanged(Page page, int pageKey);
	}
}
