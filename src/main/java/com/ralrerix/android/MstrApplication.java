package com.ralrerix.android;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.ralrerix.android.config.ValueHolder;
import com.ralrerix.android.config.KeyState;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.Settings2;
import com.ralrerix.android.config.SettingsNode;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.dossier.ui.fragment.cache.ResourceTypes;
import com.ralrerix.android.share.ClipboardMonitor;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.cache.SessionUtils;
import com.ralrerix.android.infrastructure.CrashHandler;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.ImageLoader2;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.ReconcilerScheduler;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.network.HttpBinaryRequestTransport;
import com.ralrerix.android.network.HttpClientManager;
import com.ralrerix.android.network.NetworkManager;
import com.ralrerix.android.network.WebComponentFactory;
import com.ralrerix.android.resources.AnimIds;
import com.ralrerix.android.resources.PreferenceIds;
import com.ralrerix.android.resources.StringIds;
import com.ralrerix.android.resources.XmlIds;
import com.ralrerix.android.storage.ConfigDBAdapter;
import com.ralrerix.android.storage.DatabaseManager;
import com.ralrerix.android.storage.KeyValueStore;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.ActivityListener;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.activity.NativeMainActivity;
import com.ralrerix.android.ui.activity.Snacktivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.AppRestrictionHelper;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.ImageShareHelper;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.KeyStoreManager;
import com.ralrerix.android.utils.ManagementType;
import com.ralrerix.android.utils.NetworkChangeReceiver;
import com.ralrerix.android.utils.logging.LogManager;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import xcrash.XCrash;

/**
 * Application singleton that owns the per-session services (config database, HTTP clients,
 * transport, reconciler, push checks) and the session timeout timers. It registers itself for
 * activity lifecycle callbacks only when the manifest declares an application delegate.
 */
