/*
 * Drives a server's Library page load as a chain of parallel request tasks and relays each stage
 * to weakly held listeners on the UI thread. loadLibrary cancels any running load and then starts
 * a groups request and a TOC fetch. For servers reporting version 11.0, that fetch first asks only
 * for the filter TOC. Each task reports back to onRequestSucceeded or onRequestFailed, which
 * identify it by identity against the stored task fields, so those fields also record which step
 * is active. After a filter TOC, the change list decides between stopping, a full TOC fetch or a
 * delta sync, and a groups result is held back until the TOC fetch in flight succeeds.
 */
package com.ralrerix.android.cache;

import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.DossierLoadRequest;
import com.ralrerix.android.request.FetchTocTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.ShortcutSyncTask;
import com.ralrerix.android.dossier.error.ErrorServer;
import com.ralrerix.android.dossier.model.DossierManager;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.utils.JsonHelper;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.logging.LogFeatureNames;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.logging.PerfTimer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Coordinates loading of the Library page data for a server and notifies
 * the registered listeners about the progress.
 */
@MSTRLogInclude(tag = MSTRLogFeature.LibraryPage)
public class LibraryPageManager implements RequestListener {
    /**
     * Server of the current or most recent load; loadLibrary checks it with isSameServer, and
     * notifyListeners compares it by identity to drop callbacks queued for an earlier load.
     */
    ServerConnection library;

    /**
     * Set by loadLibrary and cleared when a TOC or delta step finishes, on any failure other than
     * groups, or by cancelLoading; a repeat loadLibrary for the same server is ignored while it is
     * set.
     */
    Boolean loading = false;

    /**
     * Running groups request; null when none was started, after it succeeds, or after
     * cancelLoading.
     */
    DossierLoadRequest groupsLoadTask;

    // Full load task.
    FetchTocTask fullLoadTask;

    /**
     * Delta sync, started only after a filter TOC whose changes need action but whose count does
     * not match the manager's size.
     */
    ShortcutSyncTask deltaLoadTask;

    // By default we want enable callbacks
    boolean callbacksEnabled = true;

    /**
     * Passed to setEnabled on every task this class starts.
     */
    boolean useCache = true;

    // Indicates whether to filter TOC when loading lightGul
    boolean filterToc = false;

    /**
     * Guarded by its own monitor in addListener, removeListener and dispatch; entries whose
     * referent was collected are skipped at dispatch, not removed.
     */
    ArrayList<WeakReference<LibraryListener>> listeners = new ArrayList(1);

    /**
     * Set through setDirty; makes an up-to-date filter TOC load refresh groups, which then clears
     * it.
     */
    boolean dirty = false;

    /**
     * False when groups were skipped; after a groups load it comes from the request's getHasMore.
     */
    boolean hasGroups = true;
    /**
     * Set when neither favorites nor groups are shown, so a finished full TOC fetch tries the
     * groups load again.
     */
    private boolean groupsSkipped;
    /**
     * Set when a groups result arrives while a TOC fetch is running; flushPendingGroups delivers
     * it once.
     */
    private boolean groupsPending;

    /**
     * Matches by identity against each referent, so a cleared reference never matches; returns
     * null for a null or unregistered listener. Callers hold the listeners lock.
     */
    private WeakReference<LibraryListener> findReference(LibraryListener listener) {
        if (listener == null) {
            return null;
        }

        for (int i = 0; i < listeners.size(); i++) {
            WeakReference<LibraryListener> w = listeners.get(i);
            if (w.get() == listener) {
                return w;
            }
        }
        return null;
    }

    /**
     * Does nothing for a null server or while the same server is already loading; a load for
     * another server, or a reload after the last one ended, replaces any running one.
     */
    public void loadLibrary(ServerConnection libraryParam, boolean enableCallbacks) {
        if (libraryParam == null || (libraryParam.isSameServer(this.library) && isLoading())) {
            return;
        }

        // Runs before library is reassigned; the old tasks are cancelled and nulled, so any late
        // callbacks from them no longer match the task fields.
        cancelLoading();

        logLoadStart(libraryParam.getName(), libraryParam.isVersion11_0());
        setLoading(true);
        callbacksEnabled = enableCallbacks;

        library = libraryParam;

        startGroupsLoad(libraryParam);

        // On version 11.0 servers the lighter filter TOC comes first, and its success handler
        // decides whether a full or delta fetch follows.
        filterToc = libraryParam.isVersion11_0();
        startFullLoad(libraryParam, filterToc);

        // Listeners get type 1 (started) with both requests already running.
        notifyListeners(1, null, null);
    }

