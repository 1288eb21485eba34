/*
 * Runs background reconciliation. For each configured server and project, it gets a session,
 * refreshes project settings, drops stale local caches, optionally submits offline changes, and
 * asks the server to preload subscriptions and report containers. startReconcile enqueues at most
 * one run, guarded by isRunning under stateLock. onHandleWork first runs a counting pass
 * (buildProgressNotification → countFiles → reconcileProject with isCounting true), which sizes
 * the progress bar and gathers subscription titles. It then runs the real pass in runReconcile,
 * which ends in a summary notification and observer callbacks. Progress counters, the progress
 * builder and cachedSessions are static so that updateProgress and the certificate observer can
 * reach them. scheduleAlarm and cancelAlarm handle periodic background sync.
 */
package com.ralrerix.android.infrastructure;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ButtonConfig;
import com.ralrerix.android.config.GeneralSettings;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.SessionInfo;
import com.ralrerix.android.network.Credentials2;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.storage.ClientInfo;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.JsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * As a JobIntentService, each enqueued intent is handled by onHandleWork on a background thread,
 * one at a time. Instance fields are reset or reloaded at the start of each onHandleWork call.
 */
public class ReconcilerService extends JobIntentService
{
    /**
     * Each file gets 100 units of the progress bar, so the bar maximum is PROGRESS_SCALE *
     * totalFiles; three files give a maximum of 300.
     */
    public final static int PROGRESS_SCALE = 100;
    /**
     * Set by shouldReconcile and read at the end of onHandleWork to decide whether to release the
     * transport. Reads and writes go through stateLock, except the write in releaseTransport.
     */
    private static volatile Boolean pendingFlag = false;
    /**
     * Guards the check-and-set of isRunning in startReconcile, the pendingFlag updates, and the
     * instance lookup in cancelReconcile.
     */
    private static final Object stateLock = new Object();
    /**
     * Weak reference to the most recently constructed service, so cancelReconcile can reach a
     * running instance without keeping it alive.
     */
    private static WeakReference<ReconcilerService> instance;
    /**
     * Used as the id of the progress notification, as the foreground id, and as the
     * JobIntentService job id in enqueueReconcile.
     */
    private final static int NOTIFICATION_ID = 1;
    /**
     * The summary uses a separate id, so cancelling the progress notification in
     * showSubscriptionNotification does not remove it.
     */
    private final static int EXTERNAL_NOTIFICATION_ID = 2;

    /**
     * Must be the same in scheduleAlarm and cancelAlarm so both build a matching PendingIntent.
     */
    private final static int ALARM_REQUEST_CODE = 101;

    /**
     * Taken from the "reconcileScope" extra, defaulting to 1. Scope 1 enables the settings fetch,
     * cache cleanup, offline submit and plus-item preload. Scope 2 forces the subscription
     * preload.
     */
    private int reconcileScope = 1;
    /**
     * Written from other threads through cancelReconcile and checked only on entry to
     * reconcileProject and reconcileSession, so a project already past those checks runs to its
     * end.
     */
    private volatile boolean cancelled = false;
    /**
     * progressRound, lastReportedProgress and lastStep are static because the static
     * updateProgress reads them. showSubscriptionNotification zeroes all three.
     */
    private static int progressRound;
    private static int lastReportedProgress;
    private static int lastStep;
    /**
     * Filled only during the counting pass from preloadSubscriptions results and shown as inbox
     * lines in the summary.
     */
    private List<String> subscriptionTitles;
    private int unreadCount;
    /**
     * Total file estimate from countFiles; it scales the progress bar maximum in both
     * buildProgressNotification and updateProgress.
     */
    private static int totalFiles;
    /**
     * Non-null only between buildProgressNotification and showSubscriptionNotification; while it
     * is null, updateProgress does nothing.
     */
    private static Notification.Builder progressBuilder;

    /**
     * Set in startReconcile and cleared on each return path of onHandleWork; while it is true,
     * further startReconcile calls are dropped.
     */
    private static volatile Boolean isRunning = false;
    /**
     * Keys are web server base URLs. A server whose URL is present is skipped by countFiles,
     * runReconcile and setPlsFlags. The map has weak keys behind a synchronized wrapper, and the
     * static initializer clears it on device certificate events.
     */
    private static Map<String, String> cachedSessions = Collections.synchronizedMap(new WeakHashMap<String, String>());

    /**
     * Loaded from the application in each onHandleWork and read by the config, counting and
     * reconcile methods.
     */
    private ServerConfig settings;
    private NotificationManager notificationManager;
    private ConnectivityManager connectivityManager;
    /**
     * True when the intent carried the background-sync extra. It gates the charging and Wi-Fi
     * checks and the offline transaction submit.
     */
    private boolean backgroundSync;
    private MstrApplication application;

    /**
     * Obtained from the application in onHandleWork. It serves cache listing and removal, and
     * releaseTransport destroys its controller.
     */
    protected HttpBinaryRequestTransport transport;

    // interface to notify of reconcile completion
    public interface ReconcileObserver
    {
        /**
         * Called on the service's worker thread, from notifyObservers, after each run or after a
         * run skipped because an overlay is shown.
         */
        public void onReconciled();
    }

    /**
     * Calls each live observer while holding observersLock, silently skipping references that were
     * cleared. Because the lock is reentrant, an observer may call addObserver or removeObserver
     * from inside the callback.
     */
    protected static void notifyObservers()
    {
        synchronized (observersLock)
        {
            for (WeakReference<ReconcileObserver> ref : observers)
            {
                ReconcileObserver observer = ref.get();
                if (observer != null)
                {
                    observer.onReconciled();
                }
            }
        }
    }

    private static final Object observersLock = new Object();
    /**
     * Never modified in place: addObserver and removeObserver build a new list and swap it in, so
     * a loop in notifyObservers keeps iterating the old list undisturbed.
     */
    private static ArrayList<WeakReference<ReconcileObserver>> observers = new ArrayList<WeakReference<ReconcileObserver>>();

    public ReconcilerService()
    {
        super();
        // Each new service instance replaces the weak reference, so cancelReconcile always targets
        // the latest instance.
        instance = new WeakReference<ReconcilerService>(this);
    }

