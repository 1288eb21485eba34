/*
 * Drives a map widget: it picks a map layer configuration and, when Google Play services are
 * usable, builds a GMapWidgetViewer; otherwise it builds a placeholder viewer, possibly after
 * prompting to install or update the services. A marker tap records the tap point, turns the
 * marker's row into a group-by key and queues a ChangeGroupByManipulation. That manipulation's
 * finish action builds or reuses an info window popover anchored at the tap. Map updates are
 * registered with MapListenerRegistry only while the widget is shown and has info-window layouts
 * with data labels on. The registered flag tracks this, and info windows are dismissed only while
 * registered.
 */
package com.ralrerix.android.ui.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.filter.model.ItemList;
import com.ralrerix.android.document.model.WidgetNode;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.manipulation.ChangeGroupByManipulation;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.view.ContainerView;
import com.ralrerix.android.ui.view.helper.JsonStringMap;
import com.ralrerix.android.ui.view.helper.MapLayerConfig;
import com.ralrerix.android.ui.view.helper.MapSettings;
import com.ralrerix.android.ui.view.multimedia.GMapWidgetViewer;
import com.ralrerix.android.ui.view.multimedia.GridModel;
import com.ralrerix.android.ui.view.multimedia.MapPlaceholderWidget;
import com.ralrerix.android.ui.view.multimedia.WidgetView;
import com.ralrerix.android.utils.AppRestrictionHelper;
import com.ralrerix.android.utils.IntentUtils;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.ToastUtils;

import java.util.HashMap;

/**
 * Google Map Controller
 *
 */
public class GoogleMapController extends WidgetController {
	private static final String TAG = "o";
	
	private GMapWidgetViewer mapViewer;
	private MapPlaceholderWidget noMapViewer;
	private InfoWindowController2 infoPopover;
	
	/**
	 * Field initializers run after the superclass constructor returns, so model is expected to be
	 * set by then; the parsed properties feed the map configuration built in the constructor.
	 */
	protected JsonStringMap jsonMap = JsonStringMap.fromJson(((WidgetNode) model).getWidgetProperties());
	
	/**
	 * Either a MapSettings or a plain MapLayerConfig, chosen once by the constructor's
	 * isMapSetting flag.
	 */
	protected MapLayerConfig mapConfig;

	private InfoWindowController infoWindowController;

	/**
	 * Set by onMarkerClick before the manipulation is queued; the popover that positionInfoWindow
	 * needs is only created after such a tap, so this is set by then.
	 */
	private Point lastTapPoint;

	/**
	 * Lazily computed by hasUnderlinedItems and hasRowAxis; null means not yet computed, and this
	 * class never clears them afterwards.
	 */
	private Boolean underlineCache;
	private Boolean rowAxisCache;

	/**
	 * True between resumeMapUpdates and pauseMapUpdates, which keeps the controller from
	 * registering with MapListenerRegistry twice; it also gates dismissInfoWindow and
	 * onSizeChanged.
	 */
	private boolean registered = false;
	
	public GoogleMapController(VisualizationController controller, boolean isMapSetting) {
		super(controller);
		infoWindowController = new InfoWindowController(controller);

		getContext().getResources().getConfiguration();

		String url = ((MstrApplication) context.getApplicationContext()).getSessionUrl();
		
		if (isMapSetting) {
			mapConfig = new MapSettings(getContext(), model, jsonMap, StyleUtils.currentLocale(), url);
		} else {
			mapConfig = new MapLayerConfig(getContext(), model, jsonMap, StyleUtils.currentLocale(), url);
		}

		// Must come after mapConfig is assigned, because hasUnderlinedItems reads the data-labels
		// setting from it.
		if (hasUnderlinedItems() && getCommander().getToolbarHost() != null) {
			getCommander().getToolbarHost().addActivityListener(this);
		}
	}
	
	private DocumentSettings getDocumentSettings() {
		return model.getDocumentSettings();
	}