    /**
     * interface for callback for the loading the library.
     */
    public static interface LibraryListener {
        /**
         * Called when start loading lightGul
         */
        public void onStart(ServerConnection library);

        /**
         * Called when loading lightGul fails.
         */
        public void onError(ServerConnection library, int type, InfrastructureException ex);

        /**
         * Called if successful.
         */
        public void onLoaded(ServerConnection library, Object manager);

        /**
         * Called if loading the filter TOC succeeds
         */

        public void onFilterTocLoaded(ServerConnection library, Object dossierManager);

        /**
         * Called if success for loading MyGroups
         */
        public void onGroupsLoaded(ServerConnection library, Object dossierManager);
    }

    /**
     * An unregistered listener gives a null reference, and removing null from a list holding no
     * null entries changes nothing.
     */
    public void removeListener(LibraryListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (listeners) {
            WeakReference<LibraryListener> w = findReference(listener);
            listeners.remove(w);
        }
    }

    public boolean isCallbackEnabled() {
        return callbacksEnabled;
    }

    /**
     * With onlyFilterToc the success handler treats this fetch as the first of up to two TOC
     * steps.
     */
    private void startFullLoad(ServerConnection libraryParam, boolean onlyFilterToc) {
        fullLoadTask = new FetchTocTask();
        fullLoadTask.setServerInfo(libraryParam);
        fullLoadTask.setFilterToc(onlyFilterToc);
        fullLoadTask.setListener(this);
        fullLoadTask.setEnabled(useCache);
        fullLoadTask.executeParallel();
    }

    private void setLoading(boolean loadingFlag) {
        synchronized (loading) {
            this.loading = loadingFlag;
        }
    }

    /**
     * Start, progress and end are ignored; only success and failure move the load forward.
     */
    @Override
    public void onRequestStart(BaseRequestTask task) {

    }

    @Override
    public void onRequestProgress(BaseRequestTask task, long progress, long maximum) {

    }

    @Override
    public void onRequestEnd(BaseRequestTask task) {

    }

