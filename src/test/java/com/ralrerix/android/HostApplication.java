package com.ralrerix.android;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.util.Arrays;
import java.util.Comparator;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part of the app's start (set as the application in robolectric.properties): a device creates
 * the content providers the manifest declares (Firebase's init, Picasso's, the FileProvider) before
 * Application.onCreate; Robolectric leaves that step out, so this does it, then runs the app's own onCreate.
 */
public class HostApplication extends MstrApplication {
    @Override
    public void onCreate() {
        try {
            ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
            for (ProviderInfo info : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
                for (String authority : info.authority.split(";")) {
                    ShadowContentResolver.registerProviderInternal(authority, provider);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("the manifest's content providers", e);
        }
        super.onCreate();
    }
}
