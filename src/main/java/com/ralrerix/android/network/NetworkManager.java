/*
 * Watches connection quality per server host and warns the user with a toast when it turns slow or
 * is lost. HTTP traffic reports in through the public hooks, from ServerRequest callbacks and from
 * HttpClientFactory.RequestTracker, and each event is routed by host name to a HostMonitor created
 * on first use. A HostMonitor keeps a set of pending request ids; while that set is non-empty it
 * schedules a latency check two seconds ahead on the shared TaskGroup. Each check uses the system
 * ping command until ping proves unusable, then a timed HTTP request. Results and observed
 * transfer speeds flow back through updateStatus, which logs transitions and shows at most one
 * toast per ten seconds while checks are not paused.
 */
package com.ralrerix.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.keyboard.TaskGroup;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

@MSTRLogInclude(tag = MSTRLogFeature.NetworkMonitor)
public class NetworkManager {
    private MstrApplication app;
    private ServerConfig projectSettings;
    /**
     * Set by pauseChecks; cleared by resumeChecks and checkStartupLatency. While set, new requests
     * are not tracked and no toasts appear, but running checks and data callbacks still update the
     * status.
     */
    private boolean paused;
    /**
     * Set to null by reset and recreated lazily by getConnectionChecker.
     */
    private TaskGroup connectionChecker = TaskGroup.create();
    /**
     * Synchronized map keyed by host name; iteration and get-or-create lock on the map itself.
     */
    private Map<String, HostMonitor> hostMonitors;
    /**
     * Toast views must be built on the main thread, so notifications are posted through this
     * handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last toast in milliseconds; starting at zero lets the first notification through
     * at once.
     */
    private long lastNotifyTime;

    /**
     * Last status passed to updateStatus; logStatusChange compares against it so only transitions
     * are logged.
     */
    private ConnectionStatus connectionStatus;
    private ConnectivityManager connectivityManager;

