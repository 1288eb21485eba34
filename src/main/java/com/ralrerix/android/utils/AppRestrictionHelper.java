/*
 * Reads the managed-device restrictions through RestrictionsManager on API 21 and later. It
 * answers feature-permission questions from them and can turn a configuration URL found there into
 * the activity's own intent. Two sources are consulted: the application restrictions bundle when
 * it is non-empty, otherwise the manifest defaults. initRestrictions must run first: it fills the
 * fields, builds the change receiver and applies the URL. onStart and onStop then register and
 * unregister that receiver, which refreshes the same fields while the activity is shown.
 */
package com.ralrerix.android.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ralrerix.android.MstrApplication;

import java.util.List;

public class AppRestrictionHelper {

    /**
     * Filled from MstrApplication.isTablet() in initRestrictions; applyConfigurationUrl uses it to
     * choose between the ConfigurationURLT and ConfigurationURLP keys.
     */
    public boolean isManagedApp = false;
    // RestrictionManager needs API 21 later
    RestrictionsManager restrictionsManager = null;
    /**
     * Replaced by initRestrictions and by the change receiver; when non-empty it is the only
     * source that lookups read.
     */
    public Bundle appRestrictions = null;
    /**
     * Read only while appRestrictions is null or empty.
     */
    List<RestrictionEntry> manifestRestrictions = null;

    /**
     * The filter and receiver are created once and then reused, so onStop unregisters the same
     * receiver instance that onStart registered.
     */
    private IntentFilter restrictionsFilter = null;
    private BroadcastReceiver restrictionsReceiver = null;

