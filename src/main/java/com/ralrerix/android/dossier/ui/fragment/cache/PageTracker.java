/*
 * Turns dossier network traffic and render log messages into numeric loading states and listener
 * callbacks. startTrack selects the dossier id whose updates reach the listener; onSent and
 * onReceive classify each url, store the result per dossier id in stateMap and pass it to the
 * LoadingIndicator held in state. onAnalysisLog watches render messages for a page switch or
 * completion. When the tracked dossier's page or TOC response arrives, a task run through
 * TaskExecutor waits for the network to go quiet and then reports the render ready, reading
 * lastActivityTime, which track keeps updating.
 */
package com.ralrerix.android.dossier.ui.fragment.cache;

import android.os.SystemClock;

import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

//==============================================================================================================================
//
//      Page Tracker:
//      Tracks dossier network requests and render log events to report the loading state.
//
//==============================================================================================================================


public class PageTracker {

    /**
     * onRenderReady can also be called from the task started in scheduleRenderFinish, not only
     * from the caller's thread.
     */
    public interface TrackerListener {
        void onTrackStarted(DossierLink path);
        void onStateUpdate(DossierLink path, int state);
        void onRenderFinished(DossierLink path);
        void onRenderReady(DossierLink path);
        void onPageSwitched(DossierLink path);
    }

    /**
     * Link of the tracked dossier whose page or TOC response arrived; cleared by startTrack or
     * once a finished render is reported, so callbacks may receive null.
     */
    private com.ralrerix.android.dossier.model.DossierLink pendingInstance;
    /**
     * Volatile because the waiting loop in scheduleRenderFinish reads it while track writes it.
     */
    private volatile long lastActivityTime = 0;
    /**
     * Only updates for this dossier id reach the listener; resetRender empties it so nothing
     * matches until the next startTrack.
     */
    private String currentKey;
    private TrackerListener listener;
    /**
     * Guarded by synchronizing on the map itself.
     */
    private final HashMap<String, Integer> stateMap = new HashMap<>();
    private boolean tracking = false;
    LoadingIndicator state;

    public static final Pattern BOOKMARK_PATTERN = Pattern.compile(".*/api/bookmarks(?:$|/([0-9A-F]{32}$))");
    //==============================================================================================================================
    public static final Pattern DOSSIER_INSTANCES_PATTERN = Pattern.compile(".*/api/(?:dossiers|documents)/(.*)/instances");
    /**
     * Requires a 32-character uppercase hex instance id at the end of the url, optionally followed
     * by a bare '?'.
     */
    public static final Pattern INSTANCE_PAGE_PATTERN = Pattern.compile(".*/api/dossier/(.*)/instance/.*/page/(.*)/instance/([0-9A-F]{32})($|\\?$)");
    public static final Pattern TOC_PATTERN = Pattern.compile(".*/api/dossiers/(.*)/instances/.*includeTOC=true&includeShortcutInfo=[true|false].*");

    static {
        Pattern.compile(".*/api/dossiers/.*");
    }

    public PageTracker() {
    }

    //==============================================================================================================================
    private DossierLink parseInstance(String url) {
        // Urls without a dossier id give null, and the callers then ignore them.
        DossierLink instance = DossierLink.parse(url);
        if (instance ==null || !instance.hasDossierId()) {
            return null;
        }
        return instance;
    }

    //==============================================================================================================================
    // Called when a response for the url has been received.
    public void onReceive(String url) {
        AppLog.discard("Tracker", "Receive: " + url);
        track(url, false);
    }

    //==============================================================================================================================
    // Called when a request for the url has been sent.
    public void onSent(String url) {
        AppLog.discard("Tracker", "Sent: " + url);
        track(url, true);
    }

    /**
     * Stops further state updates from reaching the listener and tells it the pending render has
     * finished.
     */
    public void resetRender(String url){
        currentKey ="";
        if (listener!=null) listener.onRenderFinished(pendingInstance);
    }

    @MSTRLogInclude(tag = MSTRLogFeature.Performance)
    public void startTrack(String sourceFile, DossierItem item) {
        AppLog.discard("Tracker", "StartTrack: " + sourceFile);
        DossierLink itemInstance = parseInstance(sourceFile);
        if (itemInstance ==null) return;

        MstrLog.info("=====================");
        MstrLog.info("Object Name: " + ((item!=null)?item.getName():sourceFile));

        String id = itemInstance.getDossierId();
        int state;
        synchronized (stateMap) {
            // A new track always starts at state 1, replacing any earlier entry for this id; the
            // listener receives onTrackStarted and then onStateUpdate(1).
            state = 1;
            stateMap.put(id, state);
            if (listener !=null) {
                listener.onTrackStarted(itemInstance);
                listener.onStateUpdate(itemInstance, stateMap.get(id));
            }
            this.state = LoadingIndicator.create(state);
            currentKey =id;
            pendingInstance = null;

            setTracking(false);
        }
    }