public class MstrApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

  private Context appContext = null;
  /** Stores where we put resources for cache. */
  private String storageRoot;
  /** Stores where we put app files. */
  private String filesRoot;
  /** Stores server info for client sessions. */
  private ServerConnection serverInfo;
  /** Our interface to MSTR data services. */
  private ReconcilerScheduler reconciler;
  /** Our connection on/offline manager. */
  private com.ralrerix.android.network.NetworkManager pushService;
  /** Our connection to Mobile Server. */
  private com.ralrerix.android.network.HttpBinaryRequestTransport binaryTransport;
  private Project clientSettings;
  /** Base URL of the server. */
  private String baseUrl;
  /** Secure base URL of the server. */
  private String secureBaseUrl;
  /** Cached subscription list JSON */
  private JSONObject subscriptionListJson;
  /** Database manager */
  private DatabaseManager connectionManager = null;
  /** Locally generated configurations. */
  private Configuration configuration;
  /** Analytics tracker */
  private com.google.android.gms.analytics.Tracker analyticsTracker;
  /** save MstrStartupActivity into application, in order to get it in Service */
  private WeakReference<MstrStartupActivity> startupActivityRef;

  /**
   * Assigned at the start of onCreate. Static helpers that read it return null or false before
   * that point.
   */
  private static MstrApplication instance;
  public int pollCount = 0;
  public int lastPollInterval = 0;

  //project safe data key access manager
  private KeyStoreManager diskObjectManager;
  /**
   * Set only from onPostExecute, and only in ManagementType.Default mode. In other modes
   * isDataReady() stays false.
   */
  private boolean diskObjectsReady;

  private HttpClientManager httpClientManager;
  /**
   * Any iteration must hold this list's own lock, because the synchronized wrapper only guards
   * single calls. The add, remove and notify methods below do that.
   */
  private List<NetworkChangeReceiver.NetworkConnectivityListener> networkListeners = Collections.synchronizedList(
    new ArrayList<NetworkChangeReceiver.NetworkConnectivityListener>());
  /**
   * Null until the first notify call, so the first connectivity state is always logged.
   */
  private Boolean networkConnected;
  private NetworkChangeReceiver connectivityReceiver;
  private BroadcastReceiver shutdownReceiver;
  private BroadcastReceiver screenOnReceiver;
  protected AppRestrictionHelper processMode;

  /** manager of all web components (webviews) */
  private WebComponentFactory webViewManager;
  /** Indicate base classname of Android application delegate class */
  private static final String ANDROID_APPLICATION_DELEGATE = "com.ralrerix.android.applicationDelegate";
  private static final String STACK_BOTTOM_ACTIVITY_CLASS = "com.ralrerix.android.stackBottomActivity";
  /** Application delegate for listening to MstrApplication lifecycle event */
  private LifecycleListener appDelegate;
  /**
   * Static, and filled only by initAppDelegate. Stays null when no delegate is declared.
   */
  private static Class launchActivityClass;
  private static Class stackBottomClass;
  private WeakReference<Activity> currentActivityRef;
  /**
   * True after the stack bottom activity is destroyed, so the next resume is reported to the
   * delegate as a fresh start.
   */
  private boolean isDestroyPending;
  private boolean isFirstResume;
  /** flag. When true, destroying the stack bottom activity is not reported to the delegate,
   * and the delegate is notified on every resume.
   * */
  private boolean isSuspended = false;

  /** flag. When true, the session is restarted once the next activity is set.*/
  private boolean pendingReconnect;
  /**
   * Weak, so a finished activity can still be collected while the application lives on.
   */
  private WeakReference<MstrActivity> currentActivityWeak;
  private Handler mainHandler;
  private Runnable sessionTimeoutTask;
  private Runnable sessionWarningTask;
  private BroadcastReceiver sessionExtendReceiver;
  private MstrActivity sessionActivity;
  /**
   * -1 means not computed yet. See getMaxHeapMb.
   */
  private static int maxHeapMb = -1;

  /**
   * When the server config is in use, URLs come from the current server. Otherwise they come from
   * the fields set by setServerAndProject, which are null after tearDownSession.
   */
  private String getSessionUrl(boolean useProtocolHttps) {
    String url;
    if (Commander.usesServerConfig()) {
      url = getServerInfo() != null ? getServerInfo().getProjectBaseUrl(false) : null;
    } else {
      url = useProtocolHttps ? secureBaseUrl : baseUrl;
    }

    return url;
  }

  /**
   * Undoes what scheduleSessionTimers set up, so no timeout, warning or extend request fires into
   * a new session.
   */
  private void cancelPendingTasks() {
    if (sessionTimeoutTask != null) {
      mainHandler.removeCallbacks(sessionTimeoutTask);
    }
    if (sessionWarningTask != null) {
      mainHandler.removeCallbacks(sessionWarningTask);
    }
    if (sessionActivity != null && sessionExtendReceiver != null) {
      LocalBroadcastManager.getInstance(sessionActivity).unregisterReceiver(sessionExtendReceiver);
    }
  }

  /**
   * The delegate class must have a public no-argument constructor and implement LifecycleListener.
   * Any failure is logged and leaves appDelegate null, which turns off all lifecycle forwarding.
   */
  private void createAppDelegate() {
    try {
      Class clazz = readMetaClass(ANDROID_APPLICATION_DELEGATE);
      // assign delegate only if declaration exists
      if (clazz != null) {
        appDelegate = (LifecycleListener) clazz.newInstance();
      }
    } catch (Exception e) {
      Log.d("appDelegateERROR", e.toString());
    }
  }

  public static MstrApplication getInstance() {
    return instance;
  }

  /**
   * True once the startup screen has opened the key store and the config database; until then
   * activities hand off to MstrStartupActivity.
   */
  public static boolean isAppInitialized() {
    MstrApplication app = getInstance();
    return app != null && app.isDataReady() && app.getSession() != null;
  }

  /** The memory class of the device in MB (ActivityManager), the budget for the native caches. */
  public static int getMemoryClass() {
    MstrApplication app = getInstance();
    android.app.ActivityManager am = app == null ? null : (android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    return am != null ? am.getMemoryClass() : getMaxHeapMb();
  }

  /** Dialog fragments come from the AndroidX library, which every build has. */
  public static boolean isDialogLibraryEnabled() {
    return true;
  }

  /** The sort and filter content needs the loaded config. */
  public static boolean isFeatureEnabled() {
    return isAppInitialized() && getCurrentConfig() != null;
  }

  /** Favourites need a login; a server config that is in offline mode does not log in. */
  public static boolean isLoginRestricted() {
    MstrApplication app = getInstance();
    return app == null || app.isOfflineMode();
  }

  /** Whether a dossier message can be checked on the server: not in offline mode. */
  public static boolean isOnlineCapable() {
    MstrApplication app = getInstance();
    return app != null && !app.isOfflineMode();
  }

  /** A home screen config runs the app as one standalone dossier, without the library. */
  public static boolean isStandalone() {
    return isHomeScreenMode();
  }

  public static boolean isReturnToLibraryHidden() {
    return isHomeScreenMode();
  }

  /** A config that disables the advanced settings keeps its servers: no list to edit, no switch. */
  public static boolean isServerPanelHidden() {
    ServerConfig config = getCurrentConfig();
    return config != null && config.getGeneralSettings().isAdvancedSettingsDisabled();
  }

  public static boolean isServerSwitchDisabled() {
    return isServerPanelHidden();
  }

  /** Sharing sends the dossier out of the app, which a managed device may forbid. */
  public static boolean isSharingAvailable() {
    MstrApplication app = getInstance();
    return app != null && app.getProcessMode().isFeatureAllowed(com.ralrerix.android.utils.RestrictedFeature.OpenIn);
  }

  public void onExternalLinkOpened() {
    trackEvent("DossierLibrary", "Open External Link", null, 1);
  }

  public void onSearchStarted() {
    trackEvent("DossierLibrary", "Search Started", null, 1);
  }

  /** A home screen configuration customises the app: its own start document and way back home. */
  public static boolean isCustomConfig() {
    return isHomeScreenMode();
  }

  public static boolean isBackToHomeEnabled() {
    return isHomeScreenMode();
  }

  /** Tablets open the secondary screens without a transition animation. */
  public boolean isTransitionAnimationDisabled() {
    return isTablet();
  }

  /** The Dossier build, as opposed to the classic app package. */
  public boolean isDossierBuild() {
    return !isNonDossierApp();
  }

  /** Phones stay in portrait for the login screens; tablets rotate. */
  public boolean allowsRotation() {
    return isTablet();
  }

  /** A server whose login uses auth modes needs a session before requests. */
  public boolean isAuthenticationRequired() {
    ServerConnection server = getServerInfo();
    return server != null && server.requiresLogin();
  }

  /** Dialogs are not shown while the app is suspended in the background. */
  public boolean isSuspended() {
    return isSuspended;
  }

  public void setSessionActive(boolean active) {
    setSuspended(!active);
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  /** Root folder of the dossier page cache, and the one older versions used. */
  public String getCacheRootPath() {
    return getCachePath() + "/PageCache";
  }

  public String getLegacyCacheRootPath() {
    return getFilesRoot() + "/PageCache";
  }

  public void clearWebViewCache() {
    new android.webkit.WebView(getAppContext()).clearCache(true);
  }

  /** Drops what the application keeps in memory from the server (the subscription list). */
  public void clearMemoryCaches() {
    subscriptionListJson = null;
  }

  /** The multimedia widgets whose web views are told of network changes while they are shown. */
  private final List<com.ralrerix.android.ui.controller.MultimediaWidgetController> multimediaCallbacks = new ArrayList<>();

  public void registerCallback(com.ralrerix.android.ui.controller.MultimediaWidgetController controller) {
    synchronized (multimediaCallbacks) {
      if (!multimediaCallbacks.contains(controller)) {
        multimediaCallbacks.add(controller);
      }
    }
  }

  public void unregisterCallback(com.ralrerix.android.ui.controller.MultimediaWidgetController controller) {
    synchronized (multimediaCallbacks) {
      multimediaCallbacks.remove(controller);
    }
  }

  public static ServerConfig getCurrentConfig() {
    return getInstance() != null ? getInstance().getAppConfig() : null;
  }

  /**
   * Fetches the class of the launcher activity defined in the android manifest.
   * @return The class of the launcher activity, or null if there is a problem.
   */
  private Class getLauncherActivityClass() {
    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    mainIntent.setPackage(getPackageName());

    List pkgList = getPackageManager().queryIntentActivities(mainIntent, 0);
    ResolveInfo resolveInfo = (ResolveInfo)pkgList.iterator().next();
    if (resolveInfo != null) {
      String activity = resolveInfo.activityInfo.name;
      try {
        return Class.forName(activity);
      } catch (ClassNotFoundException e) {
        Log.d("launchActivityERROR", e.toString());
        return null;
      }
    }
    return null;
  }

  public static int getMaxHeapMb() {
    // Computed lazily and cached. A race only recomputes the same value. Example: a maxMemory of
    // 268435456 bytes gives 256.
    if (maxHeapMb < 0) {
      maxHeapMb = (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
    }
    return maxHeapMb;
  }

  /**
   * The delegate must be created before the lifecycle callbacks are registered, because every
   * callback returns early while appDelegate is null.
   */
  private void initAppDelegate() {
    // assign it to lifecycle listener
    createAppDelegate();

    // skip the following delegate assignment if delegation mechanism is not needed
    if (appDelegate == null) {
      return;
    }
    // Both flags start true so the very first onActivityResumed reaches the delegate.
    isFirstResume = true;
    isDestroyPending = true;

    // register activity lifecycle call back if delegate exists in delivered app
    registerActivityLifecycleCallbacks(this);
    launchActivityClass = getLauncherActivityClass();
    stackBottomClass = readMetaClass(STACK_BOTTOM_ACTIVITY_CLASS);
  }

  public static boolean isHomeScreenMode() {
    ServerConfig serverConfig = getCurrentConfig();
    return serverConfig != null && serverConfig.isHomeScreenMode();
  }

  /**
   * Gets a value indicating whether the disk object manager is available.
   * @return True if it is, false otherwise.
   */
  public static boolean isStorageAvailable() {
    MstrApplication app = MstrApplication.getInstance();
    if (app == null) {
      return false;
    }
    // Also returns false while the manager is still null, before the background task in
    // initDiskObjectsAsync has assigned it. The resulting exception is caught here.
    try {
      return app.getDiskObjectManager().isAvailable();
    } catch (Exception ex) {
      return false;
    }
  }

  private void clearSessionIfNeeded() {
    if (getDiskObjectManager().isAvailable()) {
      getDiskObjectManager().reset();
    }
  }

  /**
   * Provides a clean reference to the disk objects access manager.
   */
  public KeyStoreManager getDiskObjectManager() {
    return diskObjectManager;
  }

  /**
   * Provides an interface to the app's local key-value store.
   *
   * @return The local key-value store.
   */
  public com.ralrerix.android.storage.KeyValueStore getServerConnection() {
    return (connectionManager != null) ? connectionManager.getKeyValueStorage() : null;
  }

  /**
   * @return The path to the library folder
   */
  public String getLibraryPath() {
    return getStorageRoot() + "/Library";
  }

  /**
   * @return The path to MSTR files
   */
  public String getMstrFilePath() {
    return getStorageRoot() + "/MSTRFile";
  }

  public WeakReference<MstrStartupActivity> getStartupActivityRef() {
    return startupActivityRef;
  }

  /**
   * @return The Push branch of the network manager
   */
  public com.ralrerix.android.network.NetworkManager getPushService() {
    return pushService;
  }

  /**
   * Provides a clean reference to the project's config.
   */
  public KeyState getProjectConfig() {
    // Returns null when the database manager is not initialised yet or holds no config.
    KeyState config = null;

    com.ralrerix.android.storage.ConfigDBAdapter session = getSession();
    if (session != null) {
      ServerConfig svrConfig = session.getConfig();
      if (svrConfig != null) {
        config = svrConfig.getLoginSettings();
      }
    }

    return config;
  }

  /**
   * Provides a clean reference to the persistence API data store class.
   *
   * @return The data store.
   */
  public com.ralrerix.android.storage.ConfigDBAdapter getSession() {
    return (connectionManager == null) ? null : connectionManager.getAdapter();
  }

  /**
   * Gets a string specifying where to store files within private app storage.
   * @return Storage location for caches and such.
   */
  public String getStorageDirectory() {
    // Not cached, unlike getStorageRoot. Prefers external app storage whenever it is mounted.
    Application context = MstrApplication.getInstance();
    String basePath = context.getFilesDir().getAbsolutePath();

    // use the external files directory if it's available
    File path = context.getExternalFilesDir(null);
    if (path != null) {
      basePath = path.getAbsolutePath();
    }

    return basePath;
  }

  /**
   * @return The processing mode for the application.
   */
  public AppRestrictionHelper getProcessMode() {
    return processMode;
  }

  /**
   * Gets the base URL for a particular Mobile Server.
   * @return The server URL.
   */
  public String getSessionUrl() {
    return getSessionUrl(false);
  }

  /**
   * Returns the secure base URL for a particular Mobile Server.
   * @return The server URL.
   */
  public String getSecureSessionUrl() {
    return getSessionUrl(true);
  }

  public JSONObject getSubscriptionList() {
    // Fetched lazily. A parse failure leaves the field null, so the next call tries again. Code
    // that sets the field to null forces a refetch.
    if (subscriptionListJson == null && binaryTransport != null) {
      try {
        subscriptionListJson = new JSONObject(binaryTransport.getSubscriptionListJSON());
      } catch (Exception e) {
        //no-op
      }
    }

    return subscriptionListJson;
  }

  /**
   * Gets reference to the manager for all webviews.
   * @return The web view manager
   */
  public WebComponentFactory getWebViewManager() {
    return webViewManager;
  }

  /**
   * Creates the connection to Mobile Server if it does not exist.
   */
  public void initBinaryTransport() {
    // A pending cache clear is applied only when the transport is first created. If the transport
    // already exists, the flag stays set.
    if (binaryTransport == null) {
      binaryTransport = new HttpBinaryRequestTransport(this);
      if (cacheClearPending) {
        binaryTransport.clearCaches();
      }
      cacheClearPending = false;
    } else {
      binaryTransport.initControllerIfNecessary();
    }
  }

  protected void initDiskObjectsAsync() {

    // The key store is built off the main thread. Anything that needs disk objects must wait for
    // the "mstrDiskObjectsReady" local broadcast or for isDataReady().
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        //init secure object manager; any feature that uses disk objects cannot be loaded prior to this point.
        diskObjectManager = new KeyStoreManager(MstrApplication.this);
        // Reads processMode, so initProcessMode must run before this task starts.
        if (getProcessMode().getPolicyMode() == ManagementType.Default) {
          //only init session services here for normal (no management)
          initSessionServices();
        }
        return null;
      }

      // Runs on the main thread, so the ready broadcast and the flag are published only after the
      // background work is done.
      @Override
      protected void onPostExecute(Void aVoid) {
        if (getProcessMode().getPolicyMode() == ManagementType.Default) {
          Intent intent = new Intent("mstrDiskObjectsReady");
          LocalBroadcastManager.getInstance(MstrApplication.this).sendBroadcast(intent);
          diskObjectsReady = true;
        }
      }

    }.execute();
  }

  /**
   * The HTTP client and WebView managers are created before the database manager, and the log
   * level is taken from the stored config once that config exists.
   */
  public void initSessionServices() {
    initClientManager(true);

    initWebViewManager();

    connectionManager = new DatabaseManager(appContext);
    connectionManager.init();

    ServerConfig serverConfig = getAppConfig();
    if (serverConfig != null) {
      MstrLog.setLogPriority(serverConfig.getIntegerSetting().getValue());
    }
  }

  public void initProcessMode() {
    processMode = new AppRestrictionHelper();
  }

  public void initWebViewManager() {
    webViewManager = createWebViewManager();
    webViewManager.register();
    Log.i("MSTR Android", "Created WebView manager");
  }

  /**
   * Is the network reachable, i.e. the app is not in offline mode and has a network connection.
   *
   * @return True if there is any access to the network, false otherwise.
   */
  public boolean isNetworkReachable() {
    return !isOfflineMode() && hasNetworkConnection();
  }

  /**
   * @return True if the current config is a dossier config, false otherwise.
   */
  public boolean isServerConfigured() {
    ServerConfig config = getAppConfig();
    return config != null && config.isDossier();
  }

  /**
   * Are we waiting to restart the session?
   * @return True if the session is restarted when the next activity is set.
   */
  public boolean isPendingReconnect() {
    return pendingReconnect;
  }

  /**
   * Does the app have network connectivity.
   *
   * @return True if there is any access to the network, false otherwise.
   */
  public boolean hasNetworkConnection() {
    ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connectivity.getActiveNetworkInfo();
    if (info != null) {
      return info.isConnected();
    }

    return false;
  }

  /**
   * Gets a value indicating if the user currently uses the offline mode.
   */
  public boolean isOfflineMode() {
    ServerConfig config = getAppConfig();
    return (config != null && config.getGeneralSettings().isInOfflineMode());
  }

  /**
   * @return True if this app's package is not the Dossier app package.
   */
  public boolean isNonDossierApp() {
    // Compared case-insensitively against the Dossier app's package name.
    return !getApplicationContext().getPackageName().equalsIgnoreCase("com.ralrerix.android.dossier");
  }

  public boolean isGuestAllowed() {
    return getAppConfig().getGeneralSettings().isSingleLogoutEnabled();
  }

  /**
   * Is the device running at tablet resolutions or smaller?
   * @return True if the device is a tablet.
   */
  public boolean isTablet() {
    return this.getResources().getBoolean(PreferenceIds.isTablet);
  }

  public boolean isLoggedIn() {
    return getAppConfig().getGeneralSettings().isSystemBrowserEnabled();
  }

  /**
   * @return True if running in demo mode.
   */
  public boolean isDemoMode() {
    return demoMode;
  }

  /**
   * The activity listener is cleared first so nothing session-related reacts while the rest is
   * torn down.
   */
  public void tearDownSession() {
    // prevent any session related logic from happening while the logout is being executed.
    setActivityListener(null);

    // Receivers are set to null after unregistering, so the register methods can add them again
    // for the next session.
    if (connectivityReceiver != null) {
      unregisterReceiver(connectivityReceiver);
      connectivityReceiver = null;
    }
    if (shutdownReceiver != null) {
      unregisterReceiver(shutdownReceiver);
      shutdownReceiver = null;
    }

    clearSessionIfNeeded();
    stopReconciler();
    secureBaseUrl = null;
    baseUrl = null;
    subscriptionListJson = null;
    RequestHelper.resetCounter();

    //reset switches and flags
    if (pushService != null) {
      pushService.reset();
    }

    if (binaryTransport != null) {
      binaryTransport.destroyController();
    }
    // Also clears baseUrl and secureBaseUrl again, along with serverInfo and clientSettings.
    setServerAndProject(null, null);

    ConfigDBAdapter adapter = getSession();
    if (adapter != null) {
      adapter.clearCachedConfig();
    }

    // Stops any pending timeout or warning from the last background period.
    cancelPendingTasks();

    ImageShareHelper.clearPendingShare();
  }

  /**
   * Registers at most once. The guard keeps a second call from registering a duplicate receiver.
   */
  public void registerShutdownReceiver() {
    if (shutdownReceiver != null) {
      return;
    }
    IntentFilter shutDownFilter = new IntentFilter();
    shutDownFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
    shutdownReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.i("MSTR Android", "device is powering off");
        Activity activity = MstrApplication.getInstance() != null ?
          MstrApplication.getInstance().getCurrentActivity() : null;
        if (activity != null) {
          // Finishes the whole task of the current activity, not just the top screen.
          activity.finishAffinity();
        }
      }
    };
    registerReceiver(shutdownReceiver, shutDownFilter);
  }

  public void setSuspended(boolean suspended) {
    this.isSuspended = suspended;
  }

  /**
   * Registers at most once, for the same reason as the shutdown receiver.
   */
  public void registerConnectivityReceiver() {
    if (connectivityReceiver != null) {
      return;
    }
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    connectivityReceiver = new NetworkChangeReceiver();
    registerReceiver(connectivityReceiver, filter);
  }

  /**
   * Updates the config in the database if it differs from the current one, then applies it.
   *
   * @return true if the config was updated in db
   */
  public boolean applyConfigChange() {
    // Stays null if the stored string does not parse. The config is then still written to the
    // database, but nothing is applied.
    JSONObject defaultConfig = null;
    try {
      defaultConfig = JsonUtils.parseJson(getSession().getConfigString());
    } catch (JSONException ex) {
    }

    ServerConfig appConfig = getAppConfig();
    // Requires an initialised session. Both getAppConfig() and getSession() are dereferenced
    // without checks.
    boolean newerVersion = appConfig.isDifferentFrom(defaultConfig);
    // store the config in db
    if (newerVersion && getSession().updateConfigInDb()) {
      if (defaultConfig != null) {
        if (isServerConfigured()) {
          handleConfigChange(defaultConfig);
        } else {
          applyConfigUpdate(defaultConfig);
        }
      }
      return true;
    }

    return false;
  }

  /**
   * Gets available free storage space for current path
   * @return free space in Bytes
   */
  public long getFreeStorageSpace() {
    return new File(getExternalFilesDir(null).toString()).getFreeSpace();
  }

  /**
   * Checks whether the login page needs to be shown.
   * @return boolean 
   */
  public boolean shouldShowLogin() {
    return !getAppConfig().getGeneralSettings().isDtmEnabled() && !diskObjectManager.isLoaded();
  }

  /**
   * @return The root path to the cache
   */
  public String getStorageRoot() {
    // Resolved once and cached. It falls back to the internal files dir when external storage is
    // absent, so every derived path such as getCachePath or getLibraryPath stays on whichever root
    // was chosen first.
    if (storageRoot == null) {
      if (getApplicationContext() != null) {
        File file = getApplicationContext().getExternalFilesDir(null);
        if (file != null) {
          storageRoot = file.getAbsolutePath();
        } else {
          storageRoot = getFilesRoot();
        }
      } else {
        storageRoot = "";
      }
    }
    return storageRoot;
  }

  public boolean isKioskMode() {
    if (MstrApplication.getInstance() == null) {
      return false;
    }
    // Kiosk mode means a tablet running the Dossier package outside home screen mode.
    return MstrApplication.getInstance().isTablet() && !MstrApplication.getInstance().isNonDossierApp() && !getAppConfig().isHomeScreenMode();
  }

  public HttpBinaryRequestTransport getBinaryTransport() {
    return binaryTransport;
  }

  public void updatePushService() {
    // Push checks are on unless "mns" is explicitly false. Turning them off resets the service and
    // drops it, so turning them on again builds a new one.
    if (getAppConfig().getGeneralSettings().getBooleanOrDefault("mns", true)) {
      if (pushService == null) {
        pushService = new NetworkManager(this);
        pushService.checkStartupLatency();
      }
    } else if (pushService != null) {
      pushService.reset();
      pushService = null;
    }
  }

  public com.ralrerix.android.config.ServerConfig getAppConfig() {
    com.ralrerix.android.storage.ConfigDBAdapter configDBAdapter = getSession();
    if (configDBAdapter == null) {
      Log.d("MSTR Android", "MstrApplication:getConfigObject - no configuration is available, returned NULL");
    }
    return configDBAdapter != null ? configDBAdapter.getConfig() : null;
  }

  /**
   * The old reconciler is always stopped. A new one starts only when no server config is in use,
   * so in that case the stopped instance stays referenced.
   */
  public void restartReconciler() {
    if (reconciler != null) {
      reconciler.stop();
    }

    // only start the reconciler if server is not configured
    if (!isServerConfigured()) {
      reconciler = new ReconcilerScheduler(this);
      reconciler.start();
    }
  }

  public Context getAppContext() {
    return appContext;
  }

  public void toggleOfflineMode() {
    setOfflineMode(!isOfflineMode());
  }

  public Project getClientSettings() {
    return clientSettings;
  }

  public ServerConnection getServerInfo() {
    // When a server config is in use, its current server wins over anything set with
    // setServerAndProject.
    return (isServerConfigured()) ? getAppConfig().getCurrentServer() : serverInfo;
  }

  public static interface SessionListener {
    void onSessionRefresh();
    void onSessionReset();
  }

  private ActivityListener networkListener;

  @MSTRLogInclude(tag = MSTRLogFeature.NetworkMonitor)
  public void notifyNetworkConnectivityListeners() {
    // The log line is written only when the state changes, but listeners are told on every call,
    // even if nothing changed.
    boolean connected = getInstance().isNetworkReachable();
    if (networkConnected == null || networkConnected.booleanValue() != connected) {
      networkConnected = connected;
      MstrLog.fine(networkConnected ? "Network connection is connected" : "Network connection is disconnected");
    }

    synchronized (networkListeners) {
      if (networkListeners != null && networkListeners.size() > 0) {
        for (int i = 0; i < networkListeners.size(); i++) {
          networkListeners.get(i).onNetworkConnectivityChanged(isNetworkReachable());
        }
      }
    }
  }

  /**
   * Gets a reference to the manager of connections.
   * @return The manager.
   */
  public com.ralrerix.android.storage.DatabaseManager getConnectionManager() {
    return connectionManager;
  }

  /**
   * Only an activity of the manifest's launcher class forwards its intent to the delegate.
   */
  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {
    if (appDelegate == null) {
      return;
    }
    if (launchActivityClass != null && launchActivityClass.isInstance(activity)) {
      appDelegate.onNewIntent(activity.getIntent());
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {}

  /**
   * The delegate gets onResume only after a prior pause (isFirstResume), a stack bottom destroy,
   * or while suspended. Resumes inside the app stay silent.
   */
  @Override
  public void onActivityResumed(Activity activity) {
    if (appDelegate == null) {
      return;
    }

    currentActivityRef = new WeakReference<Activity>(activity);
    if (isDestroyPending || isFirstResume || isSuspended) {
      appDelegate.onResume();
    }
    isFirstResume = false;
    isDestroyPending = false;
  }

  @Override
  public void onActivityPaused(Activity activity) {}

  /**
   * Android resumes the next activity before stopping the previous one. So a stop for anything but
   * the last resumed activity is a switch within the app. Only stopping that last activity means
   * the app went to the background.
   */
  @Override
  public void onActivityStopped(Activity activity) {
    if (appDelegate == null) {
      return;
    }

    Activity current = currentActivityRef != null ? currentActivityRef.get() : null;
    if (isDestroyPending || isFirstResume || activity != current) {
      return;
    }
    // Re-armed so the next resume is reported to the delegate as onResume.
    isFirstResume = true;
    appDelegate.onPause();
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

  @Override
  public void onActivityDestroyed(Activity activity) {
    if (appDelegate == null) {
      return;
    }

    // Only the configured stack bottom activity counts as the app being destroyed. While
    // suspended, its destruction is not reported.
    if (stackBottomClass != null && stackBottomClass.isInstance(activity)) {
      if (isSuspended) {
        return;
      }
      // the stack bottom activity is destroyed
      isDestroyPending = true;
      appDelegate.onDestroy();
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    XCrash.init(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before anything else so code called from the steps below can use getInstance().
    instance = this;
    appContext = getApplicationContext();

    //Initialize the Android delegation mechanism.
    initAppDelegate();

    configuration = new Configuration();
    configuration.setToDefaults();
    // Must come before initDiskObjectsAsync, whose background task reads getProcessMode().
    this.initProcessMode();

    initDiskObjectsAsync();

    //register receiver of SCREEN ON
    screenOnReceiver = new BroadcastReceiver() {
      // Looked up once, when the receiver is created.
      KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

      @Override
      public void onReceive(final Context context, final Intent intent) {
        // On screen-on while the device is still locked, the loaded keys are reset if the DRLD
        // setting is enabled. That forces the user to unlock the keys again.
        if (keyguardManager != null && keyguardManager.isKeyguardLocked() && diskObjectManager != null && diskObjectManager.isLoaded()) {
          ServerConfig serverConfig = getAppConfig();
          Settings2 settings = serverConfig != null ? serverConfig.getGeneralSettings() : null;
          if (settings != null && settings.isDrldEnabled()) {
            diskObjectManager.reset();
          }
        }
      }
    };
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    registerReceiver(screenOnReceiver, filter);

    if (RenderManager.enabled) {
      RenderManager.getInstance().cancelAll();
    } else {
      //stop any threads that were started to decode images.
      ImageLoader2.shutdownThreadPool();
      ImageLoader.shutdownThreadPool();
    }

    // Created on the main thread in onCreate, so all session timers posted to it run on the main
    // looper.
    mainHandler = new Handler();

    //get ready to report and track crashes
    CrashHandler.getInstance();

    //start monitoring the network status
    registerConnectivityReceiver();

    registerShutdownReceiver();

    ScreenUtils.init();

    setActivityListener(LinkDrillManager.INSTANCE);
  }

  @Override
  public void onTrimMemory(int level) {
    // Only levels above TRIM_MEMORY_MODERATE (60), that is TRIM_MEMORY_COMPLETE (80), flush the
    // log, since the process is next in line to be killed.
    if (level > ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
      MstrLog.warn("Application on trim memory: #" + level);
      LogManager.flushNow();
    }
    super.onTrimMemory(level);
  }

  @Override
  public void onLowMemory() {
    MstrLog.warn("Application on low memory!");
    // flush the log since the app may get killed in low memory situation
    LogManager.flushNow();
    super.onLowMemory();
  }

  /**
   * Synchronized so concurrent first calls create just one tracker.
   */
  public synchronized com.google.android.gms.analytics.Tracker getAnalyticsTracker() {
    if (analyticsTracker == null) {
      analyticsTracker = com.google.android.gms.analytics.GoogleAnalytics
        .getInstance((Context) this)
        .newTracker(XmlIds.global_tracker);
    }
    return analyticsTracker;
  }

  /**
   * Reads a class name from the application's manifest meta-data. A missing bundle, a missing key
   * or an unknown class all end in the catch and return null.
   */
  private Class readMetaClass(String className) {
    try {
      Log.d("ApplicationMetaKey", className);
      PackageManager pm = getPackageManager();
      ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = ai.metaData;
      String classFullPath = bundle.getString(className);
      Log.d("classFullPath: ", classFullPath);
      return Class.forName(classFullPath);
    } catch (Exception e) {
      Log.d("CLASS_ERROR", e.toString());
    }
    return null;
  }

  public ServerConnection getServerInfoForCache() {
    return isServerConfigured() ? getAppConfig().getHomeScreenServer() : null;
  }

  public String getApiPath() {
    return getStorageRoot() + "/DossierAPI";
  }

  /**
   * Return the path to our Dossier Cache
   *
   * @return The absolute path to cache
   */
  public String getCachePath() {
    return getStorageRoot() + "/DossierCache";
  }

  /**
   * @return The path to the JavaScript methods.
   */
  public String getJavaScriptPath() {
    return getStorageRoot() + "/JavaScript";
  }

  /**
   * Get path to static cache of dossier
   * @return String path to static folder
   */
  public String getStaticCachePath() {
    return getStorageRoot() + "/DossierStaticCache";
  }

  public Activity getCurrentActivity() {
    return currentActivityWeak == null ? null : currentActivityWeak.get();
  }

  public String getHtmlPath() {
    return getStorageRoot() + "/html";
  }

  public HttpClientManager getHttpClientManager() {
    return httpClientManager;
  }

  /**
   * @return The path to the images
   */
  public String getImagesPath() {
    return getStorageRoot() + "/images";
  }

  /**
   * @return The root path to the files dir
   */
  public String getFilesRoot() {
    // Cached after the first call. Falls back to an empty path when no application context is
    // available yet.
    if (filesRoot == null) {
      if (getApplicationContext() != null) {
        filesRoot = getApplicationContext().getFilesDir().getAbsolutePath();
      } else {
        filesRoot = "";
      }
    }

    return filesRoot;
  }

  public String getCachePathFor(String dirName) {
    return getCachePath() + "/" + dirName;
  }

  /**
   * Indicates whether the caches should be cleared before the next attempt to sign in with
   * server.
   *
   * @param clearCaches True if we should delete the caches.
   */
  public void setCacheClearPending(boolean clearCaches) {
    cacheClearPending = clearCaches;
  }

  /**
   * Read and cleared by initBinaryTransport.
   */
  boolean cacheClearPending = false;

  /**
   * The cached API files and the whole cache folder are deleted first, then the visible dossier
   * page is reset on the UI thread.
   */
  public void clearAllCaches() {
    // remove the cached API files
    FileUtils.deleteDirectory(getApiPath());
    // remove the whole cache folder
    FileUtils.deleteDirectory(getCachePath());

    showSessionExpiry();
  }

  public void showSessionExpiry() {
    // Works only when the current activity is an AppCompatActivity that hosts the fragment
    // returned by checkPrivilege. Otherwise nothing happens.
    UiThread.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Activity currentActivity = getCurrentActivity();
        if ((currentActivity instanceof AppCompatActivity)) {
          AppCompatActivity activity = (AppCompatActivity) currentActivity;
          DossierWebFragment webFragment = DossierWebFragment.findDossierFragment(activity.getSupportFragmentManager());
          if (webFragment != null) {
            if (getAppConfig().isHomeScreenMode() && webFragment.isFanless()) {
              ResourceTypes.getOrCreateCache(getServerInfo(), "").clearCache();
            } else {
              webFragment.reloadPage();
              webFragment.clearCacheAndSession();
            }
          }
        }
      }
    });
  }

  public String getSessionCachePath(ServerConnection server) {
    String path;
    // A null server or an empty server key yields an empty path, not a path under the library
    // folder.
    if (server == null || TextUtils.isEmpty(server.getServerKey())) {
      path = "";
    } else {
      path = getLibraryPath() + File.separator + org.apache.commons.codec.binary.Hex.encodeHexString(server.getServerKey().getBytes());
    }

    return path;
  }

  public boolean isSessionCached(ServerConnection server) {
    File file = new File(getSessionCachePath(server));
    return file.exists();
  }

  public void deleteSessionCache(ServerConnection server) {
    if (server == null) {
      return;
    }

    File file = new File(getSessionCachePath(server));
    if (file.exists()) {
      file.delete();
    }
  }

  public void setStartupActivityRef(WeakReference<MstrStartupActivity> ref) {
    startupActivityRef = ref;
  }

  protected WebComponentFactory createWebViewManager() {
    return new WebComponentFactory();
  }

  /**
   * @param stripped Dossier that should be deleted.
   */
  public void deleteCachedFile(String stripped) {
    String dossierApi = getCachePathFor(stripped);
    FileUtils.deleteDirectory(dossierApi);
  }

  /**
   * Add a listener that watches network connection changes.
   * @param listener The interface.
   */
  public void addNetworkListener(NetworkChangeReceiver.NetworkConnectivityListener listener) {
    synchronized (networkListeners) {
      if (!networkListeners.contains(listener)) {
        networkListeners.add(listener);
      }
    }
  }

  /**
   * Remove a listener that was watching network connection changes.
   * @param listener The interface.
   */
  public void removeNetworkListener(NetworkChangeReceiver.NetworkConnectivityListener listener) {
    synchronized (networkListeners) {
      networkListeners.remove(listener);
    }
  }

  /**
   * Sets a value indicating if application should remain in the offline mode.
   * @param offline True if the app should be in offline mode.
   */
  public void setOfflineMode(boolean offline) {
    if (isOfflineMode() != offline) {
      ServerConfig config = getAppConfig();
      config.getGeneralSettings().setInOfflineMode(offline);
      getSession().updateConfigInDb();

      notifyNetworkConnectivityListeners();
    }
  }

  public void stopReconciler() {
    if (reconciler != null) {
      reconciler.stop();
    }
  }

  public void runReconcileWith(ReconcilerService.ReconcileObserver observer) {
    // Dropping the cached list makes the next getSubscriptionList call fetch it again.
    subscriptionListJson = null;
    ReconcilerService.addObserver(observer);
    ReconcilerService.startReconcile(this, 2);
    ReconcilerService.removeObserver(observer);
  }

  /**
   * Reverses scheduleSessionTimers. It cancels the background alarm, resumes push checks, restarts
   * polling and clears the pending timeout and warning.
   */
  protected void startSession() {
    //reset reconciler to start polling
    ReconcilerService.cancelAlarm(this);
    if (pushService != null) {
      pushService.resumeChecks();
    }
    restartReconciler();

    cancelPendingTasks();
    com.ralrerix.android.utils.SessionUtils.startRegistration();
    if (lifecycleListener != null) {
      lifecycleListener.onSessionReset();
    }
  }

  private SessionListener lifecycleListener;

  public void clearCaches() {
    if (binaryTransport != null) {
      binaryTransport.clearCaches();
      restartReconciler();
    }
  }

  /**
   * Sets whether the app runs in demo mode.
   * @param demoMode True for demo mode.
   */
  public void setDemoMode(boolean demoMode) {
    this.demoMode = demoMode;
  }

  /**
   * Allow user to switch servers without closing the app.
   *
   * @param currentServer The new server we're switching to.
   */
  public void resetForServer(String currentServer) {
    // Session data and user info are restored and the session registry reset before the task
    // servlet name changes, then polling restarts against the new server.
    SessionManager.getInstance().restoreSessions();
    SessionUtils.restoreUserInfo();

    LoginManager.getInstance().getSessionRegistry().resetSessions();

    ConfigDBAdapter adapter = getSession();
    adapter.setTaskServletName(currentServer);
    restartReconciler();
  }

  /**
   * Create an Intent which routes to the main activity.
   * @param context The activity context to use to create this intent.
   * @return Always a non-null value.
   */
  public Intent createMainIntent(Context context) {
    Intent mainIntent = new Intent(context, NativeMainActivity.class);
    // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing NativeMainActivity and
    // hands it the intent through onNewIntent instead of creating a new instance.
    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return mainIntent;
  }

  public void handleActivityDestroyed(MstrActivity activity) {
    MstrActivity last = currentActivityWeak != null ? currentActivityWeak.get() : null;
    // Only the destruction of the current activity counts as going to the background. Losing an
    // activity behind it is ignored.
    if (activity == last) {
      // the current activity is gone, restart the session when the next one is set
      pendingReconnect = true;
      ClipboardMonitor.INSTANCE.unregister(last);
      scheduleSessionTimers(activity);
    }
  }

  /**
   * Sets the connectivity settings, server to which we connect.
   *
   * @param newInfo The connection.
   * @param newSettings The project settings.
   */
  public void setServerAndProject(ServerConnection newInfo, Project newSettings) {
    // A null connection clears both URLs, which tearDownSession relies on.
    if (newInfo != null) {
      baseUrl = newInfo.getProjectBaseUrl(false);
      secureBaseUrl = newInfo.getProjectBaseUrl(true);
    } else {
      baseUrl = null;
      secureBaseUrl = null;
    }

    clientSettings = newSettings;
    serverInfo = newInfo;
  }

  private void handleConfigChange(JSONObject serverConfig) {
    ServerConfig appConfig = getAppConfig();
    JSONObject oldConfig = appConfig.getJson();

    try {
      int newNtIndex = serverConfig.getJSONObject("gnl").getInt("nt");
      int oldNtIndex = oldConfig.getJSONObject("gnl").getInt("nt");

      if (oldNtIndex != newNtIndex) {
        // update general connection timeout
        getHttpClientManager().setTimeout(newNtIndex);
      }

      CollaborationManager.getInstance().updateIndex(newNtIndex);

    } catch (JSONException e) {
      // just keep it for default setting
    }

    // always update the log level
    MstrLog.setLogPriority(getAppConfig().getIntegerSetting().getValue());

    // handle binary transport object config change
    binaryTransport.onConfigChanged(serverConfig, oldConfig);

    // Push service changes are made on the UI thread.
    UiThread.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // push service also need to care the current config
        updatePushService();
      }
    });
  }

  /**
   * Called when the app goes to background: pauses background work and schedules the
   * session timeout and its warning.
   *
   * @param activity The activity that was destroyed.
   */
  protected void scheduleSessionTimers(MstrActivity activity) {
    ReconcilerService.scheduleAlarm(this);
    if (pushService != null) {
      pushService.pauseChecks();
    }
    stopReconciler();
    LogManager.flushNow();
    // Requires a loaded config, because getAppConfig() is not null-checked here.
    SettingsNode settings = getAppConfig().getGeneralSettings();
    ValueHolder<Integer> timeoutSetting = settings.integerSetting("dbwt");
    ValueHolder<Boolean> dtmSetting = settings.booleanSetting("dtm");
    long timeout;
    if (timeoutSetting.isSet()) {
      // The setting is in seconds. Example: 300 gives 300000 ms to the reset, and the warning is
      // posted at 295000 ms.
      timeout = timeoutSetting.getValue().intValue() * 1000;
    } else {
      timeout = -1L;
    }
    // Timers are armed only when a timeout is set and "dtm" is explicitly false. A missing dtm
    // value arms nothing.
    if (timeout >= 0L && dtmSetting.isSet() && !dtmSetting.getValue().booleanValue()) {
      if (sessionTimeoutTask == null) {
        sessionTimeoutTask = new Runnable() {
          @Override
          public void run() {
            getDiskObjectManager().reset();
          }
        };
      }
      // Removing first keeps at most one pending reset on the handler.
      mainHandler.removeCallbacks(sessionTimeoutTask);
      mainHandler.postDelayed(sessionTimeoutTask, timeout);
      // warn the user 5 seconds before the session expires
      if (activity.hasStartedActivity() && timeout > 5000L) {
        sessionActivity = activity;
        if (sessionWarningTask == null) {
          sessionWarningTask = new Runnable() {
            @Override
            public void run() {
              if (sessionActivity != null) {
                Intent intent = new Intent(sessionActivity, Snacktivity.class);
                intent.putExtra("action", "extend");
                intent.putExtra("message",
                  String.format(getString(StringIds.YOUR_X_APP_SESSION_WILL_EXPIRE_SOON),
                    getString(StringIds.app_name)));
                intent.putExtra("button", getString(StringIds.EXTEND));
                intent.putExtra("exit_animation", AnimIds.fade_out);
                ActivityOptions options = ActivityOptions.makeCustomAnimation(sessionActivity,
                  AnimIds.fade_in, AnimIds.hold);
                sessionActivity.startActivity(intent, options.toBundle());
              }
            }
          };
        }
        if (sessionExtendReceiver == null) {
          // Captured when the receiver is first built. Later calls reuse that receiver, and with
          // it this first delay.
          final long delay = timeout;
          sessionExtendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              // Each extend request restarts both the reset and the warning from a full delay.
              if (delay != 0L) {
                mainHandler.removeCallbacks(sessionTimeoutTask);
                mainHandler.postDelayed(sessionTimeoutTask, delay);
                mainHandler.removeCallbacks(sessionWarningTask);
                mainHandler.postDelayed(sessionWarningTask, delay - 5000L);
              }
            }
          };
        }
        LocalBroadcastManager.getInstance(sessionActivity).registerReceiver(sessionExtendReceiver,
          new IntentFilter("extend"));
        mainHandler.removeCallbacks(sessionWarningTask);
        mainHandler.postDelayed(sessionWarningTask, timeout - 5000L);
      }
    }
    if (lifecycleListener != null) {
      lifecycleListener.onSessionRefresh();
    }
  }

  public void initClientManager(boolean keepAlive) {
    httpClientManager = createHttpClientManager(keepAlive);
    Log.i("MSTR Android", "Created HTTP client manager");
  }

  /**
   * Sets the current activity.
   *
   * @param activity The activity that the user is interacting with.
   */
  public void setCurrentActivity(MstrActivity activity) {
    // reduce the potential for memory leaks
    currentActivityWeak = new WeakReference<MstrActivity>(activity);
    // A reconnect is owed after the previous current activity was destroyed, so the session
    // restarts here before the flag is cleared.
    if (pendingReconnect) {
      startSession();
    }
    pendingReconnect = false;

    ClipboardMonitor.INSTANCE.register(activity);
    if (networkListener != null) {
      networkListener.onActivityAttached(activity);
    }
  }

  /**
   * Apply MSTR JSON config object to MstrApplication attributes
   * @param serverConfig the config obj in json to be applied
   */
  public void applyConfigUpdate(JSONObject serverConfig) {
    subscriptionListJson = null;

    // abort anything happening in the reconciler at present time
    ReconcilerService.cancelReconcile();

    // re-start the reconciler with new config to make sure it picks up the new values.
    if (getAppConfig().needsRefresh(serverConfig)) {
      clearCaches();
    } else {
      restartReconciler();
    }

    ServerConfig appConfig = getAppConfig();
    JSONObject oldConfig = appConfig.getJson();
    try {
      int newNtIndex = serverConfig.getJSONObject("gnl").getInt("nt");
      int oldNtIndex = oldConfig.getJSONObject("gnl").getInt("nt");
      if (oldNtIndex != newNtIndex) {
        // update general connection timeout
        getHttpClientManager().setTimeout(newNtIndex);
      }
    } catch (JSONException e) {
      // just keep it for default setting
    }

    // always update the log level
    MstrLog.setLogPriority(getAppConfig().getIntegerSetting().getValue());

    binaryTransport.onConfigChanged(serverConfig, oldConfig);

    // Only a change in folder caching sends the "FolderCachingChanged" local broadcast.
    if (getAppConfig().isFcChanged(serverConfig)) {
      // notify listeners of the folder caching change
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("FolderCachingChanged"));
    }

    //update push service status
    UiThread.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        updatePushService();
      }
    });
  }

  private boolean demoMode = false;

  public boolean isDataReady() {
    return diskObjectsReady;
  }

  public HttpClientManager createHttpClientManager(boolean keepAlive) {
    return new HttpClientManager(this, keepAlive);
  }

  /**
   * Static and synchronized, so events are sent one at a time. Events are dropped without
   * analytics or without a category or action.
   */
  public static synchronized void trackEvent(String category, String action, String label, int value) {
    MstrApplication app = MstrApplication.getInstance();
    if (app == null || !Commander.analyticsEnabled) {
      return;
    }

    if (category == null || action == null) {
      return;
    }

    long startTime = System.currentTimeMillis();
    com.google.android.gms.analytics.Tracker tracker = app.getAnalyticsTracker();
    if (tracker != null) {
      if (label == null) {
        // use action as label if there isn't one
        label = action;
      }
      com.google.android.gms.analytics.HitBuilders.EventBuilder t = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
      t.setCategory(category);
      t.setAction(action);
      t.setLabel(label);
      t.setValue(value);
      tracker.send(t.build());
    }
    // The elapsed time covers building and handing over the event, and is logged only when debug
    // logging is on.
    long duration = System.currentTimeMillis() - startTime;
    if (ScreenUtils.isDebugLogEnabled(app.getAppContext())) {
      Log.d("GoogleAnalytics", "send a track data duration: " + String.valueOf(duration) + "ms");
    }
  }

  public void setActivityListener(ActivityListener listener) {
    networkListener = listener;
  }

  public void setSessionListener(SessionListener listener) {
    lifecycleListener = listener;
  }

  /** Observers added with addAppObserver; they get the same lifecycle calls as the delegate. */
  private final List<LifecycleListener> appObservers = new java.util.concurrent.CopyOnWriteArrayList<LifecycleListener>();
  private LifecycleListener appObserverHub;

  /**
   * Adds an observer of the app lifecycle (NativeMainActivity registers AppStateObserver). The
   * first one puts a forwarder in the delegate's place that calls the declared delegate, if any,
   * and then the observers; without a declared delegate it registers the lifecycle callbacks.
   */
  public void addAppObserver(LifecycleListener observer) {
    if (!appObservers.contains(observer)) {
      appObservers.add(observer);
    }
    if (appObserverHub != null) {
      return;
    }
    final LifecycleListener delegate = appDelegate;
    appObserverHub = new LifecycleListener() {
      @Override
      public void onResume() {
        if (delegate != null) delegate.onResume();
        for (LifecycleListener l : appObservers) l.onResume();
      }

      @Override
      public void onNewIntent(Intent intent) {
        if (delegate != null) delegate.onNewIntent(intent);
        for (LifecycleListener l : appObservers) l.onNewIntent(intent);
      }

      @Override
      public void onPause() {
        if (delegate != null) delegate.onPause();
        for (LifecycleListener l : appObservers) l.onPause();
      }

      @Override
      public void onDestroy() {
        if (delegate != null) delegate.onDestroy();
        for (LifecycleListener l : appObservers) l.onDestroy();
      }
    };
    appDelegate = appObserverHub;
    if (delegate == null) {
      // the same set-up initAppDelegate does for a declared delegate
      isFirstResume = true;
      isDestroyPending = true;
      registerActivityLifecycleCallbacks(this);
      launchActivityClass = getLauncherActivityClass();
      stackBottomClass = readMetaClass(STACK_BOTTOM_ACTIVITY_CLASS);
    }
  }

  public void removeAppObserver(LifecycleListener observer) {
    appObservers.remove(observer);
  }

}
