/*
 * Drives one document widget that is drawn either by a native WidgetView or by a WebView host, and
 * keeps its model, bounds and page data in step with that view. Loading crosses threads:
 * loadPages, onActivityChanged and handleEvent block on a ReentrantLock guarding ready, loaded and
 * cancelled flags that the signal methods set, while onChanged sets released and wakes every
 * waiter. For other styles, loadPages requests rows through loadPageRange, parseLayoutResponse
 * turns each response into XtabNode models, and initLayout builds the GridModel and
 * CellActionHandler that the dispatch methods forward to. initialize must run first, because it
 * creates the lock and its conditions.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.document.CssStyles;
import com.ralrerix.android.document.XtabNode;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.JsonWidget;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.Clearable;
import com.ralrerix.android.ui.view.multimedia.CellActionHandler;
import com.ralrerix.android.ui.view.multimedia.GridModel;
import com.ralrerix.android.ui.view.multimedia.JsonConfig;
import com.ralrerix.android.ui.view.multimedia.WidgetView;
import com.ralrerix.android.ui.view.webbridge.WidgetViewerHost;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.NetworkChangeReceiver;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for widgets shown in a native view or in a WebView
 *
 */
public class WidgetController extends ViewerCallback.EmptyViewerCallback implements NetworkChangeReceiver.NetworkConnectivityListener,
		DocumentViewerActivity.ActivityLifecycleListener {

	protected Context context;
	
	protected BaseNode model;

	protected Commander commander;
	
	protected VisualizationController documentController;

	/**
	 * Written into the model JSON as "isFullScreenWidget" by buildModelJson.
	 */
	protected boolean fullScreen = false;
	
	/**
	 * Visualization style name taken from the model in initialize; it is also inserted into the
	 * plugin-missing message.
	 */
	protected String styleKey;

	protected WidgetView widgetView;

	protected WidgetViewerHost webView;

	/**
	 * Styles drawn in the WebView: loadPages, hideTooltip, handleEvent and onActivityChanged test
	 * membership here, and reportStyle maps the same five names to tracking labels.
	 */
	protected String[] supportedStyles = {
			"AndroidImageMapStyle",
			"MicroChartsVisualizationStyle",
			"InteractiveGridAjaxVisualizationStyle",
			"HeatMapVisualizationStyle",
			"TimeSeriesAjaxVisualizationStyle"};

	/**
	 * When true, loadPages fetches only currentStart..currentEnd and loadPageRange matches against
	 * the model's row window; when false, rows are fetched from row 1 up to the incremental fetch
	 * row count.
	 */
	protected boolean paginated;

	/**
	 * True when all rows fit one page, which is then parsed straight into the model; false when
	 * pages are gathered in pageModels.
	 */
	protected boolean firstPage;
	/**
	 * Number of pages after the first, computed in loadPages; -1 until then.
	 */
	protected int pageCount = -1;
	/**
	 * Last range fetched successfully while paginated, recorded in the response callback.
	 */
	protected int currentStart;
	protected int currentEnd;
	/**
	 * Pages parsed into pageModels so far; the next request starts at pageSize * pagesLoaded + 1.
	 */
	protected int pagesLoaded = 0;
	/**
	 * Rows requested per incremental fetch.
	 */
	protected int pageSize = 2000;
	/**
	 * Set by loadPages and cleared by initLayout or any failed fetch or parse, which can run on
	 * the response thread while loadPages polls it, hence volatile.
	 */
	protected volatile boolean loadingPages = false;
	protected int currentPage = 0;
	protected boolean offline = false;

	/**
	 * Created lazily on the first extra page and handed to GridModel when firstPage is false.
	 */
	protected ArrayList<ReportState> pageModels;

	/**
	 * Built in initLayout and nulled by handleEvent before a reload, so the dispatch methods only
	 * work between those points.
	 */
	protected GridModel pager;

	protected CellActionHandler layoutController;

	protected JsonConfig layoutInfo;
	/**
	 * True when the last bounds update changed width or height; resizeWebView acts only then.
	 */
	protected boolean sizeChanged;
	protected boolean preloadEnabled;
	/**
	 * View rect scaled to dp; null until createWebView, and updateBounds does nothing while it is
	 * null.
	 */
	protected RectF bounds;
	
	/**
	 * Cached cell-limit message, so repeated show calls add it to the WebView only once.
	 */
	protected TextView cellLimitView;

	/**
	 * Guards ready, loaded, cancelled, released and resumed, and owns the three conditions.
	 */
	protected ReentrantLock lock;
	protected Condition readyCondition;
	protected Condition loadedCondition;
	protected Condition cancelledCondition;
	boolean ready = false;
	boolean loaded = false;
	boolean cancelled = false;
	/**
	 * Set once by onChanged; both await loops stop waiting when it is true.
	 */
	private boolean released = false;
	/**
	 * Set by resume and cleared by signalCancelled; onActivityChanged skips resetWidget while it
	 * is set.
	 */
	private boolean resumed;
	/**
	 * Taken from the event map in handleEvent and dispatched at most once, then nulled.
	 */
	protected ViewController.CommanderListener handleEventCallback;

	public WidgetController(VisualizationController controller) {
		super();

        initialize(controller);
	}

	/**
	 * Leaves the lock and model unset, so initialize must be called before any other method.
	 */
	public WidgetController() {}

	/**
	 * True if the cell limit applies and the grid has more than 30000 cells
	 */
	private boolean exceedsCellLimit() {
		// Rows come from getRowCount and the second dimension from getRowHeight, each clamped to
		// at least 1, so an empty model counts as 1. Example: 200 by 200 gives 40000, above 30000,
		// so the limit is exceeded; 100 by 300 gives exactly 30000 and is not.
		boolean result = false;
		boolean limitEnabled = documentController.isStyleUnknown(); 

		if (limitEnabled) {
			int ysize = ((ReportState) model).getRowCount();
			if (ysize < 1) {
				ysize = 1;
			}
			int xsize = ((ReportState) model).getRowHeight();
			if (xsize < 1) {
				xsize = 1;
			}
			if (xsize * ysize > 30000) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Show a message over the WebView that the widget plugin is missing
	 */
	private void showPluginMissingError() {
		// The text is measured with UNSPECIFIED specs to get its natural size, and the margins
		// then centre it in the widget bounds. Example: bounds 800 by 600 and text 400 by 100 give
		// leftMargin 200 and topMargin 250. It needs bounds set and the host to be a WebView.
		TextView tv = new TextView(getCommander().getActivity());

		String rawString =  getCommander().getActivity().getResources().getString(StringResourceIds.ERROR_CUSTOM_WIDGET_PLUGIN_MISSING_ANDROID);
		String message = String.format(rawString, styleKey);
		tv.setText(message);
		tv.setTextSize(24);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.BLACK);
		tv.setBackgroundColor(Color.WHITE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		int w = android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED);
		int h = android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED);
		tv.setLayoutParams(params);
		tv.measure(w, h);

		int width = tv.getMeasuredWidth();
		int height = tv.getMeasuredHeight();

		params.leftMargin = (int) bounds.width() / 2 - width / 2;
		params.topMargin = (int) bounds.height() / 2 - height / 2;
		((WebView) webView).addView(tv, params);
	}

	/**
	 * Part of the grid view lifecycle. Clear the loaded state 
	 */
	public void clearLoaded() {
		lock.lock();
		loaded = false;
		lock.unlock();
	}

	/**
	 * Set the ready state on the WebView
	 */
	public void signalReady() {
		lock.lock();
		// Waiters in awaitReady, from loadPages or onActivityChanged, recheck this flag in their
		// loop.
		ready = true;
		// signalAll() wakes every waiting thread.
		readyCondition.signalAll();
		lock.unlock();
	}

	/**
	 * Part of the grid view lifecycle. Clear the ready state
	 */
	public void clearReady() {
		lock.lock();
		ready = false;
		lock.unlock();
	}

	/**
	 * Part of the grid view lifecycle. Set the cancelled state 
	 */
	public void signalCancelled() {
		lock.lock();
		// The callback is dispatched after the lock is released, then cleared so that one
		// handleEvent yields at most one dispatch.
		cancelled = true;
		resumed = false;
		cancelledCondition.signal();
		lock.unlock();
		if (this.handleEventCallback != null) {
			this.handleEventCallback.dispatchAll(this.documentController);
			this.handleEventCallback = null;
		}
	}

	/**
	 * Part of the grid view lifecycle. Clear the cancelled state and mark the view as resumed
	 */
	public void resume() {
		lock.lock();
		cancelled = false;
		// Keeps onActivityChanged from resetting the widget until the next cancel.
		resumed = true;
		lock.unlock();
	}

	/**
	 * Part of the grid view lifecycle. Show the view again if it was already loaded
	 */
	public void refreshView() {
		// The WebView is redrawn only once content is loaded and the controller is neither
		// released nor waiting on a reconnect; when the cell limit is exceeded the message covers
		// the widget, otherwise the message is removed and the widget reset.
		if (widgetView != null) {
			widgetView.onAttach();
		}
		if (webView != null && !MstrApplication.getInstance().isPendingReconnect() && !released && loaded) {
			if (documentController.isCustomStyleSupported()) {
				showPluginMissingError();
			} else {
				if (exceedsCellLimit()) {
					showTooManyCellsMessage(true);
				} else {
					showTooManyCellsMessage(false);
					webView.resetWidget();
				}
			}
		}
	}

	/**
	 * Part of the grid view lifecycle. Returns true if the webView was resized
	 */
	public boolean resizeWebView() {
		// Uses the sizeChanged flag left by updateBounds or onSizeChanged; float bounds are
		// rounded to whole pixels for the layout params.
		if (sizeChanged) {
			ViewGroup.LayoutParams lp = ((WebView)webView).getLayoutParams();
			lp.height = Math.round(bounds.height());
			lp.width = Math.round(bounds.width());
			((WebView)webView).setLayoutParams(lp);
			return true;
		}
		return false;
	}

	/**
	 * Block the calling thread until the view is loaded
	 */
	public void awaitLoaded() {
		lock.lock();
		try {
			// The loop guards against spurious wakeups; released ends the wait so teardown cannot
			// leave a loader blocked. An interrupt also ends the wait, and the method returns
			// normally.
			while (!loaded && !released) {
				loadedCondition.await();
			}
		} catch (InterruptedException e) {
			MstrLog.ignoreThrowable(e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Block the calling thread until the WebView is ready
	 */
	public void awaitReady() {
		lock.lock();
		try {
			// Same pattern as awaitLoaded: returns on ready, on release, or on interrupt.
			while (!ready && !released) {
				readyCondition.await();
			}
		} catch (InterruptedException e) {
			MstrLog.ignoreThrowable(e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onChanged() {
		// Teardown. The callback is nulled before signalCancelled so it is not dispatched, and
		// released is set before the signals so every woken waiter exits its loop.
		if (commander.getToolbarHost() != null) {
			commander.getToolbarHost().removeActivityListener(this);
		}

		handleEventCallback = null;

		lock.lock();
		released = true;
		lock.unlock();

		signalReady();
		signalLoaded();
		signalCancelled();

		if (webView != null) {
			// WebView methods must run on the UI thread, so the clearing and blank page load are
			// posted there.
			UiThread.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((WebView)webView).clearCache(true);
					((WebView)webView).clearHistory();
					((WebView)webView).clearFormData();
					((WebView)webView).loadUrl("about:blank");
				}
			});

		}
	}

	/**
	 * Part of the grid view lifecycle.  Get the bounds from the underlying node and update
	 */
	public void updateBounds() {	

		if ((widgetView == null) && (webView == null)) {
			return;
		}

		// bounds is null until createWebView has run.
		if (this.bounds == null) {
			return;
		}

		RectF tBounds = StyleUtils.rectToDpScaled(new RectF(documentController.getViewRect()), getController());
		float newWidth = tBounds.right - tBounds.left;
		float newHeight = tBounds.bottom - tBounds.top;
		float oldWidth = this.bounds.right - this.bounds.left;
		float oldHeight = this.bounds.bottom - this.bounds.top;
		// Only size is compared: a rect that moves but keeps its width and height leaves
		// sizeChanged false, so the WebView is not resized.
		if (newWidth != oldWidth || newHeight != oldHeight) {
			sizeChanged = true;
		} else {
			sizeChanged = false;
		}
		this.bounds = tBounds;
		applySizeChange();
	}

	/**
	 * Part of the grid view lifecycle. Initialize a new WebView as part of a new session
	 * @return the Clearable
	 */
	public Clearable createWebView() {
		// Bounds are set before the view is created so later updateBounds calls have a size to
		// compare against; the old cell-limit view is dropped because the new WebView does not
		// hold it.
		this.bounds = StyleUtils.rectToDpScaled(new RectF(documentController.getViewRect()), getController());
		this.webView = null;
		this.cellLimitView = null;
		MstrApplication app = MstrApplication.getInstance();
		this.webView = app.getWebViewManager().createPageView(getCommander().getActivity().getApplicationContext(), this);
		// No refresh while a reconnect is pending or after release; refreshView applies the same
		// guard.
		if (!app.isPendingReconnect() && !released) {
			this.webView.refreshWidget();
		}
		return (Clearable) this.webView;
	}

	/**
	 * Part of the grid view lifecycle. Update the layout after orientation change
	 */
	public void reloadLayout() {
		this.layoutController.showFirstInfoWindow();
	}

	public RectF getBounds() {
		return bounds;
	}

	public Commander getCommander() {
		return commander;
	}

	public Context getContext() {
		return context;
	}

	public boolean isOffline() {
		return offline;
	}

	public BaseNode getModel() {
		return model;
	}

	public VisualizationController getController() {
		return documentController;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public String getStyleName() {
		return documentController.getStyleString(styleKey);
	}

	@Override
	public void onNetworkConnectivityChanged(boolean isReachable) {
		// offline is the inverse of reachability; the native view is highlighted only while the
		// network is reachable.
		this.offline = isReachable ? false : true;
		if (this.widgetView != null) {
			this.widgetView.setHighlighted(isReachable);
		}
	}

	public String getStyleKey() {
		return styleKey;
	}

	public String buildModelJson() throws JSONException {
		// Builds the widget definition, then splices the model in as raw text rather than as a
		// JSON value.
		JSONObject def = new JSONObject();
		JSONObject ctrl = null;
		JSONObject view = null;
		Object model = null;

		DocumentSettings ds = this.model.getDocumentSettings();
		// Looks up the CSS style for this widget's key in the current layout's section.
		CssStyles cs = ds.getData().findSection(ds.getCurrentLayoutKey()).getStyle(this.model.getKey());

		if (cs != null) {
			def.put("layoutStyles", cs.getCssName());
		}

		def.put("isReport", getModel().getDocumentSettings().isReport());
		def.put("isFullScreenWidget", this.isFullScreen());

		JSONObject defn = ((JsonWidget) getModel().getBounds()).toJson();
		def.put("defn", defn);

		def.put("docDef", getModel().getDocumentSettings().getDefJson());

		model = new Object();
		view = new JSONObject();
		view.put("model", model);
		ctrl = new JSONObject();
		ctrl.put("view", view);

		def.put("controller", ctrl);

		String jsonStr = def.toString();
		// The closing brace of the serialized object is cut off, the model is appended as a
		// further "model" member and the brace is restored. Example: {"a":1} becomes
		// {"a":1,"model":<title text>}. The title text must itself be valid JSON for the result to
		// parse.
		StringBuilder buffer = new StringBuilder(jsonStr.substring(0, jsonStr.length() - 1));
		buffer.append(",").append("\"model\":");
		String modelJson = ((ReportState) getModel()).getTitle();
		
		// When isStyleUnknown is true, the model text is reparsed by normalizeRvValues before it
		// is spliced in.
		buffer.append(getController().isStyleUnknown() ? normalizeRvValues(modelJson) : modelJson).append("}");
		return buffer.toString();
	}

	public void initLayout() {
		// A single page builds the GridModel from the model itself; several pages build it from
		// the collected pageModels.
		this.layoutInfo = new JsonConfig(((ReportState) this.model).getVisProps());
		if (firstPage) {
			pager = new GridModel(((ReportState) this.model), true, pageSize);
		} else {
			pager = new GridModel(this.pageModels, false, pageSize);
		}
		layoutController = new CellActionHandler(this.commander, pager, model, this);
		// The hook runs before loadingPages is cleared, so loadPages is still waiting while it
		// executes.
		onPagesLoaded();
		loadingPages = false;
	}

	/**
	 * Called after the bounds change to resize the View or WebView
	 */
	public void applySizeChange() {
		if (this.widgetView != null) {
			this.widgetView.onRefresh();
		}
		if (webView != null) {
			resizeWebView();
		}
	}

	/**
	 * Called at the end of the layout lifecycle
	 */
	public void finishLayout() {
		if(this.widgetView != null) {
			this.widgetView.onDetach();
		}
	}

	public boolean isFullScreen() {
		return this.fullScreen;
	}

	/**
	 * Blocks the calling thread, so it runs off the UI thread: handleEvent calls it from an
	 * AsyncTask. When isCustomStyleSupported is true (the case refreshView reports as a missing
	 * plugin) or the cell limit is exceeded, it only signals loaded so waiters continue.
	 */
	public void loadPages() {
		if(this.documentController.isCustomStyleSupported()) {
			signalLoaded();
			return;
		} else if (exceedsCellLimit()) {
			signalLoaded();
			return;
		} else if ((Arrays.asList(supportedStyles).contains(((ReportState) model).getVisualizationStyle()) || this.documentController.isStyleUnknown())
				&& this.webView != null) {
			if (!MstrApplication.getInstance().isPendingReconnect() && !released) {
				awaitReady();
				this.webView.closeWidget();
				awaitLoaded();
			}
		} else {
			this.loadingPages = true;
			// Example: an incremental fetch row count of 4500 gives (4499) / 2000 = 2 extra pages,
			// so firstPage is false; a count of 2000 gives 1999 / 2000 = 0, so firstPage is true.
			this.pageCount = (((XtabNode) this.model).getIncrementalFetchRowCount() - 1) / this.pageSize;
			if (pageCount > 0) {
				this.firstPage = false;
			} else {
				this.firstPage = true;
			}
			if (paginated) {
				loadPageRange(currentStart, currentEnd);
			} else {
				loadPageRange(1, ((XtabNode) this.model).getIncrementalFetchRowCount());
			}

			// wait until the page responses have been parsed
			while (this.loadingPages) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					break;
				}
			}
		}
	}

	public void hideTooltip() {
		if (Arrays.asList(supportedStyles).contains( ((ReportState) this.model).getVisualizationStyle())) {
			if (this.webView != null ) {
				((WebView)this.webView).loadUrl("javascript: hideChartTooltip();");
			}
		}
	}

	/**
	 * Resize the View or WebView if needed after the parent bounds change
	 */
	public void onSizeChanged() {
		if (this.widgetView != null) {
			if (this.model == null) {
				return;
			}
			prepareLayout();
			if (this.documentController.getViewRect() != null) {
				RectF tBounds = StyleUtils.rectToDpScaled(new RectF(this.documentController.getViewRect()), getController());
				float newWidth = tBounds.right - tBounds.left;
				float newHeight = tBounds.bottom - tBounds.top;
				float oldWidth = this.bounds.right - this.bounds.left;
				float oldHeight = this.bounds.bottom - this.bounds.top;
				if (newWidth != oldWidth || newHeight != oldHeight) {
					sizeChanged = true;
				} else {
					sizeChanged = false;
				}
				this.bounds = tBounds;
				this.applySizeChange();
			}
		}
	}

	/**
	 * Set the loaded state by WebView
	 */
	public void signalLoaded() {
		lock.lock();
		loaded = true;
		loadedCondition.signalAll();
		lock.unlock();
	}

	/**
	 * Load the given range, requesting it from the server unless the model already holds it
	 * @param start
	 * @param end
	 */
	public void loadPageRange(final int start, final int end) {
		// When the requested range already matches the rows held by the model, the layout is built
		// at once with no request: paginated, start equals rowBegin and end equals rowBegin plus
		// rowsPerPage; otherwise end equals the row count.
		if ((this.paginated && start == ((XtabNode) this.model).getRowBegin() && end == ((XtabNode) this.model).getRowBegin() + ((XtabNode) this.model).getRowsPerPage()) 
				|| (!this.paginated && end == ((XtabNode) this.model).getRowCount())) {
			initLayout();
		} else {
			try {
				// Only start and pageSize are sent; end is used only to record the paginated range
				// on success.
				RequestHelper.fetchIncrementalXtab(model.getDocumentSettings().getMessageID(), (JsonWidget) model.getBounds(), 
						model.getWid(), start, pageSize, documentController, new SubmitTransactions.ResponseListener() {
							@Override
							public void returnResponse(
									String responseBuffer, boolean success) {
								if (success) {
									if (paginated) {
										currentStart = start;
										currentEnd = end;
									}
									parseLayoutResponse(responseBuffer, false);
								} else {
									// Clearing the flag on failure releases the polling loop in
									// loadPages without building a layout.
									loadingPages = false;
								}
							}

							@Override
							public void reportProgress(int numBytes) {

							}
						});
			} catch (Exception e) {
				loadingPages = false;
			}
		}
	}

	/**
	 * Accessors for the CellActionHandler to dispatch actions from the view
	 */
	public boolean dispatchClick(GridModel.AxisType axis, int index, int innodeIndex) {
		// layoutController exists only after initLayout, and handleEvent nulls it while pages
		// reload.
		return this.layoutController.hasInfoWindow(axis, index, innodeIndex);
	}

	public void initialize(VisualizationController controller) {
		// documentController and commander are set first because every later step reads from them.
		this.documentController = controller;
		this.commander = controller.getCommander();

		this.model = controller.getModel();
		this.styleKey = ((ReportState) this.model).getVisualizationStyle();
		this.context = commander.getActivity();

        if (preloadEnabled) {
            new ControlViewBuilder(model, controller);
        }

		this.paginated = false;
		this.firstPage = true;
		this.offline = !MstrApplication.getInstance().isNetworkReachable();

		// The lock and conditions are created before the activity listener is registered, since
		// onActivityChanged reads the flags and waits on them.
		this.lock = new ReentrantLock();

		this.readyCondition = lock.newCondition();
		this.loadedCondition = lock.newCondition();
		this.cancelledCondition = lock.newCondition();
		if ( commander.getToolbarHost() != null ) {
			commander.getToolbarHost().addActivityListener(this);
		}

		// Report the style type
		reportStyle( ((ReportState) this.model).getVisualizationStyle() );
	}
	
	public boolean dispatchTouch(GridModel.AxisType axis, int index, int innodeIndex) {
		return this.layoutController.hasDrillDown(axis, index, innodeIndex);
	}
	
	/**
	 * Action dispatching methods for the CellActionHandler to act on the panel
	 */
	public void dispatchLayoutEvent(GridModel.AxisType axis, int index, int columnCount, View view, Rect rect, boolean supressInfo, boolean isDone) {
		this.layoutController.showInfoWindow(axis, index, columnCount, view, rect, supressInfo, isDone);
	}
	
	public void dispatchSelection(GridModel.AxisType axis, Integer[] selections, int scrollTo) {
		this.layoutController.selectItems(axis, selections, scrollTo);
	}
	
	public void dispatchToggle(GridModel.AxisType axis, int index, boolean visible) {
		this.layoutController.selectAllItem(axis, index, visible);
	}
	
	public void dispatchInfoWindow(GridModel.AxisType axis, int index, InfoWindowViewerController.PopupEventListener listener) {
		this.layoutController.addListener(axis, index, listener);
	}
	
	public void dispatchInfo(InfoWindowViewerController.PopupEventListener listener) {
		this.layoutController.removeListener(listener);
	}

	public void prepareLayout() {

	}

	public void onPagesLoaded() {

	}

	public void onSectionsReady() {

	}

	/**
	 * Report style type
	 * @param viewStyle: Construct style to report the type
	 */
	private void reportStyle( String viewStyle ) {
		if (commander != null) {
			// Any style not listed is tracked as "none".
			String style = "none";
			if (viewStyle.equals("AndroidImageMapStyle")) {
				style = "Image Layout";
			} else if (viewStyle.equals("MicroChartsVisualizationStyle")) {
				style = "Microchart";
			} else if (viewStyle.equals("InteractiveGridAjaxVisualizationStyle")) {
				style = "Interactive Grid";
			} else if (viewStyle.equals("HeatMapVisualizationStyle")) {
				style = "Heatmap";
			} else if (viewStyle.equals("TimeSeriesAjaxVisualizationStyle")) {
				style = "Time Series";
			}
			// An event is tracked only when commander.hasExactMatch finds no match for this
			// document key, widget key and label.
			if (!commander.hasExactMatch(model.getDocumentSettings().getKey(), model.getKey(), "Widget", null, style)) {
				Commander.trackEvent(model.getDocumentSettings().getKey(), model.getKey(), "Widget", null, style, 1, false);
			}
		}
	}

	@Override
	public void onActivityAttached(Activity activity) {
		
	}

	@Override
	public void onActivityDetached(Activity activity) {
		
	}

	@Override
	public void onActivityChanged(final Activity activity) {
		// Runs only for an expanded widget; the waits go to TaskExecutor so the calling thread is
		// not blocked.
		if (!this.documentController.isExpanded()) {
            return;
        }
		
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (Arrays.asList(supportedStyles).contains( ((ReportState) WidgetController.this.model).getVisualizationStyle()) && webView != null) {
					// Each step runs only if the WebView has not yet reached that state: refresh
					// and wait for ready, close and wait for loaded, then reset unless cancelled
					// or resumed. The flags are read here without the lock.
					if (!ready) {
						webView.refreshWidget();
						awaitReady();
					}
					if (!loaded) {
						webView.closeWidget();
						awaitLoaded();
					}
					if (!cancelled && !resumed) {
						webView.resetWidget();
					}
				}
			}
		});
	}
	
	/**
	 * Re-inserts every numeric "rv" value of the "gvs" items as a double
	 * @param jsonBuffer - The document JSON, perhaps a section
	 * @return the updated JSON string
	 */
	private String normalizeRvValues(String jsonBuffer) throws JSONException {
		JSONObject data = JsonUtils.parseJson(jsonBuffer);
		if (data.has("gvs")) {
			JSONObject gvs = data.optJSONObject("gvs");
			if (gvs.has("items")) {
				JSONArray rsArr = gvs.optJSONArray("items");
				for (int i = 0; i < rsArr.length(); i++) {
					JSONObject rs = rsArr.getJSONObject(i);
					if (rs.has("items")) {
						JSONArray items = rs.optJSONArray("items");
						for (int j = 0; j < items.length(); j++) {
							JSONObject item = items.getJSONObject(j);
							// optDouble yields NaN when rv is missing or not numeric, and those
							// items are left untouched; otherwise the value is stored again as a
							// double. Example: "rv":"3.5" becomes "rv":3.5.
							double rv = item.optDouble("rv");
							if(!Double.isNaN(rv)){
								item.remove("rv");
								item.put("rv", rv);
							}
						}
					}
				}
			}
		}
		return data.toString();
	}

	private void showTooManyCellsMessage(boolean visible) {
		// The view is created and centred once, using the same arithmetic as
		// showPluginMissingError; hiding removes it and clears the cache so the next show builds
		// it again.
		if (visible) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			if (this.cellLimitView == null) {
				cellLimitView = new TextView(getCommander().getActivity());

				String rawString =  getCommander().getActivity().getResources().getString(StringResourceIds.ERROR_TOO_MANY_CELLS_IN_DOCUMENT);
				// The message is formatted with 30000, the same limit exceedsCellLimit applies.
				String message = String.format(rawString, 30000);
				cellLimitView.setText(message);
				cellLimitView.setTextSize(24);
				cellLimitView.setGravity(Gravity.CENTER);
				cellLimitView.setTextColor(Color.BLACK);
				cellLimitView.setBackgroundColor(Color.WHITE);

				int w = android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED);
				int h = android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED);
				cellLimitView.setLayoutParams(params);
				cellLimitView.measure(w, h);
				
				int width = cellLimitView.getMeasuredWidth();
				int height = cellLimitView.getMeasuredHeight();
				
				params.leftMargin = (int) bounds.width() / 2 - width / 2;
				params.topMargin = (int) bounds.height() / 2 - height / 2;
				((WebView) webView).addView(cellLimitView, params);
			}
		} else {
			if (cellLimitView != null) {
				((WebView) webView).removeView(cellLimitView);
				this.cellLimitView = null; 
			}
		}
	}
	
	public void setFullScreen(boolean isFullScreen) {
		this.fullScreen = isFullScreen;
	}
	
	/**
	 * Parser for layout information
	 * @param response
	 * @param isRefresh
	 */
	private void parseLayoutResponse(String response, boolean isRefresh) {
		try {
			// Walks data.layouts to the first layout with "sections"; if none has them, the last
			// layout is used. It then descends through the first nested section to
			// subsections[0].objects[0], and into panels[0].objects[0] when panels exist.
			JSONObject jsObj = new JSONObject(response);
			JSONObject resultJsonObj = jsObj.optJSONObject("data");
			JSONArray rowsArray = resultJsonObj.optJSONArray("layouts");
			for (int j =0; j < rowsArray.length(); j++) {
				resultJsonObj = rowsArray.getJSONObject(j);
				if (resultJsonObj.has("sections")) {
					break;
				}
			}
			rowsArray = resultJsonObj.optJSONArray("sections");
			JSONObject styleObj = resultJsonObj.optJSONObject("xtabStyles");
			resultJsonObj = rowsArray.getJSONObject(0);
			while (resultJsonObj.has("sections")) {
				resultJsonObj = resultJsonObj.optJSONArray("sections").getJSONObject(0);
			}
			rowsArray = resultJsonObj.optJSONArray("subsections");
			resultJsonObj = rowsArray.getJSONObject(0).optJSONArray("objects").getJSONObject(0);
			if (resultJsonObj.has("panels")) {
				resultJsonObj = resultJsonObj.optJSONArray("panels").getJSONObject(0).optJSONArray("objects").getJSONObject(0);
			}
			// A single page is parsed into the model with its styles; a refresh then calls
			// onSectionsReady instead of rebuilding the layout.
			if (firstPage) {
				((XtabNode) this.model).parseJson(resultJsonObj);
				((XtabNode) this.model).loadStyles(styleObj);
				if (isRefresh) {
					onSectionsReady();
				} else {
					initLayout();
				}
			} else {
				XtabNode subnode = new XtabNode();
				subnode.parseJson(resultJsonObj);
				if (pageModels == null) {
					pageModels = new ArrayList<ReportState>();
				}
				pageModels.add(subnode);
				pagesLoaded++;
				// Example with pageCount 2: the first fetch starts at row 1; after it pagesLoaded
				// is 1 and row 2001 is requested; after the second, row 4001; after the third,
				// pagesLoaded is 3, above pageCount, and initLayout runs.
				if (pagesLoaded <= pageCount) {
					loadPageRange(pageSize * pagesLoaded + 1, subnode.getIncrementalFetchRowCount());
				} else {
					initLayout();
				}
			}
		} catch (Exception e) {
			MstrLog.ignoreThrowable(e);
			// Any parse error clears loadingPages, so loadPages stops waiting and no layout is
			// built.
			loadingPages = false;
		}
	}
	
	/**
	 * Updates the view for an event and notifies the event callback when done
	 * @param animation
	 */
	public void handleEvent( final HashMap<String, Object> animation ) {				
		JSONObject scrollParam = null;
        // The callback is kept in a field so that later code can dispatch it: immediately on the
        // cell-limit path, after the reload on the native path, or from signalCancelled on the
        // WebView path, while onChanged drops it.
        handleEventCallback = (animation != null) ? (ViewController.CommanderListener) animation.get("HANDLE_EVENT_CALLBACK") : null;
		if (Arrays.asList(supportedStyles).contains(((ReportState) this.model).getVisualizationStyle()) || getController().isStyleUnknown()) {
			if (exceedsCellLimit()) {
				showTooManyCellsMessage(true);
				if (handleEventCallback != null) {
					this.handleEventCallback.dispatchAll(this.documentController);
					this.handleEventCallback = null;
				}
			} else {
				showTooManyCellsMessage(false);
				this.webView.clearWidget();
				if (animation != null) {
					scrollParam = (JSONObject) animation.get("JS_CALLBACK_PARAM");
				}
				if (scrollParam != null) {				
					// For a sort toggle, the page is first scrolled to the saved offsets and then
					// told which sort key and order to show.
					if ("toggleSortOrderAndArrow".equals(scrollParam.optString("handler"))) {
						((WebView) webView).loadUrl("javascript: widget.smoothScrollTo(" + scrollParam.optInt("xOffset") + ","
								+ scrollParam.optInt("yOffset") + ");");
						((WebView) webView).loadUrl("javascript: widget.toggleSortOrderAndArrow(" + scrollParam.optInt("sortKeyIdx") + ","
								+ scrollParam.optInt("currSortOrder") + ");");
					}
				}
			}
		} else {
			AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>> task = new AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>>() {

				@Override
				protected HashMap<String, Object> doInBackground(HashMap<String, Object>... params) {
					// Old layout objects are dropped before the blocking reload, so the dispatch
					// methods cannot use stale pages.
					pager = null;
					layoutController = null;
					loadPages();
					return params[0];
				}

				@Override
				protected void onPostExecute(HashMap<String, Object> params) {
					// onPostExecute runs on the UI thread, so the native view is detached and the
					// callback dispatched there.
					finishLayout();
					
					if (handleEventCallback != null) {
						handleEventCallback.dispatchAll(documentController);
						handleEventCallback = null;
					}
				 }
			};
			
			task.execute(animation);
		}
	}
}