    /**
     * A secure connection always returns true and clears pendingFlag. Otherwise, a push
     * notification clears pendingFlag and returns false. In the remaining case pendingFlag copies
     * isRunning and is returned. Example: no secure connection, no push, job running → pendingFlag
     * true, result true.
     */
    public static boolean shouldReconcile(boolean push_notif)
    {
        MstrApplication ma = MstrApplication.getInstance();
        boolean secure_connection = ma.getAppConfig().isSecureConnection();
        synchronized (stateLock)
        {
            pendingFlag = (secure_connection || push_notif) ? false : isRunning;
            return secure_connection || pendingFlag;
        }
    }

    private void markCancelled()
    {
        this.cancelled = true;
    }

    /**
     * Has an effect only while a run is active and the referenced instance is still reachable. It
     * just raises the flag; work already in progress continues until the next cancellation check.
     */
    public static void cancelReconcile()
    {
        synchronized (stateLock)
        {
            if (isRunning && instance != null)
            {
                ReconcilerService reconciler = instance.get();
                if (reconciler != null)
                    reconciler.markCancelled();
            }
        }
    }


    /**
     * Resets the per-run counters and runs the counting pass through countFiles, which already
     * issues network requests. It returns null when no files are counted, in which case
     * onHandleWork skips the foreground notification.
     */
    private Notification buildProgressNotification()
    {
        unreadCount = 0;
        progressRound = 0;
        subscriptionTitles = new ArrayList<String>();
        this.totalFiles = countFiles();
        if (totalFiles == 0)
        {
            return null;
        }
        logDebug("Showing download notification for " + totalFiles + " files");

        // Stored in the static field so updateProgress can rebuild the notification with new
        // progress. The bar starts at 0 of PROGRESS_SCALE * totalFiles.
        progressBuilder = new Notification.Builder(this)
                .setContentTitle(getText(StringResourceIds.BS_PROGRESS_TITLE))
                .setContentIntent(createOpenIntent(this, false))
                .setProgress(PROGRESS_SCALE * totalFiles, 0, false)
                .setOngoing(true);

        ScreenUtils.applyStyle(this, progressBuilder);

        return progressBuilder.build();
    }




    /**
     * Counting pass: calls reconcileProject with isCounting true for every project of every server
     * that has a login and is not in cachedSessions. An exception on one server drops only that
     * server's contribution. Unlike runReconcile, it does not check Credentials2.needsLogin.
     */
    private int countFiles()
    {
        logDebug("Estimating file count");
        int count = 0;
        JSONObject config = buildConfigJson(settings);
        ServerConnection[] servers = settings.getServerGroup().getEntries();
        if (servers != null)
        {
            for (ServerConnection server : servers)
            {
                try
                {
                    String webServerBaseUrl = server.getProjectBaseUrl(false);
                    Project[] projects = server.getProjects();
                    if (projects != null && projects.length > 0)
                    {
                        if (!cachedSessions.containsKey(webServerBaseUrl))
                        {
                            // The do/while(false) lets the missing-login case break out without
                            // nesting the project loop in another if.
                            do // fake loop
                            {
                                if (!server.hasLogin())
                                {
                                    break;
                                }

                                for (Project p : projects)
                                {
                                    logDebug("getting files for project: " + p.getProjectName());
                                    JSONObject projectConfig = config.optJSONObject(p.getProjectId());

                                    count += reconcileProject(server, webServerBaseUrl, p, projectConfig, true);
                                }
                            }
                            while (false);
                        }
                    }
                }
                catch (Exception e)
                {
                    // ignore and continue with the next server
                }
            }
        }
        return count;
    }

    /**
     * Registering a null receiver for the sticky battery broadcast returns its last value without
     * subscribing. Any EXTRA_PLUGGED value above 0 counts as charging; a missing intent counts as
     * not charging.
     */
    private boolean isCharging()
    {
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = 0;
        if (intent != null)
        {
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        }
        return plugged > 0;
    }

    /**
     * Requires the Wi-Fi network to be CONNECTED and the application to report the network as
     * reachable.
     */
    private boolean isWifiConnected()
    {
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (wifi != null) && (wifi.getState() == NetworkInfo.State.CONNECTED) && MstrApplication.getInstance().isNetworkReachable();
    }

    /**
     * Destroys the transport's controller; later runs then skip reconciliation in onHandleWork
     * while isControllerDestroyed is true. When called from onHandleWork, stateLock is already
     * held.
     */
    protected void releaseTransport()
    {
        if (transport != null)
        {
            transport.destroyController();
        }
        pendingFlag = false;
    }

    public static void clearPendingFlag()
    {
        synchronized (stateLock)
        {
            pendingFlag = false;
        }
    }

