/*
 * Decides which screens to open at launch and starts them as one stack, after first confirming
 * that storage is writable. onCreate runs the storage check, which leads to initialize; that reads
 * the launch intent and external URL into fields, resets server state when no session exists, and
 * calls setupSession. onNewIntent refreshes the same fields and calls setupSession again.
 * setupSession applies locale changes, registers a locale receiver, refreshes push and offline
 * transactions, and then launchIntents combines a home intent and a URL-derived intent. onDestroy
 * undoes the session, receiver, alarm and observer only when the started flag shows initialize
 * ran.
 */
package com.ralrerix.android.ui.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.common.cache.AppStateObserver;
import com.ralrerix.android.cache.DossierController;
import com.ralrerix.android.cache.SelectedDossierState;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.share.DialogUtils;
import com.ralrerix.android.share.TutorialPrefs;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.SessionInfo;
import com.ralrerix.android.config.SettingsNode;
import com.ralrerix.android.config.ToolbarConfig;
import com.ralrerix.android.config.ValueHolder;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.activity.OnboardingGettingStartedActivity;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.resources.AnimRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.UrlParser;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.PermissionHelper;
import com.ralrerix.android.utils.UriUtils;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root activity of the app. It decides from the launch intent and its external URL
 * which activities to start and starts them.
 */
public class NativeMainActivity extends MstrActivity {

    /**
     * Raw external URL taken from the launch intent extra, or null. It is read by
     * createIntentFromUrl and getExternalUrlCode, and copied into document intents used as push
     * subscriptions.
     */
    private String externalUrl;
    /**
     * Set only in initialize. onDestroy skips all teardown while it is false, so an activity that
     * finished during the storage permission flow does not tear down a session it never set up.
     */
    private boolean started = false;
    /**
     * Created lazily by registerLocaleReceiver, whose null check stops repeated setupSession calls
     * from registering a second receiver. onDestroy sets it back to null after unregistering.
     */
    private BroadcastReceiver localeReceiver;
    /**
     * The intent that started or was last re-delivered to this activity. createHomeIntent reads
     * its action, and createIntentFromUrl reads its notification extras.
     */
    private Intent launchIntent;

    /**
     * Adds the shared AppStateObserver instance to the application; onDestroy removes it through
     * unregisterAppObserver.
     */
    private void registerAppObserver() {
        MstrApplication.getInstance().addAppObserver(AppStateObserver.getInstance());
    }

    /**
     * Cancels the auto-update broadcast only when an app config exists and its status code is
     * positive; otherwise the alarm manager is not touched.
     */
    private void cancelAutoUpdate() {
        ServerConfig serverConfig = myApp.getAppConfig();
        if (serverConfig != null && serverConfig.getStatusCode() > 0) {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(getAutoupdateBroadcast());
        }
    }