	private DialogInterface.OnClickListener createInstallListener() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// When data loss prevention is on, the store page is not opened and a short
				// feature-not-available toast is shown instead.
				if(!AppRestrictionHelper.isDataLossPreventionEnabled()) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.google.android.gms"));
					IntentUtils.startActivityIfResolvable(context, intent);
				}else {
					ToastUtils.makeText(context, StringResourceIds.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();
				}
			}
		};
		return listener;
	}
	
	private boolean isMapsServiceAvailable() {
		// A return code of 0 means the services are usable. For any other code the dialog appears
		// only when a store app is installed and enabled and the error is user-recoverable; either
		// way the method returns false, and the caller falls back to the placeholder.
		int returnCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (returnCode != 0) {
			if (hasMapsApp(context) && com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(returnCode)) {
				showInstallUpdateDialog();
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Prompt the user to install or update the play services
	 */
	private void showInstallUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getCommander().getActivity());
		builder.setTitle(context.getResources().getString(StringResourceIds.TITLE_GMAP_INSTALL_UPDATE));
		builder.setMessage(context.getResources().getString(StringResourceIds.MSG_GMAP_INSTALL_UPDATE));
		builder.setPositiveButton(context.getResources().getString(StringResourceIds.BUTTON_UPDATE), createInstallListener());
		builder.setCancelable(true);
		builder.create().show();
	}

	@Override
	public void refreshView() {
		// As in WidgetController: nothing to attach before createWebView has made the viewer.
		if (this.getWidgetView() != null) {
			this.getWidgetView().onAttach();
		}
	}
	
	
	public InfoWindowController getInfoWindowController() {
		return infoWindowController;
	}

	public MapLayerConfig getMapLayerConfig() {
		return mapConfig;
	}
	
	public WidgetView getWidgetView() {
		WidgetView viewer = null;
		// If both viewers exist the placeholder wins, because it is checked last.
		if (mapViewer != null) {
			viewer = mapViewer;
		}
		if (noMapViewer != null) {
			viewer = noMapViewer;
		}
		return viewer;
	}
	
	public boolean isTablet() {
		return MstrApplication.getInstance().isTablet();
	}
	
	public synchronized void pauseMapUpdates() {
		// Widgets without info-window layouts never register, so both calls do nothing for them
		// and registered stays false.
		if (hasUnderlinedItems()) {
			if (registered)
				MapListenerRegistry.getInstance().unregister(this);
			registered = false;
		}
	}

	public synchronized void resumeMapUpdates() {
		if (hasUnderlinedItems()) {
			if (!registered)
				MapListenerRegistry.getInstance().register(this);
			registered = true;
		}
	}

	/**
	 * Whether map updates are registered (resumeMapUpdates without a later pause).
	 */
	public synchronized boolean isRegistered() {
		return registered;
	}

	/**
	 * Resumes map updates when shown, pauses them when hidden.
	 */
	public void setShowing(boolean showing) {
		if (showing) {
			resumeMapUpdates();
		} else {
			pauseMapUpdates();
		}
	}

	public boolean isPlainGrid() {
		return !hasUnderlinedItems() && !hasRowAxis();
	}
	
	public boolean hasUnderlinedItems() {
		if (underlineCache == null) {
			boolean isUnderlined = false;
			// Scans every layout rather than stopping at the first info window; the result also
			// requires data labels to be enabled, so an info-window layout with labels off still
			// yields false.
			for (FormattedNode node : getDocumentSettings().getDefinition().getLayouts()) {
				if (node.isInfoWindow()) {
					isUnderlined = true;
				}
			}
			underlineCache = isUnderlined && getMapLayerConfig().isDataLabelsEnabled();
		}
		
		return underlineCache;
	}

	public boolean hasRowAxis() {
		if (rowAxisCache == null) {
			// Pre-set to false, so if dispatchTouch throws, later calls return false instead of
			// retrying.
			rowAxisCache = false;
			// A negative attribute index is clamped, e.g. -1 becomes 0 before the lookup.
			int index = getMapLayerConfig().getAttributeIndex();
			if (index < 0)
				index = 0;

			rowAxisCache = dispatchTouch(GridModel.AxisType.EnumAxisTypeRow, 0, index);
		}
		return rowAxisCache;
	}
	
	@Override
	public void onSizeChanged() {
		if (registered)
			dismissInfoWindow(false);
	}
	
	@Override
	public void loadPages() {
		initLayout();
	}

	public void dismissInfoWindow(boolean animated) {
		// Acts only while registered, so a paused map keeps its popover and viewer state.
		if (hasUnderlinedItems() && registered) {
			if (infoPopover != null)
				infoPopover.dismissWithAnimation(animated);
			if (mapViewer != null)
				mapViewer.reset();
		}
	}

	@Override
	public void onChanged() {
		super.onChanged();

		// Dismisses the popover and resets the viewer first, then drops this controller from the
		// registry.
		dismissInfoWindow(false);

		if (infoWindowController != null) {
			infoWindowController.onChanged();
		}

		MapListenerRegistry.getInstance().unregister(this);
	}
	
	@Override
	public WidgetView createWebView() {
		// Availability is checked on every call, so a later call can return the placeholder even
		// after a map viewer was built; initLayout runs only when the map viewer is first created.
		if(isMapsServiceAvailable()) {
			if (mapViewer == null) {
				Log.i(TAG, "creating new GMapWidgetViewer");
				mapViewer = new GMapWidgetViewer(context, this);
				initLayout();
			}
			return mapViewer;
		} else {
			MstrLog.warn("Google Services apk not found when run google map!");
			if (noMapViewer == null) {
				Log.i(TAG, "creating new NoMapWidgetViewer");
				noMapViewer = new MapPlaceholderWidget(context, this);
			}
			return noMapViewer;
		}
	}

	@Override
	public void handleEvent(HashMap<String, Object> args) {
		ViewController.CommanderListener callback = (args == null) ? null : (ViewController.CommanderListener) args.get("HANDLE_EVENT_CALLBACK");

		// The cached config data is reset on every event, whether or not a callback was supplied.
		if (mapConfig != null )
			mapConfig.resetCache();

		// With a map viewer the callback is handed to it; without one it is dispatched to the
		// controller at once.
		if (mapViewer != null) {
			mapViewer.setCallback(callback);
		} else if (callback != null) {
			callback.dispatchAll(getController());
		}
	}
	
	/**
	 * Show the info window at the last tapped point
	 */
	private void positionInfoWindow(boolean triggerAnimation) {
		if (infoPopover == null)
			return;
		WidgetView widgetView = getWidgetView();
		
		// Anchors the popover to a zero-size rectangle at the tap point, e.g. a tap at (120, 340)
		// gives Rect(120, 340, 120, 340).
		infoPopover.show(widgetView, new Rect(lastTapPoint.x, lastTapPoint.y, lastTapPoint.x, lastTapPoint.y), 15, true, null);
		
		View view = infoPopover.getContentView().findViewWithTag(GMapWidgetViewer.TAG);
		if (view == null)
			return;

		final GMapWidgetViewer tipView = (GMapWidgetViewer) view;
		final View backgroundView = infoPopover.getPopover().getBackgroundContainerView();
		// The background container stays hidden while the tip view is shown, and the posted
		// runnable makes it visible again after 500 ms.
		backgroundView.setVisibility(View.INVISIBLE);

		if (triggerAnimation)
			tipView.animateIn();

		tipView.postDelayed(new Runnable() {

			// show the background view again after 500 ms
			@Override
			public void run() {
				backgroundView.setVisibility(View.VISIBLE);
			}

		}, 500);
	}

	// checks whether a Play Store app is installed and enabled
	private boolean hasMapsApp(Context context) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		// Stops at the first package matching either store name and returns whether that one is
		// enabled; with neither installed the result is false.
		for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
			if (packageInfo.packageName.equals("com.google.market") || packageInfo.packageName.equals("com.android.vending")) {
				app_installed = packageInfo.applicationInfo.enabled;
				break;
			}
		}
		return app_installed;
	}

	/**
	 * Callback from the marker being clicked
	 */
	public void onMarkerClick(final com.google.android.gms.maps.model.Marker marker, final Point point) {
		if (marker == null || point == null) {
			return;
		}

		lastTapPoint = point;
		String id = marker.getId();
		// The marker id is parsed as an integer, which throws NumberFormatException for a
		// non-numeric id; the config maps that number to a data row index.
		int markerIndex = mapConfig.getRowIndex(Integer.valueOf(id).intValue());
		
		DocumentSettings settings = model.getDocumentSettings();
		
		String mapLayout = mapConfig.getLayout();
		if (mapLayout == null)
			return;

		// Get the grid data Node
		ItemList itemList = settings.getData().findSection(mapLayout).getGroupBys();
		if (itemList == null || itemList.getItem(0) == null)
			return;
		// Joins the first group-by item's key and the tapped row's cell text with a U+001F
		// separator, e.g. key K and text Paris give K, U+001F, Paris.
		String groupByKey = itemList.getItem(0).getKey() + "\u001f" + mapConfig.getCellTextAt(markerIndex);

		Manipulation manipulation = new ChangeGroupByManipulation(itemList, groupByKey, false, new HashMap<>(),
				getController(), null);
		// InfoWindowTask runs once the manipulation finishes, creating or repositioning the
		// popover.
		manipulation.setFinishAction(new InfoWindowTask());
		getCommander().addManipulation(manipulation);
	}

	/**
	 * Run once the info window has finished the creation of the viewer
	 */
	public class InfoWindowTask implements Runnable {
		@Override
		public void run() {
			// The first run builds the popover asynchronously and animates it in; later runs reuse
			// the existing popover and only reposition it, without animation.
			if (infoPopover == null) {
				InfoWindowViewerController.createPopupFor(getDocumentSettings().getData().findSection(mapConfig.getLayout()), commander, new InfoWindowViewerController.ViewerAttachListener() {

					@Override
					public void onViewerAttached(CacheManagedController controller, ContainerNode container) {
						if (controller == null)
							return;

						View view = (View) controller.getPrimaryView();

						((ViewGroup) view.getParent()).removeView(view);
						ContainerView viewPane = new ContainerView(context);
						// use white as the default background of the info window
						viewPane.addView(view);
						viewPane.setBackgroundResource(android.R.color.white);

						
						Rect frame = new Rect();
						// The controller's view rect is converted from pixels to dp and rounded to
						// give the popover's width and height.
						StyleUtils.copyRectPxToDp(controller.getViewRect()).round(frame);

						infoPopover = new InfoWindowController2(getCommander().getActivity(), viewPane, frame.width(), frame.height());
						infoPopover.setListener(new MapInfoWindowCallback());
						positionInfoWindow(true);
					}
				});
			} else {
				positionInfoWindow(false);
			}
		}
	}

	/**
	 * Resets the map viewer once the info window is hidden
	 *
	 */
	public class MapInfoWindowCallback extends InfoWindowController2.NoOpPopoverListener {

		@Override
		public void onPopoverHidden(InfoWindowController2 popover) {
			super.onPopoverHidden(popover);
			// Resets the map viewer each time the popover is hidden.
			mapViewer.reset();
		}
	}

	/**
	 * Queues the same kind of ChangeGroupByManipulation as onMarkerClick, but for any widget
	 * controller, item list, key and finish action given at construction.
	 */
	public static class ReportInfoTask implements Runnable {
		private ItemList itemList;
		private String key;
		private WidgetController controller;
		private Runnable finishAction;

		public ReportInfoTask(ItemList itemList, String key, WidgetController controller, Runnable finishAction) {
			this.itemList = itemList;
			this.key = key;
			this.controller = controller;
			this.finishAction = finishAction;
		}

		@Override
		public void run() {
			Manipulation manipulation = new ChangeGroupByManipulation(itemList, key, false, new HashMap<>(), controller.getController(), null);
			manipulation.setFinishAction(finishAction);
			controller.getCommander().addManipulation(manipulation);
		}
	}
}