    /**
     * For home type 2, tablets read the "vw.rpt" format setting. Phones look for any button whose
     * action type value is 3: with types [1,3,5] the loop stops at index 1 of 3, giving true; with
     * [1,5] the index reaches 2 == size, giving false. All other home types return true.
     */
    private boolean hasReportsToPreload()
    {
        SessionInfo homeConfig = application.getAppConfig().getHomeScreenConfig();
        int home_type = homeConfig.getType();
        boolean hasReports = false;

        if (home_type == 2)
        {
            if (application.isTablet())
            {
                // Reads getCustomInfo and getFormat unguarded; a home type 2 configuration without
                // custom info would throw here.
                hasReports = homeConfig.getCustomInfo().getFormat().booleanSetting("vw.rpt").getValue();
            }
            else
            {
                List<ButtonConfig> buttons = homeConfig.getCustomInfo().getButtons();
                int index = 0;
                for (ButtonConfig btn : buttons)
                {
                    if (btn.getAction().getType().getValue() != 3)
                        ++index;
                    else
                        break;
                }
                hasReports = (index != buttons.size());
            }
        }
        else
        {
            hasReports = true;
        }

        return hasReports;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // System services are looked up once per service instance; application is also reloaded in
        // onHandleWork.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        application = (MstrApplication) getApplication();

        logDebug("Reconciler.onCreate this=" + this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        logDebug("Reconciler.onDestroy");
    }


    /**
     * Real pass: reconciles each eligible project with isCounting false, then replaces the
     * progress notification with the summary. Failures are logged per project and for the whole
     * pass. notifyObservers sits in finally, so observers hear of completion even after an
     * exception.
     */
    private void runReconcile()
    {
        try
        {
            logDebug("Reconciler.reconcile start this=" + this);

            JSONObject config = buildConfigJson(settings);
            ServerConnection[] servers = settings.getServerGroup().getEntries();
            if (servers != null)
            {
                for (ServerConnection server : servers)
                {
                    String webServerBaseUrl = server.getProjectBaseUrl(false);
                    Project[] projects = server.getProjects();
                    if (projects != null && projects.length > 0)
                    {
                        do // fake loop
                        {
                            if (!server.hasLogin())
                            {
                                Log.d(LOGTAG, "Skipping web server " + server.getName() + ": no credentials to connect");
                                break;
                            }

                            for (Project p : projects)
                            {
                                // skip servers listed in cachedSessions
                                if (cachedSessions.containsKey(webServerBaseUrl))
                                    continue;

                                // skip reconciling if credentials are invalid or missing
                                if (Credentials2.needsLogin(p, server))
                                    continue;

                                try
                                {
                                    logDebug("reconciling files for project: " + p.getProjectName());
                                    JSONObject projectConfig = config.optJSONObject(p.getProjectId());
                                    reconcileProject(server, webServerBaseUrl, p, projectConfig, false);
                                }
                                catch (Exception e)
                                {
                                    Log.e(LOGTAG, "Exception during project reconciliation", e);
                                }
                            }
                        }
                        while (false);
                    }
                }
            }
            // The summary uses the titles and unread count gathered during the counting pass, not
            // results of this pass.
            showSubscriptionNotification();

            logDebug("Reconciler.reconcile ended this=" + this);
        }
        catch (Exception e)
        {
            Log.e(LOGTAG, "Exception during reconcile", e);
        }
        finally
        {
            notifyObservers();
        }
    }


    /**
     * Cancels the progress notification and nulls the builder, so late updateProgress calls become
     * no-ops. It then shows an inbox-style summary when at least one subscription title was
     * gathered. The summary can appear even when totalFiles was 0, because titles are collected
     * whether or not files are counted.
     */
    private void showSubscriptionNotification()
    {
        notificationManager.cancel(NOTIFICATION_ID);
        progressBuilder = null;

        int num_reports = (subscriptionTitles == null) ? 0 : subscriptionTitles.size();

        if (num_reports > 0)
        {
            CharSequence title;
            // One report uses the fixed singular title; several use a format string filled with
            // the count, for example 3.
            if (num_reports == 1)
            {
                title = getText(StringResourceIds.SUBSCRIPTION_TITLE);
            }
            else
            {
                title = String.format(
                        getString(StringResourceIds.MULTI_SUBSCRIPTIONS_TITLE),
                        num_reports);
            }
            String unreadMessage = getString(StringResourceIds.MSG_UNREAD_COUNT, unreadCount);
            CharSequence summary = getText(StringResourceIds.bs_subscription_text);

            Notification.InboxStyle mpes = new Notification.InboxStyle();
            mpes.setBigContentTitle(title);
            mpes.setSummaryText(summary);

            for (String name : subscriptionTitles)
            {
                mpes.addLine(name);
            }


            // inbox style
            Notification.Builder n = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentInfo(unreadMessage)
                    .setContentText(summary)
                    .setContentIntent(createOpenIntent(this, true))
                    .setAutoCancel(true)
                    .setStyle(mpes);

            ScreenUtils.applyStyle(this, n);
            Notification nn = n.build();
            notificationManager.notify(EXTERNAL_NOTIFICATION_ID, nn);
        }
        // Zeroes the static progress state so the next run's updateProgress starts from round 0.
        lastStep = lastReportedProgress = unreadCount = totalFiles = progressRound = 0;
    }

    /**
     * Enqueues reconcile work through the passed Context.
     *
     * @param context
     *            - origin Context
     * @param intent
     *            - work intent
     */
    public static void enqueueReconcile(Context context, Intent intent)
    {
        // JobIntentService requires the same job id on every enqueue for one service class;
        // NOTIFICATION_ID serves as that id.
        JobIntentService.enqueueWork(context, ReconcilerService.class, NOTIFICATION_ID, intent);
    }

    /**
     * The check and the set of isRunning happen together under stateLock, so two concurrent
     * callers cannot both enqueue. A null context enqueues nothing and leaves isRunning false.
     */
    public static void startReconcile(Context context, int scope)
    {
        logDebug("StartService: isRunning=" + isRunning);
        synchronized (stateLock)
        {
            // Only one run is enqueued at a time. isRunning is cleared on every return from
            // onHandleWork.
            if (!isRunning && context != null)
            {
                isRunning = true;
                Intent intent = new Intent();
                intent.putExtra("reconcileScope", scope);
                enqueueReconcile(context, intent);
            }
        }
    }

    /**
     * Runs only when the background-sync setting is enabled. getUiMode is treated as a period in
     * hours: 6 gives an interval of 21,600,000 ms, with the first trigger one interval from now.
     * Setting an alarm again with the matching PendingIntent replaces the earlier one.
     */
    public static void scheduleAlarm(MstrApplication app)
    {
        GeneralSettings s = app.getAppConfig().getGeneralSettings().getBssSettings();
        if (s.isEbsEnabled())
        {
            long interval = s.getUiMode() * 3600000L;
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = createBackgroundSyncIntent(app);
            long trigger;
            // Daily mode triggers at midnight plus the configured time of day. A value below 60000
            // is taken as minutes: 90 becomes 5,400,000 ms, i.e. 01:30. If that moment today has
            // already passed, the date moves to tomorrow.
            if (s.getUiMode() == 24)
            {
                int hour = 0;
                int minute = 0;
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long sync_delay = s.getTimeOfDay();
                if (sync_delay < 60000) // assume that the delay is expressed in minutes rather than milliseconds
                    sync_delay *= 60000;
                if (calendar.getTimeInMillis() + sync_delay <= System.currentTimeMillis())// sync time already passed today
                {
                    calendar.add(Calendar.DAY_OF_MONTH,1);
                }
                trigger = calendar.getTimeInMillis() + sync_delay;
            }
            else
            {
                trigger = System.currentTimeMillis() + interval;
            }
            logDebug("Setting timer for " + new Date(trigger));
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, trigger, interval, pendingIntent);
        }
    }

