/*
 * Shows a map widget that plots rows from MapLayerConfig as markers, bubbles or a heat-map tile
 * overlay, and lets the user select rows on it. The constructor inflates the layout and gives the
 * map container a generated id. onAttach runs setupViews, which attaches a MapFragment. When that
 * fragment calls onMapReady, the listeners are registered and MarkerAddTask builds the map
 * contents. Each marker title holds the marker's position in the coordinate list, and mapConfig
 * maps that position to a data row for icons, info windows and selections. Circles, rectangles and
 * freeform shapes drawn on a RegionDrawView, and markers tapped one by one in multi-marker mode,
 * become MapOverlay regions whose rows are dispatched to the controller as a row selection.
 * clearState cancels tasks, removes markers, overlays and the fragment, and disconnects the
 * location client.
 */
package com.ralrerix.android.ui.view.multimedia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.share.DialogUtils;
import com.ralrerix.android.document.GridCell;
import com.ralrerix.android.document.HeaderRow;
import com.ralrerix.android.document.XtabNode;
import com.ralrerix.android.filter.model.ReportState;
import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.ImageResource;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.memory.MemoryUtils;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.ui.adapter.ImageArrayAdapter;
import com.ralrerix.android.ui.adapter.FragmentTabPagerAdapter;
import com.ralrerix.android.ui.adapter.TextArrayAdapter;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.controller.GoogleMapController;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.ui.controller.InfoWindowViewerController;
import com.ralrerix.android.ui.fragment.ConfirmDialogFragment;
import com.ralrerix.android.ui.fragment.MapFragment;
import com.ralrerix.android.ui.view.DragViewPager;
import com.ralrerix.android.ui.view.helper.CircleMarkerFactory;
import com.ralrerix.android.ui.view.helper.GMapFragmentWrapper;
import com.ralrerix.android.ui.view.helper.GeoMath;
import com.ralrerix.android.ui.view.helper.HeatMapTileProvider;
import com.ralrerix.android.ui.view.helper.MapLayerConfig;
import com.ralrerix.android.ui.view.helper.MapOverlay;
import com.ralrerix.android.ui.view.helper.OverlayStyle;
import com.ralrerix.android.ui.view.helper.RegionDrawView;
import com.ralrerix.android.ui.view.helper.RegionSelector;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.IconCache;
import com.ralrerix.android.utils.IntentUtils;
import com.ralrerix.android.utils.PermissionHelper;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The view responsible for the display of the google map widget.
 */