    private void track(String url, boolean isSent){
        if (url.contains("api/dossier")) AppLog.discard("Tracker", url);

        // Set before the url is parsed, so any request or response, even one without a dossier id,
        // delays the quiet check in scheduleRenderFinish.
        lastActivityTime = new Date().getTime();

        DossierLink item = parseInstance(url);
        if (item ==null) return;

        int state = classify(url, isSent);

        // A sent page or TOC request (5) starts a new indicator at 3 when there is none or the
        // current one's state field is 4.
        if (state == 5) {
            if (this.state == null || this.state.state== 4) {
                this.state = LoadingIndicator.create(3);
            }
        }

        if (this.state !=null) this.state.onStateChanged(state);

        String id = item.getDossierId();

        synchronized (stateMap) {
            // States are stored for every dossier id, even ones that are not reported because they
            // differ from currentKey.
            stateMap.put(id, state);
            if (listener!=null && id.equals(currentKey)) {
                listener.onStateUpdate(item, stateMap.get(id));
                // Only a page or TOC response (6) for the tracked dossier starts the quiet wait
                // and becomes the pending instance.
                if (state == 6){
                    scheduleRenderFinish(item);
                    pendingInstance = item;
                }
            }
        }
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public boolean isTracking() {
        return tracking;
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void onAnalysisLog(String msg){
        if (msg.contains("pageSwitched")) {
            // Same condition as in track, but a page switch creates the indicator at 2 and tells
            // the listener.
            if (state == null || this.state.state== 4) {
                state = LoadingIndicator.create(2);
                if (listener!=null) listener.onPageSwitched(pendingInstance);
            }
        }

        if (state!=null) state.onEvent(msg);

        // Done when the message reports render completion, or when the indicator is a
        // PageLoadTracker whose state field has reached 4.
        boolean finished =
                (msg.contains("mojoRenderCompleted"))||
                        (state instanceof PageLoadTracker && ((PageLoadTracker)state).state== 4);


        if (finished) {
            // Ready is reported before finished, and pendingInstance is cleared only when a
            // listener is set.
            if (listener!=null){
                listener.onRenderReady(pendingInstance);
                listener.onRenderFinished(pendingInstance);
                pendingInstance = null;
            }
        }
        AppLog.discard("Tracker", "analysis log= " + msg);
    }

    // Waits until no network activity has been seen for two seconds (checking at most four times), then reports the render as ready.
    private void scheduleRenderFinish(final DossierLink path) {
        TaskExecutor.execute(new Runnable() {
            public void run() {
                // Each pass sleeps 2 s and then stops if 2 s have passed since the last activity,
                // or on the fourth pass (timeout 3), so the wait is 2 to 8 s. Example: activity
                // 1.5 s in means the first check sees 0.5 s idle, and the second, at 4 s, sees 2.5
                // s and stops.
                int timeout = 0;
                boolean done = false;
                while (!done) {
                    SystemClock.sleep(2000);
                    done = timeout++ >= 3 || (new Date().getTime()-lastActivityTime) >= 2000;
                }

                if (listener!=null) listener.onRenderReady(path);
            }
        });
    }

    // Maps a url to a loading state: 3/4 for an instance request sent/received, 5/6 for a page or TOC request sent/received, 0 otherwise.
    public static int classify(String url, boolean isSent){
        // Page and TOC patterns are tested first; e.g. a sent '.../api/documents/X/instances'
        // gives 3, and the received response gives 4.
        int state = 0;
        if (INSTANCE_PAGE_PATTERN.matcher(url).matches() || TOC_PATTERN.matcher(url).matches()) {
            state = (isSent)?5:6;
        } else  if (DOSSIER_INSTANCES_PATTERN.matcher(url).matches()) {
            state = (isSent)?3:4;
        }
        AppLog.discard("Tracker", "url="+url+",state="+state);
        return state;
    }

    /**
     * Wraps the message so onAnalysisLog runs whenever and wherever the returned runnable is
     * executed.
     */
    public Runnable createAnalysisRunnable(final String msg){
        return new Runnable() {
            @Override
            public void run() {
                onAnalysisLog(msg);
            }
        };
    }
}