    /**
     * Always clears pendingFlag, but cancels the alarm only when the configuration uses a secure
     * connection.
     */
    public static void cancelAlarm(MstrApplication app)
    {
        ReconcilerService.clearPendingFlag();
        if (app.getAppConfig().isSecureConnection())
        {
            PendingIntent pendingIntent = createBackgroundSyncIntent(app);
            if (pendingIntent != null)
            {
                AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            }
        }
    }


    /**
     * isRunning must be cleared on each return path, otherwise startReconcile would never enqueue
     * again. The order is fixed: gate checks, then the counting pass inside
     * buildProgressNotification, then foreground start, the real pass, and optional navigation to
     * a target subscription.
     */
    @Override
    protected void onHandleWork(Intent intent)
    {
        cancelled = false;
        // While an overlay is shown the run is skipped, but observers are still told it finished.
        if (Commander.isOverlayShown())
        {
            isRunning = false;
            notifyObservers();
            return;
        }

        logDebug("Reconciler.onHandleIntent");
        logDebug(String.format("Charging = %s Wifi = %s", String.valueOf(isCharging()), String.valueOf(isWifiConnected())));

        application = (MstrApplication) getApplication();
        settings = application.getAppConfig();
        // Without a configuration there is nothing to reconcile; this path returns without
        // notifying observers.
        if (settings == null || settings.getGeneralSettings() == null)
        {
            isRunning = false;
            return;
        }
        GeneralSettings gs = settings.getGeneralSettings().getBssSettings();

        transport = application.getBinaryTransport();
        // A missing or destroyed transport skips reconciliation entirely, but the
        // targetSubscription navigation below still runs.
        if (transport != null && !transport.isControllerDestroyed())
        {
            reconcileScope = intent.getIntExtra("reconcileScope", 1);
            backgroundSync = intent.getBooleanExtra("com.ralrerix.android.webapp.BackgroundSync", false);
            // && binds tighter than ||, so a background run stops if charging is required but the
            // device is unplugged, or if Wi-Fi is required but not connected. This return also
            // skips the targetSubscription navigation.
            if (backgroundSync && (gs.isCoEnabled() && !isCharging() || gs.isWifiOnly() && !isWifiConnected()))
            {
                isRunning = false;
                return;
            }

            Notification progressNotification = buildProgressNotification();

            if (progressNotification != null)
            {
            	// Foreground status keeps the process alive during the long network pass. It is
            	// only entered when the counting pass found files.
            	ReconcilerService.this.startForeground(ReconcilerService.NOTIFICATION_ID, progressNotification);
                notificationManager.notify(ReconcilerService.NOTIFICATION_ID, progressNotification);
            }
            runReconcile();

            if (progressNotification != null)
            {
            	// false keeps the notification, but showSubscriptionNotification has already
            	// cancelled it by this point.
            	ReconcilerService.this.stopForeground(false);
            }
        }

        String dest = intent.getStringExtra("targetSubscription");
        if (dest != null)
        {
            Intent open = new Intent(this, MstrStartupActivity.class);
            open.setData(Uri.parse(dest));
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK replaces
            // any existing task of the app.
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(open);
        }
        isRunning = false;
        synchronized (stateLock)
        {
            // A pending request seen after the run releases the transport unless periodic
            // background sync is enabled.
            if (pendingFlag)
            {
                if (!gs.isEbsEnabled())
                    releaseTransport();
            }
        }
        logDebug("Reconciler.onHandleIntent finished this=" + this);
    }

    private static final String LOGTAG = "ReconcilerService";

