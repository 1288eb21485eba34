package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.i_2;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.core.model.SelectionTarget;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.RetryableTask;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.dossier.error.ErrorServer;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.ui.fragment.DossierDownloadManager;
import com.ralrerix.android.dossier.ui.view.PagePagerHelper;
import com.ralrerix.android.infrastructure.FragmentStack;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.InstanceCreator;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.memory.StabilityGuard;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.BannerUtils;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.ViewerSession;
import com.ralrerix.android.ui.adapter.DocumentSpinnerAdapter;
import com.ralrerix.android.ui.annotation.AnnotationActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.LayoutController;
import com.ralrerix.android.ui.controller.SectionViewerController;
import com.ralrerix.android.ui.fragment.DocumentFragment;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.view.ActionBarSpinner;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.ui.view.RSDActionBarView;
import com.ralrerix.android.ui.view.transaction.IntentHandler;
import com.ralrerix.android.utils.ImageShareHelper;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.SubscriptionChecks;
import com.ralrerix.android.utils.ToastUtils;
import com.ralrerix.android.utils.logging.LogFeatureNames;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.logging.PerfTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Viewer activity that runs documents for a stack of DossierFragment pages and reports execution
 * errors as toasts or server error screens.
 */
@MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
public class DocumentViewerActivity extends OptionsPopupActivity implements
		PromptPanelManager.PromptPanelCallback, DossierFragment.Callback, DocumentFragment.FragmentListener, StabilityGuard.ErrorCallback,
		i_2.c_2, Commander.OverlayHost, Commander.ViewHost,
		Commander.DocumentHost, Commander.ToolbarHost, RSDActionBarView.ActionBarClickListener, PagePagerHelper.PageListener,
		DossierDownloadManager.DownloadCallback {
	private ArrayList<String> documentNames;

	private String documentName;

	private int currentOrientation;

	DossierFragment currentDocument;

	private IntentHandler intentHandler;

	private ActionBar supportActionBar;

	private ViewerSession viewerSession;

	private DocumentSpinnerAdapter layoutAdapter;

	private boolean isErrorShowing;

	private ReconcilerService.ReconcileObserver reconcileCallback;

	private DossierItem documentModel = null;

	/**
	 * During a link drill with at least two entries, the second-to-last entry supplies the page id
	 * sent with the request.
	 */
	private ArrayList<DossierFragment> documentStack = new ArrayList<>(1);

	private boolean isPaused = false;

	private boolean actionBarHidden = false;

	/**
	 * Holds the handle returned by RequestHelper.executeDocument and is cleared to null when the
	 * response reaches the UI thread.
	 */
	String pendingRequest;

	private boolean actionBarVisible = true;

	private boolean isReloading = false;

	private boolean isDrillBlocked = false;

	boolean isDataLoaded = false;

	private boolean hasPartialManipulations = false;

	boolean hasReset = false;

	private int statusBarColor = 0;

	private boolean isAnimated = !SectionViewerController.defaultFlag;

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshDocumentView();
		}
	};

	private boolean checkSubscriptionCache = false;

	private boolean collaborationPending = false;

	private String pendingUrl = null;

	boolean isFromLibrary = false;

	private boolean collaborationPanelShown = false;

	private RSDActionBarView actionBarView;

	private boolean fragmentAttached = false;

	private ArrayList<RSDActionBarView.StateListener> actionItems = new ArrayList<>();

	private String manipulationType = null;

	private String trackItemName = null;

	private boolean isClosing = false;

	/**
	 * Always false when paging is off. The layout counts as changed only when the current document
	 * id is non-null and differs from the container key. Once a fragment is attached, that
	 * comparison decides alone; before that, the collaboration panel must also be shown with
	 * collaboration pending.
	 */
	private boolean shouldShowLayoutChange(ContainerNode containerNode) {
		if (!Commander.isPagingEnabled()) {
			return false;
		}

		boolean isInLayout = false;
		String currentPageKey = currentDocument.getDocumentId();
		if (currentPageKey != null && !currentPageKey.equals(containerNode.getKey())) {
			isInLayout = true;
		}

		if (fragmentAttached) {
			return isInLayout;
		}

		if (collaborationPanelShown && collaborationPending && isInLayout) {
			return true;
		}
		return false;
	}
	

	private void openAnnotationActivity(Bitmap screenshot) {
		String documentTitle = getSafeDocumentName();
		File imageFile;
		// Any failure while saving the screenshot abandons the annotation silently, and nothing is
		// launched if no file was written.
		try {
			imageFile = ImageShareHelper.saveImageToCache(documentTitle, screenshot, this);
		} catch (Exception ex) {
			MstrLog.ignoreThrowable(ex);
			return;
		}
		if (imageFile != null && imageFile.exists()) {
			String documentName = getDocumentName();
			Intent intent = new Intent(this, AnnotationActivity.class);
			intent.putExtra("imageUriString", imageFile.getAbsolutePath());
			intent.putExtra("title", documentTitle);
			intent.putExtra("documentName", documentName);

			DocumentSettings documentSettings = currentDocument.getDocument();
			List<ContainerNode> chapterNodes = null;
			if (documentSettings != null && documentSettings.getData() != null) {
				chapterNodes = documentSettings.getData().getChildNodes();
			}
			// The layout name is added only when the title matches the current document and there
			// is more than one chapter node; a single chapter has no layout to name.
			if (documentName.equals(currentDocument.getTitleValue()) && chapterNodes != null && chapterNodes.size() > 1) {
				FormattedNode layoutNode = (FormattedNode) documentSettings.getData()
						.getNodeById(currentDocument.getDocumentId()).getNode();
				intent.putExtra("layoutName", layoutNode.getTitle());
			}

			intent.putExtra("requestedOrientation", getRequestedOrientation());

			startActivityForResult(intent, 0);
		}
	}

	@Override
	public void onPageSelected(int pageIndex) {
		if (currentDocument != null) {
			currentDocument.setPageIndex(pageIndex);
		}
	}

	@Override
	public void clearSelectionTarget(String key) {
		if (getSelectionHandler() != null) {
			getSelectionHandler().setSelectionTarget((SelectionTarget) null);
		}
	}

	protected void updateOrientation(Configuration cfg) {
		this.currentOrientation = cfg.orientation;
	}

	/**
	 * With the action bar view the chapter list is delegated entirely. Calls from a Commander
	 * whose fragment is not the current document are ignored, while a null Commander is treated as
	 * current.
	 */
	@Override
	public void updateLayoutSpinner(AdapterView.OnItemSelectedListener l2, Commander c1) {
		if (Commander.usesActionBarView()) {
			actionBarView.updateChapterList(l2, c1);
			return;
		}

		Commander c2;
		List<ContainerNode> chapterNodes;
		ArrayList<String> chapterNames;
		int pageIndex;

		if (c1 != null && c1.getFragment() != currentDocument) {
			return;
		}

		if (currentDocument.getCommander() == null || currentDocument.getDocument() == null) {
			return;
		}

		if (supportActionBar == null) {
			supportActionBar = getSupportActionBar();
		}

		c2 = currentDocument.getCommander();
		chapterNodes = LayoutController.getLayoutNodes(currentDocument.getDocument(),
				getDocumentKey());

		// Zero or one layout leaves the spinner untouched.
		if (chapterNodes.size() <= 1) {
			return;
		}

		// -1 means no layout index is known, so the current selection is kept.
		pageIndex = -1;

		LayoutController layoutController;

		if (c2 != null && c2.getRootController() != null) {
			layoutController = c2.getRootController().getLayoutController();

			// A null listener falls back to the layout controller's own listener.
			if (l2 == null && layoutController != null) {
				l2 = layoutController.getItemSelectedListener();
			}

			if (layoutController != null) {
				pageIndex = layoutController.getLayoutIndex(getDocumentKey());
			}
		}

		chapterNames = new ArrayList<String>();
		for (int i = 0; i < chapterNodes.size(); i++) {
			chapterNames.add(((FormattedNode) chapterNodes.get(i).getNode()).getTitle());
		}

		boolean forceSpinnerListUpdate = false;

		// Names are compared as sets both ways, so a reorder alone does not force a refill;
		// ["A","B"] against ["B","A"] counts as unchanged.
		if (documentNames == null || !(documentNames.containsAll(chapterNames) && chapterNames.containsAll(documentNames))) {
			if (documentNames != null) {
				documentNames.clear();
			}
			documentNames = chapterNames;
			forceSpinnerListUpdate = true;
		} else {
			chapterNames.clear();
		}

		if (actionBarSpinner == null) {
			return;
		}
		actionBarSpinner.setActivity(this);
		actionBarSpinner.setContentDescription("LayoutSpinner");
		setShowSpinnerEnabled(true);
		setShowTitleEnabled(false);

		boolean enableSpinner = isMenuEnabled() && !isInfoWindowControllerShowing();

		actionBarSpinner.setEnabled(enableSpinner);

		// The adapter is built once from a copy, so the clear() on documentNames above never
		// empties the adapter's list.
		layoutAdapter = layoutAdapter == null ? new DocumentSpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>(documentNames)) : layoutAdapter;

		SpinnerAdapter sa = actionBarSpinner.getAdapter();

		// A newly attached adapter already holds the names; a reused one is refilled only when the
		// names changed, but it is always notified.
		if (sa != layoutAdapter) {
			actionBarSpinner.setAdapter(layoutAdapter);
		} else {
			if (forceSpinnerListUpdate) {
				layoutAdapter.clear();
				layoutAdapter.addAll(documentNames);
			}
			layoutAdapter.notifyDataSetChanged();
		}

		if (actionBarSpinner.getOnItemSelectedListener() != l2) {
			actionBarSpinner.setOnItemSelectedListener(l2);
		}

		if (pageIndex >= 0) {
			// The selection is moved only when the index is inside the adapter and differs from
			// the current position.
			if (pageIndex < layoutAdapter.getCount() && pageIndex != actionBarSpinner.getSelectedItemPosition()) {
				actionBarSpinner.setSelection(pageIndex);
			}
		}

	}

	@Override
	public void executeWithOptions(DossierFragment documentView, Map<String, Object>... data) {
		boolean linkDrill = false;
		// Only the first map is read. When it is given it must hold a Boolean under "link_drill",
		// because that value is unboxed.
		if (data != null && data.length > 0 && data[0] != null) {
			manipulationType = (String) data[0].get("manipulation_type");
			trackItemName = (String) data[0].get("track_item_name");
			linkDrill = (Boolean) data[0].get("link_drill");
		}
		executeDocument(documentView, linkDrill, false, null);
	}

	private void dispatchExecution(boolean shouldExecute, DossierFragment documentView, boolean linkDrill, boolean isRefresh, String control) {
		// Only uncached data with shouldExecute set goes to the background path; cached data
		// always goes straight to executeDocument.
		if (shouldExecute && !documentView.getDataSource().isCached()) {
			runInBackground(documentView, linkDrill, isRefresh, control);
		} else {
			executeDocument(documentView, linkDrill, isRefresh, control);
		}
	}

	public void executeDocument(final DossierFragment documentView, boolean linkDrill, boolean isRefresh, String control) {
		documentView.hasBackTarget();
		startDocumentExecution(documentView, linkDrill, isRefresh, control, null, 0, false, false);
	}

	/**
	 * Host input is disabled and any banner dismissed before the request work is handed to
	 * TaskExecutor. The server response is handled on the UI thread.
	 */
	public void startDocumentExecution(final DossierFragment documentView, final boolean linkDrill, final boolean isRefresh, final String control, final String messageID, final int status, final boolean reset, final boolean accountChange) {
		MstrLog.d(String.format("[Document execution] starts, document name: \"%s\"", documentView.getTitleValue()));
		PerfTimer.setTimerInfo(LogFeatureNames.rsdExecutionName, String.format("document name: \"%s\"", documentView.getTitleValue()));
		PerfTimer.startTimer(LogFeatureNames.rsdExecutionName, "Server Execution Request");

		BannerUtils.dismissBanner((ViewGroup) findViewById(android.R.id.content), (BannerUtils.DismissCallback) null);

		setRenderProgress(100);
		setLoadingVisibility(View.INVISIBLE, false);

		Commander.setHostEnabled(this, false);
		Commander.disableFor(this, Commander.DisableType.EnumDisableTypeExecuteDocument);
		documentView.setLoading(false);

		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Project project = null;

				try {
					String documentID = documentView.getObjectId();
					DossierLink docSet = documentView.getFilterSet();
					// The project is looked up from the filter set options first, falling back to
					// getDocumentManager when there is no filter set or no match.
					if (docSet != null) {
						Map<String, Object> sdkOptions = new HashMap<>();
						docSet.addToMap(sdkOptions);
						project = myApp.getAppConfig().findProjectFor(sdkOptions);
					} 
					if (project == null) {
						project = getDocumentManager();
					}
					currentDocument.setProject(project);

					// A subscription is looked up only for a changed document that has no JSON
					// definition yet, so an existing definition is kept.
					if (DocumentViewerActivity.this.isDocumentChanged(documentID) && documentView.getJsonDefinition() == null) {
						documentView.setSubscription(SubscriptionChecks.findItemByDid(documentID, project));
					}

					String controlStr;
					// With a stack of three fragments, a link drill sends the page id of index 1
					// instead of the current page.
					if (linkDrill && documentStack.size() >= 2) {
						controlStr = documentStack.get(documentStack.size() - 2).getPageId();
					} else {
						controlStr = documentView.getPageId();
					}

					// The viewability pre-check runs only online, during a link drill, with paging
					// enabled.
					if (MstrApplication.getInstance().isNetworkReachable() && linkDrill && Commander.isPagingEnabled()) {
						final DossierItem dossierItem = new DossierItem();
                        final String projectID = project.getProjectId();
                        BaseRequestTask dossierTask = new RetryableTask(projectID, documentID);
                        dossierTask.setServer(LoginManager.getInstance().getServer());

						dossierTask.setListener(new BaseRequestTask.EmptyRequestListener() {
							@Override
							public void onRequestSucceeded(BaseRequestTask requestTask, Object responseObj) {
								if (!requestTask.isCancelled()) {
									JSONObject json;
									try {
										json = JsonUtils.parseJson((String) responseObj);
									} catch (JSONException e) {
										return;
									}
									dossierItem.parseJson(json);
									dossierItem.setObjectID(documentID);
									dossierItem.setProjectID(projectID);
									dossierItem.setTargetID(documentID);

									documentView.setProjectFlag(dossierItem.isProject());

                                    // A dossier that cannot be viewed is either drilled to by its
                                    // app URL, when link drill is allowed, or returned to the
                                    // caller as the activity result with link_drill set.
                                    if (!dossierItem.canBeViewed()) {
                                        if (LinkDrillManager.instance.isLinkDrillAllowed()) {
                                           String appUrl = dossierItem.buildAppUrl(MstrApplication.getInstance().getServerInfo());
                                           final DossierLink link = new DossierLink();
                                           link.setLinkURL(appUrl);
                                           LinkDrillManager.instance.drillToTarget(getDocumentModel(), null, link, DocumentViewerActivity.this, DocumentViewerActivity.this);
                                        } else {
											// The result and view update are posted to the UI
											// thread because they touch the activity.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													final Intent intent = new Intent();
													intent.putExtra("dossierInfo", dossierItem);
													intent.putExtra("link_drill", true);
													setResult(RESULT_OK, intent);
													updateView(false);
												}
											});
										}
									}
								}
							}

							@Override
							public void onRequestFailed(BaseRequestTask requestTask, InfrastructureException e) {
								handleSessionError(e);
							}
						});
						dossierTask.setEnabled(false);
						dossierTask.executeParallel();

						boolean stopExecution = documentID.equals(dossierItem.getDisplayId()) && !dossierItem.canBeViewed();
						// Execution also stops when the session for the current server is no
						// longer valid.
						stopExecution = stopExecution || !LoginManager.getInstance().getSessionRegistry().isSessionValid(LoginManager.getInstance().getServer());
						if (stopExecution) {
							return;
						}
					}

                    final RequestHelper.RequestOptions options = new RequestHelper.RequestOptions();

					options.unit = project;
					options.objectId = documentID;
					options.document = documentView.getDocument();
					options.subscription = documentView.getJsonDefinition();
					options.isReport = documentView.isRestoring();
					options.control = docSet;
					options.isLinkDrill = linkDrill;
					options.isRefresh = accountChange;
					options.useCsp = DocumentViewerActivity.this.isDocumentChanged(documentID);
					options.currentDocument = controlStr;
					options.selectorKeys = control;
					options.messageId = messageID;
					options.status = status;
					options.resetDossier = reset;

					// A reset with a back target does not fall back to the default state.
					if (reset && documentView.hasBackTarget()) {
						options.useDefaultState = false;
					}

					options.usePersonalView = shouldSkipReload(linkDrill, documentView);

					// Set callback to handle response 
					options.callback  = new SubmitTransactions.ResponseListener() {
						@Override
						public void returnResponse(final String jsonString, final boolean isSuccess) {
							runOnUiThread(new Runnable() {
								@Override
								@MSTRLogInclude(tag = MSTRLogFeature.RSDExecution)
								public void run() {
									// Cleared before parsing, so a JSON failure still leaves no
									// request marked as outstanding.
									pendingRequest = null;

									try {
										PerfTimer.endTimer(LogFeatureNames.rsdExecutionName, "Server Execution Request");
										JSONObject json = JsonUtils.parseJson(jsonString);

										// The pending document defaults to "0" and is stored only
										// when FragmentStack accepts it as a page id.
										String defaultPendingDocument = json.optString("pendingDocument", "0");
										if (FragmentStack.isValidPageId(defaultPendingDocument)) {
											documentView.setPendingDocument(defaultPendingDocument);
										}

										if (isSuccess) {
											String id = json.optString("id");
											// An id made only of zeros, such as "0" or "000", is
											// logged as a device-cache load; an empty id does not
											// match because "+" needs one character.
											boolean isCompletePage = id.matches("0+");
											MstrLog.d(String.format(" Document \"%s\" is loaded from device cache: %s", currentDocument.getDisplayTitle(), isCompletePage ? "true" : "false"));
											int status = json.optInt("status");
											hasPartialManipulations = json.optBoolean("partialManipulations", false);

											// A layout mode above -1 marks a container. Side
											// loading happens only when forced by a link drill or
											// refresh and the status passes isReadyStatus. Mode 0
											// is then handled like a normal response, while a
											// positive mode requests prompts.
											boolean isContainer = documentView.getLayoutMode() > -1;
											boolean hasPrompt = documentView.getFilterSet() != null && documentView.getFilterSet().hasPrompts() && documentView.getFilterSet().requiresServerApplication();
											boolean promptSideLoad = !isContainer && isReadyStatus(linkDrill || isRefresh, status) && hasPrompt;
											boolean pgContainerSideLoad = isContainer && isReadyStatus(linkDrill || isRefresh, status);
											if (promptSideLoad || pgContainerSideLoad) {
												if (documentView.getLayoutMode() == 0) {
													handleExecutionStatus(documentView, id, status, true, documentView.getDataSource());
												} else {
													documentView.setDocumentId(id);
													boolean isContainerChanged = documentView.getLayoutMode() > 0;
													requestPrompts(id, false, !isContainerChanged, documentView.getLayoutMode(), false);
												}
											} else {
												handleExecutionStatus(documentView, id, status, true, documentView.getDataSource());
											}
										} else {
											// On failure the raw response text becomes the
											// exception message, and a link drill asks for the
											// current page to be reloaded.
											InfrastructureException e = new InfrastructureException(jsonString);
											showServerError(e, true, options.isLinkDrill);
										}
									} catch (JSONException e) {
										showMessage(getString(StringResourceIds.JSON_ERROR), true);
										MstrLog.ignoreThrowable(e);
									}
								}
							});
						}

						@Override
						public void reportProgress(int progress) {
						}
					};

					// Execute document request
					pendingRequest = RequestHelper.executeDocument(options);
				} catch (InfrastructureException e) {
					showMessage(e.getMessage(), false);
				}
			}
		});
	}

	/**
	 * True only with paging on, outside a link drill, not offline, and with no back target.
	 */
	private boolean shouldSkipReload(boolean linkDrill, DossierFragment documentView) {
		boolean pagingEnabled = Commander.isPagingEnabled();

		if (pagingEnabled && !linkDrill && !myApp.getAppConfig().getDeviceSettings().isOfflineMode()) {
			if (!documentView.hasBackTarget()) {
				return true;
			}
			documentView.hasBackTarget();
		}
		return false;
	}

	public void reloadDocument(final DossierFragment currDocument, boolean isReset) {
		setRenderProgress(100);
		setLoadingVisibility(View.INVISIBLE, false);

		Commander.setHostEnabled(this, false);
		Commander.disableFor(this, Commander.DisableType.EnumDisableTypeExecuteDocument);

		// Any outstanding load request is cancelled before a new instance is created.
		cancelLoadRequest();

		if (!isReset) {
			hasReset = true;
		}
		InstanceCreator.getInstance().createInstance(getDocumentManager().getProjectId(), getCurrentPageKey(), new ResetCallback(this, currDocument), isReset);
	}

	/**
	 * Always false when not forced, whatever the code.
	 */
	private boolean isReadyStatus(boolean isForced, int code) {
		int status = RequestHelper.mapCodeToType(code);
		return isForced && status == 1;
	}

	/**
	 * Returns true only when the session is invalid and either message is "session is null"; the
	 * viewer is then closed through messageHandler. A null error or a valid session returns false
	 * so the caller shows its own dialog.
	 */
	private boolean handleSessionError(final InfrastructureException error) {
		if (error == null) {
			return false;
		}
		boolean validSession = LoginManager.getInstance().getSessionRegistry().isSessionValid(LoginManager.getInstance().getServer());
		if (validSession) {
			return false;
		}
		if (("session is null".equals(error.errorMessage) || "session is null".equals(error.messageForEndUser))) {
			messageHandler.post(new Runnable() {
				@Override
				public void run() {
					onCloseButtonClicked(null);
				}
			});
			return true;
		}
		return false;
	}

	private void showServerError(final InfrastructureException error, final boolean isServerError, final boolean reload) {
		if (error == null) {
			return;
		}
		messageHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checks to see whether I need to show session error popup first
				if (!handleSessionError(error)) {
					// Status 502 and 503 and connection failures show the raw error message with
					// the HTTP code. Other errors are shown only when an end-user message exists,
					// using the extracted server code; otherwise nothing is shown.
					if (error.statusCode >= 502 && error.statusCode <= 503 || InfrastructureException.hasConnectException(error.errorMessage)) {
						showErrorDialog(error.errorMessage, error.statusCode, isServerError, reload);
					} else if (!TextUtils.isEmpty(error.messageForEndUser)) {
						showErrorDialog(error.messageForEndUser, InfrastructureException.extractServerCode(error), isServerError, reload);
					}
				}
			}
		});
	}

	public void showMessage(String message, boolean isServerError) {
		// Plain messages carry code 0 and never reload.
		showErrorDialog(message, 0, isServerError, false);
	}

	@Override
	public void showErrorDialog(final String message, final int code, final boolean isServerError, final boolean reload) {
		PerformanceMonitor.getInstance().stop();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Nothing is shown once the activity is finishing. The load, error and closing
				// flags are reset before any message appears.
				if (!isFinishing()) {
					if (reload) {
						reloadCurrentPage();
					}

					isDataLoaded = false;
					isErrorShowing = false;
					isClosing = false;

					Commander.clearDocumentHost(DocumentViewerActivity.this);

					if (!isServerError) {
						// A toast is shown only for a non-blank message.
						if (message != null && message.trim().length() > 0) {
							ToastUtils.MstrToast.makeText(DocumentViewerActivity.this, message, 0).show();
						}
					} else {

						String errorMsg = message;
						// One pair of enclosing parentheses is stripped, so "(Timeout)" becomes
						// "Timeout".
						if (errorMsg.startsWith("(") && errorMsg.endsWith(")")) {
							errorMsg = errorMsg.substring(1, errorMsg.length() - 1);
						}

						ErrorServer.Builder builder = ErrorServer.newBuilder();
						builder.setErrorCode(code);
						builder.setErrorMessage(errorMsg);
						// The error is recoverable only while the fragment still has content.
						builder.setRecoverable(!isFragmentEmpty());
						ErrorServer error = builder.build();
						handleError(error);
					}
				}
			}
		});
	}

}
