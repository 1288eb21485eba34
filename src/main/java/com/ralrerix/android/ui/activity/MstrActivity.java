/*
 * Base behaviour for the app's screens: it sends the user to the startup activity when the app is
 * not initialized, tracks whether another activity was started, and shows an offline indicator in
 * a custom action bar based on network reachability. Click-sized touches and back presses go first
 * to an optional interceptor, and permission results go to one listener or to a list of callbacks.
 * For configuration auto-update, an alarm or onResume broadcasts ACTION_CONFIG_AUTO_UPDATE. The
 * receiver, registered between onResume and onPause, runs ConfigUpdateTask, and a newer fetched
 * configuration brings up a dialog that installs it. Several lifecycle callbacks are forwarded to
 * the process mode when its policy is AirWatch.
 */
package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.share.DossierUrl;
import com.ralrerix.android.config.ApplicationConfig;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.error.DossierErrorHandler;
import com.ralrerix.android.infrastructure.RenderManager;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.ActionBarSpinner;
import com.ralrerix.android.utils.ConfigFetcher;
import com.ralrerix.android.utils.ManagementType;
import com.ralrerix.android.utils.NetworkChangeReceiver;
import com.ralrerix.android.utils.PermissionHelper;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * MstrActivity contains common functionality for all activities
 */