    /**
     * z is the current file's percentage. A drop in z, or a previous step of 100, means a new file
     * started, so the round increases. Example: z = 40 gives 40; 100 gives 100; then 20 with
     * lastStep 100 gives round 1 and 120. Values that do not exceed lastReportedProgress post
     * nothing, so the bar only moves forward.
     */
    public static void updateProgress(Context context, int z)
    {
        logInfo(String.format("%03d:%03d::%d", z, progressRound, lastReportedProgress));
        if (progressBuilder != null)
        {
            if (lastStep > z || lastStep == 100)
            {
                progressRound++;
            }
            lastStep = z;
            int progress = progressRound * 100 + z;
            if (progress > lastReportedProgress)
            {
                lastReportedProgress = progress;
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_ID, progressBuilder.setProgress(PROGRESS_SCALE * totalFiles, progress, false).build());
            }
        }
    }


    /**
     * Both logging helpers discard their argument, although callers still build the message
     * strings.
     */
    private static void logInfo(String message)
    {
        // intentionally empty
    }

    private static void logDebug(String message)
    {
        // intentionally empty
    }

    /**
     * Collects subscription data from a home-screen node: the "fd" and "rs" objects each go
     * through processObjectInfo. A "pcf" object under "rs" is added as a plus container regardless
     * of its own flags.
     */
    private void processFeeds(JSONObject ret, JSONObject source, boolean pls) throws JSONException
    {
        JSONObject feeds = source.optJSONObject("fd");
        if (feeds != null)
        {
            processObjectInfo(ret, feeds, pls);
        }
        JSONObject reports = source.optJSONObject("rs");
        if (reports != null)
        {
            processObjectInfo(ret, reports, pls);
            JSONObject pcfCurrent = reports.optJSONObject("pcf");
            if (pcfCurrent != null)
            {
                putSubscription(ret, pcfCurrent, true, false);
            }
        }
    }

    /**
     * Reads the "csp" and "pcc" flags from the container, then uses its "oi" child as the dossier
     * when present. Nothing is recorded unless at least one flag is set.
     */
    private void processObjectInfo(JSONObject ret, JSONObject parent, boolean pls) throws JSONException
    {
        boolean hasSubscription = parent.optBoolean("csp", false);
        boolean hasPlus = parent.optBoolean("pcc");
        JSONObject objectInfo = parent.optJSONObject("oi");
        if (objectInfo != null)
        {
            parent = objectInfo;
        }
        if ((hasPlus || hasSubscription) && parent != null)
        {
            putSubscription(ret, parent, hasPlus, hasSubscription);
        }
    }

    /**
     * Dossiers without "pid" are ignored. "pls" is only ever written as true here. Plus entries
     * are keyed by "did", so a repeated did overwrites the earlier dossier, and a missing "did"
     * throws a JSONException that ends buildConfigJson.
     */
    private void putSubscription(JSONObject ret, JSONObject dossier, boolean hasPlus, boolean hasSubscription) throws JSONException
    {
        String projectId = dossier.optString("pid", null);
        if (projectId == null)
        {
            return;
        }

        JSONObject projectObject = getOrCreateObject(ret, projectId);
        if (hasSubscription)
        {
            projectObject.put("pls", hasSubscription);
        }
        if (hasPlus)
        {
            JSONObject plus = getOrCreateObject(projectObject, "plus");
            plus.put(dossier.getString("did"), dossier);
        }
    }

    /**
     * Creates an entry for every project of each non-cached server, setting "pls" to flag.
     * Exceptions from one server are swallowed so the others are still processed.
     */
    private void setPlsFlags(JSONObject ret, boolean flag)
    {
        ServerConnection[] servers = settings.getServerGroup().getEntries();
        if (servers != null)
        {
            for (ServerConnection server : servers)
            {
                try
                {
                    String webServerBaseUrl = server.getProjectBaseUrl(false);
                    Project[] projects = server.getProjects();
                    if (projects != null && projects.length > 0)
                    {
                        if (!cachedSessions.containsKey(webServerBaseUrl))
                        {
                            for (Project p : projects)
                            {
                                JSONObject projectObject = getOrCreateObject(ret,
                                        p.getProjectId());
                                projectObject.put("pls", flag);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // ignore and continue with the next server
                }
            }
        }
    }


    /**
     * Builds a map of projectId → {"pls": boolean, "plus": {did: dossier}} from the home screen
     * configuration. Home type 4 reads the home node itself, type 2 reads each button action that
     * is an object, type 3 reads each "rs.sobs" node, and other types get only the pls flags. On a
     * JSONException it logs and returns whatever was built so far.
     */
    protected JSONObject buildConfigJson(ServerConfig settings)
    {
        JSONObject ret = new JSONObject();

        try
        {
            // general settings
            JSONObject gnl = settings.getJson().getJSONObject("gnl");
            boolean plc = gnl.optInt("plc", 0) == 1;

            // home screen
            JSONObject hsc = settings.getJson().getJSONObject("hsc");

            int homeType = hsc.getInt("tp");
            // Runs before the switch, so every eligible project has "pls" set to true, and
            // putSubscription never sets it back to false.
            setPlsFlags(ret, true);
            switch (homeType)
            {
                case 4:
                    processFeeds(ret, hsc, plc);
                    break;
                case 2:
                    JSONArray buttons = hsc.getJSONObject("cst").getJSONArray("btns");
                    for (int i = 0, l = buttons.length(); i < l; ++i)
                    {
                        Object o = buttons.getJSONObject(i).get("act");
                        if (o instanceof JSONObject)
                        {
                            processFeeds(ret, (JSONObject) o, plc);
                        }
                    }
                    break;
                case 3:
                    JSONObject rs = hsc.getJSONObject("rs");
                    JSONArray obs = rs.optJSONArray("sobs");
                    if (obs != null)
                    {
                        for (int i = 0, l = obs.length(); i < l; ++i)
                        {
                            JSONObject node = obs.getJSONObject(i);
                            processFeeds(ret, node, plc);
                        }
                    }
                    break;
            }
        }
        catch (JSONException e)
        {
            Log.e(LOGTAG, "Wrong config JSON format. \n" + e.getMessage());
        }
        return ret;
    }

    /**
     * Returns the existing child object under propertyName, or inserts and returns a new empty
     * one. A non-object value under that name is replaced.
     */
    private static JSONObject getOrCreateObject(JSONObject parent, String propertyName) throws JSONException
    {
        JSONObject child = parent.optJSONObject(propertyName);
        if (child == null)
        {
            child = new JSONObject();
            parent.put(propertyName, child);
        }
        return child;
    }

    /**
     * Turns asynchronous callbacks into blocking steps with a zero-permit semaphore: each
     * request's callback releases once and the thread then acquires. The order is session, project
     * settings, stale cache cleanup, then offline submit; only a session is needed before
     * reconcileSession. Offline, or with no session returned, the result is 0. Each acquire blocks
     * until its callback fires.
     */
    protected int reconcileProject(ServerConnection server, String webServerBaseUrl, final Project project, JSONObject projectConfig, boolean isCounting) throws Exception
    {

        if (cancelled)
        {
            return 0;
        }

        final Semaphore lock = new Semaphore(0);

        int count = 0;
        // The anonymous callback cannot assign to a local variable, so the session string comes
        // back through this final map.
        final HashMap<String, String> retMap = new HashMap<String, String>();
        // Passes whether the project has any plus containers to the session request. A missing or
        // empty "plus" object counts as none.
        boolean hasPlus = (projectConfig != null) && (projectConfig.has("plus")) && (projectConfig.optJSONObject("plus").length() > 0);

        // dont even bother to request session if we're offline
        if (application.isNetworkReachable())
        {
            SessionManager.getInstance().requestSession(project, null, new SessionManager.SessionCallback()
            {

                @Override
                public void onResult(Map retList)
                {
                    String sessionStateNew = (String) retList.get("sessionState");
                    if (sessionStateNew != null && sessionStateNew.length() > 0)
                    {
                        retMap.put("session", sessionStateNew);
                    }
                    lock.release();
                }
            }, hasPlus);
            lock.acquire();
        }

        String sessionId = retMap.get("session");
        if (sessionId != null && sessionId.length() > 0)
        {
            try
            {
                // Settings, cache cleanup and offline submit run only in scope 1 and only in the
                // real pass, never while counting.
                if (this.reconcileScope == 1 && !isCounting)
                {
                    RequestHelper.getProjectSettings(application, project, false, new SubmitTransactions.ResponseListener()
                    {

                        @Override
                        public void returnResponse(String response, boolean success)
                        {
                            //not throwing an exception on fail
                            lock.release();
                        }

                        @Override
                        public void reportProgress(int z)
                        {

                        }

                    });
                    lock.acquire();

                    removeStaleCaches(webServerBaseUrl, sessionId, project);

                    // submit offline changes
                    if (backgroundSync)
                    {
                        RequestHelper.submitOfflineTransaction(application, project, new SubmitTransactions.ResponseListener()
                        {

                            @Override
                            public void returnResponse(String response, boolean success)
                            {
                                lock.release();
                            }

                            @Override
                            public void reportProgress(int z)
                            {

                            }

                        });
                        lock.acquire();
                    }
                }

                // A failure here, or in the steps above, is logged and leaves count at 0 so the
                // next project still runs.
                count = reconcileSession(project, webServerBaseUrl, sessionId, projectConfig, isCounting);
            }
            catch (Exception e)
            {
                Log.e(LOGTAG, "Exception during project reconciliation", e);
                // carry on to the next project
            }
        }
        return count;
    }

    /**
     * Decides what to preload and, when counting, returns how many files that involves. Example:
     * counting with plc true, a subscription count of 2 and a plus count of 3 returns 5. In the
     * real pass the result is 0, since counts are added only while counting.
     */
    protected int reconcileSession(Project project, String webServerBaseUrl, String sessionId, JSONObject projectConfig, boolean isCounting) throws Exception
    {
        if (cancelled)
        {
            return 0;
        }

        int count = 0;
        logDebug("isCounting: " + isCounting);

	    JSONObject config = settings.getJson();
        JSONObject hsc = config.getJSONObject("hsc");
        int home_type = hsc.getInt("tp");
        JSONObject gnl = config.getJSONObject("gnl");

        boolean plc;

        if (gnl != null)
        {
            plc = (gnl.optInt("plc", 0) == 1);
        }
        else
        {
            plc = false;
        }

        boolean pls;

        // Home type 1, or type 2 with the report view enabled, forces pls true; otherwise the
        // per-project flag from buildConfigJson applies.
        if (home_type == 1 || (home_type == 2 && hsc.getJSONObject("cst").getJSONObject("fmt").getJSONObject("vw").getBoolean("rpt")))
        {
            plc = (config.getJSONObject("gnl")).optInt("plc", 0) == 1;
            pls = true;
        }
        else
        {
            pls = (projectConfig != null) && (projectConfig.optBoolean("pls"));
        }

        boolean hasReports = (pls && hasReportsToPreload());

        // Scope 2 always preloads subscriptions; otherwise it happens only when pls holds and the
        // home screen has reports.
        if (reconcileScope == 2 || hasReports)
        {
            // The counting pass sends preload false, so the server reports counts without doing
            // the preload; the real pass preloads only when "plc" is 1.
            PreloadResult result = preloadSubscriptions(project, webServerBaseUrl, sessionId, plc && !isCounting);
            if (isCounting)
            {
                subscriptionTitles.addAll(result.reportNames);
                unreadCount += result.unread;
                // Subscription files count toward the progress bar only when preloading is
                // configured; titles and unread counts are gathered regardless.
                if (plc)
                    count += result.count;
            }
        }

        if (reconcileScope == 1)
        {
            if (projectConfig != null)
            {
                // Plus containers are preloaded only in scope 1 and only when the project config
                // yields at least one item.
                JSONArray items = buildPlusItems(projectConfig);
                if (items != null && items.length() > 0)
                {
                    PreloadResult result = preloadReports(project, items, webServerBaseUrl, sessionId, !isCounting);
                    if (isCounting)
                    {
                        count += result.count;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Sends a synchronous request to preload subscriptions. The session goes under "sessionID" or
     * "sessionState" depending on Commander.usesSessionId.
     */
    private PreloadResult preloadSubscriptions(Project project, String webServerBaseUrl, String sessionId, boolean preload) throws JSONException, InterruptedException
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskId", "preloadSubscription");
        params.put("projectID", project.getProjectId());
        if (Commander.usesSessionId())
        {
            params.put("sessionID", sessionId);
        }
        else
        {
            params.put("sessionState", sessionId);
        }
        params.put("hostUrl", webServerBaseUrl);
        params.put("iServer", project.getSessionName());
        params.put("iServerPort", project.getSessionPort());
        params.put("preload", preload);
        params.put("imageNameSuffixForDPI", ScreenUtils.getDpiSuffix());

        try
        {
            SubmitTransactions.SubmitResult submitResult = RequestHelper.sendRequestSync(application, "preloadSubscription", params, project, true);
            return parsePreloadResult(submitResult);
        }
        finally
        {
        }
    }

    /**
     * Same request shape as preloadSubscriptions, plus the "items" array built by buildPlusItems,
     * sent under a different request name.
     */
    private PreloadResult preloadReports(Project project, JSONArray items, String webServerBaseUrl, String sessionId, boolean preload) throws Exception
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskId", "preloadReport");
        params.put("projectID", project.getProjectId());
        if (Commander.usesSessionId())
        {
            params.put("sessionID", sessionId);
        }
        else
        {
            params.put("sessionState", sessionId);
        }
        params.put("hostUrl", webServerBaseUrl);
        params.put("iServer", project.getSessionName());
        params.put("iServerPort", project.getSessionPort());
        params.put("preload", preload);
        params.put("items", items);
        params.put("imageNameSuffixForDPI", ScreenUtils.getDpiSuffix());

        try
        {
            SubmitTransactions.SubmitResult submitResult = RequestHelper.sendRequestSync(application, "preloadLiveReports", params, project, true);
            return parsePreloadResult(submitResult);
        }
        finally
        {
        }
    }

    /**
     * A failed request, a null result or a missing message gives an empty result with zero counts
     * and no names, so the counting pass adds nothing for it.
     */
    private PreloadResult parsePreloadResult(SubmitTransactions.SubmitResult res)
    {
        PreloadResult obj;
        if (res != null && res.success && res.message != null)
        {
            obj = new PreloadResult(res.message);
            logDebug("PreloadResults=" + res.message + " obj.count=" + obj.count + " obj.unread=" + obj.unread);
        }
        else
        {
            obj = new PreloadResult();
        }
        return obj;
    }

    // build json array for plus container
    protected JSONArray buildPlusItems(JSONObject projectConfig) throws JSONException, UnsupportedEncodingException
    {
        // Converts the "plus" map into an array of {t, st, did} objects with one per did, keeping
        // the first seen. It returns null when there is no "plus" object or it is empty. Array
        // order follows HashMap iteration and is unspecified.
        JSONArray items = null;
        JSONObject plus = projectConfig.optJSONObject("plus");
        if (plus != null)
        {
            Map<String, JSONObject> uniqueItems = new HashMap<String, JSONObject>();
            Iterator<String> keys = plus.keys();
            while (keys.hasNext())
            {
                JSONObject dossier = plus.getJSONObject(keys.next());
                int t = dossier.getInt("t");
                String did = dossier.getString("did");
                if (!uniqueItems.containsKey(did))
                {
                    JSONObject obj = new JSONObject();
                    obj.put("t", t);
                    obj.put("st", dossier.getInt("st"));
                    obj.put("did", did);
                    uniqueItems.put(did, obj);
                }
            }
            if (uniqueItems.size() != 0)
            {
                items = new JSONArray();
                for (JSONObject o : uniqueItems.values())
                {
                    items.put(o);
                }
            }
        }
        return items;
    }

    /**
     * Parsed server reply holding the file count, the unread count and the names of new reports.
     */
    private static class PreloadResult
    {
        private static String COUNT_KEY = "count";
        private static String UNREAD_KEY = "unread";
        private static String NEW_REPORTS_KEY = "newReports";
        private static String ITEM_NAME_KEY = "n";

        private int count, unread; // count / unread messages
        private List<String> reportNames = new ArrayList<String>();;

        private PreloadResult()
        {
        }

        /**
         * Expects JSON with "count", "unread" and a "newReports" array of objects with "n". A
         * parse error part way keeps the values assigned so far and logs a warning.
         */
        private PreloadResult(String src)
        {
            try
            {
                JSONObject obj = JsonUtils.parseJson(src);

                count = obj.optInt(COUNT_KEY, 0);
                unread = obj.optInt(UNREAD_KEY, 0);

                reportNames = new ArrayList<String>();
                if (obj.has(NEW_REPORTS_KEY))
                {
                    JSONArray array = obj.getJSONArray(NEW_REPORTS_KEY);
                    for (int i = 0, l = array.length(); i < l; ++i)
                    {
                        JSONObject report = array.getJSONObject(i);
                        reportNames.add(report.getString(ITEM_NAME_KEY));
                    }
                }
            }
            catch (JSONException e)
            {
                Log.w(LOGTAG, "JSONException while parsing preload results", e);
            }
        }
    };


    /**
     * Removes the project's local caches that the server reports as changed. parseCacheTimes
     * deletes up-to-date entries from the map, and whatever is left is removed. If no tuple can be
     * built or the request fails, every listed cache is removed. Example: local A (utm 50) and B
     * (utm 10) against server times 40 and 30 keeps A and removes B.
     */
    protected void removeStaleCaches(String webServerBaseUrl, String sessionId, Project project) throws UnsupportedEncodingException, JSONException
    {
        if (sessionId == null || project == null)
        {
            return;
        }

        String projectId = project.getProjectId();

        // CacheTimeHandler looks entries up by the "cid" attribute, so it only matches entries if
        // this map is keyed by cache id.
        Map<String, ClientInfo> caches = transport.getCacheInfoList(project.getProjectId(), project.getServerName(), project.getSessionName(), project.getSessionPort());

        if (caches.size() == 0)
        {
            logDebug("Project " + projectId + " has no client caches.");
            return;
        }

        logDebug("Project " + projectId + " has client caches.");

        String response = null;

        // build tuples
        String tpls = buildTupleString(caches);

        if (tpls.length() == 0)
        {
            logDebug("Project " + projectId + " has no tuples.");
        }
        else
        {
            logDebug("Project " + projectId + " has tuples: " + tpls);
            response = fetchCacheTimes(projectId, webServerBaseUrl, sessionId, tpls);
            logDebug("Project " + projectId + ". Cache times: " + response);

        }
        if (response != null)
        {
            try
            {
                // If parsing fails part way, entries already removed from the map are kept and all
                // the others are removed below.
                parseCacheTimes(response, caches);
            }
            catch (Exception e)
            {
                // do nothing, carry on
            }

            if (caches.size() == 0)
            {
                logDebug("Project " + projectId + ". All caches were retained.");
                return;
            }
        }

        transport.removeLiveCaches(projectId, project.getServerName(), project.getSessionName(), Integer.valueOf(project.getSessionPort()), caches.values());
    }

    /**
     * Asks the server for cache update times as XML. In session-id mode the project id is sent as
     * well; otherwise only the session state is. SSO retry is turned off, and any failure yields
     * null.
     */
    private String fetchCacheTimes(String projectId, String webServerBaseUrl, String sessionId, String tpls) throws UnsupportedEncodingException, JSONException
    {
        ServerRequest request = new ServerRequest("", webServerBaseUrl, "", "", "");
        request.appendParam("taskId", "getCachesUpdateTimes");
        if (Commander.usesSessionId())
        {
            request.appendParam("sessionID", sessionId);
            request.appendParam("projectID", projectId);
        }
        else
        {
            request.appendParam("sessionState", sessionId);
        }
        request.appendParam("tupleString", tpls);
        request.appendParam("flags", "0");

        SynchronousHttpRequest cacheTimes = new SynchronousHttpRequest(request, this);
        cacheTimes.setSsoRetryEnabled(false);
        String response = cacheTimes.executeAsString();
        if (!cacheTimes.isSuccess())
        {
            Log.e(LOGTAG, "Call to retrieve cache times FAILED!");
            response = null;
        }
        return response;
    }

    // returns true if any cache was found up to date
    private boolean parseCacheTimes(String xml, Map<String, ClientInfo> caches) throws ParserConfigurationException, SAXException, IOException
    {
        // The handler edits the passed map in place while parsing, so the caller sees its changes
        // even if parsing later throws.
        SAXParser parser = ScreenUtils.createSaxParser();
        StringReader stringReader = new StringReader(xml);
        BufferedReader buffer = new BufferedReader(stringReader);
        InputSource source = new InputSource(buffer);

        XMLReader xr = parser.getXMLReader();

        CacheTimeHandler ctHandler = new CacheTimeHandler(caches);
        xr.setContentHandler(ctHandler);
        xr.parse(source);
        return ctHandler.updated;
    }

    /**
     * Joins each cache as "cid~tp" with commas, for example "a1~3,b2~5". Caches with a null cid
     * are left out, so the result can be empty.
     */
    private String buildTupleString(Map<String, ClientInfo> caches)
    {
        StringBuilder sb = new StringBuilder();
        for (ClientInfo info : caches.values())
        {
            String cid = info.getCid();
            if (cid == null)
                continue;

            if (sb.length() > 0)
            {
                sb.append(",");
            }
            sb.append(cid);
            sb.append("~");
            sb.append(info.getTp());
        }
        return sb.toString();
    }

    /**
     * SAX handler whose only work is in startElement; it removes up-to-date caches from the shared
     * map and records whether it removed any.
     */
    private static class CacheTimeHandler implements ContentHandler
    {

        boolean updated = false;
        Map<String, ClientInfo> caches = null;

        CacheTimeHandler(Map<String, ClientInfo> caches)
        {
            this.caches = caches;
        }

        @Override
        public void startDocument() throws SAXException
        {
        }

        @Override
        public void endDocument() throws SAXException
        {
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException
        {
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException
        {
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            if ("ci".equals(localName))
            {
                // Entries carrying an "en" attribute stay in the map and are therefore removed by
                // removeStaleCaches.
                if (atts.getValue("en") != null)
                {
                    return; // skip entries with an en attribute
                }

                // parse
                String cid = atts.getValue("cid");
                String time = atts.getValue("utm");
                logDebug("     cid: " + cid + " time: " + time);
                if (time == null)
                {
                    return; // no date, go on
                }
                // A non-numeric time throws NumberFormatException, which ends the parse;
                // removeStaleCaches catches it.
                long serverTimestamp = Long.parseLong(time);
                if (serverTimestamp == 0)
                {
                    return; // zero timestamp, go on
                }

                // compare with locally cached timestamp
                ClientInfo info = caches.get(cid);
                if (info != null)
                {
                    // A local timestamp at or after the server's means the cache is current, so it
                    // is taken out of the removal set.
                    if (info.getUtm() >= serverTimestamp)
                    {
                        caches.remove(cid);
                        updated = true;
                    }
                }

            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException
        {
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
        {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException
        {
        }

        @Override
        public void skippedEntity(String name) throws SAXException
        {
        }

        @Override
        public void setDocumentLocator(Locator locator)
        {
        }
    }

    /**
     * Builds a fresh list that drops cleared references and appends o only if it is not already
     * present, compared by identity. A null observer is ignored.
     */
    public static void addObserver(ReconcileObserver o)
    {
        synchronized (observersLock)
        {
            if (o != null && o != null)
            {
            	boolean found = false;
                ArrayList<WeakReference<ReconcileObserver>> list = new ArrayList<WeakReference<ReconcileObserver>>();
                for (WeakReference<ReconcileObserver> ref : observers)
                {
                    ReconcileObserver observer = ref.get();
                    if (observer != null)
                    {
                        list.add(ref);
                    }
                    if (observer == o)
                    	found = true;
                }
                if (!found)
                	list.add(new WeakReference<ReconcileObserver>(o));
                observers = list;
            }
        }
    }


    /**
     * Builds a fresh list without o and without cleared references, then swaps it in under the
     * lock.
     */
    public static void removeObserver(ReconcileObserver o)
    {
        synchronized (observersLock)
        {
            ArrayList<WeakReference<ReconcileObserver>> list = new ArrayList<WeakReference<ReconcileObserver>>();
            for (WeakReference<ReconcileObserver> ref : observers)
            {
                ReconcileObserver observer = ref.get();
                if (observer != null && observer != o)
                {
                    list.add(ref);
                }
            }
            observers = list;
        }
    }

    /**
     * The explicit package keeps the broadcast inside the app. The fixed action and request code
     * give both scheduleAlarm and cancelAlarm a matching PendingIntent.
     */
    private static PendingIntent createBackgroundSyncIntent(Context context)
    {
        Intent alarmIntent = new Intent("com.ralrerix.android.webapp.BACKGROUND_SYNC");
        alarmIntent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    /**
     * Opens the app's main intent. For the summary notification, an external URL built from the
     * configured scheme is added as an extra.
     */
    private PendingIntent createOpenIntent(Context context, boolean pushNotification)
    {
        Intent intent = application.createMainIntent(context);
        if (pushNotification)
        {
            intent.putExtra("com.ralrerix.android.webapp.ExternalUrl", getString(StringResourceIds.platform_external_url_schema) + "://?evt=3997");
        }
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Runs once when the class loads. A new or deleted device certificate clears cachedSessions,
     * so every server becomes eligible for reconciliation again.
     */
    static
    {
        SecureClientHelper.SecureStoreObserver observer = new SecureClientHelper.SecureStoreObserver()
        {
            @Override
            public void handleEvent(SecureClientHelper.SecureStoreEvent event)
            {
                try
                {
                    switch (event)
                    {
                        case DEVICE_CERTIFICATE_NEW:
                        case DEVICE_CERTIFICATE_DELETED:
                            cachedSessions.clear();
                            break;
                        default:
                            break;
                    }
                }
                catch (Exception e)
                {
                    Log.e(LOGTAG, e.getMessage(), e);
                }
            }
        };
        SecureClientHelper.getInstance().addObserver(observer);
    }

}