    @Override
    public void onRequestSucceeded(BaseRequestTask task, Object respondedData) {
        // Runs for any FetchTocTask before the identity checks below. With filterToc true only the
        // filter fetch passes; with filterToc false every fetch passes and the cache is marked
        // with false.
        if (task instanceof FetchTocTask) {
            FetchTocTask fetchTocTask = (FetchTocTask)task;
            // Filter TOC case, only make lightGul cache complete when filter TOC is accomplished
            if (fetchTocTask.isFilterToc() || !filterToc) {
                ServerConnection.setLightGulCache(library, filterToc);
            }
        }

        boolean processLibraryChanges = false;
        ArrayList<LibraryCache.ItemChange> changesInfo = new ArrayList<LibraryCache.ItemChange>();
        // Only the active TOC fetch contributes folder changes; delta and groups results go out
        // with an empty list.
        if (task == fullLoadTask) {
            changesInfo.addAll(fullLoadTask.getFolders());
        }
        // ImmutableMap keeps the list itself, so a change appended to it below still reaches
        // listeners.
        ImmutableMap osPackageMap = ImmutableMap.of("LibraryCollection",
                respondedData, "LibraryUpdateInfo", changesInfo);

        String logMessage;
        String serverName = task.getServerInfo().getName();

        if (task == fullLoadTask && fullLoadTask.isFilterToc()) {
            processLibraryChanges = true;
            PerfTimer.endTimer(LogFeatureNames.libraryPageName, "Load filter TOC library");
            // Listeners get the filter result (type 2) before any follow-up fetch; fullLoadTask is
            // cleared so that fetch can take its place.
            notifyListeners(2, osPackageMap, null);
            fullLoadTask = null;
            // A groups result that finished during this fetch is delivered now.
            flushPendingGroups(library);

            if (hasChanges(changesInfo)) {
                // Example: 5 changes against a manager of size 5 start a full fetch; 2 against 5
                // go to a delta sync with the same list. A null manager also forces the full
                // fetch.
                if (isTocComplete((DossierManager) respondedData, changesInfo)) {
                    logMessage = String.format("Load filter TOC library finish, send full data request to get TOC"
                            + " since there is no TOC info before, server: \"%s\"", serverName);
                    logLoadStep(logMessage, "Load filter TOC library", "Load full data library");

                    startFullLoad(library, false);
                } else {
                    logMessage = String.format("Load filter TOC library finish, send delta data request to get updated TOC"
                            + ", server: \"%s\"", serverName);
                    logLoadStep(logMessage, "Load filter TOC library", "Load delta TOC data");

                    startDeltaLoad(library, changesInfo);
                }
            } else {
                logMessage = String.format("Load filter TOC library finish, library is up to date,"
                        + " no need to send other request, server: \"%s\"", serverName);
                logLoadStep(logMessage, "Load filter TOC library", null);

                // No further request follows, so the load ends here.
                setLoading(false);
                // Check if any group changed
                if (changesInfo.size() == 0 && (dirty || hasGroups)) {
                    // Runs only when there are no folder changes at all and the manager is dirty
                    // or groups are present; the dirty mark is consumed.
                    LibraryCache.getInstance().refreshGroups(task.getServerInfo());
                    dirty = false;
                    if (hasGroups) {
                        // The appended type-4 change with empty strings also reaches the
                        // subscription call below.
                        changesInfo.add(new LibraryCache.ItemChange("", "", "", 4, false));
                    }
                }
                notifyListeners(3, osPackageMap, null);
            }
        } else if (task == fullLoadTask && !fullLoadTask.isFilterToc()) {
            // Load full TOC case
            logMessage = String.format("Load library for server \"%s\" finish", serverName);
            logLoadStep(logMessage, "Load full data library", null);
            // After a filter step the subscription was already made from the filter result, so the
            // full fetch that follows skips it.
            processLibraryChanges = !filterToc;

            fullLoadTask = null;
            setLoading(false);
            notifyListeners(3, osPackageMap, null);
            // A groups result held back during this fetch is delivered after the loaded
            // notification.
            flushPendingGroups(library);
            // The first load can start before the server's version is known (it is saved once the
            // session starts), which skipped the groups; they load now that it is.
            if (groupsSkipped && groupsLoadTask == null) {
                // startGroupsLoad recomputes groupsSkipped, so nothing is sent if both sections
                // are still hidden; the null check keeps a second request from starting.
                startGroupsLoad(library);
            }
        } else if (task == deltaLoadTask) {
            // Load delta TOC case
            logMessage = String.format("Load library for server \"%s\" finish", serverName);
            logLoadStep(logMessage, "Load delta TOC data", null);

            // The delta sync is the last step, so it ends the load.
            deltaLoadTask = null;
            setLoading(false);
            notifyListeners(3, osPackageMap, null);
        } else if (task == groupsLoadTask) {
            // Leaves the loading flag untouched; the TOC step owns it.
            onGroupsLoaded(groupsLoadTask);
        }

        // The subscription uses the application's current server info, not the task's.
        if (processLibraryChanges) {
            // When enabled, the change list drives filtered subscriptions; otherwise a plain
            // subscribe is made.
            if (SubscriptionManager.getInstance().isEnabled()) {
                SubscriptionManager.getInstance().subscribeFilters(changesInfo, MstrApplication.getInstance().getServerInfo());
            } else {
                SubscriptionManager.getInstance().subscribe(MstrApplication.getInstance().getServerInfo());
            }
        }

    }