public class GMapWidgetViewer extends WidgetView
        implements MapFragment.MapReadyListener, ConfirmDialogFragment.ConfirmListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        View.OnKeyListener, FragmentTabPagerAdapter.PageListener, ImageLoader.ImageLoadListener {

    /**
     * Used as the tag for log output and as the view tag set in the constructor.
     */
    public static final String TAG = GMapWidgetViewer.class.getName();
    // source of generated ids for the map fragment containers
    private static final AtomicInteger idCounter = new AtomicInteger(100);

    /**
     * Shared by every viewer instance and created lazily in attachMapFragment, which appends the
     * container id each time it adds a map fragment.
     */
    private static List<Integer> gmapFragmentIds;
    /**
     * Height of the draggable info window handle, in pixels; refreshSearch and onMapClicked shift
     * the refresh button's bottom margin by its negative.
     */
    private final int dragViewHeight = (int) getResources()
            .getDimension(R.dimen.map_info_window_drag_view_height);
    private ScrollView regionScrollView;
    private LinearLayout regionMarkersView;
    private ListView regionMarkersList;
    private LinearLayout toastLayout;
    private MapFragment mapFragment;
    private GMapFragmentWrapper mapWrapper;
    private Location lastLocation;
    private GoogleApiClient googleApiClient;
    private ImageArrayAdapter regionIconAdapter;
    private RegionDrawView regionDrawView;
    private Bitmap regionBitmap;
    private RectF regionRect;
    private LatLng startLatLng, endLatLng;
    private PolygonOptions polygonOptions;
    private SafeToast safeToast;
    private LinearLayout refreshSearchLayout;
    public GoogleMap googleMap;
    /**
     * Marker position (the marker's title as an integer) of the single highlighted marker, or null
     * when none is highlighted; deselectMarker always sets it back to null.
     */
    private Integer selectedMarkerIndex = null;
    private DragViewPager infoWindowPager;
    /**
     * Holds markers in the order their coordinates were added, so a marker's list index equals the
     * position stored in its title.
     */
    private List<Marker> markers;
    private MarkerAddTask addMarkersTask;
    private MarkerIconTask renderTask;
    private ViewController.CommanderListener markersCallback;
    private HeatMapTileProvider heatMapProvider;
    private TileOverlayOptions heatMapOptions;
    private TileOverlay heatMapOverlay;
    private SparseArray<Marker> sparseMarkers;
    private Button mapTypeButton;
    private TextView myLocationButton;
    private boolean attached;
    private ViewGroup gmapToolbar;
    private View multiSelectDoneButton;
    private Spinner regionSpinner;
    private Spinner metricSpinner;
    private MapLayerConfig mapConfig;
    private RelativeLayout regionsListContainer;
    private LinearLayout regionScrollContent;
    private boolean regionSelecting = false;
    private boolean regionDrawn = false;
    private boolean infoWindowSwiped = false;
    /**
     * Local image names (and the configured icon url) whose drawable could not be found on the
     * device; resolveIcon skips the local lookup for names in this set.
     */
    private Set<String> pendingImageNames;
    /**
     * Urls with a load in flight or already failed; fetchImage starts at most one load per url
     * until onLoaded removes it.
     */
    private Set<String> requestedImageNames;
    private Set<String> failedImageNames;
    /**
     * Url of an icon image mapped to the indices queued by queueMarkerImage, so one download can
     * update every marker that waits for it.
     */
    private Map<String, List<Integer>> pendingMarkerImages;

    /**
     * True once the camera finished animating to the device location; a user pan or a bounds
     * animation clears it, and moveToLocation does nothing while it is set.
     */
    private boolean locationCentered = false;
    /**
     * When true, addMarkers wipes the map, the marker list and the config cache before building
     * again; MarkerAddTask sets it false when it finishes.
     */
    private boolean refreshMarkers = true;
    /**
     * Set while MarkerAddTask runs so onMetricSelected ignores metric changes until the markers
     * exist.
     */
    private boolean markersLoading = false;
    /**
     * Reset to null at the start of every MarkerAddTask; getLatLngBounds pads its bounds only
     * while it is non-null.
     */
    private LatLngBounds.Builder boundsBuilder;
    private GoogleMapController controller;
    /**
     * The spinner position is used directly as an index into RegionSelector.values(), so the order
     * of these entries has to line up with the order of the RegionSelector constants.
     */
    private String[] regionActions = new String[]{
            "Select", "Circle", "Rectangle", "Multi-marker", "Freeform", "Delete"
    };
    private String[] regionTypes = new String[]{
            "Select", "Circle", "Rectangle", "Freeform"
    };
    /**
     * Marker positions collected for the region being built, either by toggling markers one by one
     * or from the GeoMath hit test in processRegion.
     */
    private List<Integer> pendingRegionMarkers = new ArrayList<>();
    /**
     * Regions in creation order; each MapOverlay gets a 1-based index equal to the list size after
     * it is added.
     */
    private List<MapOverlay> regionOverlays = new ArrayList<>();
    private List<Integer> posToMarkerIndex = new ArrayList<>();
    /**
     * Every marker position that currently belongs to a region selection; createRegionMarkers
     * dispatches all of them, not just the newest region.
     */
    private Set<Integer> selectedMarkerIndexes = new HashSet<>(100);
    /**
     * Bound to the main looper so runnables posted from map callbacks and timers touch views and
     * markers on the UI thread; clearState removes everything still queued on it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned only by the DENSITY branch of MarkerAddTask and passed to animateToBounds, so the
     * heat-map overlay is added again after the camera settles.
     */
    private GoogleMap.CancelableCallback pendingCallback = null;
    private InfoWindowViewerController.PopupEventListener popupListener = new PopupDismissListener();
    /**
     * When non-null, clearRegionState deselects the markers of this region index, where 0 means
     * all selected markers.
     */
    private Integer regionIndex;
    /**
     * Makes the automatic move to the device location in MarkerAddTask happen at most once per
     * viewer.
     */
    private boolean autoShown = false;
    /**
     * The selected position indexes RegionSelector.values(); the listener passes it on only when
     * isNotFixed returns false.
     */
    private AdapterView.OnItemSelectedListener regionItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (isNotFixed()) {
                return;
            }

            GMapWidgetViewer.this.onRegionItemSelected(position, id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            if (isNotFixed()) {
                return;
            }

            // When underlined items exist and the controller is registered, onMapClicked closes
            // the info window pager and deselects; an exception there is logged instead of
            // reaching the map callback.
            if (getController().hasUnderlinedItems() && getController().isRegistered()) {
                try {
                    onMapClicked();
                } catch (Exception e) {
                    MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
                }
                return;
            } else if (getController().hasUnderlinedItems() || getController().hasRowAxis()) {
                getController().dismissInfoWindow(true);
            }
            if (selectedMarkerIndex != null) {
                deselectMarker(selectedMarkerIndex);
            }
        }
    };
    private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker m) {
            return GMapWidgetViewer.this.onMarkerClick(m);
        }
    };
    private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            GMapFragmentWrapper map = mapWrapper;

            // Only moves made by the user, flagged on the wrapper by its touch handling, show the
            // redo-search button; camera moves from code leave the flag false.
            if (map != null && map.getMapIsTouched()) {
                /***** handle user moving map here ****/
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mapConfig.isRedoSearchEnabled() && (refreshSearchLayout != null
                                    && refreshSearchLayout.getVisibility() != VISIBLE)) {
                                // A move caused by swiping the info window pager (onPageSelected
                                // sets the flag) does not show the redo-search button.
                                if (!infoWindowSwiped) {
                                    Log.i(TAG, "calling refresh view");
                                    refreshSearchLayout.startAnimation(
                                            AnimationUtils.loadAnimation(context, R.anim.slide_left_enter));
                                    refreshSearchLayout.setVisibility(VISIBLE);
                                }
                            }
                            // Clearing the flag here means the next programmatic camera change is
                            // not taken for a user move.
                            mapWrapper.setMapIsTouched(false);
                            // user moved map clear
                            locationCentered = false;
                            resetLocationColor();
                        } catch (Exception e) {
                            MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
                        }
                    }
                });
                // Runs at once, before the posted runnable, so the button text reflects zoom and
                // network state as soon as it appears.
                updateRefreshSearchText();
            }
            if (mapConfig != null && mapConfig.getMapType() == OverlayStyle.DENSITY
                    && !(cameraPosition.zoom > 8) && sparseMarkers != null) {
                int size = sparseMarkers.size();
            }
            // Reset after every camera change, so a swipe suppresses the redo-search button for
            // only the next change.
            infoWindowSwiped = false;
        }
    };
    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "refresh search clicked called");
            refreshSearch();
        }
    };
    /**
     * One info_window layout is inflated for the viewer and returned for every marker; for a plain
     * grid its inner layout is rebuilt from the marker's row each time, otherwise the same
     * contents are shown.
     */
    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        // inflated once and reused for every marker
        View infoView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.info_window, null);
        View infoLayout = infoView.findViewById(R.id.mstrInfoLayout);

        @Override
        public View getInfoWindow(Marker marker) {
            if (getController().isPlainGrid()) {
                infoLayout = buildInfoWindowView(marker, (LinearLayout) infoLayout);
            }
            infoLayout.setVisibility(VISIBLE);
            return infoView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // The map calls this only when getInfoWindow returns null, which it does not, since
            // infoView comes from inflate.
            return null;
        }
    };
    private OnClickListener mapTypeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleMapType(v);
        }
    };
    private OnClickListener locationClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            moveToMyLocation();
        }
    };
    private OnClickListener regionDoneClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onRegionDone(v);
        }
    };
    private AdapterView.OnItemSelectedListener metricItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onMetricSelected(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private AppCompatActivity activity;

    /**
     * Instantiates a new gmap widget viewer.
     *
     * @param context the context
     * @param c       the controller
     */
    public GMapWidgetViewer(Context context, GoogleMapController c) {
        super(context, c);
        new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        controller = c;
        // The activity is reached through the controller's commander and document host; it
        // supplies the fragment manager for the map fragment and the dialogs.
        activity = getController().getCommander().getDocumentHost().getActivity();
        mapConfig = getController().getMapLayerConfig();
        // Inflates widget_map with this view as the parent, which provides the map wrapper,
        // toolbar, region list and refresh views found later.
        LayoutInflater.from(this.context).inflate(R.layout.widget_map, this);
        mapWrapper = (GMapFragmentWrapper) findViewById(R.id.map_root_layout);
        // The fragment transaction in attachMapFragment addresses its container by id, so each
        // viewer's wrapper gets its own id from nextId instead of the shared layout id.
        mapWrapper.setId(GMapWidgetViewer.nextId());
        setTag(TAG);
        // The attached flag gates attachMapFragment, which adds the map fragment only while this
        // view is in a window.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                GMapWidgetViewer.this.attached = true;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                GMapWidgetViewer.this.attached = false;
            }
        });
    }

    /**
     * With fewer than two rows in the config there is nothing to switch between, so the spinner is
     * hidden; for example a row count of 3 gets an adapter built from the three titles.
     */
    private void updateMetricSpinner() {
        if (metricSpinner == null) {
            return;
        }
        if (mapConfig.getRowCount() < 2) {
            metricSpinner.setVisibility(GONE);
        } else {
            metricSpinner.setVisibility(VISIBLE);
            TextArrayAdapter adapter = new TextArrayAdapter(this.context, R.layout
                    .gmap_spinner_dropdown_item, mapConfig.getTitles(),
                    R.layout.metric_spinner_dropdown_item);
            metricSpinner.setAdapter(adapter);
            metricSpinner.setOnItemSelectedListener(metricItemSelectedListener);
        }
    }

    /**
     * The toast is created on first use; the same toast and layout serve every message and only
     * the text view changes.
     */
    private void showNotSupportedToast() {
        if (safeToast == null) {
            initToast();
        }
        TextView toastText = ((TextView) toastLayout
                .findViewById(R.id.toast_gmap_text));
        toastText.setText(R.string.AREA_MAP_IS_NOT_SUPPORTED);
        safeToast.show();
    }

    /**
     * Brings back the controls hidden by hideRegionButtons; nothing is shown for a view-only map,
     * and the metric spinner needs more than one row.
     */
    private void showToolbarControls() {
        if (!mapConfig.isMapViewOnly(getContext())) {
            if (mapTypeButton != null) {
                mapTypeButton.setVisibility(VISIBLE);
            }
            if (mapConfig.getRowCount() > 1 && metricSpinner != null) {
                metricSpinner.setVisibility(VISIBLE);
            }
        }
    }

    private void showMemoryLimitToast() {
        if (safeToast == null) {
            initToast();
        }
        TextView toastText = ((TextView) toastLayout
                .findViewById(R.id.toast_gmap_text));
        toastText.setText(R.string.MEMORY_LIMIT_HIT);
        safeToast.show();
    }

    private void showNoResultsToast() {
        if (safeToast == null) {
            initToast();
        }
        TextView toastText = ((TextView) toastLayout
                .findViewById(R.id.toast_gmap_text));
        toastText.setText(R.string.NO_RESULTS_FOR_THIS_SELECTION);
        safeToast.show();
    }

    /**
     * bringToFront puts the drawing view above the map fragment so it is drawn over the map while
     * a region is sketched.
     */
    private void showRegionOverlay() {
        if (regionDrawView == null) {
            ensureRegionView();
        }
        if (regionDrawView.getVisibility() != VISIBLE) {
            regionDrawView.bringToFront();
            regionDrawView.setVisibility(VISIBLE);
        }
    }

    private void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        IntentUtils.startActivityIfResolvable(activity, intent);
    }

    /**
     * Calls setMarkerBitmap with a null bitmap for each waiting url, so markers whose icon already
     * reached IconCache get it; urls without a cached icon stay pending.
     */
    private void refreshMarkerIcons() {
        if (pendingMarkerImages == null || pendingMarkerImages.size() == 0
                || markers == null || markers.size() == 0) {
            return;
        }
        Iterator<Map.Entry<String, List<Integer>>> iterator = pendingMarkerImages
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Integer>> entry = iterator.next();
            String url = entry.getKey();
            setMarkerBitmap(url, null);
        }
    }

    /**
     * Later checks overwrite earlier text, so no network beats a low zoom; for example zoom 4
     * while offline shows NO_INTERNET_CONNECTION.
     */
    private void updateRefreshSearchText() {
        if (googleMap == null || refreshSearchLayout == null) {
            return;
        }
        TextView refreshSearchText = ((TextView) refreshSearchLayout
                .findViewById(R.id.refreshSearchText));
        refreshSearchText.setText(R.string.REDO_SEARCH);
        if (googleMap.getCameraPosition().zoom < 5) {
            ((TextView) refreshSearchLayout.findViewById(R.id.refreshSearchText))
                    .setText(R.string.PLEASE_ZOOM_IN);
        }
        if (!MstrApplication.getInstance().isNetworkReachable()) {
            ((TextView) refreshSearchLayout.findViewById(R.id.refreshSearchText))
                    .setText(R.string.NO_INTERNET_CONNECTION);
        }
    }

    private GoogleMapController getController() {
        return controller;
    }

    /**
     * Gets the ids of the added map fragments.
     *
     * @return the map fragment ids
     */
    public static List<Integer> getGMapFragmentIDs() {
        return gmapFragmentIds;
    }

    /**
     * With no coordinates a default area is used; with a builder the built bounds are widened by
     * half a degree on each corner, e.g. NE (40, -70) and SW (30, -80) become (40.5, -69.5) and
     * (29.5, -80.5). The builder itself keeps the added points, so every call widens it again.
     */
    private LatLngBounds getLatLngBounds() {
        LatLngBounds bounds;
        if (mapConfig.getCoordinates() == null || mapConfig.getCoordinates().size() == 0) {
            bounds = GeoMath.defaultBounds();
        } else if (boundsBuilder != null) {
            bounds = boundsBuilder.build();
            boundsBuilder.include(new LatLng(bounds.northeast.latitude + .5, bounds.northeast.longitude + .5));
            boundsBuilder.include(new LatLng(bounds.southwest.latitude - .5, bounds.southwest.longitude - .5));
            bounds = boundsBuilder.build();
        } else {
            bounds = GeoMath.boundsOf(mapConfig.getCoordinates());
        }
        return bounds;
    }

    /**
     * Single-line text view in a dark gray with an alpha of 0xee, used for each info window line.
     */
    private TextView getNewLineView() {
        TextView tv = new TextView(context);
        tv.setTextColor(0xee323232);
        tv.setMaxLines(1);
        return tv;
    }

    /**
     * The icon shows the type the button switches to: a satellite map shows the standard map icon
     * and a normal map the satellite icon; any other map type leaves the background as it was.
     */
    private void setMapTypeIcon(View v) {
        switch (googleMap.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                v.setBackgroundResource(
                        R.drawable.mstr_map_android_standard_map_icon_with_background);
                break;
            case GoogleMap.MAP_TYPE_NORMAL:
                v.setBackgroundResource(
                        R.drawable.mstr_map_android_satellite_icon_with_background);
                break;
        }
    }

    /**
     * Index 0 deselects every selected marker; a higher index is the 1-based MapOverlay index, so
     * index 2 reads regionOverlays.get(1).
     */
    private void setRegionMarkersUnselected(int index) {
        if (index < 0 || regionOverlays.size() == 0) {
            return;
        }
        if (index == 0) {
            for (Integer i : selectedMarkerIndexes) {
                deselectMarker(i);
            }
        } else {
            Integer[] indexes = regionOverlays.get(index - 1).getValues();
            for (Integer i : indexes) {
                deselectMarker(i);
            }
        }
    }

    /**
     * Runs after each draw; a finished stroke (regionDrawn set on ACTION_UP) is turned into a map
     * shape here, and both flags are cleared so the shape is built only once.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (regionSelecting && regionDrawn) {
            ArrayList<Point> touchPoints = regionDrawView.getPoints();
            if (touchPoints == null || touchPoints.size() == 0) {
                return;
            }
            // p1 is the first touch and p2 the last; a rectangle uses them as opposite corners and
            // a circle uses p1 as its centre and the distance to p2 as its radius.
            Point p1 = touchPoints.get(0);
            Point p2 = touchPoints.get(touchPoints.size() - 1);
            startLatLng = googleMap.getProjection().fromScreenLocation(p1);
            endLatLng = googleMap.getProjection().fromScreenLocation(p2);
            Object shapeObject = null;
            Object overlay = null;
            switch (regionDrawView.getRegionSelector()) {
                case FREEFORM:
                    // The freeform polygon has a transparent fill, so only its outline is drawn,
                    // and every touch point is projected to LatLng.
                    polygonOptions = new PolygonOptions();
                    polygonOptions.visible(true);
                    polygonOptions.strokeColor(regionDrawView.getRegionStrokeColor());
                    polygonOptions.strokeWidth((float) regionDrawView.getStrokeWidth());
                    polygonOptions.fillColor(Color.TRANSPARENT);
                    for (Point touchPoint : touchPoints) {
                        polygonOptions.add(googleMap.getProjection().fromScreenLocation(touchPoint));
                    }
                    polygonOptions.add(startLatLng); // connect last point to first
                    // point
                    shapeObject = polygonOptions;
                    overlay = googleMap.addPolygon(polygonOptions);
                    polygonOptions = null;
                    break;
                case RECTANGLE:
                    polygonOptions = new PolygonOptions();
                    // Non-geodesic edges follow straight lines on the screen projection, matching
                    // the rectangle the user dragged.
                    polygonOptions.geodesic(false);
                    polygonOptions.visible(true);
                    polygonOptions.strokeColor(regionDrawView.getRegionStrokeColor());
                    polygonOptions.fillColor(regionDrawView.getRegionFillColor());
                    polygonOptions.strokeWidth((float) regionDrawView.getStrokeWidth());
                    polygonOptions.add(startLatLng); // start top left
                    // The other two corners are built from mixed coordinates: (p2.x, p1.y) is top
                    // right and (p1.x, p2.y) is bottom left.
                    polygonOptions
                            .add(googleMap.getProjection().fromScreenLocation(new Point(p2.x, p1.y))); // top
                    // right
                    polygonOptions.add(endLatLng); // bottom right
                    polygonOptions
                            .add(googleMap.getProjection().fromScreenLocation(new Point(p1.x, p2.y))); // bottom
                    // left
                    polygonOptions.add(startLatLng); // top left
                    shapeObject = polygonOptions;
                    overlay = googleMap.addPolygon(polygonOptions);
                    polygonOptions = null;
                    break;
                case CIRCLE:
                    // distanceKm returns kilometres and CircleOptions.radius takes metres, so a
                    // 2.5 km drag becomes a 2500 m circle.
                    double radius = GeoMath.distanceKm(startLatLng, endLatLng);
                    CircleOptions centerCircle = new CircleOptions();
                    centerCircle.center(startLatLng);
                    centerCircle.fillColor(regionDrawView.getRegionFillColor());
                    centerCircle.radius(radius * 1000);
                    centerCircle.strokeColor(regionDrawView.getRegionStrokeColor());
                    centerCircle.strokeWidth((float) regionDrawView.getStrokeWidth());
                    shapeObject = centerCircle;
                    overlay = googleMap.addCircle(centerCircle);
                    break;
            }
            // The added Circle or Polygon is passed as the shape to hit-test, and the options
            // object as the overlay data kept with the region.
            processRegion(overlay, shapeObject);

            // finished drawing reset values
            startLatLng = endLatLng = null;
            regionDrawn = regionSelecting = false;
            // Sets the spinner back to SELECT and shows the toolbar controls again once the shape
            // is handed off.
            resetRegionSelection();
        }
    }

    /**
     * In SELECT or multi-marker mode, or while not drawing, touches go to the children, so the map
     * pans and markers react as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (regionDrawView != null && (regionDrawView.getRegionSelector() == RegionSelector.SELECT
                || regionDrawView.getRegionSelector() == RegionSelector.INDIVIDUAL)) {
            return super.dispatchTouchEvent(event);
        }

        if (!regionSelecting) {
            return super.dispatchTouchEvent(event);
        }
        // Cleared on every event so that only ACTION_UP, which sets it again, leads dispatchDraw
        // to build a shape.
        regionDrawn = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The drawing bitmap is sized to this view and the projection captured on the down
                // event, so the whole stroke uses one projection.
                regionDrawView.setBitmapSize(this.getWidth(), this.getHeight());
                regionDrawView.setProjection(googleMap.getProjection());
                regionDrawView.startDrawing();
                regionDrawView.dispatchTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                regionDrawView.dispatchTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                regionDrawView.dispatchTouchEvent(event);
                regionDrawn = true;
                // invalidate schedules dispatchDraw, which converts the finished stroke into a map
                // shape.
                invalidate();

                // A copy of the stroke's minimal bitmap becomes the region icon, and its bounding
                // rect later gives the region path in addRegion.
                regionBitmap = null;
                if (regionDrawView == null
                        || regionDrawView.getMinBitmap() == null) {
                    return false;
                }
                regionBitmap = Bitmap.createBitmap(regionDrawView
                        .getMinBitmap());
                regionRect = regionDrawView.getBoundingRect();
                hideRegionView();
                break;
        }
        // Drawing gestures are consumed here, so the map does not pan while a region is sketched.
        return true;
    }

    /**
     * Gets the pos to marker index list.
     *
     * @return the pos to marker index list
     */
    public List<Integer> getPosToMarkerIndexList() {
        return posToMarkerIndex;
    }

    /**
     * Gets the selected marker indexes.
     *
     * @return the selected marker indexes
     */
    public Set<Integer> getSelectedMarkerIndexes() {
        // Returns the live set, so callers see later selections and clears.
        return selectedMarkerIndexes;
    }

    /**
     * Gets the total selected markers.
     *
     * @return the total selected markers
     */
    public int getTotalSelectedMarkers() {
        return selectedMarkerIndexes == null ? 0 : selectedMarkerIndexes
                .size();
    }

    /**
     * With a marker selected, Back closes the info window and deselects instead of passing the key
     * on.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && selectedMarkerIndex != null) {
            onMapClicked();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when the data node's row headers are not locked. Map listeners then ignore input, and markers
     * are not rendered.
     */
    private boolean isNotFixed() {
        ReportState controller = (ReportState) getController().getModel();
        if (controller.hasLockedRowHeaders()) {
            return false;
        }
        return true;
    }

    /**
     * Converts each selected marker position to its row and dispatches all of them as one row
     * selection for the chosen metric, or metric 0 when none is chosen; positions {3, 7} become
     * rows getRowIndex(3) and getRowIndex(7), in the set's iteration order.
     */
    private void createRegionMarkers() {
        Log.i(TAG, "post region create");
        int metricPos = 0;

        if (mapConfig.getSelectedIndex() >= 0) {
            metricPos = mapConfig.getSelectedIndex();
        }

        Integer[] rows = new Integer[selectedMarkerIndexes.size()];
        int j = 0;
        for (Integer rowIndex : selectedMarkerIndexes) {
            rows[j++] = mapConfig.getRowIndex(rowIndex);
        }
        getController().dispatchSelection(GridModel.AxisType.EnumAxisTypeRow, rows, metricPos);
    }

    /**
     * Sends the visible map bounds to the document host so it can run the search again, after
     * clearing the current markers.
     */
    private void refreshSearch() {
        Log.i(TAG, "refreshSearch");
        if (!mapConfig.isRedoSearchEnabled()) {
            return;
        }
        // Moves the refresh button down by the drag handle height; adjustRefreshMargin ignores the
        // shift if the margin would leave its range.
        adjustRefreshMargin(-1 * dragViewHeight);
        if (toastLayout == null) {
            initToast();
        }
        // An offline device or a zoom below 5 shows a toast and returns before the overlay or any
        // request.
        if (!MstrApplication.getInstance().isNetworkReachable()) {
            hideRefreshSearch();
            TextView toastText = ((TextView) toastLayout
                    .findViewById(R.id.toast_gmap_text));
            toastText.setText(R.string.MSG_PLS_CHECK_NETWORK);
            safeToast.show();
            return;
        } else if (googleMap.getCameraPosition().zoom < 5) {
            TextView toastText = ((TextView) toastLayout
                    .findViewById(R.id.toast_gmap_text));
            toastText.setText(R.string.MSG_PLS_ZOOM_FOR_SEARCH);
            safeToast.show();
            return;
        }
        Log.d(TAG, "update prompt answer to redo search now");
        // The overlay blocks manipulation until the host re-enables it, which MarkerAddTask does
        // when it finishes.
        Commander.showOverlay(getController().getCommander().getDocumentHost().getActivity(),
                Commander.DisableType.EnumDisableTypeExecuteManipulation);
        // Order sent is north-east latitude, north-east longitude, south-west latitude, south-west
        // longitude, taken from the farRight and nearLeft corners.
        List<Double> mapBounds = new ArrayList<>(4);
        VisibleRegion bounds = googleMap.getProjection().getVisibleRegion();
        mapBounds.add(bounds.farRight.latitude);
        mapBounds.add(bounds.farRight.longitude);
        mapBounds.add(bounds.nearLeft.latitude);
        mapBounds.add(bounds.nearLeft.longitude);
        getController().getCommander().getDocumentHost().submitMapBounds(mapBounds);
        // With refreshMarkers set, the next addMarkers wipes the map and rebuilds from the new
        // results.
        refreshMarkers = true;
        clearMarkers();
        hideRefreshSearch();
        infoWindowPager.getController().hideInfoWindow();
        selectedMarkerIndex = null;
    }

    private void clearMarkers() {
        if (markers != null) {
            if (markers.size() > 0) {
                for (Marker m : markers) {
                    m.remove();
                }
                markers.clear();
            }
        }
    }

    /**
     * Asks for fine location through the current activity; on grant the camera moves to the device
     * at the configured zoom, and on denial a dialog offers the app settings.
     */
    private void moveToMyLocation() {
        final MstrActivity activity = (MstrActivity) MstrApplication.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }


        final PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {

            @Override
            public void onGranted() {
                // got permission, center current location
                moveToLocation(mapConfig.getLocationZoom(), null);
            }

            @Override
            public void onDenied() {
                // got user denial of permission, show setting dialog to open settings
                DialogUtils.showPermissionDeniedDialog(activity, null,
                        new DialogUtils.OnConfirmListener() {
                            @Override
                            public void onConfirm(AlertDialog dialog) {
                                PermissionHelper.openAppSettings(activity);
                            }
                        }, activity.getString(R.string.PERMISSION_LOCATION));
            }

        };

        // The callback is also handed to the activity before the request, with request code 101.
        activity.addPermissionsForMultiWidgets(callback);
        PermissionHelper.requestPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION,
                101, callback);
    }

    /**
     * The secondary label colour marks the map as not centred on the device; moveToLocation sets
     * the primary theme colour once centred.
     */
    private void resetLocationColor() {
        myLocationButton.setTextColor(getResources().getColor(
                R.color.color_secondary_label));
    }

    /**
     * Setting the spinner to SELECT lets onRegionItemSelected hide the drawing view and stop
     * drawing when the listener fires.
     */
    private void resetRegionSelection() {
        if (regionSpinner == null) {
            return;
        } else {
            multiSelectDoneButton.setVisibility(GONE);
            regionSpinner.setEnabled(true);
            showToolbarControls();
            regionSpinner.setSelection(RegionSelector.SELECT.ordinal());
        }
    }

    /**
     * Ignored while markers load or when none exist; otherwise any running icon task is cancelled
     * and a new one repaints every marker, because a null list makes the task fall back to the
     * full marker list.
     */
    private void onMetricSelected(int position) {
        if (markersLoading || (markers == null || markers.size() == 0)) {
            return;
        }

        mapConfig.setSelectedIndex(position);
        if (renderTask != null && renderTask.getStatus() != AsyncTask.Status.FINISHED) {
            renderTask.cancel(true);
        }
        renderTask = new MarkerIconTask();
        ArrayList<Marker> modMarkers = null;
        renderTask.execute(modMarkers);
    }

    /**
     * Walks from the last region down; removeRegionOverlay removes each entry by object and also
     * removes its Circle or Polygon from the map.
     */
    private void clearRegionOverlays() {
        for (int i = regionOverlays.size() - 1; i >= 0; i--) {
            removeRegion(i);
        }
        clearSelectedMarkers();
        clearRegionState();
        regionDrawView.clearRegions();
    }

    private void cancelTasks() {
        if (addMarkersTask != null && addMarkersTask.getStatus() != AsyncTask.Status.FINISHED) {
            addMarkersTask.cancel(true);
        }
        if (renderTask != null && renderTask.getStatus() != AsyncTask.Status.FINISHED) {
            renderTask.cancel(true);
        }
    }

    /**
     * Applies the markers picked one by one as a new region selection.
     */
    private void flushPendingRegionMarkers() {
        // Multi-marker selections have no drawn shape, so a plain Object stands for it and
        // removeRegionData ignores it, as it is neither a Circle nor a Polygon.
        if (pendingRegionMarkers != null && pendingRegionMarkers.size() > 0) {
            selectedMarkerIndexes.addAll(pendingRegionMarkers);
            createRegionMarkers();
            addRegion(new Object(), pendingRegionMarkers);
            pendingRegionMarkers.clear();
        }
    }

    /**
     * Lock-free compare-and-set loop; a call returns the current value and stores the next, e.g.
     * the first call returns 100 and leaves 101. At 0x00FFFFFF the next stored value is 1.
     */
    private static int nextId() {
        for (; ; ) {
            final int result = idCounter.get();
            // Aapt-generated IDs have the high byte nonzero; clamp to the range
            // under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 0x00000001; // Roll over to 1, not 0.
            if (idCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Hides the map type button and metric spinner while the user picks markers one by one.
     */
    private void hideRegionButtons() {
        if (mapTypeButton != null && mapTypeButton.getVisibility() == VISIBLE) {
            mapTypeButton.setVisibility(GONE);
        }
        if (mapConfig.getRowCount() > 1 && metricSpinner != null && metricSpinner.getVisibility() == VISIBLE) {
            metricSpinner.setVisibility(GONE);
        }
    }

    /**
     * INVISIBLE keeps the button's layout space; the camera listener shows it again whenever its
     * visibility is not VISIBLE.
     */
    private void hideRefreshSearch() {
        refreshSearchLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_left_exit));
        refreshSearchLayout.setVisibility(INVISIBLE);
    }

    private void hideRegionView() {
        if (regionDrawView != null && regionDrawView.getVisibility() != GONE) {
            regionDrawView.setVisibility(GONE);
        }
    }

    /**
     * Inits the views.
     */
    private void initViews() {

        refreshSearchLayout = (LinearLayout) findViewById(R.id.refreshSearch);
        refreshSearchLayout.setOnClickListener(refreshClickListener);
        infoWindowPager = (DragViewPager) findViewById(R.id.draggable_info_window);
        // Pager and info window controller are linked both ways, and the viewer joins the pager's
        // page listeners so swipes reach onPageSelected.
        infoWindowPager.setController(getController().getInfoWindowController());
        getController().getInfoWindowController().setPager(infoWindowPager);
        infoWindowPager.getPagerAdapter().getPageListeners().addListener(this);
        // A location services client is built with this viewer for its callbacks, whose handlers
        // are empty, and connected unless it is already connecting or connected.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(LocationServices.API);
        // Register Listeners.
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        googleApiClient = builder.build();
        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    /**
     * The configured marker icon is looked up locally first; if found its bitmap is cached under
     * the url, otherwise the url is recorded as pending and fetched.
     */
    private void loadMapIcon() {
        String iconURL = mapConfig.getMarkerIconUrl();
        Drawable d = ScreenUtils.loadDrawable(iconURL, getContext());

        Bitmap b = d == null ? null : ((BitmapDrawable) d).getBitmap();
        if (b == null) {
            pendingImageNames.add(iconURL);
            fetchImage(iconURL);
        } else {
            IconCache ic = IconCache.getInstance();
            ic.addBitmap(iconURL, b);
        }
    }

    /**
     * Initialising the maps library after attaching allows BitmapDescriptorFactory to be used
     * before onMapReady; a failure is only logged.
     */
    private void initMapFragment() {
        attachMapFragment();
        try {
            MapsInitializer.initialize(context);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    private void initToolbar() {
        gmapToolbar = (ViewGroup) findViewById(R.id.gmap_toolbar);
        myLocationButton = (TextView) gmapToolbar
                .findViewById(R.id.myLocationBtn);

        // The location button shows only when the process mode allows location services and the
        // config enables location.
        final boolean hasLocationService = MstrApplication.getInstance()
                .getProcessMode()
                .isFeatureEnabled(RestrictedFeature.LocationServices)
                && mapConfig.isLocationEnabled();

        if (!hasLocationService) myLocationButton.setVisibility(View.GONE);
        else {
            myLocationButton.setTextColor(getResources().getColor(
                    R.color.color_primary_dark));
            myLocationButton.setOnClickListener(locationClickListener);
        }

        multiSelectDoneButton = gmapToolbar
                .findViewById(R.id.multiSelectDoneBtn);
        regionSpinner = (Spinner) gmapToolbar
                .findViewById(R.id.selectRegion);
        regionsListContainer = (RelativeLayout) findViewById(R.id.regionsListContainer);
        regionMarkersView = (LinearLayout) regionsListContainer
                .findViewById(R.id.regionsMarkersView);
        regionMarkersList = (ListView) findViewById(R.id.regionMarkersList);

        // Region controls are built only when the config supports regions; otherwise the spinner,
        // Done button and region lists are hidden.
        boolean hasRegionData = mapConfig.supportsRegions(getContext());
        if (hasRegionData) {
            regionsListContainer.setVisibility(INVISIBLE);
            multiSelectDoneButton.setVisibility(INVISIBLE);
            multiSelectDoneButton.setOnClickListener(regionDoneClickListener);

            regionSpinner.setVisibility(VISIBLE);
            regionIconAdapter = new ImageArrayAdapter(context, R.layout
                    .gmap_spinner_dropdown_item, regionActions,
                    R.array.maps_region_icons, R.layout.gmap_spinner_row);
            new ImageArrayAdapter(context, R.layout
                    .gmap_spinner_dropdown_item, regionTypes,
                    R.array.maps_region_icons_sans_multi, R.layout.gmap_spinner_row);
            regionSpinner.setAdapter(regionIconAdapter);
            resetRegionSelection();
            regionSpinner.setOnItemSelectedListener(regionItemSelectedListener);
            regionsListContainer.setVisibility(INVISIBLE);

            // on a second pass the views created earlier are cleared out
            if (regionScrollView == null) {
                regionScrollView = (ScrollView) regionsListContainer
                        .findViewById(R.id.regionScrollList);
                regionScrollContent = (LinearLayout) regionScrollView
                        .getChildAt(0);
            } else {
                regionScrollContent.removeAllViews();
                regionScrollContent.setVisibility(GONE);
                regionScrollView.setVisibility(GONE);
            }
            regionMarkersView.setVisibility(GONE);

            regionsListContainer.setVisibility(VISIBLE);
        } else {
            multiSelectDoneButton.setVisibility(GONE);
            regionSpinner.setVisibility(GONE);
            regionsListContainer.setVisibility(GONE);
            regionMarkersView.setVisibility(GONE);
        }
        regionMarkersList.setVisibility(GONE);
        // A view-only map hides the map type button and the metric spinner; other maps wire the
        // button and fill the spinner.
        mapTypeButton = (Button) gmapToolbar
                .findViewById(R.id.selectMapTypeBtn);
        metricSpinner = (Spinner) gmapToolbar.findViewById(R.id.selectMetric);
        if (!mapConfig.isMapViewOnly(getContext())) {
            mapTypeButton.setOnClickListener(mapTypeClickListener);
            updateMetricSpinner();
        } else {
            mapTypeButton.setVisibility(GONE);
            metricSpinner.setVisibility(GONE);
        }
    }

    /**
     * initCaches must come first because loadMapIcon and fetchImage use the name sets;
     * ensureRegionView creates the drawing view used by the region listeners.
     */
    private void setupViews() {
        initCaches();
        initMapFragment();
        initToolbar();
        initViews();
        initToast();
        resetRegionLayout();
        ensureRegionView();
        loadMapIcon();
    }

    /**
     * Markers are added only when the model has locked row headers and the memory estimate for
     * this view size fits; otherwise a memory toast is shown and nothing is drawn.
     */
    private void renderMarkersIfReady() {
        if (isNotFixed()) {
            Log.i(TAG, "rwNode is not valid. No markers available");
            return;
        } else {
            Log.i(TAG, "rwNode is valid.");
        }
        float height = getHeight();
        float width = getWidth();
        float memoryEstimate = (float) mapConfig.estimateMemory(width, height);

        if (!MemoryUtils.hasMemoryHeadroom(context, memoryEstimate)) {
            Log.i("MemoryGovernor", "Map hit memory limit and is prevented " + "from rendering.");
            showMemoryLimitToast();
        } else {
            addMarkers(null);
        }
    }

    /**
     * Creates the drawing view once and adds it as a hidden child; later calls only make it
     * invisible. Drawing mode is always switched off.
     */
    private void ensureRegionView() {
        regionSelecting = false;
        if (regionDrawView == null) {
            regionDrawView = new RegionDrawView(context);
            regionDrawView.setVisibility(GONE);
            addView(regionDrawView);
        } else {
            regionDrawView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Format the gmap region so its ready for the next region selector
     */
    private void resetRegionLayout() {
        if (regionsListContainer == null) {
            regionsListContainer = (RelativeLayout) findViewById(R.id.regionsListContainer);
        }
        regionsListContainer.setVisibility(INVISIBLE);

        // on a second pass the views created earlier are cleared out
        if (regionScrollView == null) {
            regionScrollView = (ScrollView) regionsListContainer
                    .findViewById(R.id.regionScrollList);
            regionScrollContent = (LinearLayout) regionScrollView.getChildAt(0);
        } else {
            regionScrollContent.removeAllViews();
            regionScrollContent.setVisibility(GONE);
            regionScrollView.setVisibility(GONE);
        }
        if (regionMarkersView == null) {
            regionMarkersView = (LinearLayout) regionsListContainer
                    .findViewById(R.id.regionsMarkersView);
        }
        regionMarkersView.setVisibility(GONE);
        regionsListContainer.setVisibility(VISIBLE);

        if (regionMarkersList == null) {
            regionMarkersList = (ListView) findViewById(R.id.regionMarkersList);
        }
        regionMarkersList.setVisibility(GONE);
    }

    /**
     * The toast uses the application context and the inflated toast_gmap_info layout, centred on
     * screen, for a short duration.
     */
    private void initToast() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        toastLayout = (LinearLayout) inflater.inflate(R.layout.toast_gmap_info,
                (ViewGroup) findViewById(R.id.toast_gmap_layout));
        safeToast = new SafeToast(context.getApplicationContext());
        safeToast.setGravity(Gravity.CENTER, 0, 0);
        safeToast.setDuration(Toast.LENGTH_SHORT);
        safeToast.setView(toastLayout);
    }

    /**
     * The three name sets survive a second setup, but pendingMarkerImages is replaced each time,
     * dropping markers still waiting for an image.
     */
    private void initCaches() {
        if (pendingImageNames == null) {
            pendingImageNames = new HashSet<>();
        }
        if (requestedImageNames == null) {
            requestedImageNames = new HashSet<>();
        }
        if (failedImageNames == null) {
            failedImageNames = new HashSet<>();
        }
        pendingMarkerImages = new HashMap<>();

        regionSelecting = false;
        regionDrawn = false;
    }

    /**
     * Only empties the set; marker icons keep their selected look until deselectMarker repaints
     * them.
     */
    public void clearSelectedMarkers() {
        selectedMarkerIndexes.clear();
    }

    /**
     * Drops the marker selection (the controller calls it once its info popup is gone).
     */
    public void reset() {
        if (selectedMarkerIndex != null) {
            deselectMarker(selectedMarkerIndex);
        }
        clearSelectedMarkers();
    }

    /**
     * Redraws the markers and tells the callback when they are on the map.
     */
    public void setCallback(ViewController.CommanderListener callback) {
        resetAndAddMarkers(callback);
    }

    /**
     * Fades the viewer in (used when it is shown as a tooltip).
     */
    public void animateIn() {
        setAlpha(0f);
        animate().alpha(1f).setDuration(300).start();
    }

    /**
     * The refresh margin is shifted only when the pager is closed; then the pager is hidden, the
     * marker deselected and the controller's info window dismissed.
     */
    public void onMapClicked() {
        Log.i(TAG, "on map clicked");
        if (!infoWindowPager.isOpen()) {
            adjustRefreshMargin(-1 * dragViewHeight);
        }
        infoWindowPager.hideInfoWindow("onMapClicked");
        if (selectedMarkerIndex != null) {
            deselectMarker(selectedMarkerIndex);
        }
        getController().dismissInfoWindow(true);
    }

    /**
     * Switches between satellite and normal only; other map types are left as they are, and the
     * icon is refreshed either way.
     */
    private void toggleMapType(View v) {
        switch (googleMap.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case GoogleMap.MAP_TYPE_NORMAL:
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
        }
        setMapTypeIcon(v);
    }

    /**
     * The title holds the marker's position, which the config maps to a data row.
     */
    private int getMarkerIndex(Marker marker) {
        Integer index = Integer.valueOf(marker.getTitle());
        return mapConfig.getRowIndex(index);
    }

    /**
     * Every branch returns true, which tells the map the click was handled, so it neither centres
     * on the marker nor opens its default info window.
     */
    private boolean onMarkerClick(Marker marker) {
        if (marker == null) {
            return true;
        }
        // Titles are the position strings written by MarkerAddTask, so parsing gives the marker's
        // index in markers.
        int markerPos = Integer.valueOf(marker.getTitle());
        // pass the marker to the region manipulator to track rows if any
        if (handleRegionSelection(marker)) {
            return true;
        }
        // Tapping the highlighted marker again only deselects it; tapping a different one first
        // deselects the old one.
        if (selectedMarkerIndex != null) {
            if (selectedMarkerIndex == markerPos) {
                deselectMarker(selectedMarkerIndex);
                return true;
            }
            deselectMarker(selectedMarkerIndex);
        }
        // user touched a new map marker lets make it active
        selectedMarkerIndex = markerPos;
        List<Marker> markers = new ArrayList<>();
        markers.add(marker);
        setMarkerIcons(markers, true);

        // The controller moves its info window to the marker's screen point and shows it once
        // loaded.
        if (getController().hasUnderlinedItems()) {
            // move info window view to selection
            Point point = googleMap.getProjection().toScreenLocation(marker.getPosition());
            // onMarkerClick moves the info window to the marker and shows it once loaded.
            getController().onMarkerClick(marker, point);

        } else {
            int metricColIndex = 0;

            if (mapConfig.getSelectedIndex() >= 0) {
                metricColIndex = mapConfig.getSelectedIndex();
            }
            int rowIndex = getMarkerIndex(marker);
            // With a row axis, a layout event with a zero-size rect at the marker's screen point
            // is sent, then an info window whose dismissal reaches onPopoverDismissed through
            // popupListener.
            if (getController().hasRowAxis()) {
                Point point = googleMap.getProjection().toScreenLocation(marker.getPosition());
                getController().dispatchLayoutEvent(
                        GridModel.AxisType.EnumAxisTypeRow,
                        rowIndex, metricColIndex, mapWrapper, new Rect(point.x,
                                point.y, point.x, point.y), true, true);
                getController().dispatchInfoWindow(GridModel.AxisType.EnumAxisTypeRow, metricColIndex,
                        popupListener);

            } else {
                // Otherwise the map's own info window opens, and the single row is dispatched as a
                // selection only if the controller accepts the touch.
                marker.showInfoWindow();
                if (getController().dispatchTouch(GridModel.AxisType.EnumAxisTypeRow, rowIndex,
                        metricColIndex)) {
                    Integer[] array = new Integer[1];
                    array[0] = rowIndex;
                    getController().dispatchSelection(GridModel.AxisType.EnumAxisTypeRow, array,
                            metricColIndex);
                }
            }
        }
        return true;
    }

    /**
     * The shift is applied only if the new bottom margin stays in [0, 2 × |shift|); with a handle
     * of 100, a margin of 0 plus -100 is rejected, while 100 plus -100 gives 0.
     */
    private void adjustRefreshMargin(int shift) {
        if (googleMap == null) {
            return;
        }

        RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) refreshSearchLayout
                .getLayoutParams();
        int bottomm = mlp.bottomMargin + shift;
        if (bottomm < 0 || bottomm >= Math.abs(shift) * 2) {
            return;
        }
        mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, bottomm);
        if (refreshSearchLayout.getVisibility() == VISIBLE) {
            refreshSearchLayout.requestLayout();
        }
    }

    /**
     * Attach map fragment.
     */
    public void attachMapFragment() {

        if (attached && mapFragment == null) {
            mapFragment = new MapFragment();
            mapFragment.setMapListener(this);
            FragmentTransaction transaction = activity.getSupportFragmentManager()
                    .beginTransaction();
            transaction.add(mapWrapper.getId(), mapFragment);

            transaction.commit();
            if (gmapFragmentIds == null) {
                gmapFragmentIds = new ArrayList<>();
            }
            gmapFragmentIds.add(mapWrapper.getId());
        }
    }

    @Override
    public void onPositiveClick(int dialogId) {
        // Dialog id 2 is the location-disabled dialog built in moveToLocation; its positive button
        // opens the system location settings.
        if (dialogId == 2) {
            openLocationSettings();
        }
    }

    @Override
    public void onNegativeClick(int dialogId) {
    }

    /**
     * Returns null for a null url; on a cache miss it starts a fetch and returns null, so the
     * image stays empty until the window is built again.
     */
    private Bitmap getCachedBitmap(String urlStr) {
        Bitmap bitmap = null;
        if (urlStr == null) {
            return bitmap;
        }
        bitmap = IconCache.getInstance().getBitmap(urlStr);
        if (bitmap == null) {
            fetchImage(urlStr);
        }
        return bitmap;
    }

    @Override
    public void onAttach() {
        setupViews();
    }

    /**
     * Empties the region list view and, when a region index is set, deselects its markers and
     * forgets the index.
     */
    protected void clearRegionState() {
        if (regionScrollContent != null) {
            regionScrollContent.removeAllViews();
        }
        if (regionIndex != null) {
            setRegionMarkersUnselected(regionIndex);
            regionIndex = null;
        }
    }

    /**
     * Select marker.
     *
     * @param markerIndex the marker index
     */
    private void selectMarker(Integer markerIndex) {
        Marker marker = getMarkerAt(markerIndex);
        List<Marker> markers = new ArrayList<>();
        markers.add(marker);
        setMarkerIcons(markers, true);
        selectedMarkerIndex = markerIndex;
    }

    /**
     * Nothing happens before the map is ready; otherwise the refresh button and info window are
     * hidden and the markers are rebuilt from scratch.
     */
    public void resetAndAddMarkers(ViewController.CommanderListener callback) {
        if (googleMap == null) {
            return;
        }
        refreshMarkers = true;
        if (refreshSearchLayout != null) {
            if (refreshSearchLayout.getVisibility() == VISIBLE) {
                hideRefreshSearch();
            }
        }
        if (infoWindowPager != null) {
            if (infoWindowPager.getVisibility() == VISIBLE) {
                infoWindowPager.getController().hideInfoWindow();
            }
        }
        addMarkers(callback);
    }

    /**
     * Returns null for an empty list or an index outside it instead of throwing.
     */
    private Marker getMarkerAt(int index) {
        if (markers == null || markers.size() == 0
                || index < 0 || index >= markers.size()) {
            return null;
        }

        return markers.get(index);
    }

    /**
     * Returns true if the given point is out of the visible area of the map
     *
     * @param marker The marker to check
     * @return true if the point is out of the visible map bounds
     */
    private boolean isOutsideVisibleBounds(Marker marker) {

        if (googleMap == null) {
            return false;
        }

        // With the pager open, the lower edge of the bounds is raised by computeOffsetLatLng, so
        // markers under the pager count as outside.
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

        if (infoWindowPager.isOpen()) {
            LatLng topLeft = bounds.northeast;
            LatLng bottomRight = computeOffsetLatLng(bounds);
            LatLngBounds latLngBounds = new LatLngBounds(bottomRight, topLeft);
            return !latLngBounds.contains(marker.getPosition());
        } else {
            return !bounds.contains(marker.getPosition());
        }
    }

    /**
     * 'bump' the marker up so that it aligns just under the top of the visible map bounds
     *
     * @param marker The marker to align
     */
    private void alignMarkerToTop(final Marker marker) {

        // Does nothing for a null marker or one that is already visible.
        Log.i(TAG, "align marker to top index");
        if (marker == null || !isOutsideVisibleBounds(marker)) {
            return;
        }

        if (infoWindowPager.isOpen()) {
            final Projection projection = googleMap
                    .getProjection();
            if (projection == null) {
                return;
            }
            final VisibleRegion latLngBounds = projection.getVisibleRegion();
            if (latLngBounds == null) {
                return;
            }

            final Point centerPoint = projection.toScreenLocation(googleMap.getCameraPosition().target);
            final Point beforePoint = projection.toScreenLocation(marker.getPosition());
            Point neBounds = projection.toScreenLocation(latLngBounds.farRight);
            Point swBounds = projection.toScreenLocation(latLngBounds.nearLeft);
            // anchor is the screen y of the pager's anchor line; with ne.y 0, sw.y 1000 and a 40
            // percent anchor it is 400, and afterPoint.y is (0 + 400) × 0.75 = 300.
            int anchor = neBounds.y + swBounds.y * infoWindowPager.getanchorPercent() / 100;
            final Point afterPoint = new Point((int) ((neBounds.x + swBounds.x) * .5),
                    (int) ((neBounds.y + anchor) * .75));
            // dif is how far the target point sits above the centre; with centre y 500, dif is
            // 200, and moving the camera to the marker's point plus 200 leaves the marker at y
            // 300.
            final int dif = centerPoint.y - afterPoint.y;
            final Point afterPoint1 = new Point(beforePoint.x, beforePoint.y
                    + dif);
            projection.fromScreenLocation(afterPoint1);
            final CameraUpdate update =
                    CameraUpdateFactory.newLatLng(projection.fromScreenLocation(afterPoint1));
            // The camera move is posted to this view's queue, and a failure is logged.
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        googleMap.moveCamera(update);
                    } catch (Exception e) {
                        MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
                    }
                }
            });
        } else {
            // With the pager closed the marker is simply centred.
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        googleMap.moveCamera(CameraUpdateFactory
                                .newLatLng(marker.getPosition()));
                    } catch (Exception e) {
                        MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
                    }
                }
            });
        }
    }

    /**
     * The Done button ends multi-marker mode: toolbar back, toggled markers committed as one
     * region and dispatched, spinner set back to SELECT.
     */
    private void onRegionDone(View v) {
        multiSelectDoneButton.setVisibility(GONE);
        regionSpinner.setEnabled(true);
        showToolbarControls();
        flushPendingRegionMarkers();
        resetRegionSelection();
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // The base map type is applied and every map listener registered before markers are built,
        // so clicks and camera moves on new markers are handled.
        Log.i(TAG, "onMapReady called. map=" + map);
        googleMap = map;
        showMapTypeView(mapTypeButton);
        googleMap.setOnCameraChangeListener(cameraChangeListener);
        googleMap.setOnMarkerClickListener(markerClickListener);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setInfoWindowAdapter(infoWindowAdapter);
        googleMap.setOnMapClickListener(mapClickListener);
        renderMarkersIfReady();
    }

    /**
     * Deselect marker.
     *
     * @param markerIndex the marker index
     */
    private void deselectMarker(Integer markerIndex) {
        Marker marker = getMarkerAt(markerIndex);
        List<Marker> markers = new ArrayList<>();
        markers.add(marker);
        setMarkerIcons(markers, false);
        selectedMarkerIndex = null;
    }

    /**
     * A failed url is never requested again; the first queue for a url starts its fetch, and later
     * ones only add their index, so three markers with one url give one fetch and a list of three
     * indices.
     */
    private void queueMarkerImage(String url, int pos) {
        if (failedImageNames.contains(url)) {
            return;
        }
        if (pendingMarkerImages.get(url) == null) {
            pendingMarkerImages.put(url, new ArrayList<>());
            fetchImage(url);
        }
        pendingMarkerImages.get(url).add(pos);
    }

    /**
     * Skipped for a missing or hidden button or before the map exists; otherwise it applies the
     * configured base map type and shows the matching icon.
     */
    private void showMapTypeView(View v) {
        if (v == null || googleMap == null || v.getVisibility() == GONE) {
            return;
        }

        googleMap.setMapType(mapConfig.getBaseMapType());
        setMapTypeIcon(v);
        v.setVisibility(VISIBLE);
    }

    /**
     * Takes the region at the given list index and hands it to removeRegionOverlay, which drops it
     * from the list and removes its shape from the map.
     */
    private void removeRegion(int index) {

        if (regionOverlays == null) {
            return;
        }
        if (regionOverlays.size() < index) {
            return;
        }
        MapOverlay overlay = regionOverlays.get(index);
        removeRegionOverlay(overlay);

    }

    /**
     * Toggle region marker.
     *
     * @param marker the marker
     */
    private void toggleRegionMarker(Marker marker) {
        // The boxed Integer makes remove work by value, not by list index; true means the marker
        // was already picked, so it is unpicked and repainted unselected.
        Integer index = Integer.parseInt(marker.getTitle());
        boolean related = pendingRegionMarkers.remove(index);
        List<Marker> markers = new ArrayList<>();
        markers.add(marker);
        setMarkerIcons(markers, !related);
        if (!related) {
            pendingRegionMarkers.add(index);
        }
    }

    /**
     * Reacts only to the popup hiding, which deselects the marker and dismisses the controller's
     * info window.
     */
    protected class PopupDismissListener extends InfoWindowViewerController.NoOpPopupListener {
        @Override
        public void onPopupHide(InfoWindowViewerController controller) {
            onPopoverDismissed();
        }
    }

    public void onPopoverDismissed() {
        Log.i(TAG, "popover dismissed");
        if (selectedMarkerIndex != null) {
            deselectMarker(selectedMarkerIndex);
            selectedMarkerIndex = null;
        }
        if (getController().hasUnderlinedItems()) {
            getController().dismissInfoWindow(true);
        }
    }

    /**
     * Move to the current location of the device.
     *
     * @param zoomLevel the zoom level
     */
    private void moveToLocation(float zoomLevel, final GoogleMap.CancelableCallback callback) {
        if (locationCentered) {
            return;
        }
        float currentZoom = googleMap.getCameraPosition().zoom;
        if (!(zoomLevel > 0)) {
            zoomLevel = currentZoom;
        }
        mapWrapper.setMapIsTouched(false);

        Task<Location> locationTask = LocationServices.getFusedLocationProviderClient(getContext())
                .getLastLocation();

        final float finalZoomLevel = zoomLevel;

        locationTask.addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {

                lastLocation = location;

                // No last known fix opens the same location-disabled dialog as a failed lookup,
                // with id 2 handled in onPositiveClick.
                if (lastLocation == null) {
                    ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                            R.string.TITLE_LOCATION_SERVICE_DISABLED,
                            R.string.MSG_LOCATION_SERVICE_DISABLED, R.string.BUTTON_ENABLE,
                            R.string.CANCEL, 2);
                    dialog.setListener(GMapWidgetViewer.this);
                    dialog.show(activity
                            .getSupportFragmentManager(), "alertDialog");
                    return;
                }
                // The map's own location button is turned off because the toolbar provides one.
                googleMap.setMyLocationEnabled(true);

                final Integer size = Math.min(mapWrapper.getWidth(), mapWrapper.getHeight());
                LatLng currentLocation = new LatLng(lastLocation.getLatitude(),
                        lastLocation.getLongitude());
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                currentLocation,
                                finalZoomLevel
                        ),
                        new GoogleMap.CancelableCallback() {

                            @Override
                            public void onCancel() {
                                if (callback != null) {
                                    callback.onCancel();
                                }
                            }

                            @Override
                            public void onFinish() {
                                // When the animation ends, the toolbar button turns to the theme
                                // colour, a redo search runs for the new area, and
                                // locationCentered stops further recentering.
                                myLocationButton.setTextColor(getResources().getColor(
                                        R.color.color_primary_theme));
                                refreshSearch();
                                locationCentered = true;
                                if (callback != null) {
                                    callback.onFinish();
                                }
                            }
                        });
            }
        });

        locationTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                        R.string.TITLE_LOCATION_SERVICE_DISABLED,
                        R.string.MSG_LOCATION_SERVICE_DISABLED, R.string.BUTTON_ENABLE,
                        R.string.CANCEL, 2);
                dialog.setListener(GMapWidgetViewer.this);
                dialog.show(activity
                        .getSupportFragmentManager(), "alertDialog");
            }
        });
    }

    /**
     * Positions index RegionSelector.values(); DELETE removes all regions and then toggles off the
     * first row's series header on the row axis.
     */
    private void onRegionItemSelected(int position, long id) {

        RegionSelector regionSelector = RegionSelector.values()[position];

        if (regionSelector == RegionSelector.DELETE) {
            clearRegionOverlays();
            resetRegionSelection();
            if (mapConfig == null) {
                return;
            }

            int colPos = mapConfig.getRowIndex(0); // row series
            HeaderRow series = ((ReportState) getController().getModel()).getRowHeaders().getHeaderRow(colPos);
            if (series == null) {
                return;
            }
            // The header is chosen by the selected metric index when the config uses one,
            // otherwise by the offset of the form and attribute indices.
            int rwNodeSeriesId = series
                    .getHeader(mapConfig.usesMetricIndex() ? mapConfig.getSelectedIndex() : mapConfig.getOffsetIndex(mapConfig.getFormIndex(), mapConfig.getAttributeIndex()))
                    .getIndex();

            getController().dispatchToggle(GridModel.AxisType.EnumAxisTypeRow,
                    rwNodeSeriesId, false);
        } else {
            // Any choice except SELECT turns on drawing; multi-marker mode instead hides the
            // drawing view and toolbar and disables the spinner until Done is tapped.
            regionDrawView.setRegionSelector(position);
            if (RegionSelector.values()[position] != RegionSelector.SELECT) {
                regionSelecting = true;
                showRegionOverlay();
                if (regionDrawView.getRegionSelector() == RegionSelector.INDIVIDUAL) {
                    hideRegionButtons();
                    hideRegionView();
                    regionSpinner.setEnabled(false);
                    multiSelectDoneButton.setVisibility(VISIBLE);
                }
            } else {
                this.hideRegionView();
                regionSelecting = false;
            }
        }

    }

    /**
     * Starts loading the image at the url unless it was already requested.
     *
     * @param url the url of the image to fetch
     */
    private void fetchImage(String url) {
        // Null or empty urls and urls already in flight or failed are skipped; onLoaded removes a
        // url again, while onFailure leaves it recorded.
        if (url == null || url.length() == 0 || requestedImageNames.contains(url)) {
            return;
        }

        requestedImageNames.add(url);
        // The order is an image bundled with the app, then RenderManager when enabled, then
        // ImageLoader2; the last two report back through onLoaded and onFailure.
        Drawable d = FileUtils.loadSdkBundleImage(url);

        if (d != null) {
            setMarkerBitmap(url, ((BitmapDrawable) d).getBitmap());
        } else if (RenderManager.enabled) {
            ImageResource ir = new ImageResource(url, null);

            RenderManager.getInstance().requestRender(ir, this);
        } else {
            new ImageLoader2(url, this).startLoad();
        }
    }

    /**
     * Finds the markers inside the drawn region on the UI thread and selects them.
     *
     * @param shape       The shape of the region
     * @param overlayData The overlay data
     */
    private void processRegion(final Object shape, final Object overlayData) {
        // Runs after the shape is on the map; shapes with no markers inside are removed, and the
        // drawing is cleared.
        if (shape == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (shape instanceof Circle) {
                        pendingRegionMarkers = GeoMath.findPointsInCircle(mapConfig.getCoordinates(),
                                (Circle) shape);
                        if (pendingRegionMarkers.size() == 0) {
                            ((Circle) shape).remove();
                        }
                    } else if (shape instanceof Polygon) {
                        pendingRegionMarkers = GeoMath.findPointsInPolygon(
                                mapConfig.getCoordinates(),
                                (Polygon) shape);
                        if (pendingRegionMarkers == null
                                || pendingRegionMarkers.size() == 0) {
                            ((Polygon) shape).remove();
                        }
                    }

                    // Found positions join the selection, all selected rows are dispatched, the
                    // region is stored, and the working list is emptied for the next region.
                    if (pendingRegionMarkers.size() > 0) {
                        Log.i(TAG, "total markers in region = " + pendingRegionMarkers.size());
                        selectedMarkerIndexes.addAll(pendingRegionMarkers);
                        createRegionMarkers();
                        addRegion(shape, overlayData);
                        pendingRegionMarkers.clear();
                    } else {
                        regionDrawView.clearDrawing();
                    }
                } catch (Exception e) {
                    MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
                }
            }
        });

    }

    private void removeRegionOverlay(MapOverlay overlay) {
        regionOverlays.remove(overlay);
        removeRegionData(overlay);
    }

    /**
     * With no selection the first marker's row is used; its row index is computed now and the
     * pager load is posted.
     */
    private void updateInfoWindow(final boolean animated) {
        final int pos = selectedMarkerIndex == null ? 0 : selectedMarkerIndex;
        int size = markers.size();
        final int position = pos;
        final int rowIndex = mapConfig.getRowIndex(pos);
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (infoWindowPager == null || infoWindowPager.getController() == null) {
                        return;
                    }
                    infoWindowPager.getController().loadInfoWindow(position, mapConfig.getInfoWindowData(rowIndex),
                            infoWindowSwiped);
                } catch (Exception e) {
                    MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * BUBBLE icons come from the config; MARKER icons come from IconCache, keyed by a cell value
     * of base form type 4 when image markers are used, or by the configured icon url.
     */
    private BitmapDescriptor createMarkerIcon(Integer markerPos, Integer rowIndex, Boolean isSelected) {

        BitmapDescriptor bitmapDescriptor = null;
        GridCell url = mapConfig.getSelectedCell(rowIndex);
        switch (mapConfig.getMapType()) {
            case BUBBLE: {
                bitmapDescriptor = mapConfig.buildMarkerOptions(url, isSelected);
                break;
            }

            case MARKER: {
                String markerId;
                if (mapConfig.usesImageMarkers()) {
                    if (url != null && 4 == url.getBaseFormType()) {
                        markerId = url.getValue();
                    } else {
                        markerId = mapConfig.getMarkerIconUrl();
                    }
                } else {
                    markerId = mapConfig.getMarkerIconUrl();
                }
                // Selected markers use the cache's descriptor and unselected ones its marker entry
                // for the same id.
                if (isSelected) {
                    bitmapDescriptor = IconCache.getInstance().getDescriptor(markerId);
                } else {
                    bitmapDescriptor = IconCache.getInstance().getMarker(markerId);
                }
                // On a cache miss the local drawable is tried; if it is missing, the row index is
                // queued for a download and the default marker is returned for now.
                if (bitmapDescriptor == null && resolveIcon(markerId, rowIndex)) {
                    if (isSelected) {
                        bitmapDescriptor = IconCache.getInstance().getDescriptor(markerId);
                    } else {
                        bitmapDescriptor = IconCache.getInstance().getMarker(markerId);
                    }
                }
            }
        }
        // Other map types, and any icon still missing, fall back to the default marker.
        return bitmapDescriptor == null ? BitmapDescriptorFactory.defaultMarker() : bitmapDescriptor;
    }

    /**
     * The last path segment is used as a local image name, e.g. images/pins/red.png gives red.png;
     * names already marked pending skip the local lookup.
     */
    private boolean resolveIcon(String markerId, int pos) {
        String[] icons = markerId.split("/");
        String localImageName = icons[icons.length - 1];
        Drawable drawable = pendingImageNames.contains(localImageName) ? null : ScreenUtils
                .loadDrawable(localImageName, getContext());
        Bitmap bmp = drawable == null ? null : ((BitmapDrawable) drawable)
                .getBitmap();
        // A local bitmap is cached under the full marker id so the caller's second cache lookup
        // finds it.
        if (bmp != null) {
            IconCache ic = IconCache.getInstance();
            ic.addBitmap(markerId, bmp);
            return true;
        } else {
            pendingImageNames.add(localImageName);
            queueMarkerImage(markerId, pos);
        }
        return false;
    }

    /**
     * Only multi-marker mode consumes marker taps, toggling the marker in the pending region.
     */
    public boolean handleRegionSelection(Marker marker) {

        if (regionDrawView.getRegionSelector() == null) {
            return false;
        }
        if (regionDrawView.getRegionSelector() == RegionSelector.INDIVIDUAL) {
            toggleRegionMarker(marker);
            return true;
        }
        return false;
    }

    /**
     * Null markers are skipped; each icon is built from the marker's title position and its row.
     */
    private void setMarkerIcons(List<Marker> markers, boolean selected) {
        if (markers == null || markers.size() == 0) {
            return;
        }
        for (Marker marker : markers) {
            if (marker == null)
                continue;
            int markerPos = Integer.valueOf(marker.getTitle());
            int rowIndex = mapConfig.getRowIndex(markerPos);
            marker.setIcon(createMarkerIcon(markerPos, rowIndex, selected));
        }
    }

    /**
     * Padding is 5 percent of the smaller side, so an 800×600 map gets 30 px; the animation lasts
     * 300 ms.
     */
    private void animateToBounds(final GoogleMap.CancelableCallback callback) {
        int width = mapWrapper.getWidth();
        int height = mapWrapper.getHeight();
        int padding = (int) Math.floor(Math.min(width, height) * .05);
        googleMap.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                        getLatLngBounds(), width, height,
                        padding), 300, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // A fit-to-data move means the map is no longer centred on the device.
                        locationCentered = false;
                        resetLocationColor();
                        if (callback != null) {
                            callback.onFinish();
                        }
                    }
                });
    }

    /**
     * Destroy.
     */
    @Override
    public void clearState() {
        // Tasks are cancelled and queued main-handler work removed first, so delayed icon updates
        // do not touch markers cleared below.
        Log.i(TAG, "Destroy MapWidget");

        cancelTasks();
        mainHandler.removeCallbacksAndMessages(null);
        try {
            // The controller may not have registered its service yet, so a failure here is logged
            // as a warning and ignored.
            getController().dispatchInfo(popupListener);
        } catch (Exception e) {
            Log.w(TAG, "destroy called before the service was registered. this is not an issue.");
        }

        if (heatMapOverlay != null) {
            heatMapOverlay.clearTileCache();
            heatMapOverlay.remove();
        }
        if (heatMapProvider != null) {
            heatMapProvider.release();
        }
        if (markers != null) {
            if (markers.size() > 0) {
                for (Marker m : markers) {
                    m.remove();
                }
                markers.clear();
            }
        }
        if (regionOverlays != null) {
            regionOverlays.clear();
        }
        if (googleApiClient != null) {
            try {
                googleApiClient.unregisterConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
                googleApiClient.unregisterConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this);
                googleApiClient.disconnect();
                googleApiClient = null;
            } catch (IllegalArgumentException e) {
                MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
            }
        }
        if (googleMap != null) {
            googleMap.clear();
        }
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (mapFragment != null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(mapFragment);
                ft.commit();
            }
        } catch (Exception e) {
            MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
        }
    }

    /**
     * Rebuilds the window for one marker: a line per attribute form not already shown as the
     * selected cell, then one line per element of the first metric.
     */
    public View buildInfoWindowView(final Marker marker, LinearLayout infoLayout) {
        if (marker == null) {
            return infoLayout;
        }
        Integer index = Integer.valueOf(marker.getTitle());
        final int rowIndex = mapConfig.getRowIndex(index);
        infoLayout.removeAllViews();
        // build info window contents
        XtabNode gr = (XtabNode) getController().getModel();
        if (gr == null) {
            return infoLayout;
        }
        int length = 0;
        HeaderRow series = gr.getRowHeaders().getHeaderRow(rowIndex);
        int metricCount = gr.getAttributeCount();
        int i;
        int position = -1;
        int j;
        // position counts headers across all forms; an attribute with one form and one with two
        // use positions 0, 1 and 2.
        for (i = 0; i < metricCount; i++) {
            length = gr.getFormat(i).getSubForms().length;
            if (length <= 1) {
                position++;
                if (!mapConfig.isSelectedCell(i, 0)) {
                    int seriesId = series.getHeader(position).getIndex();
                    infoLayout
                            .addView(buildLine(gr.getFormat(i).getName(), mapConfig
                                    .getCellLabel(0, i, seriesId)));
                }
            } else {
                for (j = 0; j < length; j++) {
                    position++;
                    if (!mapConfig.isSelectedCell(i, j)) {
                        int seriesId = series.getHeader(position).getIndex();
                        infoLayout.addView(buildLabeledLine(gr.getFormat(i)
                                .getName(), gr.getFormat(i).getSubFormName(j), mapConfig
                                .getCellLabel(0, i, seriesId)));
                    }
                }
            }
        }
        // Metric lines appear only when the first metric exists, the grid has rows and the metric
        // has elements.
        if (gr.getMetric(0) != null && gr.getRowHeight() > 0
                && gr.getMetric(0).getElementCount() > 0) {
            StringBuilder sb = new StringBuilder();
            metricCount = gr.getMetric(0).getElementCount();
            for (i = 0; i < metricCount; i++) {
                sb.setLength(0);
                sb.append("<b>");
                sb.append(gr.getMetric(0).getElement(i).getName());
                sb.append(": </b>");
                GridCell cell = gr.getCell(rowIndex, i);
                String text = cell.getValue();
                // Image cells show an image under the label; values not starting with http are
                // prefixed with the session url.
                if (4 == cell.getBaseFormType()) {
                    // image cells show the image below the label
                    LinearLayout line = new LinearLayout(context);
                    TextView t = getNewLineView();
                    t.setText(Html.fromHtml(sb.toString()));
                    line.addView(t);
                    ImageView image = new ImageView(context);
                    if (text.startsWith("http")) {
                        image.setImageBitmap(getCachedBitmap(text));
                    } else {
                        image.setImageBitmap(getCachedBitmap(((MstrApplication) context
                                .getApplicationContext()).getSessionUrl()
                                + text));
                    }
                    line.addView(image);
                    infoLayout.addView(line);
                } else {
                    sb.append(text);
                    TextView t = getNewLineView();
                    t.setText(Html.fromHtml(sb.toString()));
                    infoLayout.addView(t);
                }
            }
        }
        return infoLayout;
    }

    /**
     * The title is bold and the value follows it; both are inserted into HTML unescaped.
     */
    private TextView buildLine(String title, String city) {
        TextView tv = getNewLineView();
        tv.setText(Html.fromHtml("<b>" + title + ": </b>" + city
                + "<br>"));
        return tv;
    }

    private TextView buildLabeledLine(String title,
                                      String attributeLabel, String city) {
        TextView tv = getNewLineView();
        tv.setText(Html.fromHtml("<b>" + title + " " + attributeLabel + ": </b>"
                + city + "<br>"));
        return tv;
    }

    /**
     * The pending markers are copied into the region before the caller clears the list.
     */
    protected void addRegion(Object drawnRegion, Object overlay) {
        Integer[] markerIndexArray = new Integer[pendingRegionMarkers.size()];
        MapOverlay region = new MapOverlay(drawnRegion, pendingRegionMarkers
                .toArray(markerIndexArray), regionDrawView.getRegionFillColor(),
                regionDrawView.getRegionStrokeColor(), overlay);

        // Multi-marker regions use a fixed icon instead of the drawn bitmap.
        if (regionDrawView.getRegionSelector() == RegionSelector.INDIVIDUAL) {
            regionBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.mstr_map_android_multi_marker_selection_icon);
        }
        region.setIcon(regionBitmap);
        // The path is the bounding rect's corners projected to LatLng in the order top-left,
        // top-right, bottom-left, bottom-right, or null without a rect.
        region.setPath(regionRect != null ? new LatLng[]{
                googleMap.getProjection().fromScreenLocation(
                        new Point((int) regionRect.left, (int) regionRect.top)),
                googleMap.getProjection().fromScreenLocation(
                        new Point((int) regionRect.right, (int) regionRect.top)),
                googleMap.getProjection().fromScreenLocation(
                        new Point((int) regionRect.left,
                                (int) regionRect.bottom)),
                googleMap.getProjection().fromScreenLocation(
                        new Point((int) regionRect.right, (int) regionRect.bottom))
        } : null);
        // The 1-based index is what setRegionMarkersUnselected expects.
        region.setIndex(regionOverlays.size() + 1);
        regionOverlays.add(region);
    }

    /**
     * Only Circle and Polygon targets are removed from the map; other targets, such as the
     * multi-marker placeholder, are left alone.
     */
    private void removeRegionData(MapOverlay region) {
        if (region.getTarget() instanceof Circle) {
            ((Circle) region.getTarget()).remove();
        } else if (region.getTarget() instanceof Polygon) {
            ((Polygon) region.getTarget()).remove();
        }
    }

    @Override
    public void onPageSelected(int position) {
        Log.i(TAG, "onInfoWindowSwiped index=" + position);
        infoWindowSwiped = true;
        mapWrapper.setMapIsTouched(false);
        // user swiped the view center marker
        scheduleInfoWindowUpdate(position);

        // Swiping back to the highlighted marker only realigns; any other page repaints the
        // selection and reloads the info window.
        if (selectedMarkerIndex != null && selectedMarkerIndex == position) {
            return;
        }
        if (selectedMarkerIndex != null) {
            deselectMarker(selectedMarkerIndex);
        }
        selectMarker(position);
        selectedMarkerIndex = position;
        updateInfoWindow(true);
    }

    private void scheduleInfoWindowUpdate(Integer position) {
        final Marker marker = getMarkerAt(position);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    alignMarkerToTop(marker);
                } catch (Exception e) {
                    MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
                }
            }
        });

    }

    /**
     * Computes the lower corner of the bounds used while the info window is shown,
     * moved up by the anchor percent of the info window pager.
     *
     * @param target the target
     * @return the lat lng
     */
    private LatLng computeOffsetLatLng(LatLngBounds target) {

        Projection projection = googleMap.getProjection();
        Point neBoundsPoint = projection.toScreenLocation(target.northeast);
        Point swBoundsPoint = projection.toScreenLocation(target.southwest);

        int padding = infoWindowPager.getanchorPercent();
        swBoundsPoint.y = neBoundsPoint.y
                + (swBoundsPoint.y * padding) / 100;
        return projection.fromScreenLocation(swBoundsPoint);
    }

    /**
     * The location client's connection callbacks do nothing.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    // ImageLoader callbacks /////////

    @Override
    public void onLoaded(CacheKey key, byte[] data) {
        // Keys other than ImageResource are ignored; an undecodable image counts as a failure.
        if (key instanceof ImageResource) {
            Bitmap bitmap = ImageLoader2.decodeScaled(key, data);
            if (bitmap == null) {
                onFailure(key, (String) null);
                return;
            }

            // The bitmap is cached under its url before setMarkerBitmap runs, since a null bitmap
            // makes it read the icon from IconCache.
            String url = key.getIdentity();
            IconCache.getInstance().addBitmap(url, bitmap);
            setMarkerBitmap(url, null);
            requestedImageNames.remove(url);
            bitmap.recycle();
        }
    }

    @Override
    public void onFailure(CacheKey key, String errorMsg) {
        // Waiting markers are dropped and the url is marked failed, so queueMarkerImage will not
        // request it again.
        if (key instanceof ImageResource) {
            String url = key.getIdentity();
            pendingMarkerImages.remove(url);
            failedImageNames.add(url);
        }
    }

    /**
     * Runs on the main thread after one second; with a null bitmap the icon comes from IconCache,
     * and a cache miss leaves the url pending.
     */
    private void setMarkerBitmap(final String imgLocation, final Bitmap bitmap) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (markers == null || markers.size() == 0) {
                    return;
                }
                boolean complete = true;
                List<Integer> indices = pendingMarkerImages.get(imgLocation);
                if (indices != null && indices.size() > 0) {
                    BitmapDescriptor icon;
                    if (bitmap == null) {
                        icon = IconCache.getInstance().getMarker(imgLocation);
                        if (icon == null) {
                            return;
                        }
                    } else {
                        icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                    }
                    // Each index is removed once its marker has the icon; an index that throws is
                    // kept and the url stays pending with the indices left.
                    Iterator<Integer> iterator = indices.iterator();
                    while (iterator.hasNext()) {

                        Integer p = iterator.next();
                        // The stored value is mapped through getPointIndex before it is used
                        // as an index into markers.
                        int index = mapConfig.getPointIndex(p);
                        try {
                            Marker marker = markers.get(index);
                            if (marker != null) {
                                if (icon != null) {
                                    marker.setIcon(icon);
                                }
                            }
                            iterator.remove();
                        } catch (Exception e) {
                            MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
                            complete = false;
                        }
                    }
                }
                if (complete) {
                    pendingMarkerImages.remove(imgLocation);
                }
            }
        }, 1000);
    }

    public void addMarkers(final ViewController.CommanderListener callback) {
        Log.i(TAG, "addMarkersToMap reset = " + refreshMarkers);
        // A refresh removes regions and everything on the map, empties the marker list and resets
        // the config cache before building again.
        if (refreshMarkers) {
            if (googleMap != null) {
                clearRegionOverlays();
                googleMap.clear();
            }

            if (markers != null) {
                markers.clear();
            }
            mapConfig.resetCache();
        }
        markersCallback = callback;
        // The first call posts creation of the task; later calls start a new task only when
        // refreshing, otherwise they just store the callback.
        if (addMarkersTask == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        addMarkersTask = new MarkerAddTask();
                        addMarkersTask.execute((Void) null);

                    } catch (Exception e) {
                        MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
                    }
                }
            });
        } else {
            if (refreshMarkers) {
                if (addMarkersTask.getStatus() != AsyncTask.Status.FINISHED) {
                    addMarkersTask.cancel(true);
                }
                addMarkersTask = null;
                addMarkersTask = new MarkerAddTask();
                addMarkersTask.execute((Void) null);
            }
        }
    }

    /**
     * Repaints marker icons for the current metric: icons are built in the background and applied
     * on the UI thread by position.
     */
    protected class MarkerIconTask extends AsyncTask<ArrayList<Marker>, Object, Boolean> {

        private String tag = MarkerIconTask.class.getSimpleName();
        private int batchSize = 50;
        ArrayList<Marker> markers = null;
        BitmapDescriptor icon = null;

        @Override
        protected void onPreExecute() {
            Log.i(tag, "onPreExecute");
            Commander.showOverlay(getController().getCommander().getDocumentHost().getActivity(),
                    Commander.DisableType.EnumDisableTypeExecuteManipulation);
            // Caching in CircleMarkerFactory is turned off for this pass.
            CircleMarkerFactory.getInstance(GMapWidgetViewer.this.getContext()).setCachingEnabled(false);
        }

        @Override
        protected Boolean doInBackground(ArrayList<Marker>... params) {
            Log.i(tag, "in doInBackground");
            markers = params[0];
            if (markers == null || markers.size() == 0) {
                markers = (ArrayList<Marker>) GMapWidgetViewer.this.markers;
            }
            if (markers == null || markers.size() == 0) {
                return true;
            }
            // Plain markers without image markers do not change with the metric, so there is
            // nothing to repaint.
            if (mapConfig.getMapType() == OverlayStyle.MARKER && !mapConfig.usesImageMarkers()) {
                return true;
            }
            // add in the order in which the markers were added to the document
            int last = markers.size();
            for (int i = 0; i < last; i++) {
                int rowIndex = mapConfig.getRowIndex(i);
                icon = createMarkerIcon(i, rowIndex, false);
                publishProgress(i, icon);
                // Positions 0, 50, 100 and so on pause for 25 ms between batches.
                if (i % batchSize == 0) {
                    try {
                        Thread.sleep(batchSize / 2);
                    } catch (InterruptedException e) {
                        MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
                    }
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if (googleMap == null
                    || markers == null) {
                return;
            }
            Integer pos = (Integer) values[0];
            BitmapDescriptor icon = (BitmapDescriptor) values[1];
            // Positions outside the list are skipped, since the list may have shrunk after the
            // work was queued.
            if (pos >= markers.size() || pos <= -1) {
                return;
            }
            Marker marker = markers.get(pos);
            if (marker != null) {
                if (mapConfig != null
                        && mapConfig.getMapType() == OverlayStyle.BUBBLE) {
                    marker.setAnchor(.5f, .5f);
                }

                if (icon != null) {
                    marker.setIcon(icon);
                }
                marker.setVisible(true);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(tag, "onPostExecute");
            // Re-enables the manipulation blocked by the overlay shown in onPreExecute.
            getController().getCommander().getDocumentHost().enableManipulation();
        }

    }

    /**
     * Builds the map contents for the current map type: heavy data work in the background, and
     * markers and overlays added on the UI thread.
     */
    protected class MarkerAddTask extends AsyncTask<Void, Integer, Boolean> {
        List<LatLng> latLngs;
        Date startTime;
        private String tag = "AddMarkersAsync";

        protected MarkerAddTask() {
            BitmapDescriptorFactory.defaultMarker();
            startTime = new Date();
        }

        @Override
        protected void onPreExecute() {
            Log.i(tag, "onPreExecute");
            // Resets bounds and selection and blocks manipulation until onPostExecute re-enables
            // it.
            boundsBuilder = null;
            selectedMarkerIndex = null;
            markersLoading = true;
            Commander.showOverlay(getController().getCommander().getDocumentHost().getActivity(),
                    Commander.DisableType.EnumDisableTypeExecuteManipulation);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.i(tag, "in doInBackground");
            // DENSITY maps, and any run while refreshMarkers is false, get a heat map provider
            // over all coordinates; AREA maps build nothing.
            if (!refreshMarkers
                    || mapConfig.getMapType() == OverlayStyle.DENSITY) {
                heatMapProvider = new HeatMapTileProvider();
                heatMapProvider.setIntensity(1);
                heatMapProvider.setPoints(mapConfig.getCoordinates());
                markersLoading = false;
                return true;
            } else if (mapConfig.getMapType() == OverlayStyle.AREA) {
                markersLoading = false;
                return true;
            } else {

                Date startTime = new Date();
                latLngs = mapConfig.getCoordinates();
                int size = mapConfig.getCoordinates().size();
                // The marker list is recreated at the size of the coordinate list; bubbles also
                // compute their min and max values here.
                markers = new ArrayList<>(size);
                if (mapConfig.getMapType() == OverlayStyle.BUBBLE) {
                    mapConfig.fillMinMax();
                }
                Log.i(tag, "time to get markers and calculate bubble values = "
                        + (new Date().getTime() - startTime.getTime()));
                Log.i(tag, "Done with background");
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(tag, "onPostExecuteStart");
            switch (mapConfig.getMapType()) {
                case DENSITY:
                    // The overlay is added now, and pendingCallback adds it again with a fresh
                    // projection once the bounds animation ends or is cancelled.
                    heatMapOptions = new TileOverlayOptions();
                    heatMapProvider.setProjection(googleMap.getProjection());
                    heatMapOverlay = googleMap.addTileOverlay(
                            heatMapOptions.tileProvider(heatMapProvider));
                    pendingCallback = new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            try {
                                Log.i(tag, "onFinish");
                                heatMapProvider.setProjection(googleMap.getProjection());
                                heatMapOverlay = googleMap.addTileOverlay(
                                        heatMapOptions.tileProvider(heatMapProvider));
                            } catch (Exception e) {
                                MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onCancel() {
                            try {
                                Log.i(tag, "onCancel");
                                heatMapProvider.setProjection(googleMap.getProjection());
                                heatMapOverlay = googleMap.addTileOverlay(
                                        heatMapOptions.tileProvider(heatMapProvider));
                            } catch (Exception e) {
                                MstrLog.warning("GMapWidgetViewer", e.getMessage(), e);
                            }

                        }

                    };
                    break;
                case BUBBLE:
                case MARKER:
                    Date middleTime = new Date();
                    BitmapDescriptorFactory.defaultMarker();
                    if (googleMap != null) {
                        int i = 0;
                        Log.i(tag, "size = " + latLngs.size());
                        Iterator<LatLng> iterator = latLngs.iterator();
                        // One options object is reused for every marker, with the title set to the
                        // coordinate's position.
                        MarkerOptions option = new MarkerOptions();
                        while (iterator.hasNext()) {
                            LatLng latLng = iterator.next();
                            int rowIndex = mapConfig.getRowIndex(i);
                            BitmapDescriptor markerIcon = null;

                            markerIcon = createMarkerIcon(i, rowIndex, false);

                            option.position(latLng);
                            // the marker position is stored on the marker and read back on clicks
                            option.title(i + "");

                            option.visible(true);
                            option.icon(markerIcon);

                            Marker markerWithToolTip = googleMap.addMarker(option);
                            if (markerWithToolTip != null) {
                                if (markers != null) {
                                    markers.add(markerWithToolTip);
                                    if (mapConfig != null
                                            && mapConfig.getMapType() == OverlayStyle.BUBBLE) {
                                        markerWithToolTip.setAnchor(.5f, .5f);
                                    }

                                }
                            }
                            i++;
                        }
                    }
                    Log.i(tag, "immidiate time diff = " + (new Date().getTime() - middleTime.getTime()));
                    Log.i(tag, "added markers diff = " + (new Date().getTime() - startTime.getTime()));
                    break;
                case AREA:
                    break;
            }
            // Applies icons that already reached the cache, then turns off refresh mode.
            refreshMarkerIcons();
            refreshMarkers = false;

            // With no coordinates, an AREA map shows the not-supported toast and other types the
            // no-results toast.
            if (mapConfig.getCoordinates() == null || mapConfig.getCoordinates().size() == 0) {
                if (mapConfig.getMapType() == OverlayStyle.AREA) {
                    showNotSupportedToast();
                } else {
                    showNoResultsToast();
                }
            } else {
                animateToBounds(pendingCallback);
                // With underlined items, the first marker (or the last selected one) is clicked so
                // its info window opens.
                if (getController().hasUnderlinedItems() && markers != null && !markers.isEmpty()) {
                    if (selectedMarkerIndex == null) {
                        selectedMarkerIndex = 0;
                    }
                    Log.i(tag, "last selected marker index is: " + String.valueOf(selectedMarkerIndex));
                    onMarkerClick(markers.get(selectedMarkerIndex));
                }
            }
            if (markersCallback != null) {
                markersCallback.dispatchAll(getController().getController());
            }
            markersLoading = false;
            // The map moves to the device location only once per viewer, when the config asks for
            // it.
            if (mapConfig.showsMyLocationOnLoad() && !autoShown) {
                autoShown = true;
                moveToMyLocation();
            }
            // Runs last, lifting the block set in onPreExecute after markers, callback and
            // location move are done.
            getController().getCommander().getDocumentHost().enableManipulation();
            Log.i(tag, "onPostExecuteFinish");
            Log.i(tag, "post exec finish diff  = " + (new Date().getTime() - startTime.getTime()));

        }
    }


}
