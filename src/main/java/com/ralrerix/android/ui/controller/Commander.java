/*
 * Runs document manipulations one at a time and fans each out to the view controllers registered
 * under its page keys, while a touch-blocking overlay is up. addManipulation queues; executeNext
 * starts the head only when none is current and the document controller is not pending;
 * startManipulation builds per-target params for dispatchManipulation, which gives every target
 * one shared EventCallback. handleEventCount acts once every unattached target has reported at
 * least a given event code; at 100 it posts the finisher, which clears the current manipulation
 * and starts the next or may dismiss the overlay. Static state shared by all instances holds
 * overlay, orientation and analytics data, plus mode flags derived from isAppReady.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.document.DossierLink;
import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.ControlGroup;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.filter.model.InfoWindow;
import com.ralrerix.android.filter.model.ItemList;
import com.ralrerix.android.filter.model.TableNode;
import com.ralrerix.android.filter.model.TitledControl;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.UrlLinkHandler;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.fragment.DossierFragment;
import com.ralrerix.android.ui.manipulation.Manipulation;
import com.ralrerix.android.ui.manipulation.PanelSwitchTask;
import com.ralrerix.android.ui.manipulation.PerformanceTimer;
import com.ralrerix.android.ui.view.ProgressWheel;
import com.ralrerix.android.ui.view.selector.SelectorViewerBase;
import com.ralrerix.android.utils.logging.LogFilter;
import com.ralrerix.android.utils.toast.SafeToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instance state, such as the queue, registered controllers and listeners, is wired through the
 * setters and serves one viewer; static members, such as the overlay and orientation flags and the
 * analytics filters, are shared by every instance.
 */
public class Commander {
    /**
     * True while lockOrientation has pinned the activity to a fixed orientation;
     * restoreOrientation and setRotationLocked(false) hand rotation back to the user and clear it.
     */
    static boolean orientationChanged;
    /**
     * Set through setRotationLocked; lockOrientation pins the orientation while an overlay shows
     * only when this is true.
     */
    static boolean rotationLocked;

    /**
     * Read by isOverlayShown and isIdle and cleared by hideOverlayInternal; isOverlayShowing reads
     * the disable view's visibility instead.
     */
    static boolean overlayShown;
    /**
     * Content currently inside the disable view. showOverlayStyle sets it, hideOverlayInternal
     * clears it unless called with workaround, and updateOverlayProgress uses it to pick which
     * progress view to advance.
     */
    static OverlayStyle overlayStyle;

    /**
     * Pending analytics events, one LogFilter per distinct group/action/scope/tag/detail, shared
     * by all commanders; trackEvent and logUsage add or count, sendAnalytics sends and empties it.
     * Writers synchronize on the list itself.
     */
    private static List<LogFilter> logFilters = new ArrayList<LogFilter>();

    private static com.google.android.gms.analytics.GoogleAnalytics analyticsHelper;
    private static com.google.android.gms.analytics.Tracker appTracker;
    /**
     * Checked by sendAnalytics and trackEvent; when false nothing is recorded or sent.
     */
    public static boolean analyticsEnabled = true;

    private static List<String> trackedKeys = new ArrayList<String>();
    private static HashMap<String, ArrayList<String>> trackedGroups = new HashMap<String, ArrayList<String>>();
    private static long lastTrackTime = -1;
    public static boolean debugEnabled = false;

    public static boolean fastPathEnabled = true;

    /**
     * The manipulation being run; while it is non-null executeNext starts nothing, until the
     * finisher built in startManipulation sets it back to null.
     */
    private Manipulation currentManipulation;
    protected AppCompatActivity activity;
    /**
     * FIFO of manipulations waiting their turn: addManipulation appends, executeNext takes from
     * the head, onViewerReleased empties it.
     */
    private Queue<Manipulation> pendingQueue = new LinkedList<Manipulation>();

    private GridActionPopoverController popoverController;
    private DocumentViewerController documentController;
    private DocumentHost documentHost;
    private ViewHost viewHost;
    private ToolbarHost toolbarHost;
    /**
     * Controllers indexed by each key their getKeys returns, so one controller can sit under
     * several keys; stays null until the first registerController call.
     */
    private Map<String, List<ViewController>> controllersByKey;
    /**
     * Notified in the order added; addManipulationListener keeps each object once.
     */
    private List<ManipulationListener> manipulationListeners = new ArrayList<ManipulationListener>();
    /**
     * Controllers excluded from dispatch; a ContainerController here also blocks every controller
     * that canTransition to it (see isBlocked).
     */
    private List<ViewController> blockedControllers = new ArrayList<ViewController>(5);
    private List<ComponentListener> componentListeners = new ArrayList<ComponentListener>(5);
    /**
     * Set through setDossierFragment; getDocument, getFragment and getCurrentOrientation read from
     * it.
     */
    private DossierFragment dossierFragment;

    public boolean busy = false;

    /** A commander is attached to a viewer activity (setActivity) and not yet released (resetState). */
    public static volatile boolean running = false;

    /*
     * Manipulations always travel as Manipulation objects in the params and through the pending
     * queue (startManipulation / executeNext); the controllers read these to take that path.
     */
    public static final boolean useManipulations = true;
    public static final boolean useManipulationTasks = true;
    public static final boolean USE_MANIPULATION_TASKS = true;
    public static final boolean useGroupByManipulation = true;
    public static final boolean useManipulationQueue = true;

    /**
     * Created on the first addOverlayListener; every access locks the commander itself.
     */
    private ArrayList<OverlayListener> overlayListeners;