    /**
     * Unboxes the shared Boolean.
     */
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onRequestFailed(BaseRequestTask task, InfrastructureException ex) {
        // Error types: 11 filter TOC, 12 full TOC, 13 full TOC after filter TOC,
        // 14 insufficient privileges, 15 groups, 4 other
        int callbackType;

        // The error message is parsed as JSON into ErrorServer; a null result skips the privilege
        // branch.
        ErrorServer serverError = JsonHelper.getInstance().fromJson(ex.errorMessage, ErrorServer.class);

        // Checked first, so a full fetch failing with this server code reports 14 whatever step it
        // was; the privilege manager is told before listeners.
        if (task == fullLoadTask
                && serverError != null && serverError.getiServerCode() == -2147211912) {
            PrivilegeManager.getInstance().onServerError(task.getServerInfo(), serverError);

            callbackType = 14;
        } else if (task == fullLoadTask
                && filterToc /* Load filter TOC case */
                && fullLoadTask.isFilterToc()) {
            // Example: with filterToc true, a failing filter fetch gives 11 and the full fetch
            // after it gives 13; with filterToc false, 12.
            callbackType = 11;
        } else if (task == fullLoadTask
                && filterToc /* Load full TOC after filter TOC case */
                ) {
            callbackType = 13;
        } else if (task == fullLoadTask
                && !filterToc /* Load full TOC case */
                ) {
            callbackType = 12;
        } else if (task instanceof DossierLoadRequest) {
            // Matches any groups request, even one no longer stored in groupsLoadTask.
            callbackType = 15;
        } else {
            callbackType = 4;
        }

        // A groups failure leaves loading set, since the TOC fetch runs on and ends the load
        // itself.
        if (callbackType != 15) {
            setLoading(false);
        }
        // The code travels boxed in the data argument; notifyListeners unboxes it for onError.
        notifyListeners(4, callbackType, ex);
    }

    public void cancelLoading() {
        // Does nothing when not loading, so a groups request still running after the TOC load
        // ended is not cancelled here.
        if (isLoading()) {
            if (fullLoadTask != null) {
                fullLoadTask.cancel();
                fullLoadTask = null;
            }
            if (deltaLoadTask != null) {
                deltaLoadTask.cancel();
                deltaLoadTask = null;
            }
            if (groupsLoadTask != null) {
                groupsLoadTask.cancel();
                groupsLoadTask = null;
            }
            setLoading(false);
        }
    }

    /**
     * Subscribe to library load updates. If you are already subscriber then this will have no effect.
     * Listeners are stored as weak references, so callers must keep their own reference to the listener.
     */
    public void addListener(LibraryListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (listeners) {
            WeakReference<LibraryListener> existing = findReference(listener);

            if (existing == null) {
                listeners.add(new WeakReference<LibraryListener>(listener));
            }
        }
    }

    public void setDirty(boolean isDirty) {
        dirty = isDirty;
    }

    /**
     * The timer name follows the same version flag loadLibrary uses for filterToc, so the first
     * logLoadStep ends the timer started here.
     */
    private void logLoadStart(String serverName, boolean onlyFilterToc) {
        PerfTimer.setTimerInfo(LogFeatureNames.libraryPageName, String.format("server name: \"%s\"", serverName));

        String timerName = onlyFilterToc ? "Load filter TOC library" : "Load full data library";
        PerfTimer.startTimer(LogFeatureNames.libraryPageName, timerName);

        String logMessage = String.format("Start to load library for server \"%s\", " + "filter TOC : \"%s\"",
                serverName, onlyFilterToc);
        MstrLog.info(logMessage);
    }

    /**
     * Ends one step's timer and starts the next; with no next step the whole library timer is
     * removed.
     */
    private void logLoadStep(String infoLog, String endTimer, String startTimer) {
        if (!TextUtils.isEmpty(infoLog)) {
            MstrLog.info(infoLog);
        }

        if (!TextUtils.isEmpty(endTimer)) {
            PerfTimer.endTimer(LogFeatureNames.libraryPageName, endTimer);
        }

        if (!TextUtils.isEmpty(startTimer)) {
            PerfTimer.startTimer(LogFeatureNames.libraryPageName, startTimer);
        } else {
            // Clear timer when all tasks are finished
            PerfTimer.removeTimer(LogFeatureNames.libraryPageName);
        }
    }

    /**
     * True as soon as one change needs action; null or empty gives false.
     */
    private boolean hasChanges(ArrayList<LibraryCache.ItemChange> changes) {
        if (changes == null || changes.size() == 0) {
            return false;
        }

        for (int i = 0; i < changes.size(); i++) {
            LibraryCache.ItemChange change = changes.get(i);
            if (change.needsAction()) {
                return true;
            }
        }

        return false;
    }

    private boolean isTocComplete(DossierManager dossierManager, ArrayList<LibraryCache.ItemChange> changes) {
        // Null arguments count as complete, so the caller falls back to a full fetch.
        return (dossierManager == null || changes == null || changes.size() == dossierManager.size());
    }