    /**
     * Probes write access by creating a test directory under the storage directory. If mkdirs
     * succeeds, the probe is deleted and initialize runs at once. If it fails, the write-storage
     * permission is requested and initialize runs only from onGranted. On denial, a dialog lets
     * the user close the app or open its settings, and both choices finish the activity.
     */
    private void checkStoragePermission() {
        String dirname = MstrApplication.getInstance().getStorageDirectory() + "/testWritePermission";
        File file = new File(dirname);
        // mkdirs returns false for a directory that already exists, so a leftover probe from an
        // earlier run must be removed first or the check would wrongly fail.
        if (file.exists()) {
            file.delete();
        }

        if (!file.mkdirs()) {
            final NativeMainActivity activity = this;
            PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    initialize();
                }

                @Override
                public void onDenied() {
                    DialogUtils.showPermissionDeniedDialog(activity, new DialogUtils.OnCancelListener() {
                        @Override
                        public void onCancel(AlertDialog dialog) {
                            finish();
                        }
                    }, new DialogUtils.OnConfirmListener() {
                        @Override
                        public void onConfirm(AlertDialog dialog) {
                            PermissionHelper.openAppSettings(activity);
                            finish();
                        }
                    }, activity.getString(StringResourceIds.PERMISSION_STORAGE));
                }
            };
            // The same callback is stored on the activity and handed to the permission request
            // under request code 103.
            setPermissionGrantListener(callback);
            PermissionHelper.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", 103, callback);
        } else {
            // The probe only tested writability, so it is removed before continuing.
            file.delete();
            initialize();
        }
    }

    /**
     * Outside dossier mode the configured home screen is used. In dossier mode the debug flag
     * selects an empty document viewer; otherwise the library or onboarding intent is used. Every
     * result carries ShouldFinishAffinity set to true.
     */
    private Intent createHomeIntent() {
        Intent homeIntent;

        if (!Commander.isDossierMode()) {
            homeIntent = createStateIntent();
        } else {
            if (DossierController.sDebugEnabled) {
                homeIntent = createDocumentIntent(null, null);
            } else {
                homeIntent = createLibraryIntent();
                Intent currentIntent = launchIntent;
                // A launch with action MSTROpenCustomShareWindow has its extras and action copied
                // onto the library intent, so the share request reaches the library screen.
                if (currentIntent != null && currentIntent.getAction() != null && currentIntent.getAction().equals("MSTROpenCustomShareWindow")) {
                    homeIntent.putExtras(currentIntent);
                    homeIntent.setAction(currentIntent.getAction());
                }
            }
        }
        homeIntent.putExtra("com.ralrerix.android.webapp.ShouldFinishAffinity", true);

        return homeIntent;
    }

    /**
     * Maps the configured home screen type to an intent. Type 2 gives the customized home screen
     * on phones or a folder browser with custom toolbar info on tablets. Type 4 gives a folder
     * browser for the configured folder id. Type 3 opens the configured document or report. Any
     * other type opens the document viewer with no project or document.
     */
    private Intent createStateIntent() {
        Intent homeIntent = null;
        ServerConfig config = myApp.getAppConfig();
        SessionInfo homeScreenConfig = config.getHomeScreenConfig();

        int type = homeScreenConfig.getType();
        if (type == 2) {
            if (!myApp.isTablet()) {
                homeIntent = new Intent(this, CustomizedHomeScreenActivity.class);
                homeIntent.putExtra("subscription", isSubscriptionUrl());
                homeIntent.putExtra("show_settings", !config.getGeneralSettings().isPreferencesDisabled());
            } else {
                homeIntent = createFolderIntent(null, homeScreenConfig.getCustomInfo());
            }
        } else if (type == 4) {
            homeIntent = createFolderIntent(homeScreenConfig.getFolderInfo().getOi().toString(), null);
        } else if (type == 3) {
            // Reads the pid, did, n and t settings from the resource node; the node is checked for
            // null before any of them is read.
            SettingsNode node = homeScreenConfig.getResourceInfo().getInfo();
            if (node != null) {
                String pid = node.stringSetting("pid").getValue();
                String did = node.stringSetting("did").getValue();
                String name = node.stringSetting("n").getValue();
                int t = (int) node.integerSetting("t").getValue();

                // The project is looked up by pid alone. When nothing matches, the result falls
                // back to the plain viewer intent, without the configured document id.
                Project project = config.findObjectByName(pid, null, null, null);
                if (project == null) {
                    homeIntent = createDocumentIntent(null, null);
                } else {
                    // A t value of 3 opens the object as a report; for example, t = 2 opens it as
                    // a document.
                    boolean isReport = t == 3;
                    homeIntent = createDocumentIntent(project, did, isReport, name, false, true, null, null, null);
                }

                // The performance monitor is started, with a request record, only on the type 3
                // path and only after the intent is built.
                PerformanceMonitor pm = PerformanceMonitor.getInstance();
                pm.start();
                pm.addStartedRecord(PerformanceMonitor.RecordType.REQUEST, null);
            }
        } else {
            homeIntent = createDocumentIntent(null, null);
        }
        return homeIntent;
    }

    /**
     * Returns 0 when there is no external URL, and otherwise the event id parsed from the escaped
     * URI. shouldStartWithHome and isSubscriptionUrl compare against this value.
     */
    private int getExternalUrlCode() {
        return externalUrl == null ? 0 : UriUtils.getEventId(UriUtils.parseEscapedUri(externalUrl));
    }

    /**
     * Requests the pending offline transactions. A successful, non-empty response is loaded as
     * JSON into the shared OfflineTransactionQueue. JSON errors and InfrastructureException are
     * passed to ignoreThrowable and leave the queue unchanged, and progress reports are ignored.
     */
    private void fetchServerConfig() {
        try {
            RequestHelper.getOfflineTransaction(new SubmitTransactions.ResponseListener() {
                @Override
                public void returnResponse(String responseStr, boolean isSuccess) {
                    if (isSuccess && responseStr.length() > 0) {
                        OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
                        try {
                            queue.loadFromJson(new JSONObject(responseStr));
                        } catch (JSONException e) {
                            MstrLog.ignoreThrowable(e);
                        }
                    }
                }

                @Override
                public void reportProgress(int progressPercentage) {

                }
            });
        } catch (InfrastructureException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * Onboarding replaces the library only in kiosk mode, and only while at least one of the two
     * tutorial flags is unset. The UI mode is 2 when onboarding was already shown, 0 when neither
     * flag is set, and 1 when only the library tutorial flag is set. For example, kiosk mode with
     * onboarding not shown and tutorial shown gives mode 1.
     */
    private Intent createLibraryIntent() {
        boolean isOnBoardingShown = TutorialPrefs.isOnBoardingShown();
        boolean shouldShowTutorial = TutorialPrefs.isLibraryTutorialShown();
        boolean shouldShowOnboarding = MstrApplication.getInstance().isKioskMode() && !(isOnBoardingShown && shouldShowTutorial);
        Intent libraryIntent = new Intent(this,
            shouldShowOnboarding ?
                OnboardingGettingStartedActivity.class :
                DossierLibraryActivity.class);

        if (shouldShowOnboarding) {
            int onBoardingUIMode = 1;
            if (isOnBoardingShown) {
                onBoardingUIMode = 2;
            } else if (!shouldShowTutorial) {
                onBoardingUIMode = 0;
            }
            libraryIntent.putExtra("extra_activity_ui_mode", onBoardingUIMode);
        } else {
            // The library reuses an existing instance through REORDER_TO_FRONT when link drill is
            // on, and otherwise starts in a new task.
            libraryIntent.addFlags(LinkDrillManager.INSTANCE.isLinkDrillEnabled() ? Intent.FLAG_ACTIVITY_REORDER_TO_FRONT : Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return libraryIntent;
    }

    /**
     * Turns the external URL into an intent, or returns null. A null result makes launchIntents
     * start the home intent alone. With no URL, the selected dossier state is cleared.
     */
    private Intent createIntentFromUrl() {
        Intent intentFromUrl = null;

        if (externalUrl == null) {
            SelectedDossierState.INSTANCE.clear();
        } else {
            UrlParser parser = new UrlParser(externalUrl);
            // In dossier mode the URL type is forced to unknown, so every URL falls into the
            // default branch.
            UrlParser.UrlType urlType = Commander.isDossierMode() ? UrlParser.UrlType.URLTypeUnknown : parser.getUrlType();
            Uri uri = UriUtils.parseEscapedUri(externalUrl);
            int eventId = UriUtils.getEventId(uri);

            boolean requestHandled = false;

            switch (urlType) {
                // Toggling offline mode produces no intent, so only the home intent is started.
                case URLTypeOffline:
                    MstrApplication.getInstance().toggleOfflineMode();
                    break;
                case URLTypeHomeScreen:
                    intentFromUrl = createHomeIntent();
                    break;
                case URLTypeHelp:
                    intentFromUrl = new Intent(this, HelpActivity.class);
                    break;
                case URLTypeSharedLibrary:
                    intentFromUrl = createFolderBrowseIntent(eventId);
                    break;
                case URLTypeGoSetting:
                    intentFromUrl = new Intent(this, SettingActivity.class);
                    break;
                case URLTypeExecuteRSD:
                    // Event id 4001 opens the object as a report. reportID is preferred, and
                    // documentID is used only when reportID is absent.
                    boolean isReport = eventId == 4001;

                    String objectId = UriUtils.getQueryParameter(uri, "reportID");
                    if (objectId == null) {
                        objectId = UriUtils.getQueryParameter(uri, "documentID");
                    }
                    // An id that fails the 32-character hex check shows a toast and leaves the
                    // result null, so only the home intent starts.
                    if (!DocumentViewerActivity.isHex32Id(objectId)) {
                        SafeToast.makeText(this, getString(StringResourceIds.INVALID_OBJECT_ID), Toast.LENGTH_SHORT).show();
                    } else {
                        String pidFromEscapedUri = UriUtils.getQueryParameter(uri, "projectID");
                        String mServer = UriUtils.getQueryParameter(uri, "mServer");
                        String server = UriUtils.getQueryParameter(uri, "server");
                        String projectName = UriUtils.getQueryParameter(uri, "project");

                        // The project is resolved from the project id, project name, server and
                        // mServer query parameters together.
                        Project project = myApp.getAppConfig().findObjectByName(pidFromEscapedUri, projectName, server, mServer);

                        String alertEvents = UriUtils.getQueryParameter(uri, "alertEvents");
                        String sub = UriUtils.getQueryParameter(uri, "subscriptionID");
                        String userId = UriUtils.getQueryParameter(uri, "userID");

                        // When alertEvents is absent, the intent is treated as a push
                        // subscription, which copies externalUrl into it. This path never marks
                        // the intent as the home screen.
                        intentFromUrl = createDocumentIntent(project, objectId, isReport, UriUtils.getQueryParameter(uri, "documentName"), alertEvents == null, false, alertEvents, sub, userId);
                    }
                    break;
                case URLTypeSubscription:
                    // With home screen type 3, a subscription URL opens the folder browser with
                    // its event id; any other home type gets the regular home intent.
                    if (myApp.getAppConfig().getHomeScreenConfig().getType() == 3) {
                        intentFromUrl = createFolderBrowseIntent(eventId);
                    } else {
                        intentFromUrl = createHomeIntent();
                    }
                    break;
                default:
                    // Only dossier mode without the debug flag builds an intent here; any other
                    // case returns null. requestHandled records whether the URL or launch intent
                    // carried something for the library to act on.
                    if (Commander.isDossierMode() && !DossierController.sDebugEnabled) {
                        intentFromUrl = createLibraryIntent();
                        intentFromUrl.putExtra("com.ralrerix.android.webapp.ShouldFinishAffinity", true);

                        if (UrlParser.UrlType.URLTypeHomeScreen == parser.getUrlType()) {
                            requestHandled = true;
                        }
                        if (externalUrl != null) {
                            String urlFromEscapedUri = UriUtils.getQueryParameter(uri, "url");
                            // Non-document dossier links get "/share" appended unless they are
                            // already share or bookmark links, and are passed as SharedLink.
                            // Document links request the custom share window and pass the last
                            // path segment as FileType; for example, ".../x/PDF" gives "PDF".
                            if (DossierLink.isDossierLink(urlFromEscapedUri)) {
                                if (!DossierLink.isDocumentLink(urlFromEscapedUri)) {
                                    if (!DossierLink.isShareOrBookmarksLink(urlFromEscapedUri)) {
                                        urlFromEscapedUri += "/share";
                                    }
                                    intentFromUrl.putExtra("SharedLink", urlFromEscapedUri);
                                } else {
                                    intentFromUrl.putExtra("MSTROpenCustomShareWindow", true);
                                    String[] paras = urlFromEscapedUri.split("/");
                                    intentFromUrl.putExtra("FileType", paras.length > 0 ? paras[paras.length - 1] : "PDF");
                                }
                                requestHandled = true;
                            }

                            // A notification id on the launch intent is forwarded together with
                            // its type, which defaults to 0, and this also counts as handling the
                            // request.
                            String notificationIdFromUrl = launchIntent != null ? launchIntent.getStringExtra("notificationId") : null;
                            if (notificationIdFromUrl != null) {
                                intentFromUrl.putExtra("notificationId", notificationIdFromUrl);
                                intentFromUrl.putExtra("notificationType", launchIntent.getIntExtra("notificationType", 0));
                            }

                            if (notificationIdFromUrl != null) {
                                requestHandled = true;
                            }
                        }
                        // When neither a link nor a notification was found, a previously selected
                        // dossier is cleared so the library does not reopen it.
                        if (!requestHandled) {
                            SelectedDossierState.INSTANCE.clear();
                        }
                    }
                    break;
            }
        }

        return intentFromUrl;
    }

    /**
     * Runs once storage access is confirmed. It captures the launch intent and URL before
     * setupSession reads them through launchIntents.
     */
    private void initialize() {
        launchIntent = getIntent();

        externalUrl = getIntent().getStringExtra("com.ralrerix.android.webapp.ExternalUrl");

        // Marking started here is what lets onDestroy perform teardown later.
        started = true;
        // A relaunch (a shared link, a notification) while logged in keeps the session.
        if (!LoginManager.getInstance().getSessionRegistry().hasSession(myApp.getServerInfo())) {
            // The "taskProc" reset runs only when no session is registered for the current server
            // info.
            myApp.resetForServer("taskProc");
        }
        myApp.initBinaryTransport();

        // Auto-update is scheduled from the config status code, which cancelAutoUpdate checks
        // again during teardown.
        startAutoUpdateIfNecessary(myApp.getAppConfig().getStatusCode());
        registerAppObserver();

        setupSession();
    }

    /**
     * Compares the stored locid setting with the current locale string and persists the new value
     * when they differ. When the old value is non-empty, all sessions and registered sessions are
     * closed, caches are cleared, the binary transport is notified, and the main intent is
     * restarted on every API level except P. When the old value is empty, only the new value is
     * saved.
     */
    private void handleLocaleChange() {
        ValueHolder<String> localeValue = myApp.getAppConfig().getGeneralSettings().stringSetting("locid");
        String oldLocale = localeValue.getValue();
        String newLocale = ScreenUtils.getLocale(this).toString();

        if (!oldLocale.equals(newLocale)) {
            localeValue.setValue(newLocale);
            myApp.getSession().updateConfigInDb();

            if (oldLocale.length() > 0) {
                if (SessionManager.getInstance().sessionCount() > 0) {
                    SessionManager.getInstance().closeAllSessions();
                }

                LoginManager.getInstance().getSessionRegistry().clearSessions();

                MstrApplication app = MstrApplication.getInstance();
                app.clearAllCaches();

                MstrApplication appInstance = myApp;
                if (appInstance != null) {
                    if (appInstance.getBinaryTransport() != null) {
                        appInstance.getBinaryTransport().onLocaleChanged();
                    }

                    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
                        startActivity(myApp.createMainIntent(this));
                    }
                }
            }
        }
    }

    /**
     * The order matters: the locale is applied before the receiver is registered and before any
     * screen is launched, so launched screens see the updated locale and sessions.
     */
    private void setupSession() {
        handleLocaleChange();

        registerLocaleReceiver();

        myApp.updatePushService();
        fetchServerConfig();
        launchIntents();
    }

    private void registerLocaleReceiver() {
        if (localeReceiver == null) {
            localeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // compareTo returns 0 only for an exact match with ACTION_LOCALE_CHANGED.
                    if (intent.getAction().compareTo(Intent.ACTION_LOCALE_CHANGED) == 0) {
                        handleLocaleChange();
                    }
                }
            };
            registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        }
    }

    private void unregisterAppObserver() {
        MstrApplication.getInstance().removeAppObserver(AppStateObserver.getInstance());
    }

    private boolean isSubscriptionUrl() {
        return getExternalUrlCode() == 3997;
    }

    /**
     * The condition reads as (home wanted and not dossier mode) or no URL intent. A null URL
     * intent gives [home]; a home start outside dossier mode gives [home, url], with the URL
     * screen on top; otherwise only [url] starts. For example, outside dossier mode, event 3997
     * skips home and starts the URL intent alone.
     */
    private void launchIntents() {
        Intent launchIntentFromUrl = createIntentFromUrl();

        Intent[] intents;

        if (shouldStartWithHome() && !Commander.isDossierMode() || launchIntentFromUrl == null) {
            Intent homeIntent = createHomeIntent();

            if (launchIntentFromUrl == null) {
                intents = new Intent[1];
                intents[0] = homeIntent;
            } else {
                intents = new Intent[2];
                intents[0] = homeIntent;
                intents[1] = launchIntentFromUrl;
            }
        } else {
            intents = new Intent[1];
            intents[0] = launchIntentFromUrl;
        }

        overridePendingTransition(0, AnimRes.hold);
        startActivities(intents);

        // In home screen mode, launching marks onboarding as shown.
        if (myApp.getAppConfig().isHomeScreenMode()) {
            TutorialPrefs.setOnBoardingShown();
        }
    }

    /**
     * Folder browser used as the home screen. The subscription extra is true only for event id
     * 3997, and the raw id is passed as evt.
     */
    private Intent createFolderBrowseIntent(int eventId) {
        Intent intent = new Intent(this, FolderBrowseActivity.class);
        intent.putExtra("subscription", eventId == 3997);
        intent.putExtra("evt", eventId);
        intent.putExtra("UsedAsHomeScreen", true);
        intent.putExtra("com.ralrerix.android.webapp.ShouldFinishAffinity", true);

        return intent;
    }

    /**
     * Acts only when the intent carries fromConfiguration. On create it applies the old config.
     * Otherwise it clears caches if the current config needs a refresh against the old one. It
     * then sets the log priority and removes both extras, so a second call does nothing.
     */
    private void applyConfigChange(boolean isCreating) {

        Intent intent = getIntent();

        if (intent != null && intent.hasExtra("fromConfiguration")) {
            try {
                JSONObject oldConfig = JsonUtils.parseJson(intent.getStringExtra("oldConfig"));
                if (isCreating) {
                    myApp.applyConfigUpdate(oldConfig);
                } else if (myApp.getAppConfig().needsRefresh(oldConfig)) {
                    myApp.clearCaches();
                }
            } catch (JSONException e) {
                // Can be ignored
            }

            // Set the log settings
            MstrLog.setLogPriority((int) myApp.getAppConfig().getIntegerSetting().getValue());

            // Get rid of the extras
            intent.removeExtra("oldConfig");
            intent.removeExtra("fromConfiguration");
        }
    }

    /**
     * If the user does not care where we end up lets start him with the
     * home state / document list activity as configured on the server (default).
     *
     * @return true if we should start with our home activity, otherwise false.
     */
    boolean shouldStartWithHome() {
        // Look for the specific url event id
        if (externalUrl != null) {
            // Event codes 3995, 3996 and 3997 return false, so outside dossier mode the URL intent
            // starts without the home screen beneath it.
            switch (getExternalUrlCode()) {
                case 3995:
                case 3996:
                case 3997:
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns early when the base class is not initialized; in that case started stays false and
     * onDestroy skips teardown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isInitialized()) {
            return;
        }

        checkStoragePermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Without initialize, no session, receiver or alarm was set up, so there is nothing to
        // release.
        if (!started) return;

        // Shut down collaboration services
        CollaborationManager.getInstance().stopCollaboration(MstrApplication.getInstance().getServerInfo());

        myApp.tearDownSession();

        if (localeReceiver != null) {
            unregisterReceiver(localeReceiver);
            localeReceiver = null;
        }

        cancelAutoUpdate();
        unregisterAppObserver();
    }

    /**
     * Refreshes the launch fields first, because setupSession and the intent builders read them. A
     * configuration relaunch closes all sessions and applies the old config, on the task executor
     * in dossier mode or inline otherwise. If no transport exists yet, the transport is only
     * initialized. setupSession then launches screens again for the new intent.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        launchIntent = intent;
        externalUrl = intent.getStringExtra("com.ralrerix.android.webapp.ExternalUrl");
        HttpBinaryRequestTransport transport = myApp.getBinaryTransport();

        if (intent.getBooleanExtra("fromConfiguration", false)) {
            // The server configuration may have changed: shut down the sessions and apply the old config.

            if (transport != null) {
                SessionManager.getInstance().closeAllSessions();

                // In dossier mode the config is applied through the task executor
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            myApp.applyConfigUpdate(JsonUtils.parseJson(intent.getStringExtra("oldConfig")));
                        } catch (JSONException e) {
                            // Can be ignored
                        }
                    }
                };

                if (Commander.isDossierMode()) {
                    TaskExecutor.execute(runnable);
                } else {
                    runnable.run();
                }
            }
            // Just in case the binary transport is not initialized yet
            else {
                myApp.initBinaryTransport();
            }

            startAutoUpdateIfNecessary(myApp.getAppConfig().getStatusCode());
        }

        setupSession();
    }

    /**
     * Config extras are handled here with isCreating false, before the secure client helper is
     * initialized with the application.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyConfigChange(false);

        SecureClientHelper.getInstance().init(myApp);
    }

    /**
     * Exceptions such as unregistering a receiver that is not registered are logged as a warning
     * with their stack trace instead of propagating.
     */
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            super.unregisterReceiver(receiver);
        } catch (Exception e) {
            MstrLog.warn(org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * This activity hides the offline indicator.
     */
    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }

    /**
     * project may be null, in which case no project extras are added.
     */
    private Intent createDocumentIntent(Project project, String documentID) {
        // Convenience form: not a report, no name, not a push subscription, used as the home
        // screen, and no alert, subscription or user extras.
        return createDocumentIntent(project, documentID, false, null, false, true, null, null, null);
    }

    /**
     * Builds the document viewer intent. Project connection extras are added only for a non-null
     * project. isPushNotificationSubscription is true only when alertEvents is present and sub is
     * non-empty.
     */
    private Intent createDocumentIntent(Project project, String documentID, boolean isReport, String documentName, boolean usedAsPushSubscription, boolean usedAsHome, String alertEvents, String sub, String userId) {
        Intent intent = new Intent(this, DocumentViewerActivity.class);

        // REORDER_TO_FRONT reuses a viewer already in the task when link drill is on; otherwise
        // SINGLE_TOP is used.
        intent.addFlags(LinkDrillManager.INSTANCE.isLinkDrillEnabled() ? Intent.FLAG_ACTIVITY_REORDER_TO_FRONT : Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (project != null) {
            intent.putExtra("projectID", project.getProjectId());
            intent.putExtra("iServerName", project.getSessionName());
            intent.putExtra("iServerPort", project.getSessionPort());
            intent.putExtra("hostUrl", project.getServerName());
        }
        intent.putExtra("documentID", documentID);
        intent.putExtra("isReport", isReport);
        intent.putExtra("documentName", documentName);
        intent.putExtra("isPushNotificationSubscription", alertEvents != null && sub != null && !sub.isEmpty());

        if (usedAsPushSubscription) {
            intent.putExtra("com.ralrerix.android.webapp.ExternalUrl", externalUrl);
        }

        intent.putExtra("UsedAsHomeScreen", usedAsHome);
        if (alertEvents != null) {
            intent.putExtra("alertEvents", alertEvents);
        }

        // The subscription extra is a JSON string that combines the sub id with the project
        // connection fields. If JSON building fails, the sub extra is left out.
        if (sub != null) {
            try {
                JSONObject jsonSub = new JSONObject();
                jsonSub.put("sub_id", sub);
                jsonSub.put("projectID", project.getProjectId());
                jsonSub.put("serverName", project.getSessionName());
                jsonSub.put("severPort", project.getSessionPort());
                jsonSub.put("hostUrl", project.getServerName());

                intent.putExtra("sub", jsonSub.toString());
            } catch (JSONException e) {
            }
        }

        if (userId != null) {
            intent.putExtra("userID", userId);
        }

        return intent;
    }

    /**
     * Folder browser used as the home screen. Settings are shown when preferences are enabled and,
     * with a toolbar, only if vw.stg is also true; for example, preferences enabled with vw.stg
     * false gives false. With a toolbar, vw.rpt false sets folder_type to 1.
     */
    private Intent createFolderIntent(String folder, ToolbarConfig toolbar) {
        ServerConfig config = myApp.getAppConfig();
        boolean showSettings = !config.getGeneralSettings().isPreferencesDisabled();

        Intent intent = new Intent(this, FolderBrowseActivity.class);
        intent.putExtra("subscription", isSubscriptionUrl());
        intent.putExtra("UsedAsHomeScreen", true);

        if (folder != null) {
            intent.putExtra("specified_folder", folder);
        }

        if (toolbar != null) {
            intent.putExtra("custom_buttons", true);
            SettingsNode format = toolbar.getFormat();

            showSettings = showSettings && (boolean) format.booleanSetting("vw.stg").getValue();
            intent.putExtra("show_help", (Serializable) format.booleanSetting("vw.hlp").getValue());

            boolean showDocuments = (boolean) format.booleanSetting("vw.rpt").getValue();
            if (!showDocuments) {
                intent.putExtra("folder_type", 1);
            }
        }

        intent.putExtra("show_settings", showSettings);
        intent.putExtra("show_learn_more", config.getGeneralSettings().isSlmlEnabled());

        return intent;
    }

    /**
     * Configuration changes are deliberately ignored here.
     */
    @Override
    protected void onConfigurationChangeInternal(Configuration newConfig) {

    }
}