public class MstrActivity extends RotationRestartActivity implements NetworkChangeReceiver.NetworkConnectivityListener,
                                                                    androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {
    
    private static final boolean DEBUG = false;
    protected static final String TAG = "MSTR Android";
    
    /**
     * onRequestPermissionsResult sends results for PERMISSION_REQUEST_LOCATION to every callback
     * added through addPermissionsForMultiWidgets. Results for any other code go to the single
     * permissionGrantListener.
     */
    public static final int PERMISSION_REQUEST_CAMERA = 100;
    public static final int PERMISSION_REQUEST_LOCATION = 101;
    public static final int PERMISSION_READ_EXTERNAL_STORAGE = 102;
    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 103;
    public static final int SHARE_FILE_FINISH = 10023;
    
    /**
     * onResume uses this code when it launches the startup activity for login, and
     * onActivityResult clears isPromptingDPC when that result comes back.
     */
    private static final int REQUEST_CODE_DPC_ENTER = 1000;
    
    /**
     * Set in onCreate and used by nearly every method, so subclasses must call super.onCreate
     * before touching it.
     */
    protected MstrApplication myApp;
    /**
     * These views are assigned only in setActionBarCustomView and stay null until then, which is
     * why every setter below checks for null.
     */
    protected View actionBarCustomView;
    protected TextView offlineIndicator;
    protected ActionBarSpinner actionBarSpinner;
    
    private TextView actionBarTitle;
    /**
     * Set to true by each start path through setHasStartedActivity, and cleared by
     * redirectToStarupActivity or once the activity is both resumed and focused.
     */
    private boolean hasStartedActivity;
    private boolean hasFocus;
    private boolean isResumed;
    /**
     * True while the started intent carries the "mainAlreadyInitialized" extra. While it is set,
     * onStop does not report the activity to myApp.handleActivityDestroyed.
     */
    private boolean isPromptingDPC;
    public DossierErrorHandler dErrorHandler;
    /**
     * Created in onCreate only when the app is initialized and its config has a positive status
     * code. When it stays null, onResume and onPause skip registering it.
     */
    private BroadcastReceiver configChangedReceiver;
    
    /**
     * Holds the single open update dialog. onResume checks it so that no new update broadcast is
     * sent while the dialog is showing.
     */
    private android.app.AlertDialog applyNewConfigDialog;
    
    /**
     * Lets a handler intercept click touch events and back presses.
     */
    public interface TouchInterceptor {
        /**
         * Called only for an ACTION_UP that qualifies as a click; returning true consumes the
         * event.
         */
        boolean handleTouch(MotionEvent ev);
        
        /**
         * Returning true stops the default back handling.
         */
        boolean handleBackPressed();
    }
    
    private TouchInterceptor touchHandler;
    // touch-down position used to detect clicks
    private float startX, startY;
    
    // listener of getting permission grant result
    private PermissionHelper.PermissionCallback permissionGrantListener;
    
    /**
     * One action string serves as the receiver's filter, the target of onResume's direct broadcast
     * and the alarm's pending intent, so the three must stay the same.
     */
    public static final String ACTION_CONFIG_AUTO_UPDATE = "com.ralrerix.android.webapp.CONFIG_AUTO_UPDATE";
    
    /**
     * Created lazily, with duplicate callbacks skipped, and cleared after one location result has
     * been delivered.
     */
    private List<PermissionHelper.PermissionCallback> mapPermissions;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logLifecycle("onCreate", this);
        super.onCreate(savedInstanceState);
        
        myApp = (MstrApplication) getApplication();
        dErrorHandler = new DossierErrorHandler(this);
        // An uninitialized app leaves this activity through a cleared task, and no receiver is
        // created.
        if (!isInitialized()) {
            redirectToStarupActivity();
        } else {
            if (myApp.getAppConfig() != null && myApp.getAppConfig().getStatusCode() > 0) {
                configChangedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Each broadcast starts a fresh background fetch. Demo mode is cleared so
                        // onResume does not broadcast again until something sets it back.
                        new ConfigUpdateTask(MstrActivity.this).execute();
                        
                        myApp.setDemoMode(false);
                    }
                };
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        logLifecycle("onDestroy", this);
        myApp.removeNetworkListener(this);
        if (dErrorHandler != null) {
            dErrorHandler.clear();
        }
        if(mapPermissions != null)
        {
            mapPermissions.clear();
        }
        // Dismissing here keeps the dialog's window from outliving the activity.
        if (applyNewConfigDialog != null) {
            applyNewConfigDialog.dismiss();
            applyNewConfigDialog = null;
        }
        super.onDestroy();
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == REQUEST_CODE_DPC_ENTER) {
            isPromptingDPC = false;
        }
        
        // AirWatch-managed builds hand every activity result to the process mode as well.
        if (MstrApplication.getInstance().getProcessMode().getPolicyMode() == ManagementType.AirWatch) {
            MstrApplication.getInstance().getProcessMode().onActivityResult(this, requestCode, resultCode, data);
        }
    }
    
    
    public static void logLifecycle(String methodName, Object instance) {
    }
    
    @Override
    protected void onResume() {
        logLifecycle("onResume", this);
        super.onResume();
        isResumed = true;
        // This resets the start flag only if window focus has already arrived. Otherwise
        // onWindowFocusChanged does it later.
        conditionallyResetHasStartedActivity();
        if (configChangedReceiver != null) {
            // Registered on each resume and unregistered in onPause, so only the foreground
            // activity reacts to update broadcasts.
            registerReceiver(configChangedReceiver, new IntentFilter(ACTION_CONFIG_AUTO_UPDATE));
        }
        boolean hasConfig = myApp.getAppConfig() != null && myApp.getAppConfig().getStatusCode() > 0;
        // A pending reconnect with a loaded config turns on demo mode, and that triggers the
        // update broadcast just below.
        if (myApp.isPendingReconnect() && hasConfig) {
            myApp.setDemoMode(true);
        }
        
        // update config
        boolean dialogNotShowing = applyNewConfigDialog == null || !applyNewConfigDialog.isShowing();
        // For example, with demo mode on, no dialog visible and a config present, the broadcast is
        // sent. Setting the package limits delivery to this app.
        if (myApp.isDemoMode() && dialogNotShowing && hasConfig) {
            Intent intentConfigUpdate = new Intent(ACTION_CONFIG_AUTO_UPDATE);
            intentConfigUpdate.setPackage(getPackageName());
            sendBroadcast(intentConfigUpdate);
        }
        myApp.setCurrentActivity(this);
        
        if (myApp.shouldShowLogin()) {
            Intent i = new Intent(this, MstrStartupActivity.class);
            i.putExtra("mainAlreadyInitialized", true);
            // The "mainAlreadyInitialized" extra makes setHasStartedActivity set isPromptingDPC,
            // so the following onStop leaves app state alone.
            startActivityForResult(i, REQUEST_CODE_DPC_ENTER);
        }
        
        // Waits for layout so the action bar's offline indicator exists before its visibility is
        // set.
        ScreenUtils.runWhenLaidOut(new Runnable() {
            @Override
            public void run() {
                manageNetworkConnectivityListenersWhenOnResume();
            }
        });
        myApp.addNetworkListener(this);
        if (MstrApplication.getInstance().getProcessMode().getPolicyMode() == ManagementType.AirWatch) {
            MstrApplication.getInstance().getProcessMode().onResume(this);
        }
        // Rendering is paused in onPause and resumed here.
        RenderManager.getInstance().setPaused(false);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        MstrApplication.getInstance().getProcessMode().onStart(this);
    }
    
    @Override
    protected void onStop() {
        logLifecycle("onStop", this);
        super.onStop();
        isResumed = false;
        
        // Skipped while the login screen launched from onResume is in front, so that launch is not
        // treated as leaving the app.
        if (!isPromptingDPC) {
            myApp.handleActivityDestroyed(MstrActivity.this);
        }
        
        MstrApplication.getInstance().getProcessMode().onStop(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (configChangedReceiver != null) {
            // Matches the registerReceiver call in onResume.
            unregisterReceiver(configChangedReceiver);
        }
        manageNetworkConnectivityListenersWhenOnPause();
        RenderManager.getInstance().setPaused(true);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        logLifecycle("onWindowFocusChanged: " + hasFocus, MstrActivity.this);
        super.onWindowFocusChanged(hasFocus);
        
        // Focus is the second condition, alongside isResumed, for clearing hasStartedActivity.
        this.hasFocus = hasFocus;
        conditionallyResetHasStartedActivity();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logLifecycle("onConfigurationChanged", this);
        onConfigurationChangeInternal(newConfig);
    }
    
    protected void onConfigurationChangeInternal(Configuration newConfig) {
        // Without a config, support action bar or window, there is nothing to adjust.
        if(newConfig == null 
                || getSupportActionBar() == null 
                || getWindow() == null) {                        
            return;
        }
        
        if(findViewById(android.R.id.home) == null) {
            return;   
        }
        
        View view = findViewById(android.R.id.home);
        // reapply the vertical padding of the home icon
        if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            if(layout != null) {
                layout.topMargin = layout.bottomMargin = 
                        getResources().getDimensionPixelSize(
                                DimenRes.action_bar_icon_vertical_padding);
                view.setLayoutParams(layout);
            }
        } 
    }
    
    @Override
    public void onBackPressed() {
        // The interceptor gets the first chance; only when it declines does the default back
        // handling run.
        if (touchHandler != null && touchHandler.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button goes through onBackPressed, so the interceptor sees it too.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onNetworkConnectivityChanged(boolean on) {
        // Screens that turn off the offline indicator ignore connectivity changes.
        if (shouldShowOfflineIndicator()) {
            setActionBarOfflineIndicatorVisibility(!on);
        }
    }
    
    protected void manageNetworkConnectivityListenersWhenOnResume() {

        // Applies the current reachability right away instead of waiting for the next callback.
        onNetworkConnectivityChanged(myApp.isNetworkReachable());
    }
    
    protected void manageNetworkConnectivityListenersWhenOnPause() {
        // The listener is removed on pause and added again in onResume.
        myApp.removeNetworkListener(this);
        if (MstrApplication.getInstance().getProcessMode().getPolicyMode() == ManagementType.AirWatch) {
            MstrApplication.getInstance().getProcessMode().onPause(this);
        }
    }
    
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (MstrApplication.getInstance().getProcessMode().getPolicyMode() == ManagementType.AirWatch) {
            MstrApplication.getInstance().getProcessMode().onUserInteraction(this);
        }
    }
    
    /**
     * Starts MstrStartupActivity in a cleared task and finishes this activity.
     */
    public void redirectToStarupActivity() {
        Intent intent = new Intent(this, MstrStartupActivity.class);
        // clear this activity stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // The flag is cleared because this activity finishes at once.
        hasStartedActivity = false;
        this.finish();
    }
    
    public boolean hasStartedActivity() {
        return hasStartedActivity;
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Each of the three start overrides records the launch before delegating, so the flag
        // covers starts from children and fragments too.
        setHasStartedActivity(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
    
    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
        setHasStartedActivity(intent);
        super.startActivityFromChild(child, intent, requestCode, options);
    }
    
    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        setHasStartedActivity(intent);
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }
    
    @Override
    public void finish() {
        // With this extra the whole affinity stack below this activity is finished, not just this
        // one activity.
        if (getIntent().getBooleanExtra("com.ralrerix.android.webapp.ShouldFinishAffinity", false)) {
            finishAffinity();
        } else {
            super.finish();
        }
    }
    
    protected boolean isInitialized() {
        return MstrApplication.isAppInitialized();
    }
    
    /**
     * Empty hook for subclasses, always called through postLoginOnUIThread so it runs on the UI
     * thread.
     */
    protected void postLogin(String error, boolean success) {
    
    
    }
    
    private void postLoginOnUIThread(final String error, final boolean success) {
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                postLogin(error, success);
            }
        });
    }
    
    protected void doLogin(final ServerConnection serverConnection, final Project project) {
        // When offline, the server and project are stored without a session, and the result is
        // reported as success with no error.
        if (!myApp.isNetworkReachable()) {
            myApp.setServerAndProject(serverConnection, project);
            postLoginOnUIThread(null, true);
        } else {
            // Try full login
            SessionManager.getInstance()
                    .requestSession(project, this, new SessionManager.SessionCallback() {
                        @Override
                        public void onResult(Map result) {
                            String sessionState = (String) result.get("sessionState");
                            String error = (String) result.get("errorMessage");
                            // A result arriving after the activity started finishing is dropped,
                            // with nothing stored and no postLogin call.
                            if (isFinishing()) {
                                return;
                            }
                            
                            // Success means a non-empty sessionState. If it comes back as "", the
                            // server and project are not stored and the error text is passed on.
                            boolean success = sessionState != null && sessionState.length() > 0;
                            
                            if (success) {
                                myApp.setServerAndProject(serverConnection, project);
                            }
                            
                            postLoginOnUIThread(error, success);
                        }
                    }, true);
        }
    }
    
    protected void login(final ServerConnection serverConnection, final Project project) {
        // With a null argument the method returns without any postLogin callback.
        if (serverConnection == null || project == null) {
            return;
        }
        doLogin(serverConnection, project);
    }
    
    public void setActionBarTitle(String title) {
        if (actionBarTitle != null) {
            actionBarTitle.setText(title);
        }
    }
    
    public void setActionBarTitle(int titleResId) {
        if (actionBarTitle != null) {
            actionBarTitle.setText(titleResId);
        }
    }
    
    public String getActionBarTitle() {
        return actionBarTitle != null ? actionBarTitle.getText().toString() : null;
    }
    
    public void setActionBarTitleTextSize(float textSize) {
        if (actionBarTitle != null) {
            // The size is taken in pixels, so callers must convert sp or dp values first.
            actionBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize); // in px
        }
    }
    
    public void setActionBarTitleSingleline(boolean enable) {
        if (actionBarTitle != null) {
            actionBarTitle.setSingleLine(enable);
        }
    }
    
    /**
     * Subclasses return false to skip the custom view, which also leaves the offline indicator and
     * title views null.
     */
    protected boolean shouldShowOfflineIndicator() {
        return true;
    }
    
    protected boolean isShowTitleEnabled() {
        return actionBarTitle != null && actionBarTitle.getVisibility() == View.VISIBLE;
    }
    
    protected boolean isActionBarSupported() {
        return true;
    }
    
    protected void setupActionBarIfNecessary() {
        if (!isActionBarSupported()) {
            return;
        }
        
        // Layouts without this toolbar get no action bar setup, and the title setters do nothing.
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.mstr_toolbar);
        if (toolbar == null) {
            return;
        }
        
        setSupportActionBar(toolbar);
        if (shouldShowOfflineIndicator()) {
            setActionBarCustomView();
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    
    protected void setActionBarCustomView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The mask covers five options while the value sets only four, so the built-in title
            // is hidden and the custom view's title is used instead.
            int displayOptions = 0;
            displayOptions |= ActionBar.DISPLAY_USE_LOGO;
            displayOptions |= ActionBar.DISPLAY_SHOW_HOME;
            displayOptions |= ActionBar.DISPLAY_HOME_AS_UP;
            displayOptions |= ActionBar.DISPLAY_SHOW_CUSTOM;
            displayOptions &= ~ActionBar.DISPLAY_SHOW_TITLE;
            actionBar.setDisplayOptions(displayOptions, 0
                    | ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setLogo(DrawableIds.mstr_logo);
            
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            
            // Inflated with no parent because setCustomView supplies the layout parameters.
            actionBarCustomView = getLayoutInflater().inflate(LayoutRes.action_bar_custom_view, null);
            actionBar.setCustomView(actionBarCustomView, layout);
            actionBarTitle = (TextView) actionBarCustomView.findViewById(ViewIds.action_bar_title);
            offlineIndicator = (TextView) actionBarCustomView.findViewById(ViewIds.offline_indicator);
            actionBarSpinner = (ActionBarSpinner) actionBarCustomView.findViewById(ViewIds.action_bar_spinner);
        }
    }
    
    protected void setShowTitleEnabled(boolean enable) {
        if (actionBarTitle != null) {
            actionBarTitle.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }
    
    protected void setShowSpinnerEnabled(boolean enable) {
        if (actionBarSpinner != null) {
            actionBarSpinner.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }
    
    protected void setActionBarOfflineIndicatorVisibility(boolean visible) {
        if (offlineIndicator != null) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            offlineIndicator.setVisibility(visibility);
            if (visible) {
                // Raised above the other views in the custom view so the indicator is not hidden.
                offlineIndicator.bringToFront();
            }
        }
    }
    
    private void setHasStartedActivity(Intent intent) {
        hasStartedActivity = true;
        // Overwritten on every start, so a later start without the extra clears the prompting
        // state.
        isPromptingDPC = intent.hasExtra("mainAlreadyInitialized");
    }
    
    private void conditionallyResetHasStartedActivity() {
        // Both conditions are required. On return, onResume sets isResumed, but the flag stays set
        // until window focus also arrives.
        if (isResumed && hasFocus) {
            hasStartedActivity = false;
        }
    }
    
    
    public View getActionBarCustomView() {
        return actionBarCustomView;
    }
    
    public static boolean isClick(Context c, float diffX, float diffY) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(c);
        // Each axis must be strictly under the density-scaled touch slop. For example, with a slop
        // of 24 px, a move of 10 by 30 px is not a click.
        return diffX < viewConfiguration.getScaledTouchSlop() && diffY < viewConfiguration
                .getScaledTouchSlop();
    }
    
    public void setTouchHandler(TouchInterceptor touchHandler) {
        this.touchHandler = touchHandler;
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The down position is captured here. Diffs are computed for every event but used only on
        // ACTION_UP.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startX = ev.getX();
            startY = ev.getY();
        }
        
        float diffX = Math.abs(ev.getX() - startX);
        float diffY = Math.abs(ev.getY() - startY);
        
        if (ev.getAction() == MotionEvent.ACTION_UP && isClick(this, diffX, diffY)) {
            if (touchHandler != null) {
                if (touchHandler.handleTouch(ev)) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        
        // Location requests use the multi-callback list instead of the single listener.
        if (requestCode == PERMISSION_REQUEST_LOCATION)
        {
            handleMultiPermissions(grantResults);
            return;
        }
        
        // With no listener registered, the result is ignored.
        if (permissionGrantListener == null)
            return;
        
        checkPermission(grantResults,permissionGrantListener);
    }
    
    public void setPermissionGrantListener(PermissionHelper.PermissionCallback listener){
        permissionGrantListener = listener;
    }
    
    private static class ConfigUpdateTask extends AsyncTask<Void, Void, String> {
        /**
         * A weak reference keeps the task from holding a destroyed activity. Both phases check it
         * for null.
         */
        private WeakReference<MstrActivity> activityRef;
        
        private ConfigUpdateTask(MstrActivity activity) {
            this.activityRef = new WeakReference<MstrActivity>(activity);
        }
        
        @Override
        @MSTRLogInclude(tag = MSTRLogFeature.MobileConfiguration)
        protected String doInBackground(Void... arg) {
            MstrActivity tempActivity = activityRef.get();
            if (tempActivity == null) {
                return null;
            }
            String configUrl = tempActivity.myApp.getSession().getConfigUrl();
            DossierUrl dossierUrl = new DossierUrl(configUrl, null);
            String configJson = ConfigFetcher.fetchConfiguration(configUrl, tempActivity);
            String serverConfigStr = null;
            if (configJson != null) {
                ServerConfig serverConfig;
                // The presence of the text "homeScreen" decides whether the JSON is read as an
                // ApplicationConfig or as a plain ServerConfig.
                if (configJson.contains("homeScreen")) {
                    serverConfig = new ApplicationConfig(configJson, dossierUrl.getWebServerConfig());
                } else {
                    serverConfig = new ServerConfig(configJson);
                }
                
                // Only a strictly higher counter counts as an update. For example, fetched 5
                // against current 4 returns the text, while an equal counter returns null.
                if (serverConfig.getCounter() > tempActivity.myApp.getAppConfig().getCounter()) {
                    serverConfigStr = serverConfig.toString();
                    MstrLog.fine("Auto update mobile configuration: updated");
                }
            }
            if (serverConfigStr == null) {
                MstrLog.fine("Auto update mobile configuration: not updated");
            }
            return serverConfigStr;
        }
        
        @Override
        protected void onPostExecute(String serverConfig) {
            MstrActivity tempActivity = activityRef.get();
            if (serverConfig != null && tempActivity != null) {
                // The dialog is shown only when a newer config was found and the activity still
                // exists.
                tempActivity.showApplyNewConfigDialog(serverConfig);
            }
        }
    }
    
    private void showApplyNewConfigDialog(final String newConfig) {
        // A newer result replaces any dialog that is still open.
        if (applyNewConfigDialog != null) {
            applyNewConfigDialog.cancel();
            applyNewConfigDialog = null;
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(StringResourceIds.CONFIGURATION_UPDATED)
                .setMessage(StringResourceIds.CONFIGURATION_UPDATED_MESSAGE)
                .setPositiveButton(StringResourceIds.APPLY_NOW, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The old config is read before the install so the startup activity can
                        // receive it alongside the new one.
                        String oldConfig = myApp.getAppConfig().toString();
                        myApp.getSession().installConfig(newConfig, null);
                        
                        Intent intent = new Intent(MstrActivity.this, MstrStartupActivity.class);
                        intent.putExtra("fromConfiguration", true);
                        intent.putExtra("oldConfig", oldConfig);
                        startActivity(intent);
                        dialog.cancel();
                        applyNewConfigDialog = null;
                    }
                }).setNegativeButton(StringResourceIds.LATER, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                applyNewConfigDialog = null;
            }
        }).setCancelable(false);
        
        applyNewConfigDialog = builder.show();
    }
    
    /**
     * Milliseconds in one minute.
     */
    private static final long INTERVAL_MINUTE = 60 * 1000;
    
    @MSTRLogInclude(tag = MSTRLogFeature.MobileConfiguration)
    protected void startAutoUpdateIfNecessary(int time) {
        MstrLog.fine("Auto update time of configuration: " + time + " minutes");
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        
        if (time > 0) {
            // Minutes are converted to milliseconds, so 30 gives 1,800,000 ms. The first alarm
            // fires one interval from now, and then it repeats.
            long interval = time * INTERVAL_MINUTE;
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                    interval, getAutoupdateBroadcast());
        } else {
            // A zero or negative time cancels the alarm. The pending intent matches because it is
            // built the same way.
            alarmManager.cancel(getAutoupdateBroadcast());
        }
    }
    
    protected PendingIntent getAutoupdateBroadcast() {
        Intent intent = new Intent(ACTION_CONFIG_AUTO_UPDATE);
        intent.setPackage(getPackageName());
        // Request code 0 and the same intent let repeated calls reuse, and cancel, one pending
        // broadcast.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    private void checkPermission(int[] grantResults, PermissionHelper.PermissionCallback listener) {
        // Counts as granted only if there is exactly one result and it is granted. Two granted
        // results, or none, lead to onDenied.
        final boolean ifAllGranted = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!ifAllGranted)
        {
            listener.onDenied();
        }
        else
        {
            listener.onGranted();
        }
    }
    
    public void addPermissionsForMultiWidgets(PermissionHelper.PermissionCallback _permission)
    {
        if(mapPermissions == null)
            mapPermissions = new ArrayList();
        // Membership uses equals, so a callback added twice is kept once.
        if(!mapPermissions.contains(_permission))
            mapPermissions.add(_permission);
    }
    
    private void handleMultiPermissions(int[] grantResults)
    {
        // Nothing happens when there are no callbacks or no results, and any registered callbacks
        // stay for the next request.
        if(mapPermissions == null || mapPermissions.size() == 0 || grantResults.length == 0)
            return;
        for(PermissionHelper.PermissionCallback callback : mapPermissions)
        {
            checkPermission(grantResults,callback);
        }
        // Cleared so each callback hears about one request only.
        mapPermissions.clear();
    }
}
