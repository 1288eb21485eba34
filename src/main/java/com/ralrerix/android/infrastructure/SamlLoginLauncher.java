/*
 * Opens the server's SAML login page, or its logout page, in an external browser for a login
 * activity that it holds only weakly. Chrome Custom Tabs is used when some installed package
 * offers the service and a test bind succeeds. Otherwise the URL is tried through Chrome's URL
 * scheme and then through the default handler. The loginInProgress flag turns true once a browser
 * intent is launched. Results from AuthRequestManager come back through the callbacks, which
 * forward them to the activity if it is still alive.
 */
package com.ralrerix.android.infrastructure;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.ui.activity.DossierLoginActivity;
import com.ralrerix.android.utils.ServerRequestParams;
import com.ralrerix.android.utils.logging.MstrLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SamlLoginLauncher implements AuthRequestManager.RequestCallback {
    private ServerConnection serverInfo;
    /**
     * Weak so the launcher does not keep a closed activity alive. Every use checks for null and
     * for isFinishing.
     */
    private WeakReference<DossierLoginActivity> activityRef;
    private boolean loginInProgress = false;

    /**
     * Its callbacks do nothing; it exists only so canUseCustomTabs can test whether binding works.
     */
    private final CustomTabsServiceConnection customTabsConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public SamlLoginLauncher(DossierLoginActivity activity, ServerConnection serverInfo) {
        this.activityRef = new WeakReference<>(activity);
        this.serverInfo = serverInfo;
    }

    private DossierLoginActivity getActivity() {
        return activityRef.get();
    }

    public boolean getLoginInProgress() {
        return loginInProgress;
    }

    public void startLogin() {
        String requestUrl = buildLoginUrl(serverInfo);
        MstrLog.infoWithTag("MSTR Android", "Request URL is:" + requestUrl);
        launchUrl(requestUrl);
    }

    public void startLogout() {
        String requestUrl = buildLogoutUrl(serverInfo);
        MstrLog.infoWithTag("MSTR Android", "Request URL is:" + requestUrl);
        launchUrl(requestUrl);
    }

    private String buildLoginUrl(ServerConnection serverInfo) {
        // The loginMode value here is the same 1048576 that onSuccess records as the auth mode.
        // The urlScheme parameter is read from a resource and passed to the server along with the
        // request parameters.
        return serverInfo.getServerKey() + "/mobileSamlLogin" +
               "?loginMode=1048576" +
               "&" + ServerRequestParams.getRequestParamString() +
               "&urlScheme=" + MstrApplication.getInstance().getResources().getString(R.string.systemBrowserCallBackURLScheme) +
               "&forwardOnError=true";
    }

    private String buildLogoutUrl(ServerConnection serverInfo) {
        return serverInfo.getServerKey() + "/app/logout";
    }

    private void launchUrl(String requestUrl) {
        DossierLoginActivity activity = getActivity();
        // With no live activity nothing is launched and the in-progress flag is cleared.
        if (activity == null || activity.isFinishing()) {
            setLoginInProgress(false);
            return;
        }

        if (requestUrl != null) {
            if (canUseCustomTabs()) {
                MstrLog.infoWithTag("MSTR Android", "Use Chrome CustomTabs for authentication.");
                CustomTabsIntent.Builder customTabsIntentBuilder = new CustomTabsIntent.Builder();
                customTabsIntentBuilder.setToolbarColor(activity.getResources().getColor(R.color.color_primary_popover));

                CustomTabsIntent customTabsIntent = customTabsIntentBuilder.build();
                customTabsIntent.launchUrl(activity, Uri.parse(requestUrl));
            }
            else {
                MstrLog.infoWithTag("MSTR Android", "CustomTabs is not supported on this device. Use default browser for authentication.");
                // The URL is first wrapped in Chrome's navigate scheme. If no app resolves that
                // intent, the plain URL is set instead so the default browser handles it.
                Uri uri = Uri.parse("googlechrome://navigate?url=" + requestUrl);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);

                if (i.resolveActivity(activity.getPackageManager()) == null) {
                    i.setData(Uri.parse(requestUrl));
                }
                activity.startActivity(i);
            }
            // Set only after an intent has been launched, so callers can tell a login is waiting
            // on the browser.
            setLoginInProgress(true);
        }
        else {
            setLoginInProgress(false);
        }
        return;
    }

    public void setLoginInProgress(boolean inProgress) {
        loginInProgress = inProgress;
    }

    /**
     * Static, so the lookup is shared by all instances. A null result is not cached, so when no
     * package qualifies the query runs again on each call.
     */
    private static String customTabsPackage;

    private static String getCustomTabsPackage(Context context) {
        if (customTabsPackage != null) {
            return customTabsPackage;
        }
        PackageManager pm = context.getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);

        ArrayList<String> packagesSupportingCustomTabs = new ArrayList<>();

        for (ResolveInfo info : resolvedActivityList) {
            // Check if this package also resolves the Custom Tabs service.
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            // Keeps only the packages that also expose the Custom Tabs service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        // CustomTabsClient picks the preferred package from this list, or returns null if there is
        // none.
        customTabsPackage = CustomTabsClient.getPackageName(context, packagesSupportingCustomTabs);

        return customTabsPackage;
    }

    private boolean canUseCustomTabs() {
        DossierLoginActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        String packageName = getCustomTabsPackage(activity);
        if (packageName == null) {
            return false;
        }
        //Bind to the Service
        boolean bound = CustomTabsClient.bindCustomTabsService(activity, packageName, customTabsConnection);
        if (bound) {
            activity.unbindService(customTabsConnection);
        }
        return bound;
    }

    @Override
    public void onComplete(AuthRequestManager request, int responseCode) {
    }

    @Override
    public void onFailure(AuthRequestManager request, int responseCode,
                          InfrastructureException ex) {
        DossierLoginActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Failures go to the activity with their response code and exception, but only while it is
        // alive.
        activity.dispatchRequestResult(request, responseCode, ex);
    }

    @Override
    public void onSuccess(AuthRequestManager request, int responseCode,
                          Map<String, Object> map) {
        DossierLoginActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The SAML auth mode is recorded on the server connection before the activity completes
        // the login with the response map.
        this.serverInfo.setAuthMode(1048576);
        activity.completeLogin(serverInfo, 1048576, map);
    }
}