    /**
     * Turns the current display rotation into a fixed ActivityInfo orientation for
     * lockOrientation. The first branch covers displays whose rotations 0 and 180 are portrait;
     * otherwise rotation 0 is landscape and each rotation maps one step further, e.g. ROTATION_90
     * with a portrait configuration gives REVERSE_PORTRAIT.
     */
    public static int getRotationOrientation(Activity activity) {
        int rotPixels = activity.getWindowManager().getDefaultDisplay().getRotation();
        Configuration config = activity.getResources().getConfiguration();

        if (((rotPixels == Surface.ROTATION_0 || rotPixels == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT) ||
            ((rotPixels == Surface.ROTATION_90 || rotPixels == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            switch (rotPixels) {
            case Surface.ROTATION_0:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            switch (rotPixels) {
            case Surface.ROTATION_0:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }

    /**
     * Reads the disable view's visibility rather than overlayShown, so it turns true only once the
     * UI-thread part of showOverlayStyle has run, and is false for activities without that view.
     */
    public static synchronized boolean isOverlayShowing(Activity activity) {
        RelativeLayout disableLayout = (RelativeLayout) activity.findViewById(R.id.disable_view);
        if (disableLayout != null && disableLayout.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Starts the head of the queue when the document controller is not pending and no manipulation
     * is current, returning true only if it started one. The manipulation is stored in its own
     * params under "MANIPULATION", and the overlay is raised only when not already visible.
     */
    private boolean executeNext() {
        if (documentController != null && documentController.isPending()) {
            return false;
        }

        if (currentManipulation == null && pendingQueue.peek() != null) {
            Manipulation manipulation = pendingQueue.remove();
            manipulation.setController(this);
            // Targets read the manipulation back from its params, so a map is created when it has
            // none.
            if (manipulation.getParams() == null) {
                manipulation.setParams(new HashMap<String, Object>(5));
            }
            manipulation.getParams().put("MANIPULATION", manipulation);
            // An overlay already visible is left with its current style rather than switched to
            // this manipulation's disable type.
            if (!isOverlayShowing(getActivity())) {
                DisableType type = manipulation.getDisableType();
                showOverlay(getActivity(), type);
            }

            manipulation.execute();
            // Set before the direct startManipulation call below, which logs an error when its
            // argument differs from the current manipulation.
            currentManipulation = manipulation;
            // A manipulation that execute() left unstarted is started here straight away.
            if (!manipulation.isStarted()) {
                startManipulation(manipulation);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the cached models of the active controller found under the document's mini view, or
     * null when the document controller, mini view or active controller is missing.
     * consumeCachedModel removes entries from this list as targets use them.
     */
    private ArrayList<XmlLayoutController> findCachedModels() {
        ArrayList<XmlLayoutController> cachedModels = null;
        DocumentViewerController documentController = getDocumentController();

        LayoutController mainView = null;
        if (documentController == null) {
            return cachedModels;
        } else {
            mainView = documentController.getMiniViewController();
        }

        CacheManagedController controller = null;
        if (mainView != null) {
            controller = mainView.findActiveController();
        }
        if (controller == null) {
            return cachedModels;
        }

        return controller.getCachedModels();
    }

    /**
     * True when every controller in mapping that is not attached has reported an event code of at
     * least result; attached ones are ignored. Example with result 4: {A:4, B:-1} gives false, and
     * once B reports 100 it gives true, since 100 is not below 4.
     */
    private boolean allReached(HashMap<ViewController, Integer> mapping, int result) {
        Set<ViewController> controllers = mapping.keySet();

        Iterator<ViewController> iterator = controllers.iterator();

        while (iterator.hasNext()) {
            ViewController key = iterator.next();
            if (!key.isAttached()) {
                if (mapping.get(key) < result) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Makes size shallow copies of params, so each map is separate while the values stay shared.
     * For params {x:1} and size 2 it returns two distinct maps, each {x:1}; size 0 returns an
     * empty list.
     */
    private static List<HashMap<String, Object>> cloneParams(HashMap<String, Object> params, int size) {
        HashMap<String, Object> current;
        List<HashMap<String, Object>> clonedParams = new ArrayList<HashMap<String, Object>>(size);

        for (int i = 0; i < size; i++) {
            current = new HashMap<String, Object>();
            current.putAll(params);
            clonedParams.add(current);
        }

        return clonedParams;
    }

    /**
     * False while the application instance does not exist; most mode flags below follow this value
     * or its negation.
     */
    public static boolean isAppReady() {
        return (MstrApplication.getInstance() != null) ? MstrApplication.getInstance().isServerConfigured() : false;
    }

    /*
     * Mode flags. The app runs either in library mode (a dossier server config is applied:
     * isAppReady()) or in classic mode (projects reached through the task servlet and the engine).
     * Each flag below follows that mode, or the application state it names.
     */

    private static MstrApplication app() {
        return MstrApplication.getInstance();
    }

    /** Library mode: URLs and sessions come from the applied server config. */
    public static boolean usesServerConfig() {
        return isAppReady();
    }

    public static boolean isCommanderMode() {
        return isAppReady();
    }

    /** The Dossier (library) build of the app, as opposed to the classic package. */
    public static boolean isLibraryApp() {
        return app() != null && !app().isNonDossierApp();
    }

    public static boolean isEnabled() {
        return isLibraryApp();
    }

    /** Library mode keeps REST sessions (cache/SessionManager) and sends "sessionID". */
    public static boolean isSessionManagerEnabled() {
        return isAppReady();
    }

    public static boolean isSessionIdEnabled() {
        return isAppReady();
    }

    public static boolean usesSessionId() {
        return isAppReady();
    }

    public static boolean useServerId() {
        return isAppReady();
    }

    public static boolean usesAuthTokenHeaders() {
        return isAppReady();
    }

    public static boolean isTokenLoginEnabled() {
        return isAppReady();
    }

    /** Web content of library mode resolves relative image paths and answers 401 as a JS error code. */
    public static boolean isWebMode() {
        return isAppReady();
    }

    public static boolean isXhrCompatMode() {
        return isAppReady();
    }

    /** Classic mode runs documents through the engine with its "sessionState". */
    public static boolean isMobileViewerEnabled() {
        return !isAppReady();
    }

    public static boolean isOfflineMode() {
        return app() != null && app().isOfflineMode();
    }

    public static boolean isLocalMode() {
        return isOfflineMode();
    }

    /** Collaboration (and its submit queue) belongs to library mode with a network. */
    public static boolean isCollaborationEnabled() {
        // isAppReady is true only with an application instance, so app() cannot be null when
        // isNetworkReachable is called.
        return isAppReady() && app().isNetworkReachable();
    }

    public static boolean isActive() {
        return app() != null && app().getCurrentActivity() != null;
    }

    /** A manipulation is running: its overlay is up. */
    public static boolean isOverlayShown() {
        return overlayShown;
    }

    /**
     * Follows overlayShown only, not the disable view's visibility.
     */
    public static boolean isIdle() {
        return !isOverlayShown();
    }

    /** Library mode opens dossiers (DossierItem models, the RSD action bar, pages). */
    public static boolean isDossierMode() {
        return isAppReady();
    }

    public static boolean isDossierModel() {
        return isDossierMode();
    }

    public static boolean isDossierSupported() {
        return isDossierMode();
    }

    public static boolean isRsdMode() {
        return isDossierMode();
    }

    public static boolean usesActionBarView() {
        return isDossierMode();
    }

    public static boolean useCustomActionBar() {
        return isDossierMode();
    }

    public static boolean usesCustomActionBar() {
        return isDossierMode();
    }

    public static boolean isRenderedInline() {
        return isDossierMode();
    }

    public static boolean isPagingEnabled() {
        return isDossierMode();
    }

    public static boolean isViewHelperSupported() {
        return isDossierMode();
    }

    public static boolean isPanelStackTracking() {
        return isDossierMode();
    }

    public static boolean isWidgetViewerMode() {
        return isDossierMode();
    }

    /** Without a project's own settings, library mode allows what classic mode leaves to the project. */
    public static boolean isDefaultAllowed() {
        return isDossierMode();
    }

    /** Classic mode executes reports and documents of the configured projects. */
    public static boolean isReportMode() {
        return !isDossierMode();
    }

    public static boolean isOnline() {
        return app() != null && app().isNetworkReachable();
    }

    /** Tablets list the pending transactions in a popup; phones open a screen. */
    public static boolean isPopupTransactionMode() {
        return app() != null && app().isTablet();
    }

    /** The document was opened as the configured home screen. */
    public static boolean isHomeLaunch() {
        return MstrApplication.isHomeScreenMode();
    }

    public static boolean isHomeButtonHidden() {
        return MstrApplication.isHomeScreenMode();
    }

    /**
     * Clears running, the orientation pin flag, rotation locking and the overlay style;
     * overlayShown and the queued analytics filters are not touched.
     */
    public static void resetState() {
        running = false;
        orientationChanged = false;
        overlayStyle = null;
        rotationLocked = false;
    }

    public static boolean isRotationLocked() {
        return rotationLocked;
    }

    public static boolean isReady() {
        return isAppReady();
    }

    public static boolean isAvailable() {
        return isAppReady();
    }

    /**
     * Indexes the controller under each key from getKeys, appending it to that key's list or
     * creating the list. Each list is an ArrayList guarded by synchronizing on the list; the map
     * itself is a ConcurrentHashMap made on first use.
     */
    public void registerController(ViewController controller) {
        if (controller == null) {
            return;
        }

        if (controllersByKey == null) {
            controllersByKey = new ConcurrentHashMap<String, List<ViewController>>();
        }

        // A controller without a model is not indexed, so getNodesByKey and the page-key lookup in
        // dispatchManipulation never see it.
        List<String> keys = controller.getModel() != null ? controller.getKeys() : null;

        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                List<ViewController> controllers = controllersByKey.get(keys.get(i));

                if (controllers != null) {
                    synchronized (controllers) {
                        for (ViewController existing : controllers) {
                            // Finding the controller already listed under a key ends the whole
                            // call, so keys that follow it are not visited.
                            if (existing.equals(controller)) {
                                return;
                            }
                        }

                        controllers.add(controller);
                    }
                } else {
                    controllers = new ArrayList<ViewController>();
                    controllers.add(controller);
                    controllersByKey.put(keys.get(i), controllers);
                }
            }
        }
    }

    /**
     * Removes the controller from the list of every key it returns and drops lists that become
     * empty, so getControllersByKey gives null rather than an empty list for them. Controllers
     * without a model are left in place.
     */
    public void unregisterController(ViewController controller) {
        if (controller == null || controllersByKey == null) {
            return;
        }

        List<String> keys = controller.getModel() != null ? controller.getKeys() : null;

        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                List<ViewController> controllers = controllersByKey.get(keys.get(i));

                if (controllers != null) {
                    synchronized (controllers) {
                        controllers.remove(controller);
                        if (controllers.size() == 0) {
                            controllersByKey.remove(keys.get(i));
                        }
                    }
                }
            }
        }
    }

    public Manipulation getCurrentManipulation() {
        return currentManipulation;
    }

    public DocumentHost getDocumentHost() {
        return documentHost;
    }

    public ViewHost getViewHost() {
        return viewHost;
    }

    public DocumentViewerController getDocumentController() {
        return documentController;
    }

    /**
     * True while the commander is marked pending, a manipulation runs, or one is queued.
     */
    public boolean hasPendingWork() {
        return isPending || currentManipulation != null || !pendingQueue.isEmpty();
    }

    /** Set when the commander is created while the document is still executing. */
    public boolean isPending;

    /** The document of the fragment this commander drives, or null before one is set. */
    public DocumentSettings getDocument() {
        return dossierFragment != null ? dossierFragment.getDocument() : null;
    }

    /**
     * Sends every pending log filter as one Google Analytics event under the screen name
     * "DocumentViewer", then empties the list; category is the source, action the name, label the
     * tag and value the total. Does nothing when analyticsEnabled is off.
     */
    public void sendAnalytics() {

        if (!analyticsEnabled)
            return;

        long start = System.currentTimeMillis();

        com.google.android.gms.analytics.Tracker tracker = getAppTracker(getActivity());

        // Without an activity or a tracker the filters are kept and go out on a later call.
        if (activity != null && tracker != null) {

            tracker.setScreenName("DocumentViewer");

            synchronized (logFilters) {
                for (LogFilter logFilter : logFilters) {
                    // A filter without a name uses its tag as the action.
                    String pageName = logFilter.getName() != null ? logFilter.getName() : logFilter.getTag();
                    com.google.android.gms.analytics.HitBuilders.EventBuilder tb = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                    tb.setCategory(logFilter.getSource());
                    tb.setAction(pageName);// name
                    tb.setLabel(logFilter.getTag());
                    tb.setValue(logFilter.getTotal());
                    tracker.send(tb.build());
                }
                // Emptied under the same lock as the sending loop, so trackEvent and logUsage
                // cannot add a filter in between that would then be dropped unsent.
                logFilters.clear();
                tracker.setScreenName(null);
            }
        }

        long duration = System.currentTimeMillis() - start;
        if (ScreenUtils.isLoggingEnabled(activity)) {
            Log.d("GoogleAnalytics", "send all track data duration: " + duration + "ms");
        }
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public void setDocumentController(DocumentViewerController documentController) {
        this.documentController = documentController;
    }

    /**
     * The root viewer was destroyed (DocumentViewerController.destroy): no queued manipulation waits
     * on it any more. The one under way still reports its targets' events to the released viewer.
     */
    public void onViewerReleased() {
        pendingQueue.clear();
    }

    /**
     * Runs a manipulation that executeNext made current: onBeforeExecute, the completion action on
     * the UI thread, then either dispatch to its targets or the finisher directly. Once run, the
     * finisher calls executeNext, so each finished manipulation starts the next queued one.
     */
    public void startManipulation(final Manipulation manipulation) {
        if (currentManipulation != manipulation) {
            Log.e("Commander", "manipulation in executing doesn't match the manipulation back from backend! Wrong execution order");
        }
        // Nothing happens while the document controller is pending, and currentManipulation keeps
        // its value.
        if (documentController == null || !documentController.isPending()) {
            manipulation.onBeforeExecute();

            if (manipulation.getCompletionAction() != null) {
                UiThread.runOnUiThread(manipulation.getCompletionAction());
            }

            // Runs when the targets are done (handleEventCount at event 100, or no target applied)
            // or straight away without dispatch: onAfterExecute, the finish action, the listeners,
            // then the queue advances.
            Runnable finisher = new Runnable() {
                @Override
                public void run() {
                    manipulation.onAfterExecute();

                    UiThread.runOnUiThread(manipulation.getFinishAction());

                    for (int i = 0; manipulationListeners != null && i < manipulationListeners.size(); i++) {
                        manipulationListeners.get(i).onManipulationDone(manipulation);
                    }

                    // Cleared before executeNext, which starts nothing while a manipulation is
                    // current.
                    currentManipulation = null;

                    // The overlay comes down only when nothing new started, so consecutive queued
                    // manipulations can share one overlay; the cacheable, not prompt-free,
                    // blocking test is the same one that sets override below.
                    if (!executeNext()) {
                        if (manipulation.isCacheable() && !manipulation.isPromptFree() && !manipulation.isNonBlocking()) {
                            dismissOverlay();
                        }
                        // The timer started by showOverlay is reported only once no further
                        // manipulation started.
                        PerformanceTimer.getInstance().report(manipulation.getType());
                    }
                }
            };

            // Interactive manipulations that have not failed build their targets: page unit keys,
            // whose registered controllers are looked up, plus explicit controllers.
            if (manipulation.isInteractive() && !manipulation.isFailed()) {
                HashMap<String, Object> params = manipulation.getParams();
                // buildParams supplies the target lists and populateParams fills params before the
                // copies are made, so every copy carries those entries.
                Manipulation.ManipulationParams manipulationParams = manipulation.buildParams(params);
                manipulation.populateParams(params);

                // Each target gets a shallow copy of params, so the callback put in per target
                // lands in a copy and not in the manipulation's own map.
                List<HashMap<String, Object>> pageParams = cloneParams(params,
                        manipulationParams.pageUnitKeys == null ? 0 : manipulationParams.pageUnitKeys.size());
                List<HashMap<String, Object>> viewParams = cloneParams(params,
                        manipulationParams.controllers == null ? 0 : manipulationParams.controllers.size());
                // With override set, dispatch dismisses the overlay when the targets reach event
                // 100 or when none is applied.
                boolean override = manipulation.isCacheable() && !manipulation.isPromptFree() && !manipulation.isNonBlocking();
                dispatchManipulation(manipulation, manipulationParams.pageUnitKeys, pageParams,
                        manipulationParams.controllers, viewParams, finisher, override);
            } else {
                // Non-interactive or failed manipulations skip dispatch; the finisher is still
                // posted so listeners hear of it and the queue moves on.
                UiThread.runOnUiThread(finisher);
            }
        }
    }

    /**
     * A controller is blocked when it equals a blocked entry, or when a blocked entry is a
     * ContainerController the controller canTransition to. The first match ends the search; an
     * empty blocked list blocks nothing.
     */
    public boolean isBlocked(ViewController controller) {
        synchronized (blockedControllers) {
            boolean isBlocked = false;
            for (ViewController blockedController : blockedControllers) {

                if (blockedController instanceof ContainerController) {
                    isBlocked = controller.canTransition(((ContainerController) blockedController));
                } else {
                    isBlocked = controller.equals(blockedController);
                }

                if (isBlocked) {
                    break;
                }
            }

            return isBlocked;
        }
    }

    /**
     * running follows whether an activity is set; passing null marks the commander as released.
     */
    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
        running = activity != null;
    }

    /**
     * Builds a new list of the models of the controllers under key, skipping those without a
     * model; the per-key list is read under its own lock.
     */
    public List<BaseNode> getNodesByKey(String key) {
        List<BaseNode> nodes = new ArrayList<BaseNode>();
        List<ViewController> controllers = controllersByKey.get(key);

        if (controllers != null) {
            synchronized (controllers) {
                for (ViewController controller : controllers) {
                    BaseNode model = controller.getModel();
                    if (model != null) {
                        nodes.add(model);
                    }
                }
            }
        }

        return nodes;
    }

    public interface ErrorHandler {
        void onLayoutSelected(ContainerNode page, String index, int sequence);
    }

    public interface ResultListener {
        void onSelectionStart(TableNode table);
        void submitSelection(TableNode table, String cacheKey, HashMap<String, Object> params);
    }

    public interface LinkHandler {
        void handleLink(ControlGroup group, String linkKey, HashMap<String, Object> params);
    }

    public interface ManipulationHandler {
        void handleManipulation(ItemList itemList, String cacheKey, boolean append, HashMap<String, Object> params);
    }

    /**
     * Chosen per manipulation (executeNext reads getDisableType) and turned into an overlay look
     * by showOverlay.
     */
    public enum DisableType {
        EnumDisableTypeExecuteDocument,
        EnumDisableTypeRefreshDocument,
        EnumDisableTypeExecuteManipulation,
        EnumDisableTypeSubmitTransaction,
        EnumDisableTypeNone
    }

    /**
     * What the disable view contains; overlayStyle holds null until a style is chosen.
     */
    private enum OverlayStyle {
        EnumOverlayCircular,
        EnumCircular,
        EnumLinearQuery,
        EnumNone
    }

    /**
     * Notified by notifyComponentRemoved, once per listener in the order added.
     */
    static public interface ComponentListener {
        public void onControllerRemoved(ViewController controller);
    }

    /**
     * notifyOverlayListeners calls onOverlayDismissed for event 1 and onOverlayShown for event 2.
     */
    static public interface OverlayListener {
        public void onOverlayShown();
        public void onOverlayDismissed();
    }

    /**
     * onManipulationDone comes from startManipulation's finisher; the other callbacks come from
     * handleEventCount, each only after every unattached target has reached that event.
     */
    static public interface ManipulationListener {
        public void onManipulationDone(Manipulation controller);

        public void onEvent(ArrayList<ViewController> controllers);
        public void onEventStarted (ArrayList<ViewController> controllers);
        public void onEventFinished(ArrayList<ViewController> controllers);
        public void onEventFailed  (ArrayList<ViewController> controllers);
        public void onEventCleared (ArrayList<ViewController> controllers);
    }

    /**
     * Every method is empty; extend it to override only the callbacks needed.
     */
    static public class EmptyManipulationListener implements ManipulationListener {
        @Override
        public void onManipulationDone(Manipulation controller) {
        }

        @Override
        public void onEvent(ArrayList<ViewController> controllers) {
        }

        @Override
        public void onEventStarted(ArrayList<ViewController> controllers) {
        }

        @Override
        public void onEventFinished(ArrayList<ViewController> controllers) {
        }

        @Override
        public void onEventFailed(ArrayList<ViewController> controllers) {
        }

        @Override
        public void onEventCleared(ArrayList<ViewController> controllers) {
        }
    }

    /**
     * Counts dispatches per event code and forwards to listener exactly when an event's count hits
     * threshold. Example with threshold 3: the third dispatch of event 2 is forwarded, the first,
     * second and fourth are not, and the controller passed on is the one of the third call.
     */
    public static class CountingCallback extends ViewController.CommanderAdapter {
        /**
         * Count per event code; codes never seen read as 0.
         */
        SparseIntArray counts;
        private int threshold = 0;
        private ViewController.CommanderListener listener;

        public CountingCallback(int threshold, ViewController.CommanderListener listener) {
            this.threshold = threshold;
            this.listener = listener;
            counts = new SparseIntArray();
        }

        @Override
        public void dispatch(int event, ViewController controller) {
            synchronized (counts) {
                int count = counts.get(event, 0);
                count++;

                // Equality rather than at-least, so each event code is forwarded at most once;
                // threshold 0 never fires because the first count is already 1, and a null
                // listener only counts.
                if (count == threshold) {
                    if (listener != null)
                        listener.dispatch(event, controller);
                }

                counts.put(event, count);
            }
        }
    }

    /**
     * Resets the view host, queues the manipulation and tries to start it; if another is current
     * it waits until that one's finisher calls executeNext.
     */
    public void addManipulation(Manipulation manipulation) {
        if (viewHost != null) {
            // Called before the manipulation is queued, even when it will wait behind another.
            viewHost.onHostReset();
        }
        manipulation.setController(this);
        pendingQueue.add(manipulation);

        executeNext();
    }

    public ToolbarHost getToolbarHost() {
        return toolbarHost;
    }

    /**
     * Wires the manipulation to the activity's toolbar and view host roles, when the activity has
     * them, and executes it at once, outside the queue, the overlay and the listeners.
     */
    public static void bindManipulation(Manipulation manipulation, AppCompatActivity activity) {
        manipulation.setActivity(activity);

        if (activity instanceof ToolbarHost) {
            manipulation.setManipulationCallback((ToolbarHost) activity);
        }
        if (activity instanceof ViewHost) {
            manipulation.setCallback((ViewHost) activity);
        }
        manipulation.execute();
    }

    public void unblockController(ViewController controller) {
        synchronized (blockedControllers) {
            blockedControllers.remove(controller);
        }
    }

    public void setActionPopover(GridActionPopoverController popoverController) {
        this.popoverController = popoverController;
    }

    public GridActionPopoverController getPopoverController() {
        return popoverController;
    }

    public DossierFragment getDossierFragment() {
        return getFragment();
    }

    /** The fragment this commander drives; PageDataController (native dossier viewer) answers its own fragment. */
    public DossierFragment getFragment() {
        return dossierFragment;
    }

    /**
     * Runs the start and end actions of a manipulation without dispatching it to any target; the
     * queue, the overlay and the listeners are not touched.
     */
    public static void cancelManipulation(Manipulation manipulation) {
        manipulation.onBeforeExecute();
        if (manipulation.getCompletionAction() != null) {
            UiThread.runOnUiThread(manipulation.getCompletionAction());
        }
        UiThread.runOnUiThread(manipulation.getFinishAction());
    }

    /**
     * Sends a manipulation to its targets: controllers registered under each distinct page key,
     * then the given view controllers, skipping blocked ones. Every target gets its params plus
     * one shared EventCallback under "HANDLE_EVENT_CALLBACK"; the callback records each target's
     * latest event in counts and calls handleEventCount, which posts finisher once all have
     * reached event 100. manipulation and finisher are null when called from executeForName or
     * executeForKey.
     */
    public void dispatchManipulation(final Manipulation manipulation,
                                      List<String> pageKeys,
                                      List<HashMap<String, Object>> pageParams,
                                      List<ViewController> viewControllers,
                                      List<HashMap<String, Object>> viewParams,
                                      final Runnable finisher,
                                      boolean override) {
        String key = null;
        int keyCount = 0;
        int viewCount = 0;
        int count = 0;
        EventCallback callback;

        final ArrayList<String> pKeys;
        // Drops repeated page keys while keeping first order, e.g. [a, b, a] becomes [a, b], so
        // the controllers of a repeated key are not collected twice for it.
        if (pageKeys != null) {
            pKeys = new ArrayList<String>();
            for (int i = 0; i < pageKeys.size(); i++) {
                if (!pKeys.contains(pageKeys.get(i))) {
                    pKeys.add(pageKeys.get(i));
                }
            }
        } else {
            pKeys = null;
        }

        keyCount = pKeys == null ? 0 : pKeys.size();
        viewCount = viewControllers == null ? 0 : viewControllers.size();
        count = keyCount + viewCount;

        // -1 means the target has reported nothing yet; EventCallback overwrites it with each
        // event the target reports.
        final HashMap<ViewController, Integer> counts = new HashMap<ViewController, Integer>(count);
        HashMap<String, Object> params;
        final List<HashMap<String, Object>> finalParams = new ArrayList<HashMap<String, Object>>();
        final ArrayList<ViewController> controllers = new ArrayList<ViewController>(count);

        callback = new EventCallback(this, counts, override, controllers, manipulation, finisher);

        // Page-key targets come first and view controllers after, and finalParams and controllers
        // grow in step, one entry per target.
        if (controllersByKey != null && keyCount > 0) {
            for (int i = 0; pKeys != null && i < pKeys.size(); i++) {
                key = pKeys.get(i);
                if (key != null) {
                    if (controllersByKey.get(key) != null) {
                        for (ViewController controller : controllersByKey.get(key)) {
                            // Blocked controllers get no entry in counts, so they are neither
                            // applied nor waited for.
                            if (!isBlocked(controller)) {
                                synchronized (counts) {
                                    counts.put(controller, -1);
                                }
                                // pageParams is indexed by the position in the deduplicated key
                                // list, and every controller under one key gets the same map; a
                                // missing map becomes an empty one so the callback can still be
                                // put in.
                                params = pageParams == null ? null : pageParams.get(i);
                                if (params == null) {
                                    params = new HashMap<String, Object>();
                                }
                                // Targets report back through this callback, found in their params
                                // under this key.
                                params.put("HANDLE_EVENT_CALLBACK", callback);
                                finalParams.add(params);
                                controllers.add(controller);

                            }
                        }
                    }
                }
            }
        }

        if (viewControllers != null && viewCount > 0) {
            for (int i = 0; i < viewControllers.size(); i++) {
                ViewController controller = viewControllers.get(i);
                if (!isBlocked(controller)) {
                    synchronized (counts) {
                        counts.put(controller, -1);
                    }
                    // viewParams lines up with viewControllers by index; a missing map becomes an
                    // empty one.
                    params = viewParams == null ? null : viewParams.get(i);
                    if (params == null) {
                        params = new HashMap<String, Object>();
                    }
                    params.put("HANDLE_EVENT_CALLBACK", callback);

                    finalParams.add(params);
                    controllers.add(controller);
                }
            }
        }

        int addedCount = 0;
        // Fetched once per dispatch, so entries consumed by earlier targets are gone for later
        // ones.
        ArrayList<XmlLayoutController> cachedModels = findCachedModels();

        DocumentViewerController docControllerNode = getDocumentController();
        // Targets are applied only while the document controller exists and is not pending;
        // otherwise addedCount stays 0 and the end of the method dismisses and finishes.
        if (docControllerNode != null && !docControllerNode.isPending()) {
            ViewController controller;
            boolean hasAutoPopup = false;
            for (int i = 0; i < controllers.size(); i++) {
                controller = controllers.get(i);
                // Already attached targets are not applied and keep -1 in counts; allReached
                // ignores attached controllers, so they do not hold back the events.
                if (controller.isAttached()) {
                    continue;
                }
                // A blocked target, or one satisfied by a cached model, gets no params and is
                // taken out of counts.
                if (!isBlocked(controller) && !consumeCachedModel(cachedModels, controller)){
                    // only the first info window may pop up automatically
                    if (controller instanceof InfoWindowViewerController) {
                        if (!hasAutoPopup) {
                            hasAutoPopup = true;
                        } else {
                            HashMap<String, Object> currentParams = finalParams.get(addedCount);
                            currentParams = currentParams == null ? new HashMap<String, Object>() : currentParams;
                            // The flag goes into the params this target is about to receive.
                            currentParams.put("DISABLE_INFO_WINDOW_POPING", true);
                        }
                    }

                    if (ScreenUtils.isLoggingEnabled(getActivity())) {
                        Log.d("Commander", (controller.getModel() == null ? controller.toString() : controller.getModel().getKey()) + " added");
                    }
                    // Params are taken in order, one per applied target, counted by addedCount.
                    controller.applyParams(finalParams.get(addedCount));
                    addedCount++;
                } else {
                    synchronized (counts) {
                        counts.remove(controller);
                        // Dropping a target can complete the set without any further event
                        // arriving, so when the dropped one is last in the list and something was
                        // applied, a check for event 100 is posted to the UI thread.
                        if (addedCount > 0 && controllers.indexOf(controller) == controllers.size() - 1) {
                            UiThread.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleEventCount(counts, 100, override, controllers, manipulation, finisher);
                                }
                            });
                        }
                    }
                }
            }
        }

        // With no target applied no event will come back, so the overlay (when override is set)
        // and the finisher are handled here.
        if (controllers.size() == 0 || addedCount == 0) {
            if (override) {
                dismissOverlay();
            }

            UiThread.runOnUiThread(finisher);
        }
    }

    /**
     * Close the shown overlay.
     *
     * @param activity The activity which holds the overlay.
     */
    public static void hideOverlay(final Activity activity) {
        // Leaves the progress views as they are, shows no toast and resets overlayStyle.
        hideOverlayInternal(activity, false, false, false);
    }

    /** Turns the host's interaction on or off (an OverlayHost); other activities are left alone. */
    public static void setHostEnabled(Activity activity, boolean enabled) {
        if (activity instanceof OverlayHost) {
            ((OverlayHost) activity).setInteractive(enabled);
        }
    }

    /**
     * Returns the live per-key list shared with registerController, or null for a key with no
     * controllers.
     */
    public List<ViewController> getControllersByKey(String key) {
        return controllersByKey.get(key);
    }

    /**
     * Needs a fragment set through setDossierFragment.
     */
    public DocumentSettings.DocOrientation getCurrentOrientation() {
        return dossierFragment.getDocOrientation();
    }

    public void removeManipulationListener(ManipulationListener listener) {
        synchronized (manipulationListeners) {
            if (manipulationListeners == null) {
                return;
            }

            for (int i = 0; i < manipulationListeners.size(); i++) {
                if (manipulationListeners.get(i) == listener) {
                    manipulationListeners.remove(listener);
                    return;
                }
            }
        }
    }

    /**
     * Undoes lockOrientation by returning rotation to the user; does nothing unless
     * lockOrientation pinned the orientation.
     */
    public static void restoreOrientation(Activity activity) {
        if (orientationChanged) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            orientationChanged = false;
        }
    }

    /**
     * Looks through every registered key list and returns the first panel stack or info window
     * matching name; only if none matches are the blocked controllers searched, and a match there
     * is returned only when isBlocked does not claim it.
     */
    public ViewController findByName(String name) {
        ViewController target = null;
        for (List<ViewController> controllers : controllersByKey.values()) {
            target = findByNameIn(controllers, name);
            if (target != null) {
                break;
            }
        }

        if (target == null) {
            target = findByNameIn(blockedControllers, name);
            return (target == null || isBlocked(target)) ? null : target;
        }

        return target;
    }

    /**
     * Checks the list's own entries first, then descends into ContainerController children in
     * order, so a match at this level wins over any deeper one.
     */
    private ViewController findByNameIn(List<ViewController> controllers, String name) {
        ViewController target = null;
        for (ViewController controller : controllers) {
            if (controller instanceof PanelStackController && ((PanelStackController) controller).matchesPanelName(name)) {
                target = controller;
                break;
            } else if (controller instanceof InfoWindowViewerController && ((InfoWindowViewerController) controller).matchesDocumentKey(name)) {
                target = controller;
                break;
            }
        }

        // do not forget the children.
        for (int i = 0; target == null && i < controllers.size(); i++) {
            ViewController controller = controllers.get(i);
            if (controller instanceof ContainerController) {
                target = findByNameIn(((ContainerController) controller).getChildren(), name);
            }
        }

        return target;
    }

    /**
     * Applies params to the single controller findByName returns, with the overlay up; no
     * manipulation or finisher is involved, and override lets event 100 or an empty dispatch
     * dismiss the overlay. An unknown name does nothing.
     */
    public void executeForName(String name, HashMap<String, Object> params) {
        List<ViewController> controllers = new ArrayList<ViewController>(1);
        ViewController controller = findByName(name);
        if (controller != null) {
            controllers.add(controller);
            // The caller's params map is passed on as is, so the callback is put into it.
            List<HashMap<String, Object>> paramsList = new ArrayList<HashMap<String, Object>>(1);
            paramsList.add(params);

            showOverlay(getActivity(), DisableType.EnumDisableTypeExecuteManipulation);
            dispatchManipulation(null, null, null, controllers, paramsList, null, true);
        }
    }

    public void notifyComponentRemoved(ViewController controller) {
        synchronized (componentListeners) {
            for (ComponentListener componentListener : componentListeners) {
                componentListener.onControllerRemoved(controller);
            }
        }

    }

    /**
     * Registered on a ControllerNode by addRefreshable, the document controller when none is
     * given.
     */
    public interface Refreshable {
        void refresh();
    }

    /**
     * The document side of the viewer; the commander keeps one from setDocumentHost and calls it
     * in dispatchLinkDrill.
     */
    static public interface DocumentHost {
        public DossierItem getDossierItem();

        public void onDocumentReady();

        public void handleResult(boolean dismiss, String message);

        public void requestDocument(boolean forceReload);

        public String getDocumentKey();

        public void clearState();

        public void showErrorDialog(String error, int code, boolean dismiss, boolean refresh);

        public void restoreState(Bundle savedInstanceState);

        public void openPage(String reportKey, int index, boolean lock);

        public void setResponseListener(SubmitTransactions.ResponseListener responseListener);

        public UrlLinkHandler getLinkHandler();

        public void hideProgress();

        public void onDocumentRefresh();

        public void applyLinkParams(HashMap<String, String> linkParams);

        public void onLinkDrill(DossierLink dossierLink);

        /** The activity that shows the document. */
        public AppCompatActivity getActivity();

        public DocumentSettings getDocumentSettings();

        /** Map widget: re-executes the document for the visible region (far right lat/lng, near left lat/lng). */
        public void submitMapBounds(List<Double> mapBounds);

        /** Ends the disabled state a widget set with Commander.disableActions. */
        public void enableManipulation();

        /** Link drill: asks the server for the document's current message id; the listener gets the response. */
        public void requestPrompts(SubmitTransactions.ResponseListener listener);

        /** Saves what the document needs to come back to before a link drill leaves it. */
        public void prepareLinkDrill();

        /** The message id of the open document instance. */
        public String getMessageId();

        /** Shows a message as showErrorDialog does, with no reload: a server error with its code, else a toast; the document stays. */
        public void showMessage(String message, int code, boolean isServerError);

        public void switchLayout();

        public void shareOrAnnotate(boolean share, String emailSubject);

        public void switchGrouping(HashMap<String, String> appParams);

        public void onPendingTransaction();

        public void onRepromptOrFilter();

        /** Opens the inline browser with "url" and optional "title". */
        public void showInlineBrowser(Bundle props);

        public void refreshDocument(boolean cacheDisabled);
    }

    /**
     * The viewer side of the host; addManipulation calls onHostReset before each manipulation is
     * queued.
     */
    static public interface ViewHost {
        public void onHostReset();

        public void showResult(boolean animated, boolean accessible, String messageBody, int imageType);

        public DossierFragment getCurrentDocument();

        public void openPage(String reportKey, int index, boolean lock);

        public void executeWithOptions(DossierFragment fragment, Map<String, Object>... lastOperations);

        public void openUrl(String url);

        public DossierItem getDossierItem();

        public void openDocument(String key, String path, String name);

        public void setSelectorCallback(SelectorViewerBase.PopupDismissListener listener);

        /** Link drill to a project target inside the open viewer. */
        public void applyDossierTarget(boolean openInNewWindow, boolean openAsEmbedded, String targetId, int type);

        /** Link drill to a dossier inside the open viewer, applied as a manipulation. */
        public void applyManipulation(boolean forceExecute, boolean passPrompt, String objectId, int type);

        /** A manipulation failed: shows the message and its code; backFast leaves the document. */
        public void showError(String message, int code, boolean backFast);

        /** Status text while a manipulation runs; null clears it. */
        public void setStatusMessage(String message);

        /** Drill to details finished: opens the target document (key, response JSON, pending flag). */
        public void openDrillTarget(String documentKey, String response, String pendingDocument);

        /** The view that holds the loaded panels. */
        public ViewGroup getPanelContainer();
    }

    /**
     * Kept through setToolbarHost; bindManipulation also hands the activity to a manipulation as
     * its callback when the activity implements this.
     */
    static public interface ToolbarHost {
        public androidx.appcompat.app.ActionBar getHostActionBar();

        public void registerCallback(String key, DocumentViewerActivity.StringCallback callback);

        public void updateLayoutSpinner(AdapterView.OnItemSelectedListener listener, Commander controller);

        public boolean isActionBarVisible();

        public DossierFragment getCurrentFragment();

        public void setCurrentFragment(DossierFragment fragment);

        public void addActivityListener(DocumentViewerActivity.ActivityLifecycleListener listener);

        public void removeActivityListener(DocumentViewerActivity.ActivityLifecycleListener listener);

        public void setContentTopMargin(boolean isPageByVisible);

        public void onFragmentUpdated(DossierFragment fragment);

        void openPage(String reportKey, int index, boolean lock);

        /** Shows or hides the toolbar (full screen); isActionBarVisible() tells whether it shows. */
        void setToolbarVisible(boolean visible);
    }

    /**
     * Only activities implementing this get an overlay, since showOverlayStyle returns at once for
     * others. setInteractive(false) comes before the overlay appears, onOverlayShown when it
     * becomes visible, and onOverlayHidden then setInteractive(true) when a visible overlay is
     * hidden.
     */
    static public interface OverlayHost {
        public void setInteractive(boolean interactive);

        public void onOverlayShown();

        public void onOverlayHidden();

        public boolean isOverlayLocked();

        /** Shows the host's overlay again (after a page settles back). */
        public void showOverlay();

        /** Hides the host's overlay (while pages scroll). */
        public void hideOverlay();
    }

    /**
     * Ignores a listener already present by equals.
     */
    public void addComponentListener(ComponentListener listener) {
        synchronized (componentListeners) {
            if (!componentListeners.contains(listener)) {
                componentListeners.add(listener);
            }
        }
    }

    /**
     * A null node means the document controller, which must then be set.
     */
    public void addRefreshable(Refreshable refreshable, ControllerNode node) {
        if (node == null) {
            node = getDocumentController();
        }
        node.addListener(refreshable);
    }

    public void removeRefreshable(Refreshable refreshable, ControllerNode node) {
        if (node == null) {
            node = getDocumentController();
        }
        node.removeListener(refreshable);
    }

    /**
     * Casts the activity to DocumentViewerActivity.
     */
    public void updateGeoLocations(List<Double> points) {
        DocumentViewerActivity docActivity = (DocumentViewerActivity) activity;
        docActivity.updateGeoLocations(points);
    }

    public void setDossierFragment(DossierFragment dossierFragment) {
        this.dossierFragment = dossierFragment;
    }

    /**
     * Reacts to an event only when allReached says every unattached target has reported at least
     * that code. 4 starts the loaded targets and sends onEventStarted; 100 dismisses the overlay
     * if override, sends onEventFinished, ends the manipulation's log and posts finisher; 2, 0 and
     * 6 map to onEvent, onEventCleared and onEventFailed; any other code does nothing.
     */
    public void handleEventCount(HashMap<ViewController, Integer> counts, int event, boolean override, ArrayList<ViewController> controllers, Manipulation manipulation, Runnable finisher) {
        int i;
        if (!allReached(counts, event)) {
            return;
        }

        switch (event) {
            case 4:
                // Expects a document controller, which dispatchManipulation required before
                // applying any target.
                getDocumentController().notifyParentDetached();

                synchronized (counts) {
                    // counts is locked because EventCallback writes to it under the same lock.
                    startControllers(counts.keySet());
                }

                if (manipulationListeners != null) {
                    for (i = 0; i < manipulationListeners.size(); i++) {
                        manipulationListeners.get(i).onEventStarted(controllers);
                    }
                }
                break;

            case 100:
                if (override) {
                    dismissOverlay();
                }

                if (manipulationListeners != null) {
                    for (i = 0; i < manipulationListeners.size(); i++) {
                        manipulationListeners.get(i).onEventFinished(controllers);
                    }
                }

                // manipulation is null for dispatches from executeForName and executeForKey.
                if (manipulation != null) {
                    manipulation.logEnd();
                }

                UiThread.runOnUiThread(finisher);
                break;

            default:
                if (manipulationListeners != null && manipulationListeners.size() > 0) {
                    if (event == 4 || event == 100) {
                        return;
                    }

                    for (i = 0; i < manipulationListeners.size(); i++) {
                        switch (event) {
                        case 2:
                            manipulationListeners.get(i).onEvent(controllers);
                            break;

                        case 0:
                            manipulationListeners.get(i).onEventCleared(controllers);
                            break;

                        case 6:
                            manipulationListeners.get(i).onEventFailed(controllers);
                            break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Compares by identity, so the same listener object is never added twice.
     */
    public void addManipulationListener(ManipulationListener listener) {
        synchronized (manipulationListeners) {
            boolean found = false;
            for (ManipulationListener manipulationListener : manipulationListeners) {
                if (manipulationListener == listener) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                manipulationListeners.add(listener);
            }
        }
    }

    /**
     * Calls onStart on each loaded controller that implements ControllerCallback; others are
     * skipped.
     */
    public static void startControllers(Set<ViewController> controllers) {
        for (ViewController controller : controllers) {
            if (controller instanceof ViewController.ControllerCallback && controller.isLoaded()) {
                ((ViewController.ControllerCallback) controller).onStart();
            }
        }
    }

    /**
     * Starts the performance timer, then picks the style: ExecuteDocument and a null type keep the
     * current style or default to the circular wheel, RefreshDocument and SubmitTransaction use
     * the bottom linear bar, ExecuteManipulation the wheel, None an empty overlay.
     */
    public static void showOverlay(Activity activity, DisableType type) {
        PerformanceTimer.getInstance().start();

        if (type == null) {
            showOverlayStyle(activity, null);
        } else {
            OverlayStyle style = null;
            switch (type) {
                case EnumDisableTypeExecuteDocument:
                    style = null;
                    break;
                case EnumDisableTypeRefreshDocument:
                    style = OverlayStyle.EnumLinearQuery;
                    break;
                case EnumDisableTypeExecuteManipulation:
                    style = OverlayStyle.EnumOverlayCircular;
                    break;
                case EnumDisableTypeSubmitTransaction:
                    style = OverlayStyle.EnumLinearQuery;
                    break;
                case EnumDisableTypeNone:
                    style = OverlayStyle.EnumNone;
                    break;
                default:
                    break;
            }
            showOverlayStyle(activity, style);
        }
    }

    /**
     * Advances whichever progress view matches overlayStyle, with percent on a 0 to 100 scale: the
     * wheel gets a fraction, e.g. 40 becomes 0.4, and the linear bar leaves indeterminate mode on
     * its first update. Nothing happens unless the overlay is visible.
     */
    public static void updateOverlayProgress(Activity activity, int percent) {
        RelativeLayout disableLayout = (RelativeLayout) activity.findViewById(R.id.disable_view);
        if (disableLayout == null || disableLayout.getVisibility() != View.VISIBLE || overlayStyle == null) {
            return;
        }

        switch (overlayStyle) {
        case EnumOverlayCircular:
            View progress = activity.findViewById(R.id.progressbar_in_overlay);
            if (progress != null && progress instanceof ProgressWheel) {
                ProgressWheel wheel = (ProgressWheel) progress;
                wheel.setProgress(percent / 100f);
            }

            break;
        case EnumLinearQuery:
            View progressBar = activity.findViewById(R.id.linear_progressbar);
            if (progressBar != null && progressBar instanceof ProgressBar) {
                ProgressBar bar = (ProgressBar) progressBar;
                if (bar.isIndeterminate()) {
                    bar.setIndeterminate(false);
                }
                bar.setProgress(percent);
            }
            break;
        }
    }

    public void dismissOverlay() {
        hideOverlay(getActivity());
    }

    /**
     * Hides the overlay on the activity's UI thread. cleanupView resets the wheel to 0 or removes
     * the linear bar, showToast adds a toast when the linear bar was in use, and workaround keeps
     * overlayStyle for the next show.
     */
    public static void hideOverlayInternal(final Activity activity, final boolean cleanupView, final boolean showToast, final boolean workaround) {
        // Activity.runOnUiThread runs at once on the UI thread and posts otherwise, so from a
        // background thread the overlay is still visible when this method returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout disableLayout = (RelativeLayout) activity.findViewById(R.id.disable_view);
                // Without the disable view nothing changes, overlayShown and overlayStyle
                // included.
                if (disableLayout == null) {
                    return;
                }

                // Host callbacks and the orientation restore run only when the overlay was
                // visible, so a second hide does not repeat them.
                if (isOverlayShowing(activity)) {
                    if (activity instanceof OverlayHost) {
                        ((OverlayHost) activity).onOverlayHidden();
                        ((OverlayHost) activity).setInteractive(true);
                    }
                    restoreOrientation(activity);
                }

                overlayShown = false;

                if (disableLayout.getVisibility() != View.GONE) {
                    disableLayout.setVisibility(View.GONE);
                }

                if (overlayStyle != null && cleanupView) {
                    switch (overlayStyle) {
                    case EnumOverlayCircular:
                        // return the progress wheel to original position
                        View circular = disableLayout.findViewById(R.id.progressbar_in_overlay);
                        if (circular != null && circular instanceof ProgressWheel) {
                            ProgressWheel wheel = (ProgressWheel) circular;
                            wheel.setProgress(0);
                        }
                        break;
                    case EnumLinearQuery:
                        View progressBar = disableLayout.findViewById(R.id.linear_progressbar);
                        // The bar is detached from its parent, so the next linear show inflates a
                        // fresh one.
                        if (progressBar != null && progressBar.getParent() != null) {
                            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
                        }

                        if (showToast) {
                            SafeToast.makeText(activity, R.string.CHECK_CACHE_MESSAGE,
                                    Toast.LENGTH_SHORT).show();
                        }

                        break;
                    }
                }

                if (!workaround) {
                    overlayStyle = null;
                }
            }

        });

    }

    /**
     * The host loses interaction right away on the calling thread; the view work goes through the
     * UI thread. A first show notifies the host, pins the orientation, shows the disable view on
     * top and swallows every touch; the content then follows the resolved style.
     */
    private static synchronized void showOverlayStyle(final Activity activity, final OverlayStyle style) {
        if (!(activity instanceof OverlayHost)) {
            return;
        }

        ((OverlayHost) activity).setInteractive(false);

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                RelativeLayout disableLayout = (RelativeLayout) activity.findViewById(R.id.disable_view);
                if (disableLayout == null) {
                    return ;
                }

                boolean showing = isOverlayShowing(activity);

                if (!showing) {
                    ((OverlayHost) activity).onOverlayShown();
                    // Called before the disable view becomes visible; it pins only when rotation
                    // locking is on.
                    lockOrientation(activity);

                    if (disableLayout.getVisibility() != View.VISIBLE) {
                        disableLayout.setVisibility(View.VISIBLE);
                    }

                    disableLayout.bringToFront();
                    // Returning true consumes every touch, so nothing beneath the overlay reacts.
                    disableLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }

                // A null style keeps the previous one or, if none, uses the wheel: e.g.
                // ExecuteDocument while the linear bar shows stays linear. After this step
                // overlayStyle is never null.
                OverlayStyle previousStyle = overlayStyle;
                if (style == null) {
                    if (previousStyle == null) {
                        overlayStyle = OverlayStyle.EnumOverlayCircular;
                    }
                } else {
                    overlayStyle = style;
                }

                // An overlay already showing with the same style is left as is, so its progress is
                // not reset.
                if (showing && previousStyle == overlayStyle) {
                    return;
                }

                switch (overlayStyle) {
                    case EnumOverlayCircular: {
                        // remove the query progress bar layout
                        final View progressBar = ((FrameLayout) activity.getWindow().getDecorView()).findViewById(R.id.linear_progressbar);
                        if (progressBar != null && progressBar.getParent() != null) {
                            ((ViewGroup) progressBar.getParent()).removeView(progressBar);
                        }

                        // The circular layout is inflated only when missing, replacing any other
                        // content of the disable view.
                        View content = disableLayout.findViewById(R.id.overlay_circular_progressbar);
                        if (content == null) {
                            disableLayout.removeAllViews();

                            LayoutInflater layoutInflater = activity.getLayoutInflater();
                            content = layoutInflater.inflate(R.layout.overlay_circular_progressbar, disableLayout, false);

                            disableLayout.setGravity(Gravity.CENTER);
                            disableLayout.addView(content);
                        }

                        ProgressWheel progress = (ProgressWheel) content.findViewById(R.id.progressbar_in_overlay);
                        // Restarts spinning whether or not the wheel was just inflated.
                        progress.spin();

                        break;
                    }
                    case EnumLinearQuery: {
                        // The bar is inflated only when missing, pinned to the bottom edge of the
                        // disable view with the padding removed.
                        View bar = disableLayout.findViewById(R.id.linear_progressbar);
                        if (bar == null) {
                            disableLayout.removeAllViews();

                            LayoutInflater layoutInflater = activity.getLayoutInflater();
                            bar = layoutInflater.inflate(R.layout.linear_query_progressbar, disableLayout, false);

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            disableLayout.setGravity(Gravity.BOTTOM);
                            disableLayout.setPadding(0, 0, 0, 0);
                            disableLayout.addView(bar, params);
                        }

                        final ProgressBar progressBar = (ProgressBar) bar;
                        // Every show starts indeterminate; updateOverlayProgress switches it to a
                        // determinate value.
                        progressBar.setIndeterminate(true);

                        progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Runs on the next layout pass only, then unregisters. The shift
                                // uses integer division: a 48-pixel bar moves 48 / 24 * 10 = 20
                                // pixels down, and a bar under 24 pixels does not move.
                                progressBar.setY(progressBar.getY() + progressBar.getHeight() / 24 * 10);
                                progressBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        });

                        break;
                    }
                    case EnumNone:
                        // The overlay still blocks touches but shows nothing.
                        disableLayout.removeAllViews();
                        break;
                }
            }
        });
    }

    /**
     * Pins the orientation only when rotation locking is on, no pin is active and the activity
     * does not already request one of the four fixed orientations; it records the pin so
     * restoreOrientation can undo it.
     */
    public static void lockOrientation(Activity activity) {
        if (!orientationChanged && isRotationLocked()) {
            int currentOrientation = activity.getRequestedOrientation();
            if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT &&
                    currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
                    currentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT &&
                    currentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                orientationChanged = true;
                activity.setRequestedOrientation(getRotationOrientation(activity));
            }
        }
    }

    /**
     * Turning locking off while a pin is active releases it right away; turning it on pins nothing
     * until the next overlay.
     */
    public static void setRotationLocked(Activity activity, boolean rotationLocked) {
        Commander.rotationLocked = rotationLocked;

        if (!rotationLocked && orientationChanged) {
            restoreOrientation(activity);
            orientationChanged = false;
        }
    }

    /**
     * Shows the manipulation overlay, then looks up the info window for the control's key and
     * value. When found, its current panel and that of every ControlGroup registered under the key
     * become the control's title, and the key is returned; otherwise null. showOverlay only
     * decides whether those groups may still change panels that are not current.
     */
    public String applyControlValue(DocumentSettings setting, TitledControl control, String value, HashMap<String, Object> params, boolean showOverlay) {
        showOverlay(activity, DisableType.EnumDisableTypeExecuteManipulation);

        // The lookup result is cast to InfoWindow, so the definition must return one or null.
        InfoWindow infoWindow = (InfoWindow) setting.getDefinition().findInfoWindowByKeys(control.getKey(), value);

        if (infoWindow != null) {
            infoWindow.setCurrentPanel(control.getTitle());

            List<BaseNode> nodes = getNodesByKey(control.getKey());
            for (BaseNode node : nodes) {
                if (node instanceof ControlGroup) {
                    ControlGroup group = ((ControlGroup) node);
                    group.setCurrentPanelKey(control.getTitle());
                    if (showOverlay) {
                        group.setChangeNonCurrentPanelEnabled(false);
                    }
                }
            }

            return control.getKey();
        }

        return null;
    }

    /** The document's current layout becomes the given one: its key (getNodeKey), not its display title. */
    public LayoutController applyFormattedTitle(DocumentSettings setting, FormattedNode formattedNode, HashMap<String, Object> params) {
        setting.setCurrentLayoutKey(formattedNode.getNodeKey());
        return getDocumentController().getMiniViewController();
    }

    /**
     * With link drill allowed the manager drills from the document host's dossier item; otherwise
     * a non-null link goes to the host's onLinkDrill when a host is set.
     */
    public void dispatchLinkDrill(DossierLink dossierLink) {
        if (LinkDrillManager.INSTANCE.isLinkDrillAllowed()) {
            LinkDrillManager.INSTANCE.drillToTarget(documentHost.getDossierItem(), null, dossierLink, documentHost, getActivity());
        } else if (dossierLink != null) {
            if (documentHost != null) {
                documentHost.onLinkDrill(dossierLink);
            }
        }
    }

    /**
     * Adds once by equals; a ContainerController added here also blocks every controller that
     * canTransition to it.
     */
    public void addBlockedController(ViewController blockedController) {
        synchronized (blockedControllers) {
            if (!blockedControllers.contains(blockedController)) {
                blockedControllers.add(blockedController);
            }
        }
    }

    /**
     * Looks for the first cached model the controller can transition to; if one exists its parent
     * is notified and the model is removed from the list, so each cached model serves one target.
     * Document, layout and cache-managed controllers and an empty or null list give false.
     */
    private boolean consumeCachedModel(ArrayList<XmlLayoutController> cachedModels, ViewController controller) {
        if (controller == null || cachedModels == null || cachedModels.size() == 0 ||
                controller instanceof DocumentViewerController ||
                controller instanceof LayoutController ||
                controller instanceof CacheManagedController) {
            return false;
        }

        XmlLayoutController current;
        XmlLayoutController matchedModel = null;
        for (int i = 0; i < cachedModels.size(); i++) {
            current = cachedModels.get(i);
            if (controller.canTransition(current)) {
                matchedModel = current;
                break;
            }
        }

        if (matchedModel != null) {
            current = matchedModel;
            current.notifyParentSelection();
            cachedModels.remove(current);
            return true;
        }

        return false;
    }

    /**
     * Checks only the direct children of a container; any other controller gives false.
     */
    private boolean hasKey(ViewController controller, String key) {
        if (controller instanceof ContainerController) {
            ContainerController container = (ContainerController) controller;
            List<ViewController> children = container.getChildren();

            for (ViewController child : children) {
                // Every child needs a model with a key here.
                if (child.getModel().getKey().equals(key)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same search order as findByName, matching on model keys through findByKeyIn.
     */
    public ViewController findByKey(String key) {
        ViewController target = null;
        for (List<ViewController> controllers : controllersByKey.values()) {
            target = findByKeyIn(controllers, key);
            if (target != null) {
                break;
            }
        }

        if (target == null) {
            target = findByKeyIn(blockedControllers, key);
            return (target == null || isBlocked(target)) ? null : target;
        }

        return target;
    }

    /**
     * Matches a panel stack or info window whose own model key equals key or that has a direct
     * child with it; deeper levels are searched only if nothing at this one matched.
     */
    private ViewController findByKeyIn(List<ViewController> controllers, String key) {
        ViewController target = null;
        for (ViewController controller : controllers) {
            // Every candidate of these two types needs a model with a key.
            if (((controller instanceof PanelStackController) || (controller instanceof InfoWindowViewerController)) &&
                    (controller.getModel().getKey().equals(key) || hasKey(controller, key))) {
                target = controller;
                break;
            }
        }

        // do not forget the children.
        for (int i = 0; target == null && i < controllers.size(); i++) {
            ViewController controller = controllers.get(i);
            if (controller instanceof ContainerController) {
                target = findByKeyIn(((ContainerController) controller).getChildren(), key);
            }
        }

        return target;
    }

    /**
     * Same as executeForName, but the target is found by key.
     */
    public void executeForKey(String key, HashMap<String, Object> params) {
        List<ViewController> controllers = new ArrayList<ViewController>(1);
        ViewController controller = findByKey(key);
        if (controller != null) {
            controllers.add(controller);
            List<HashMap<String, Object>> paramsList = new ArrayList<HashMap<String, Object>>(1);
            paramsList.add(params);

            showOverlay(getActivity(), DisableType.EnumDisableTypeExecuteManipulation);
            dispatchManipulation(null, null, null, controllers, paramsList, null, true);
        }
    }

    /**
     * Turns link parameters into panel switches. psKey wins over psName and pKey over pName;
     * stacks and panels pair by index up to the shorter array, e.g. psName [A, B] with pName [P1]
     * only switches A to P1. Each switch is queued with addManipulation, so they run one after
     * another.
     */
    public void applyLinkParams(HashMap<String, String[]> paramsList) {
        if (paramsList == null) {
            return;
        }

        String[] panelStacks = null;
        String[] panels = null;
        boolean isPSByKey = false;
        boolean isPKey = false;

        if (paramsList.containsKey("psKey")) {
            panelStacks = paramsList.get("psKey");
            isPSByKey = true;
        } else if (paramsList.containsKey("psName")) {
            panelStacks = paramsList.get("psName");
        }

        if (paramsList.containsKey("pKey")) {
            isPKey = true;
            panels = paramsList.get("pKey");
        } else if (paramsList.containsKey("pName")) {
            panels = paramsList.get("pName");
        }

        String ps, p;
        ViewController target;
        PanelStackController panel;
        ControlGroup panelSection;
        for(int i = 0; panelStacks != null && i < panelStacks.length && panels != null && panels.length > i; i++){
            ps = panelStacks[i];
            p = panels[i];
            if (isPSByKey) {
                target = findByKey(ps);
            } else {
                target = findByName(ps);
            }

            // An info window stands for the panel stack its getGraphViewer returns.
            if (target != null && target instanceof InfoWindowViewerController) {
                target = ((InfoWindowViewerController)target).getGraphViewer();
            }

            if (target != null && target instanceof PanelStackController) {
                panel = (PanelStackController) target;
                panelSection = panel.getCurrentPanelSection();
                if (!isPKey) {
                    // the panel is given by title, look up its key
                    p = PanelStackController.findPanelKeyByTitle(panelSection, p);
                }
                if (p != null && p.length() > 0) {
                    if (panelSection != null) {
                        // switch only if the requested panel is not the current one
                        if (!panelSection.getCurrentPanelKey().equals(p)) {
                            addManipulation(new PanelSwitchTask(panelSection, p, null, panel, null));
                        }
                    }
                }
            }
        }
    }

    /**
     * The activity must implement ManipulationHandler; the overlay is shown before handing over.
     */
    public void handleItemList(ItemList itemList, String cacheKey, boolean append, HashMap<String, Object> params) {
        showOverlay(activity, DisableType.EnumDisableTypeExecuteManipulation);
        ((ManipulationHandler) activity).handleManipulation(itemList, cacheKey, append, params);
    }

    /**
     * Event 1 calls onOverlayDismissed and 2 onOverlayShown on each listener in order; other codes
     * do nothing. Locks the commander, as adding and removing do.
     */
    public void notifyOverlayListeners(int event) {
        synchronized (this) {
            if (overlayListeners != null) {
                OverlayListener overlayListener;
                for (int i = 0; i < overlayListeners.size(); i++) {
                    overlayListener = overlayListeners.get(i);
                    switch (event) {
                        case 1:
                            overlayListener.onOverlayDismissed();
                            break;

                        case 2:
                            overlayListener.onOverlayShown();
                            break;
                    }
                }
            }
        }
    }

    public void removeOverlayListener(OverlayListener listener) {
        synchronized (this) {
            if (listener != null && overlayListeners != null)
                overlayListeners.remove(listener);
        }
    }

    /**
     * Created on the first add; duplicates by equals are ignored.
     */
    public void addOverlayListener(OverlayListener listener) {
        synchronized (this) {
            if (overlayListeners == null) {
                overlayListeners = new ArrayList<OverlayListener>(1);
            }
            if (!overlayListeners.contains(listener)) {
                overlayListeners.add(listener);
            }
        }
    }

    /**
     * Creates the tracker once from the app_tracker XML config and keeps it in a static field;
     * with no tracker yet and a null context it returns null.
     */
    public static synchronized com.google.android.gms.analytics.Tracker getAppTracker(final Context context) {

        if (appTracker == null && context != null) {
            com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);

            appTracker = analytics.newTracker(R.xml.app_tracker);
            analyticsHelper = analytics;
        }

        return appTracker;
    }

    /**
     * Asks Google Analytics to send the hits it holds locally, if a tracker was ever created.
     */
    public static synchronized void releaseLock(Context context) {
        if (analyticsHelper != null) {
            analyticsHelper.dispatchLocalHits();
        }
    }

    /**
     * Looks up the tag list stored for group; an unknown group gives false.
     */
    public static boolean isTrackedGroup(String group, String tag) {
        ArrayList<String> tags = trackedGroups.get(group);

        return tags != null && tags.contains(tag);
    }

    /**
     * Adds one to the pending filter of this event; false when there is none yet, in which case the
     * caller records it with trackEvent.
     */
    public boolean logUsage(String group, String action, String scope, String tag, String detail) {
        synchronized (logFilters) {
            for (LogFilter filter : logFilters) {
                if (filter.matches(group, action, scope, tag, detail)) {
                    filter.addTotal(1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records an event for sendAnalytics, only when analytics is on and isTrackedGroup accepts
     * scope as the group and detail as the tag. A matching filter is updated; otherwise a new
     * filter starts with total.
     */
    public static void trackEvent(String group, String action, String scope, String tag, String detail, long total, boolean individualTag) {

        if (analyticsEnabled && isTrackedGroup(scope, detail)) {
            long start = System.currentTimeMillis();

            if (logFilters != null) {
                synchronized (logFilters) {
                    boolean hasMatched = false;
                    int size = logFilters.size();
                    for (int i = 0; i < size; i++) {
                        LogFilter filter = logFilters.get(i);
                        if (filter.matches(group, action, scope, tag, detail)) {
                            // update the total
                            if (individualTag) {
                                // With individualTag totals add up, e.g. a filter at 3 with total
                                // 2 becomes 5, and a negative total counts as 1 (3 becomes 4);
                                // otherwise total replaces the count, so 3 becomes 2.
                                if (total >= 0) {
                                    filter.setTotal(filter.getTotal() + total);
                                } else {
                                    filter.addTotal(1);
                                }
                            } else {
                                filter.setTotal(total);
                            }
                            hasMatched = true;
                            break;
                        }
                    }

                    // add new filter to list since no filter exist for the group
                    if (!hasMatched) {
                        LogFilter filter = new LogFilter(group, action, scope, tag, detail, total);
                        logFilters.add(filter);
                    }
                }

            }

            long duration = System.currentTimeMillis() - start;
            if (ScreenUtils.isLoggingEnabled(MstrApplication.getInstance().getAppContext())) {
                Log.d("GoogleAnalytics", "add track data duration: " + duration + "ms");
            }
        }
    }

    /**
     * True when some filter matches the event through matches; hasPrefixMatch does the same
     * through matchesPrefix.
     */
    public boolean hasExactMatch(String group, String action, String scope, String tag, String detail) {
        if (logFilters != null) {
            int size = logFilters.size();
            for (int i = 0; i < size; i++) {
                LogFilter filter = logFilters.get(i);
                if (filter.matches(group, action, scope, tag, detail)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasPrefixMatch(String group, String action, String scope, String tag, String detail) {
        if (logFilters != null) {
            int size = logFilters.size();
            for (int i = 0; i < size; i++) {
                LogFilter filter = logFilters.get(i);
                if (filter.matchesPrefix(group, action, scope, tag, detail)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setPopoverController(GridActionPopoverController popoverController) {
        this.popoverController = popoverController;
    }

    public void setDocumentHost(DocumentHost host) {
        this.documentHost = host;
    }

    public void setToolbarHost(ToolbarHost toolbarHost) {
        this.toolbarHost = toolbarHost;
    }

    public void setViewHost(ViewHost viewHost) {
        this.viewHost = viewHost;
    }
}
