package com.ralrerix.android.ui.view.webbridge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Settings2;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.view.transaction.SignatureDialog;
import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.AppRestrictionHelper;
import com.ralrerix.android.utils.AssetReader;
import com.ralrerix.android.utils.ErrorMessageParser;
import com.ralrerix.android.utils.IntentUtils;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import java.security.cert.X509Certificate;
import java.text.CharacterIterator;
import java.text.DateFormatSymbols;
import java.text.StringCharacterIterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class represents the bridge between javascript and java in web report viewer.
 */
public class WebAppInterface {
    private String TAG;
    protected Activity mMainActivity;
    private String mAppVersion = "";
    private int mWebCoreViewThreadId = -1;
    protected WebView mWebView;

    private static String MSTR_GOOGLE_MAPS_KEY = "mstr_no_key";
    private int lockedOrientation = NULL_VALUE;
    private static final int NULL_VALUE = 0;

    public WebAppInterface(String classId, Activity mainActivity, WebView webView) {
        TAG = classId;
        mMainActivity = mainActivity;
        mWebView = webView;
    }

    /**
     * Creates a bitmap representing the web view.
     *
     * @return
     *      The bitmap representing the web view.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    private Bitmap createWebViewBitmap(String context) {
        Bitmap bitmap = null;
        try {
            mWebView.setDrawingCacheBackgroundColor(0x00FFFFFF);
            JSONObject ctx = new JSONObject(context);
            bitmap = Bitmap.createBitmap(ctx.getInt("ww"), ctx.getInt("wh"), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            mWebView.draw(canvas);
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
        return bitmap;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public static String encode(String string) {
        StringBuilder sb = new StringBuilder();
        StringCharacterIterator iterator = new StringCharacterIterator(string);
        char c = iterator.current();
        while (c != CharacterIterator.DONE) {
            if (c == '\'') {
                sb.append("\\\'");
            } else if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '/') {
                sb.append("\\/");
            } else if (c == '\b') {
                sb.append("\\b");
            } else if (c == '\f') {
                sb.append("\\f");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else {
                sb.append(c);
            }
            c = iterator.next();
        }
        return sb.toString();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    private MstrApplication myApp() {
        return (MstrApplication) mMainActivity.getApplication();
    }

    /**
     * Handles the 'onLink' event.
     *
     * @param message
     *      The 'onLink' message info.
     */
    @JavascriptInterface
    private void onLink(JSONObject message) {
        if ("".equals(message.optString("url"))) {
            String objectId = message.optString("objectID");
            int tType = message.optJSONObject("linkInfo").optJSONObject("target").optInt("t");
            switch (tType) {
                case 55:
                    Intent dViewer = new Intent(mMainActivity, DocumentViewerActivity.class);
                    dViewer.addFlags(LinkDrillManager.INSTANCE.isLinkDrillEnabled() ? Intent.FLAG_ACTIVITY_REORDER_TO_FRONT : Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    dViewer.putExtra("documentID", objectId);
                    mMainActivity.startActivity(dViewer);
                    break;

                case 3:
                    SafeToast.makeText(mMainActivity, "Report is not supported now.", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Replaces the project id in default configuration with current one.
     *
     * @param defaultConfig
     *      The default configuration.
     */
    private String replaceProjectIdInDefaultConfiguration(String defaultConfig) {
        String currentProjectId = getCurrentProjectId();
        int startPidIndex = defaultConfig.indexOf("\"pid\":");
        Integer pidIndex = defaultConfig.indexOf("\"", Integer.valueOf(startPidIndex) + 6);
        Integer pidIndexEnd = defaultConfig.indexOf("\"", pidIndex + 1);
        if (startPidIndex >= 0 && pidIndex >= 0 && pidIndexEnd >= 0 && pidIndexEnd > pidIndex) {
            String oldProjectId = defaultConfig.substring(pidIndex + 1, pidIndexEnd);
            if (currentProjectId != null && !currentProjectId.isEmpty() && !oldProjectId.isEmpty()) {
                defaultConfig = defaultConfig.replaceAll(oldProjectId, currentProjectId);
            }
        }
        return defaultConfig;
    }

    /**
     * Sends the signature image to JS.
     *
     * @param userInfo
     *      Not used.
     * @param callbackName
     *      The callback of JS.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void captureSignature(String userInfo, final String callbackName) {
        SignatureDialog signatureDialog = new SignatureDialog(mMainActivity);
        signatureDialog.setListener(new SignatureDialog.OnSignedListener() {
            @Override
            public void onSigned(Dialog dialog, Bitmap bitmap, String path) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                String cmd = "javascript:" + callbackName + "(\"" + path + "\");";
                loadURL(cmd);
            }
        });
        signatureDialog.setGuideLineShown(true);
        signatureDialog.show();
    }

    /**
     * Clears web view cache.
     *
     * @param includeDiskFiles
     *      Flag which determines whether should include disk files or not
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void clearWebViewCache(final boolean includeDiskFiles) {
        if (mWebView != null) {
            mMainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mWebView.clearCache(includeDiskFiles);
                }
            });
        }
    }

    /**
     * Handles the request which JS sends.
     *
     * @param functionName
     *      The function which is requested.
     * @param params
     *      The parameters of the function requested.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void defaultAction(String functionName, String params) {
        AppLog.traceLog(TAG, "defaultAction handler=" + functionName);

        try {
            JSONObject json = JsonUtils.parseJson(params);
            if ("onLink".equals(functionName)) {
                onLink(json);
            } else if ("onVisSelector".equals(functionName)) {
            }
        } catch (final JSONException e) {
            MstrLog.ignoreThrowable(e);
        }
    }

    /**
     * Deletes the certificate.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void deleteCertificate() {
        SecureClientHelper.getInstance().clearCertificate();
    }

    protected String errorJson(String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("success", false);
            json.put("msg", msg);
            return json.toString();
        } catch (JSONException e) {
        }
        return "{success: false, msg: 'Undefined'}";
    }

    /**
     * Update the layout at when it's necessary to force a repaint.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void forceRepaint() {
        // closest version to a repaint.
        int delay = 100; // ms
        mWebView.postInvalidateDelayed(delay);
    }

    /**
     * Gets the app version.
     *
     * @return
     *      The app version.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getAppVersion() {
        // Cached after the first lookup.
        try {
            if (mAppVersion != null && mAppVersion.length() == 0) {
                Context context = mMainActivity.getApplicationContext();
                mAppVersion = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // silently ignored; the version stays empty
        }

        return mAppVersion;
    }

    /**
     * Gets the cached time of the widget; always returns the current time.
     * The parameters are not used.
     *
     * @return
     *      The current time in milliseconds.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public long getCachedTime(String dsIdList, int appType, String widgetId) {
        return System.currentTimeMillis();
    }

    /**
     * Gets certificate details which includes expiration date and the issuer name.
     *
     * @return
     *      The information of certificate.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getCertificateDetails() {
        try {
            SecureClientHelper secureClient = SecureClientHelper.getInstance();
            X509Certificate cert = secureClient.getCertificate();
            return "{\"prs\": " +
                    "{\"pr\": [" +
                    "{\"n\": \"edat\", \"v\": \"" +
                    JsonUtils.escapeJs(cert.getNotAfter().toString()) + "\"}," +
                    "{\"n\": \"issr_n\", \"v\": \"" +
                    JsonUtils.escapeJs(cert.getIssuerX500Principal().getName("CANONICAL"))
                    + "\"}" +
                    "]}}";

        } catch (Exception e) {
            return ErrorMessageParser.buildErrorJson(TAG, e, mMainActivity);
        }
    }

    /**
     * Gets the configuration of the web app.
     *
     * @return
     *      The configuration of the web app.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getConfiguration() {
        String config = replaceProjectIdInDefaultConfiguration(myApp().getSession().loadConfigurationString());
        AppLog.traceLog(TAG, "WebApp asked to get configuration: " + config);
        return config;
    }

    /**
     * Gets id of the current project.
     *
     * @return
     *      Id of the current project.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getCurrentProjectId() {
        String id = "";
        try {
            id = Commander.isWidgetViewerMode()
                    ? ((WidgetViewerHost) mWebView).getWidgetViewerController().getCommander().getDocument().getProject().getProjectId()
                    : MstrApplication.getInstance().getClientSettings().getProjectId();
        } catch (final Exception e) {
            // falls back to an empty id
        }

        return id;
    }

    /**
     * Gets device DPI.
     *
     * @return
     *      Device DPI.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public int getDeviceDPI() {
        DisplayMetrics metrics = new DisplayMetrics();
        mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int densityDpiTemp = Math.min(metrics.densityDpi, 320); // to prevent
        // dpi
        // bigger than
        // expected
        return Math.max(densityDpiTemp, 160);
    }

    /**
     * Gets the the scaled device DPI in X dimension.
     *
     * @return
     *      The scaled device DPI in X dimension.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public int getDeviceDPIX() {
        DisplayMetrics metrics = new DisplayMetrics();
        mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) metrics.xdpi;
    }

    /**
     * Gets the the scaled device DPI in Y dimension.
     *
     * @return
     *      The scaled device DPI in Y dimension.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public int getDeviceDPIY() {
        DisplayMetrics metrics = new DisplayMetrics();
        mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int) metrics.ydpi;
    }

    /**
     * Gets device density.
     *
     * @return
     *      Device density.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public float getDeviceDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Gets full month name of a specified index.
     *
     * @param monthIndex
     *      The month index.
     * @return
     *      Full month name specified by the index.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getFullMonthName(int monthIndex) {
        return new DateFormatSymbols().getMonths()[monthIndex];
    }

    /**
     * Gets geographic location of the device.
     *
     * @param callbackName
     *      The callback set with location information.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getGeoLocation(final String callbackName) {
        String contextString = Context.LOCATION_SERVICE;
        final LocationManager locationManager = (LocationManager) mMainActivity.getSystemService(contextString);

        LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                String callbackJavascript = "javascript:" + callbackName + "({'coords': {'latitude':" + location.getLatitude()
                        + ", 'longitude':" + location.getLongitude()
                        + ", 'altitude':" + location.getAltitude() + "}" + "})";
                loadURL(callbackJavascript);
                locationManager.removeUpdates(this);
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        try {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        } catch (Exception e) {
            String errorCall = "javascript:" + callbackName + "("
                    + errorJson(getLocaleString("FAIL_TO_LOCATE", "")) + ")";
            loadURL(errorCall);
        }
    }

    /**
     * Gets the image full path in html.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getImage(String htmlTablePath) {

        if (Commander.isWidgetViewerMode()) {
            if (htmlTablePath.startsWith("images")) {
                htmlTablePath = "../" + htmlTablePath;
            } else if (htmlTablePath.startsWith(".\\") || htmlTablePath.startsWith("./")) {
                htmlTablePath = "." + htmlTablePath;
            }
            htmlTablePath = htmlTablePath.replaceAll("\\\\", "/");
        }

        return htmlTablePath;
    }

    /**
     * Gets the locale information.
     *
     * @return
     *      The locale information.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getLocaleInfo() {
        StringBuilder info = new StringBuilder();

        Locale locale = StyleUtils.currentLocale();
        String loc = locale.getLanguage();

        if (!"".equals(loc)) {
            info.append("metadataLocale:");
            info.append(loc);
            info.append(",displayLocale:");
            info.append(loc);
            info.append(",messagesLocale:");
            info.append(loc);
            info.append(",warehouseDataLocale:");
            info.append(loc);
            info.append(",numberLocaleOverride:true");
            info.append(",numberLocale:");
            info.append(loc);
            if (!"".equals(locale.getCountry())) {
                info.append("_");
                info.append(locale.getCountry());
            }
        }
        TimeZone timeZone = TimeZone.getDefault();
        info.append(!"".equals(loc) ? ",timeZone:" :"timeZone:");
        info.append(timeZone.getID());
        return info.toString();
    }

    /**
     * Gets the locale string for the specified key.
     *
     * @param key
     *      The name of the string resource.
     * @param defaultValue
     *      The default value for any missing string
     * @return
     *      The localized string, or the default value if none is found.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getLocaleString(String key, String defaultValue) {
        final Context context = mMainActivity.getApplicationContext();
        final int resId = context.getResources().getIdentifier(
                key, "string", context.getPackageName());
        String value;

        if (resId != 0) {
            value = context.getString(resId);
        } else {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Gets the configuration information, used to configure the web app.
     *
     * @return
     *      The configuration information, used to configure the web app.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getMapConfig() {
        JSONObject mapOptions = new JSONObject();
        try {
            Settings2 settings = myApp().getAppConfig().getGeneralSettings();
            boolean usegme = settings.getBooleanOrDefault("gme", false);
            mapOptions.put("gme", usegme);
            if (usegme) {
                boolean usePrivateKey = settings.getBooleanOrDefault("gmpk", false);
                String mapsKey = settings.getStringOrDefault("gmk", "");
                String url = "http://maps.googleapis.com/maps/api/js?v=3.6&sensor=true";
                if (!MSTR_GOOGLE_MAPS_KEY.equals(mapsKey)) {
                    url += usePrivateKey ? "&client=" : "&key=";
                    url += mapsKey;
                }
                mapOptions.put("url", url);
            }
        } catch (Exception e) {
            // ignored; returns the options gathered so far
        }
        return mapOptions.toString();
    }

    /**
     * Gets the current orientation, the locked one if any.
     *
     * @return
     *      1 for portrait, 2 otherwise.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public int getOrientation() {
        int orientation = getLockedOrientation();
        if (orientation == NULL_VALUE) {
            orientation = mMainActivity.getResources().getConfiguration().orientation;
        }

        return (orientation == Configuration.ORIENTATION_PORTRAIT) ? 1 : 2;
    }

    /**
     * Gets the SDK version.
     *
     * @return
     *      The SDK version.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Get the web view dimensions.
     *
     * @return
     *      The web view dimensions as height|width.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getScreenDimensions() {
        String wd = String.valueOf(mWebView.getWidth());
        String ht = String.valueOf(mWebView.getHeight());
        return ht + '|' + wd;
    }

    /**
     * Gets short month name of a specified index.
     *
     * @param monthIndex
     *      The month index.
     * @return
     *      Short month name specified by the index.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getShortMonthName(int monthIndex) {
        return new DateFormatSymbols().getShortMonths()[monthIndex];
    }

    /**
     * Gets the contents of a text asset such as html or css.
     *
     * @param assetName
     *      The name of the asset.
     * @return
     *      The contents of a text asset such as html or css.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getTextAsset(String assetName) {
        AppLog.warningLog(TAG, "WebApp asked to load resource: " + assetName);
        final Resources res = mMainActivity.getResources();

        return AssetReader.readAssetText(res, assetName);
    }

    /**
     * Gets the visualization mojo class name.
     *
     * @return
     *      The visualization mojo class name.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getVisualizationMojoClassName() {
        return ((WidgetViewerHost) mWebView).getWidgetViewerController().getStyleName();
    }

    /**
     * Gets the visualization style.
     *
     * @return
     *      The visualization style.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getVisualizationStyle() {
        return ((WidgetViewerHost) mWebView).getWidgetViewerController().getStyleKey();
    }

    /**
     * Gets the configuration of current widget.
     *
     * @return A string represents the configuration.
     * @throws JSONException
     *             if creating the string failed.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getWidgetConfiguration() throws JSONException {
        return ((WidgetViewerHost) mWebView).getWidgetViewerController().buildModelJson();
    }

    /**
     * Gets the key of current widget.
     *
     * @return The key of current widget.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getWidgetKey() {
        return ((WidgetViewerHost) mWebView).getWidgetViewerController().getModel().getKey();
    }

    /**
     * Calls back to go through the history url in this mWebView, otherwise
     * quits current activity
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void goBack() {
        if (mWebView != null) {
            mMainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mWebView.canGoBack()) {
                        AppLog.warningLog(TAG,
                         "JavaScript requested 'Back' action."); // Log Back
                                                                 // Pressed
                                                                 // action

                        mWebView.goBack();
                    } else {
                        AppLog.warningLog(TAG,
                         "JavaScript requested 'Back' action; but no history"); // Log
                                                                                 // Back
                                                                                 // Pressed
                                                                                 // action
                        mMainActivity.setResult(Activity.RESULT_OK);
                        mMainActivity.finish();
                    }
                }
            });
        }
    }

    /**
     * Has certificate or not.
     *
     * @return
     *      Has certificate or not.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean hasCertificate() {
        SecureClientHelper secureClient = SecureClientHelper.getInstance();
        return secureClient.hasKeystore(mMainActivity.getApplicationContext());
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void initInterface() {
        mWebCoreViewThreadId = android.os.Process.myTid();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
    }

    /**
     * Is airplane mode or not.
     *
     * @return
     *      Is airplane mode or not.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isAirplaneMode() {
        return Settings.System.getInt(mMainActivity.getContentResolver(),
                            Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Is DPC enabled or not.
     *
     * @return
     *      Is DPC enabled or not.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isDPCEnabled() {
        return myApp().getProjectConfig().isEnabled();
    }

    /**
     * Is on tablet or not.
     *
     * @return
     *      Is on tablet or not.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isTablet() {
        return myApp().isTablet();
    }

    /**
     * Loads a new url.
     *
     * @param url
     *      The new url to be loaded.
     *
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void loadURL(final String url) {
        AppLog.warningLog(TAG, "WebApp asked to load new url: " + url);
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    /**
     * Opens an url.
     *
     * @param url
     *      The url to open.
     * @param urlReceiver
     *      Not used.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String openLink(String url, String urlReceiver) {
        try {
            if (!AppRestrictionHelper.isDataLossPreventionEnabled()) {
                Uri uri = Uri.parse(url);
                IntentUtils.startActivityIfResolvable(mMainActivity, new Intent(Intent.ACTION_VIEW).setData(uri));
            } else {
                SafeToast.makeText(mMainActivity,
                        StringResourceIds.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            String error = "Failed to open URL " + url;
            return error;
        }
        return "";
    }

    @JavascriptInterface
    public void resetDPC() {
    }
    /**
     * Reloads default configuration.
     *
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void reloadDefaultConfiguration() {
        Boolean success = false;
        success = myApp().getSession().applyLiveUpdate();
        AppLog.traceLog(TAG, "WebApp asked to restore the default configuration: results = "
                                             + (success ? "success" : "failure"));
    }

    /**
     * Sends an email.
     *
     * @param receivers
     *      The email receivers.
     * @param subject
     *      The email subject.
     * @param body
     *      The email body.
     * @param cc
     *      The email CCers.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void sendEmail(String receivers, String subject, String body, String cc) {
        if (!MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.Email)) {
            SafeToast.makeText(mMainActivity, StringResourceIds.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{receivers});
        i.putExtra(android.content.Intent.EXTRA_TEXT, body);
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        i.putExtra(android.content.Intent.EXTRA_CC, new String[]{cc});
        i.setType("message/rfc822");
        IntentUtils.startActivityIfResolvable(mMainActivity, i);
    }

    /**
     * Show a toast.
     *
     * @param message
     *          Message to show.
     * @param time
     *          Time to display.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void toast(final String message, String time) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                SafeToast.makeText(mMainActivity.getApplicationContext(), message, Integer.parseInt(time) >= 3500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void allowLandscapeOrientation(String orient) {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void clearCaches() {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void closePopupDialog() {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void deregisterMapRendering(String maptype) {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String displayHelp() {
        return "Failed to open Help";
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String displayLearnMore() {
        return "Failed to open Learn More";
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void displaySelectBox(String selectedValue, String selectionList, String[] paramsList,
                                 String[] indexList, long mapWidWidgetIdhKey) {

    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void enterFullScreen() {

    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void enterJavaScriptMethod(long profilingKey, String threadID, String actionName) {

    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void exitFullScreen() {

    }

    /**
     * Gets the diagnostic mode; always off.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean getDiagnosticMode() {
        return false;
    }

    /**
     * Gets the locked orientation of this screen; never locked.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public int getLockedOrientation() {
        return 0;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getTitleBarHeight(String callback) {}

    /**
     * Gets trusted certs.
     *
     * @return
     * 		An empty JSON object as a string.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getTrustedCertificates() {
        return "{}";
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void hideProgress() {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isCached(String dsIDs, String type, int status) {
        return false;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isOnline() {
        return true;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void lockOrientation(String MODE) {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void putSession(String url, String sessionCookie) {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void readBarcodes(String callback, String jsonParams, String debugInfo,
                             String scanningMsg, String moreBtnCaption, String closeBtnCaption) {

    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean registerMapRendering(String maptype) {
        return false;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void releaseOrientation() {
    }

    @JavascriptInterface
    public void removeLiveCache(String user, String pass) {
    }

    @JavascriptInterface
    public void removeProjectCaches(String hostInput) {
    }

    @JavascriptInterface
    public void restartReconciler() {
    }

    /**
     * Saves configuration.
     * @return always true
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean saveConfiguration(String config, boolean replaceExistingConfig) {
        return true;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setBinaryFormat(boolean useBinaryFormat) {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setDiagnosticMode(boolean enable) {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setNetworkMonitoringEnabled(boolean enable) {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setSysMenu(String menuName, String[] itemNames, String[] itemActions, String[] itemIcons,
                           String[] itemStates, int[] itemFlags) {
    }

    @JavascriptInterface
    public void setTaskServletName(String servletName) {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setWaitScreenVisibility(String IVISIBLE) {

    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showPopupDialog() {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showProgress(String[] messageList, boolean cancelBtnVisible) {
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void submitOfflineTransactions(String urlList, String waitScreenMessageList,
                                          String transactionStatus) {
    }

    @JavascriptInterface
    public void takeScreenShot(String screenShotName) {

    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void takeScreenShotAndSend(String to, String type) {
    }

    @JavascriptInterface
    public void uploadPhotos(String filePath, String callback) {
    }

    @JavascriptInterface
    public boolean useBinaryFormat() {
        return true;
    }

    @JavascriptInterface
    public boolean useNativeMap() {
        return false;
    }
}