    public NetworkManager(MstrApplication app) {
        this.app = app;
        this.projectSettings = this.app.getAppConfig();
        this.hostMonitors = Collections.synchronizedMap(new HashMap<String, HostMonitor>());
        connectivityManager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Cancels each monitor's scheduled check but keeps the monitors and their pending request
     * sets.
     */
    public void pauseChecks() {
        paused = true;
        synchronized (hostMonitors) {
            for (HostMonitor monitor : hostMonitors.values()) {
                monitor.cancelScheduled();
            }
        }
    }

    public void resumeChecks() {
        paused = false;
    }

    /**
     * Resets the status to GOOD and runs a check on the configured server's host at once.
     * skipNextPing makes that run discard its result and stops the monitor from tracking new
     * requests until it finishes. paused is cleared even if this throws.
     */
    public void checkStartupLatency() {
        connectionStatus = ConnectionStatus.GOOD;
        try {
            HostMonitor startup = getHostMonitor(app.getServerInfo().getName());
            startup.skipNextPing = true;
            TaskExecutor.execute(startup);
        } catch (Exception e) {
            logWarning("Exception occurred in startup latency check: " + e.getMessage());
        }
        paused = false;
    }

    /**
     * After reset the monitors are gone and the task group is cancelled; the next
     * getConnectionChecker call creates a new group.
     */
    public void reset() {
        if (!paused)
            pauseChecks();
        hostMonitors.clear();
        if (connectionChecker != null) {
            connectionChecker.cancelAll();
            connectionChecker = null;
        }
    }

    /**
     * Ignored while paused; a request whose URI cannot be parsed is only logged.
     */
    public void onRequestStart(ServerRequest request) {
        if (paused)
            return;
        try {
            getMonitorFor(request).onRequestStart(request);
        } catch (URISyntaxException e) {
            logWarning("onRequestStart: Exception while parsing URI");
        }
    }

    /**
     * Not gated by paused, unlike onTrackerStarted, so requests tracked before a pause can still
     * leave the pending set.
     */
    public void onTrackerFinished(HttpClientFactory.RequestTracker tracker) {
        HostMonitor monitor = getHostMonitor(tracker.request.url().host());
        monitor.onTrackerFinished(tracker);
    }

    public void onReceivingData(ServerRequest request) {
        try {
            getMonitorFor(request).onDataReceived(request);
        } catch (URISyntaxException e) {
            logWarning("onReceivingData: Exception while parsing URI");
        }
    }

    /**
     * Returns the base URL of the server entry whose name equals the host, for HTTP latency
     * checks; null when no entry matches.
     */
    private String findPingAddress(String host) {
        for (ServerConnection serverConnection :
                projectSettings.getServerGroup().getEntries()) {
            if (host != null && host.equals(serverConnection.getName())) {
                return serverConnection.getProjectBaseUrl(false);
            }
        }
        return null;
    }

    /**
     * Logs only transitions; BAD and LOST share one warning.
     */
    private void logStatusChange(ConnectionStatus newStatus) {
        if (connectionStatus != newStatus) {
            switch (newStatus) {
                case BAD:
                case LOST:
                    MstrLog.warn("Network connection is bad");
                    break;
                case GOOD:
                    MstrLog.fine("Network connection is good");
                    break;
            }
        }
    }

    private HostMonitor getMonitorFor(ServerRequest request) throws URISyntaxException {
        return getHostMonitor(request.toUri().getHost());
    }

    public void onTrackerStarted(HttpClientFactory.RequestTracker tracker) {
        if (paused || tracker == null || tracker.request == null) {
            return;
        }
        HostMonitor monitor = getHostMonitor(tracker.request.url().host());
        monitor.onTrackerStarted(tracker);
    }

    /**
     * One toast per getNotifyIntervalMs. With a toast at 0 s, calls at 4 s and 11 s give one
     * dropped and one shown. lastNotifyTime is set before posting, so a GOOD status, which has no
     * message, still starts a new interval.
     */
    private void showConnectionNotification(final ConnectionStatus status) {
        long now = System.currentTimeMillis();
        if (now - lastNotifyTime >= getNotifyIntervalMs()) {
            lastNotifyTime = now;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int topMsg;
                    int msg;
                    switch (status) {
                        case BAD:
                            topMsg = StringResourceIds.CONNECTION_SLOW_MSG;
                            msg = StringResourceIds.CONNECTION_WIFI_MSG;
                            break;
                        case LOST:
                            topMsg = StringResourceIds.CONNECTION_LOST_MSG;
                            msg = StringResourceIds.CONNECTION_CHECK_MSG;
                            break;
                        default:
                            Log.w(NetworkManager.class.getSimpleName(), String.format("showConnectionNotification: No message available for network status: %s", status.toString()));
                            return;
                    }

                    LayoutInflater inflater = LayoutInflater.from(app);
                    View view = inflater.inflate(LayoutRes.connection_toast, null);
                    TextView text = (TextView) view.findViewById(ViewIds.toast_text_big);
                    text.setText(topMsg);
                    text = (TextView) view.findViewById(ViewIds.toast_text_small);
                    text.setText(msg);

                    // Create a toast
                    SafeToast toast = new SafeToast(app);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(view);
                    float bottomPercent = 0.06f;
                    // Raises the toast above the bottom edge by 6% of getScreenSize, e.g. 1920
                    // gives round(115.2) = 115 pixels.
                    int margin = Math.round(ScreenUtils.getScreenSize() * bottomPercent);
                    toast.setGravity(Gravity.BOTTOM, 0, margin);
                    toast.show();
                }
            });
        }
    }

    private void logWarning(String msg) {
        Log.w("NetworkManager", msg);
    }

    private long getNotifyIntervalMs() {
        return 10 * 1000;
    }

    /**
     * Speed threshold compared with computeSpeed: 4 on Wi-Fi, 0.4 on any other or no active
     * network. A speed of 2 is therefore BAD on Wi-Fi but GOOD on mobile.
     */
    private double getLatencyThreshold() {
        if(connectivityManager.getActiveNetworkInfo() == null)
            return 0.4;
        if(connectivityManager.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI)
            return 0.4;
        return 4;
    }

    /**
     * Ping round-trip limit in milliseconds above which the status becomes BAD: 500 on Wi-Fi, 750
     * otherwise.
     */
    private double getSlowThreshold() {
        if(connectivityManager.getActiveNetworkInfo() == null)
            return 750;
        if(connectivityManager.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI)
            return 750;
        return 500;
    }

    /**
     * A missing "pc" key throws JSONException and leaves the default "3". The string later passes
     * through Integer.decode, so "0x5" also means 5.
     */
    private String getPingCount() {
        String pingCount = "3";

        try {
            pingCount = this.projectSettings.getGeneralSettings().getString("pc");
        } catch (JSONException e) {
        }

        return pingCount;
    }

    public TaskGroup getConnectionChecker() {
        if (connectionChecker == null) {
            connectionChecker = TaskGroup.create();
        }
        return connectionChecker;
    }

    public void onRequestComplete(ServerRequest request) {
        try {
            getMonitorFor(request).onRequestComplete(request);
        } catch (URISyntaxException e) {
            logWarning("onRequestComplete: Exception while parsing URI");
        }
    }

    /**
     * The status is recorded even while paused; only the toast is suppressed.
     */
    private void updateStatus(ConnectionStatus newStatus) {
        logStatusChange(newStatus);
        if (!paused)
            showConnectionNotification(newStatus);

        connectionStatus = newStatus;
    }

    /**
     * Per-host state. pendingRequests holds ids of requests still awaiting a response. pingFuture
     * is the scheduled check, read and written under lock so at most one check is queued at a
     * time.
     */
    private static class HostMonitor implements Runnable {

        /**
         * Once true it stays true; run then measures latency with an HTTP request instead of the
         * ping command.
         */
        private boolean pingDisabled = false;
        /**
         * True for the startup check; while set, new requests are not tracked and the next run's
         * result is discarded.
         */
        private boolean skipNextPing = false;
        private Set<String> pendingRequests = Collections.synchronizedSet(new HashSet<String>());
        private ScheduledFuture<?> pingFuture;
        private String host;
        private String pingAddress;
        private NetworkManager owner;
        /**
         * Zero-length array used only as the monitor object guarding pingFuture.
         */
        private int[] lock = new int[0];

        private HostMonitor(NetworkManager owner, String host, ServerConfig settings) {
            this.owner = owner;
            this.host = host;
        }

        private void onTrackerFinished(HttpClientFactory.RequestTracker tracker) {
            stopTracking(tracker.requestId, tracker.cancelled);
        }

        /**
         * When unfinished is true the id stays pending. Otherwise it is removed, and once no
         * request is pending the scheduled check is cancelled.
         */
        private void stopTracking(String requestId, boolean unfinished) {
            if (TextUtils.isEmpty(requestId)) {
                return;
            }
            if (!unfinished) {
                long time = System.currentTimeMillis();
                synchronized (pendingRequests) {
                    pendingRequests.remove(requestId);
                }
                long remTime = System.currentTimeMillis();
                synchronized (pendingRequests) {
                    if (pendingRequests.isEmpty()) {
                        cancelScheduled();
                    }
                }
                long stopTime = System.currentTimeMillis();
                logEvent(String.format("Stop: r=%02dms c=%02dms :%s", remTime - time, stopTime - remTime, requestId));
            }
        }

        /**
         * A measurable speed sets BAD or GOOD at once. For a non-retryable request still pending,
         * the scheduled check is cancelled and requeued, pushing it two seconds later while data
         * keeps arriving.
         */
        private void onDataReceived(ServerRequest request) {
            double speed = computeSpeed(request);
            if (speed >= 0) {
                if (speed < owner.getLatencyThreshold()) {
                    owner.updateStatus(ConnectionStatus.BAD);
                } else {
                    owner.updateStatus(ConnectionStatus.GOOD);
                }
            }

            if (!request.retryable) {
                long time = System.currentTimeMillis();
                cancelScheduled();
                long cancelTime = System.currentTimeMillis();
                synchronized (pendingRequests) {
                    if (pendingRequests.contains(request.requestId))
                        schedulePing();
                }
                long stopTime = System.currentTimeMillis();
                logEvent(String.format("Recv: c=%02dms f=%02dms :%s", cancelTime - time, stopTime - cancelTime, request.requestId));
            }
        }

        private void onRequestComplete(ServerRequest request) {
            stopTracking(request.requestId, request.retryable);
        }

        private void onTrackerStarted(HttpClientFactory.RequestTracker tracker) {
            if (tracker == null || tracker.request == null || TextUtils.isEmpty(tracker.request.url().toString()) || tracker.cancelled)
                return;
            if (skipNextPing)
                return;
            trackRequest(tracker.requestId);
        }

        /**
         * Retryable requests are never tracked; measureLatencyHttp marks its own probe retryable.
         */
        private void onRequestStart(ServerRequest request) {
            if (TextUtils.isEmpty(request.requestId) || request.retryable)
                return;
            if (skipNextPing)
                return;
            trackRequest(request.requestId);
        }

        /**
         * Adding an id queues a check if none is queued; a duplicate id leaves the set unchanged.
         */
        private void trackRequest(String requestId) {
            if (TextUtils.isEmpty(requestId))
                return;

            long time = System.currentTimeMillis();
            synchronized (pendingRequests) {
                pendingRequests.add(requestId);
            }
            long addTime = System.currentTimeMillis();
            synchronized (pendingRequests) {
                if (!pendingRequests.isEmpty()) {
                    schedulePing();
                }
            }
            long finalTime = System.currentTimeMillis();
            logEvent(String.format("Strt: a=%02dms f=%02dms :%s", addTime - time, finalTime - addTime, requestId));
        }

        /**
         * pingFuture is cleared first so schedulePing at the end can queue the next check. Latency
         * is positive milliseconds, -1 for lost, -2 for unusable with no status to report, or 0
         * after an interrupted ping, which changes no status.
         */
        @Override
        public void run() {
            synchronized (lock) {
                pingFuture = null;
            }

            double latency;
            if (pingDisabled) {
                latency = measureLatencyHttp();
            } else {
                latency = pingHost();
            }

            // The startup run still measures, which may switch this host to HTTP checks, but it
            // reports nothing.
            if (skipNextPing) {
                skipNextPing = false;
                return;
            }

            if (latency == -2) {
                // Ping was unusable; there is no status to report.
                return;
            }
            if (latency == -1) {
                owner.updateStatus(ConnectionStatus.LOST);
            } else {
                // A fast result never sets GOOD here; only onDataReceived does.
                if (latency > owner.getSlowThreshold()) {
                    owner.updateStatus(ConnectionStatus.BAD);
                }
                // Checks repeat while requests are pending. LOST stops the cycle until another
                // request is tracked or data for a pending request arrives.
                synchronized (pendingRequests) {
                    if (pendingRequests.size() > 0) {
                        schedulePing();
                    }
                }
            }
        }

        private void schedulePing() {
            synchronized (lock) {
                if (pingFuture == null) {
                    TaskGroup checker = owner.getConnectionChecker();
                    pingFuture = checker.schedule(this, 2, TimeUnit.SECONDS);
                }
            }
        }

        private void cancelScheduled() {
            synchronized (lock) {
                if (pingFuture != null) {
                    pingFuture.cancel(true);
                    pingFuture = null;
                }
            }
        }

        /**
         * Runs ping quietly and numerically with the configured count and a 5-second reply wait.
         * Returns the average round trip on exit 0, -1 (or -2 during startup) on exit 1, and -2
         * otherwise; exit 1, start or read failures and a bad count switch the host to HTTP
         * checks.
         */
        private double pingHost() {
            Process process = null;
            double latency = -2;
            String pingResult;
            try {
                process = new ProcessBuilder()
                        .command("ping", "-q", "-n", "-c", NetworkManager.decodeInteger(owner.getPingCount()).toString(), "-W", String.valueOf(5), host)
                        .redirectErrorStream(true)
                        .start();
                Scanner s = new Scanner(process.getInputStream());
                // \A matches only at the start of input, so next() returns the whole output; empty
                // output throws NoSuchElementException, caught below.
                pingResult = s.useDelimiter("\\A").next();
                s.close();
                process.waitFor();
            } catch (InterruptedException e) {
                owner.logWarning(e.getClass().getName());
                return 0;
            } catch (IOException e) {
                Log.w(NetworkManager.class.getSimpleName(), "Problem with ping command. Make sure ping is available on OS");
                owner.logWarning(e.getClass().getName());
                // The log message assumes the ping binary is unavailable; from now on this host
                // uses HTTP checks.
                disablePing();
                return -2;
            } catch (NoSuchElementException | NumberFormatException e) {
                owner.logWarning(e.getClass().getName());
                disablePing();
                return -2;
            } finally {
                if (process != null)
                    process.destroy();
            }

            switch (process.exitValue()) {
                case 0:
                    // parse the average RTT
                    pingResult = pingResult.split(".*rtt min/avg/max/mdev = ")[1]
                            .split("/")[1];
                    latency = Double.parseDouble(pingResult);
                    pingResult = host + ": " + latency + " ms\n";
                    break;
                case 1:
                    // Host did not answer the ping; later checks go over HTTP
                    latency = skipNextPing ? -2 : -1;
                    disablePing();
                    break;
                default:
                    // Other exit codes keep -2; only during the startup check do they also switch
                    // this host to HTTP checks.
                    if (skipNextPing)
                        disablePing();
                    MstrLog.warningWithTag(NetworkManager.class.getSimpleName(), "Error occured while pinging the Mobile Server (" + host + ")");
            }
            logEvent(process.exitValue() + ":" + pingResult);

            return latency;
        }

        private void disablePing() {
            pingDisabled = true;
            HostMonitor.logEvent("disabling ping:" + host);
         }

        /**
         * Times one full synchronous request to the host's base URL with taskId=checkLatency.
         * Returns elapsed milliseconds, or -1 on failure or when no configured server matches the
         * host, which run reports as LOST. The address is looked up once and then kept.
         */
        private double measureLatencyHttp() {
            if (pingAddress == null) {
                pingAddress = owner.findPingAddress(host);
                if (pingAddress == null) {
                    return -1; // no available address
                }
            }

            ServerRequest req = new ServerRequest("", pingAddress, "", "", "");
            req.retryable = true;
            req.appendParam("taskId", "checkLatency");
            SynchronousHttpRequest request = new SynchronousHttpRequest(req, owner.app);

            long time = System.currentTimeMillis();
            request.executeAsString();
            double latency = System.currentTimeMillis() - time;
            return request.failed ? -1 : latency;
        }

        /**
         * Returns -1 when no response has arrived or the request is not stalled, so only stalled
         * requests yield a speed. Bytes are the larger of the counter delta and bytesTransferred,
         * and time is at least 1.
         */
        private double computeSpeed(ServerRequest request) {
            long bytes, time;

            bytes = Math.max(request.lastBytes - request.startBytes, request.bytesTransferred);

            if (request.lastTime == 0) {
                logSpeed(String.format("No response received : %s", request.requestId));
                return -1; // no response received
            } else {
                // compute speed
                if (!request.isStalled())  return -1;

                time = Math.max(request.lastTime - request.startTime, 1);
            }

            double speed = toMbps(bytes, time);
            logSpeed(String.format("%.02f Mb/s = %d / %d : %s", speed, bytes, time, request.requestId));
            return speed;
        }

        private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS: ");

        private static void logEvent(String s) {
        }

        /**
         * Bytes are counted in mebibits per time unit: 1,048,576 bytes over a time of 2 gives 8 /
         * 2 = 4.
         */
        private double toMbps(long bytes, long time) {
            return (bytes / (double) (1024 * 1024) * 8) / time;
        }

        private void logSpeed(String s) {
        }
    }

    private enum ConnectionStatus {
        GOOD,
        BAD,
        LOST
    }

    /**
     * Get-or-create runs under the map lock, so concurrent callers for the same host share one
     * monitor.
     */
    private HostMonitor getHostMonitor(String host) {
        synchronized (hostMonitors) {
            HostMonitor monitor = hostMonitors.get(host);
            if (monitor == null) {
                monitor = new HostMonitor(this, host, projectSettings);
                hostMonitors.put(host, monitor);
            }

            return monitor;
        }
    }

    /**
     * Integer.decode accepts decimal, hex (0x or #) and octal (leading 0). Any other string throws
     * NumberFormatException, which pingHost treats as an unusable ping.
     */
    public static Integer decodeInteger(String pingCount) throws NumberFormatException {
        return Integer.decode(pingCount);
    }
}