    /**
     * Returns null below API 21, when the bundle is non-empty but lacks the key, or when no
     * manifest entry has that key. A non-empty bundle never falls back to the manifest.
     */
    private String getRestrictionString(String featureName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (hasAppRestrictions()) {
                return appRestrictions.containsKey(featureName) ? appRestrictions.getString(featureName) : null;
            }
            else if (hasManifestRestrictions()) {
                for (RestrictionEntry entry : manifestRestrictions) {
                    if (entry.getKey().equals(featureName)) {
                        return entry.getSelectedString();
                    }
                }
            }
        }
        return null;
    }

    private void logRestrictions() {
        if (appRestrictions != null) {
            String result = "";
            for (String item : appRestrictions.keySet()) {
                result += item + "=" + appRestrictions.get(item) + " ";
            }
            Log.d("applicationRestrictions", result);
        }
        if (manifestRestrictions != null) {
            Log.d("manifestRestrictions", manifestRestrictions.toString());
        }
    }

    /**
     * hasManifestRestrictions is false whenever this is true, so at most one source is reported at
     * a time.
     */
    private boolean hasAppRestrictions() {
        return appRestrictions != null && !appRestrictions.isEmpty();
    }

    private boolean hasManifestRestrictions() {
        boolean hasRestrictions = false;
        if (!hasAppRestrictions()) {
            hasRestrictions = manifestRestrictions != null && !manifestRestrictions.isEmpty();
        }
        return hasRestrictions;
    }

    /**
     * Uses the same source choice as getRestrictionString, but defaults to false. The manifest
     * scan stops at the first entry whose key matches.
     */
    private boolean getRestrictionBoolean(String featureName) {
        boolean isDisableFeature = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (hasAppRestrictions()) {
                isDisableFeature = appRestrictions.containsKey(featureName) ? appRestrictions.getBoolean(featureName) : false;
            }
            else if (hasManifestRestrictions()) {
                for (RestrictionEntry entry : manifestRestrictions) {
                    if (entry.getKey().equals(featureName)) {
                        isDisableFeature = entry.getSelectedState();
                        break;
                    }
                }
            }
        }
        return isDisableFeature;
    }

    // Features that are always allowed under management
    private boolean isExemptFeature(RestrictedFeature feature) {
        switch (feature) {
            case Annotation:
            case HttpFileStream:
            case UsherAuthentication:
            case Collaboration:
            case CertificateServer:
                return true;
            default:
                return false;
        }
    }

    // Currently no feature is blocked regardless of the restriction settings
    private boolean isBlockedByPolicy(RestrictedFeature feature) {
        return false;
    }

    // Check the feature permission when doing management
    public boolean isFeatureAllowed(RestrictedFeature feature) {
        // Not managed (both sources empty or API below 21): every feature is allowed through the
        // final return.
        if (hasAppRestrictions() || hasManifestRestrictions()) { //when under management
            if (isExemptFeature(feature)) { //regardless of settings, these features are always free
                return true;
            }

            if (isBlockedByPolicy(feature)) { //regardless of settings, these features are always blocked
                return false;
            }
            // An absent key reads as false, so a managed app without EnableDataLossPrevention
            // allows every feature.
            boolean isEnabledDLP = getRestrictionBoolean("EnableDataLossPrevention");
            if (!isEnabledDLP) { // all permission will allowed in DLP disable mode
                return true;
            }

            // Data loss prevention is on from here. Example: if DisableEmail is absent, Email
            // reads false and is allowed; if DisableEmail is true, Email is denied.
            switch (feature) {
                case DisablePreventDataLeakage: // depend on isEnabledDLP
                case ScreenShot:
                case SendFile:
                case ApplyUrl:
                case ExternalUrl:
                case LinkDrill:
                    // isEnabledDLP is always true at this point, so this group is always denied.
                    return !isEnabledDLP;
                case Preferences:
                    return !getRestrictionBoolean("DisablePreferences");
                case AdvancedSettings:
                    return !getRestrictionBoolean("DisableAdvancedSettings");
                case CopyPaste:
                    return !getRestrictionBoolean("DisableCopyPaste");
                case Email:
                    return !getRestrictionBoolean("DisableEmail");
                case OpenIn:
                    return !getRestrictionBoolean("DisableOpenIn");
                case SaveToPhotos:
                    return !getRestrictionBoolean("DisableSaveToPhotos");
                case Print:
                    return !getRestrictionBoolean("DisablePrint");
                case CameraAccess:
                    return !getRestrictionBoolean("DisableCameraAccess");
                case LocationServices:
                    return !getRestrictionBoolean("DisableLocationServices");
                // With data loss prevention on, any feature not listed above is denied.
                default:
                    return false;
            }
        }
        return true;
    }

    public void initRestrictions(Activity activity) {

        // Below API 21 nothing is set: the fields stay null, isManagedApp stays false and
        // isFeatureAllowed allows every feature.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            restrictionsManager = (RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE);
            appRestrictions = restrictionsManager.getApplicationRestrictions();
            // Manifest entries are looked up by this activity's package name.
            manifestRestrictions = restrictionsManager.getManifestRestrictions(activity.getPackageName());
            isManagedApp = MstrApplication.getInstance().isTablet();
            logRestrictions();
            // Prepare the receiver for restriction changes
            if (restrictionsFilter == null) {
                restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
            }
            if (restrictionsReceiver == null) {
                // The receiver uses the restrictionsManager captured by the latest
                // initRestrictions and reloads both sources on each change broadcast.
                restrictionsReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // fetch the updated list
                            appRestrictions = restrictionsManager.getApplicationRestrictions();
                            manifestRestrictions = restrictionsManager.getManifestRestrictions(context.getPackageName());
                            if (appRestrictions != null) {
                                Log.i("applicationRestrictions", "Restrictions Changed.");
                                logRestrictions();
                            }
                        }
                    }
                };
            }
            // Runs after the sources are loaded, so the URL lookup sees the current restrictions.
            applyConfigurationUrl(activity);
        }
    }

    /**
     * Static; it asks the application's process mode and ignores this instance's fields.
     */
    public static boolean isDataLossPreventionEnabled() {
        return MstrApplication.getInstance().getProcessMode().isEnabled("EnableDataLossPrevention");
    }

    public static boolean isEnabledForProcess(RestrictedFeature feature) {
        return MstrApplication.getInstance().getProcessMode().isFeatureEnabled(feature);
    }

    /**
     * Does nothing until initRestrictions has created the receiver and filter.
     */
    public void registerReceiver(Activity activity) {
        // register for restriction change
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (activity != null && restrictionsReceiver != null && restrictionsFilter != null) {
                activity.registerReceiver(restrictionsReceiver, restrictionsFilter);
            }
        }
    }

    /**
     * Calls must pair with registerReceiver, since Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    public void unregisterReceiver(Activity activity) {
        // unregister for restriction change
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (activity != null && restrictionsReceiver != null) {
                activity.unregisterReceiver(restrictionsReceiver);
            }
        }
    }

    public ManagementType getPolicyMode() {
        return ManagementType.Default;
    }

    /**
     * Applies each distinct URL only once. The last applied value is stored under
     * AppliedConfigurationURL, with "default" when nothing is stored. Example: a stored "x" and a
     * restriction of "x" leave the intent alone; a changed value is applied and stored.
     */
    public void applyConfigurationUrl(Activity activity) {
        String configUrl;
        if (isManagedApp) { // read different url
            configUrl = getRestrictionString("ConfigurationURLT");
        }
        else {
            configUrl = getRestrictionString("ConfigurationURLP");
        }

        if (configUrl != null && !configUrl.isEmpty()) {
            // if configuration url has not been applied, then apply it
            SharedPreferences pre = activity.getSharedPreferences("MSTRURLPreferences", Activity.MODE_PRIVATE);
            String appliedConfigurationUrl = pre.getString("AppliedConfigurationURL", "default");
            if (!appliedConfigurationUrl.equals(configUrl)) {
                // Edits the activity's existing intent in place: the URL becomes its data, an
                // extra marks where it came from, and the action becomes ACTION_VIEW. Nothing is
                // started here.
                activity.getIntent().setData(Uri.parse(configUrl));
                activity.getIntent().putExtra("ConfigurationURLFromRestrictions", true);
                activity.getIntent().setAction(Intent.ACTION_VIEW);
                Log.i("ConfigurationURL", configUrl);
                // Recorded as soon as the intent is changed, so a later call with the same URL
                // does not modify the intent again.
                pre.edit().putString("AppliedConfigurationURL", configUrl).apply();
            }
        }
    }

    public boolean isFeatureEnabled(RestrictedFeature feature) {
        return isFeatureAllowed(feature);
    }

    /** A boolean key of the managed-device restrictions (false when absent). */
    public boolean isEnabled(String key) {
        // Reads the raw key through the same source choice as isFeatureAllowed, without exemptions
        // or DLP handling.
        return getRestrictionBoolean(key);
    }

    public boolean hasRestrictions() {
        return hasAppRestrictions() || hasManifestRestrictions();
    }

    // below methods do nothing now, except onStart and onStop, which listen for restriction
    // changes while the activity is shown
    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
        unregisterReceiver(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Pairs with onStop so the receiver listens only between start and stop.
     */
    public void onStart(Activity activity) {
        registerReceiver(activity);
    }

    public void onUserInteraction(Activity activity) {
    }
}