    private void startGroupsLoad(ServerConnection libraryParam) {
        // Drops any groups result held back from a previous load.
        groupsPending = false;
        // Example: with favorites and groups both hidden, no request is sent and hasGroups becomes
        // false.
        groupsSkipped = !libraryParam.showFavorites() && !libraryParam.showGroups();
        if (groupsSkipped) {
            hasGroups = false;
            return;
        }

        hasGroups = true;
        groupsLoadTask = new DossierLoadRequest();

        groupsLoadTask.setServerInfo(libraryParam);
        groupsLoadTask.setListener(this);
        groupsLoadTask.setEnabled(useCache);
        groupsLoadTask.executeParallel();

        // Uses its own timer name, so it runs alongside the library timer.
        PerfTimer.setTimerInfo("Load Groups Info", String.format("server name: \"%s\"", libraryParam.getName()));
        PerfTimer.startTimer("Load Groups Info", "Load Groups Info");
        MstrLog.info(String.format("Load groups for server \"%s\" start", libraryParam.getName()));
    }

    private void onGroupsLoaded(DossierLoadRequest task) {
        // Called only for the stored groups request, so groupsLoadTask below is the same object as
        // task.
        groupsPending = true;
        // While a TOC fetch is running, delivery waits for its success handler to flush; otherwise
        // the result goes out at once.
        if (!isLoading() || fullLoadTask == null) {
            flushPendingGroups(task.getServerInfo());
        }
        hasGroups = groupsLoadTask.getHasMore();
        groupsLoadTask = null;
        String serverName = task.getServerInfo().getName();
        PerfTimer.endTimer("Load Groups Info", "Load Groups Info");
        MstrLog.info(String.format("Load groups for server \"%s\" finish", serverName));
        PerfTimer.removeTimer("Load Groups Info");
    }

    private void flushPendingGroups(ServerConnection server) {
        // The flag is cleared first so each result is delivered and refreshed once; listeners get
        // the cached library for the server, not the raw response.
        if (groupsPending) {
            groupsPending = false;
            notifyListeners(5, ImmutableMap.of("LibraryCollection", LibraryCache
                    .getInstance().getLibrary(server)), null);
            LibraryCache.getInstance().refreshGroups(server);
        }
    }

    private void startDeltaLoad(ServerConnection serverConn, ArrayList<LibraryCache.ItemChange> changesInfo) {
        // Receives the change list built from the filter fetch.
        deltaLoadTask = new ShortcutSyncTask(changesInfo);
        deltaLoadTask.setServerInfo(serverConn);
        deltaLoadTask.setListener(this);
        deltaLoadTask.setEnabled(useCache);
        deltaLoadTask.executeParallel();
    }

    // Callback types: 1 started, 2 filter TOC loaded, 3 loaded, 4 error, 5 groups loaded
    private void notifyListeners(final int type, final Object data, final InfrastructureException ex) {
        // Checked when posting, not when the runnable runs.
        if (!callbacksEnabled) {
            return;
        }

        // Listeners are always called on the UI thread, after this method has returned. A load for
        // another server started meanwhile makes this one's news stale (as its cancelled tasks).
        final ServerConnection notifiedLibrary = library;
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (notifiedLibrary != library) {
                    return;
                }
                // Copying under the lock lets listeners add or remove themselves during dispatch
                // without altering the list being iterated.
                final ArrayList<WeakReference<LibraryListener>> snapshot;
                synchronized (listeners) {
                    snapshot = new ArrayList<WeakReference<LibraryListener>>(listeners);
                }
                for (WeakReference<LibraryListener> w : snapshot) {
                    LibraryListener listener = w.get();
                    if (listener == null) {
                        continue;
                    }

                    switch (type) {
                        case 1:
                            // Listeners receive the library field, which the check above made
                            // equal to the server captured at posting.
                            listener.onStart(library);
                            break;
                        case 2:
                            listener.onFilterTocLoaded(library, data);
                            break;
                        case 3:
                            listener.onLoaded(library, data);
                            break;
                        case 4:
                            // Only the failure path sends type 4, always with an Integer code as
                            // data.
                            int callbackType = ((Integer) data).intValue();
                            listener.onError(library, callbackType, ex);
                            break;
                        case 5:
                            listener.onGroupsLoaded(library, data);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }
}
