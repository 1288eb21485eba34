/*
 * Runs a debug side panel whose buttons act on the session and the web content. They clear
 * cookies, reopen the stored session, clear the web view and static resource cache, toggle a
 * debugMojo flag in the dossier web view's localStorage, and zip the static resources. rootView
 * and context are inherited from BaseSettingView. Debug mode itself is a boolean in the default
 * shared preferences, set by registerVersionTap and read by isDebugMode. The two web actions find
 * the dossier fragment through getWebFragment and do nothing when there is none.
 */
package com.ralrerix.android.dossier.ui.view.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.network.HttpClientFactory;
import com.ralrerix.android.resources.AnimRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.utils.FileUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;
import java.util.zip.ZipOutputStream;

public class DebugSettingView extends BaseSettingView implements View.OnClickListener {

    public DebugSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.layout_dossier_settings_debug;
    }

    @Override
    public void initView(Context context) {
        // Every button, including back, is routed to the single onClick below.
        TextView title = (TextView) rootView.findViewById(ViewIds.tv_side_panel_title);
        title.setText(context.getString(StringResourceIds.debug));

        rootView.findViewById(ViewIds.tv_icon_back).setOnClickListener(this);
        rootView.findViewById(ViewIds.invalid_cookie).setOnClickListener(this);
        rootView.findViewById(ViewIds.invalid_session).setOnClickListener(this);
        rootView.findViewById(ViewIds.clear_web_view).setOnClickListener(this);
        rootView.findViewById(ViewIds.toggle_debug_mojo).setOnClickListener(this);
        rootView.findViewById(ViewIds.bundle_web_static_resources).setOnClickListener(this);
    }

    /**
     * Kept per instance and not persisted, so a new panel starts counting from 0.
     */
    private int versionTaps = 0;

    /**
     * Counts taps on the version label. The fifth tap turns debug mode on ("debug.mode", read by
     * isDebugMode) and returns true, so the debug entry can appear.
     */
    public boolean registerVersionTap() {
        // Pre-increment: taps 1 to 4 return false. The counter is never reset, so the fifth and
        // every later tap rewrite the flag and return true.
        if (++versionTaps < 5) {
            return false;
        }
        // apply updates the in-memory preferences at once, so isDebugMode sees true immediately.
        PreferenceManager.getDefaultSharedPreferences(MstrApplication.getInstance()).edit().putBoolean("debug.mode", true).apply();
        return true;
    }

    public boolean isPersistent() {
        return false;
    }

    public boolean handleBackPressed() {
        // While GONE this returns false so the caller handles Back; otherwise it hides the panel
        // and consumes Back.
        if (getVisibility() == GONE) {
            return false;
        }

        showPanel(false);
        return true;
    }

    public boolean isDebugMode() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(MstrApplication.getInstance());
        // Defaults to false until registerVersionTap has stored the key.
        return prefs.getBoolean("debug.mode", false);
    }

    public void refreshDebugToggleText() {
        final DossierWebFragment fragment = getWebFragment();
        if (fragment != null) {
            // The label changes in the callback, once the script result arrives, not when this
            // method returns.
            fragment.executeJavascriptSafe(
                    "localStorage.getItem('debugMojo')",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            TextView view = (TextView) rootView.findViewById(ViewIds.toggle_debug_mojo);
                            // The result is compared as quoted text, so only a stored 1 wrapped in
                            // double quotes matches. Any other result, including a missing item,
                            // gives the turn-on label.
                            if (value.equalsIgnoreCase("\"1\"")) {
                                view.setText("Turn off debug mojo");
                            } else {
                                view.setText("Turn on debug mojo");
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.tv_icon_back) {
            showPanel(false);
        } else if (id == ViewIds.invalid_cookie) {
            // Clears every cookie in the shared HTTP client cookie store.
            HttpClientFactory.getCookieStore().clearAllCookies();
        } else if (id == ViewIds.invalid_session) {
            invalidateSession();
        } else if (id == ViewIds.clear_web_view) {
            MstrApplication app = MstrApplication.getInstance();
            // Clears the web view cache and deletes the static cache directory, the same root that
            // bundleStaticResources zips from.
            app.clearWebViewCache();
            FileUtils.deleteDirectory(app.getStaticCachePath());
        } else if (id == ViewIds.toggle_debug_mojo) {
            final DossierWebFragment fragment = getWebFragment();
            if (fragment != null) {
                // localStorage holds strings, so setItem with 0 or 1 stores '0' or '1', and the ==
                // '1' test flips between them. Switching on also stores the list of bundles to
                // debug.
                String script = "if(localStorage.getItem('debugMojo')=='1'){"
                        + "localStorage.setItem('debugMojo',0);"
                        + "}else{"
                        + "localStorage.setItem('debugMojo',1);"
                        + "localStorage.setItem('debugMojoBundles',"
                        + "'mojo-map,vi-kpi,vi-network,vi-heatmap,vi-gm,vi-ngm');"
                        + "}";
                fragment.executeJavascriptSafe(script, null);
                // Reads the flag back to update the label after queueing the toggle.
                this.refreshDebugToggleText();
            }
        } else if (id == ViewIds.bundle_web_static_resources) {
            bundleStaticResources();
        }
    }

    public void showPanel(boolean visible) {
        // The label is refreshed before showing, and hiding skips it. There is no early return, so
        // a call in the current state replays the animation.
        if (visible) {
            this.refreshDebugToggleText();
        }
        setVisibility(visible ? VISIBLE : GONE);
        setAnimation(visible ? AnimationUtils.loadAnimation(context, AnimRes.slide_in_right_fast)
                : AnimationUtils.loadAnimation(context,AnimRes.slide_out_right_fast));
    }

    /**
     * Zips the static web resources of the current server's web version.
     */
    public static void bundleStaticResources() {
        MstrApplication app = MstrApplication.getInstance();

        try {
            String webVer = ServerConnection.getWebVersion(app.getServerInfo());
            // If the static cache path is P and the web version is V, the directory P/V is zipped
            // into P/V.zip, and a stale zip is deleted first.
            String zipPath = app.getStaticCachePath() + "/" + webVer;
            File zipFile = FileUtils.getValidFile(zipPath + ".zip");
            if (zipFile.exists())
            {
                zipFile.delete();
            }
            ZipOutputStream outputStream = FileUtils.createZipOutputStream(zipFile);
            // zipped becomes true only after zipDirectory and flush succeed. On any failure the
            // finally block still closes the stream and deletes the partial zip.
            boolean zipped = false;
            try {
                FileUtils.zipDirectory(zipPath, outputStream);
                outputStream.flush();
                zipped = true;
            } finally {
                outputStream.close();
                if (!zipped) {
                    zipFile.delete();
                }
            }
        } catch (Exception e) {
            // Any exception, whether from the version lookup, file creation or zipping, goes to
            // MstrLog.ignoreThrowable and is not rethrown.
            MstrLog.ignoreThrowable(e);
        }
    }

    public static void invalidateSession() {
        // sr is the cache-package SessionManager, while SessionInfo below belongs to the imported
        // infrastructure SessionManager.
        com.ralrerix.android.cache.SessionManager sr = LoginManager.getInstance().getSessionRegistry();
        ServerConnection serverInfo = MstrApplication.getInstance().getServerInfo();
        if (serverInfo != null) {
            SessionManager.SessionInfo sessionInfo = sr.getSession(serverInfo);
            String iSessionId = sessionInfo == null ? null : sessionInfo.getSessionId();
            // With no current server or no stored session id nothing happens; otherwise the stored
            // id goes to openSession for the server key, with null as the third argument.
            if (iSessionId != null) {
                sr.openSession(serverInfo.getServerKey(), iSessionId, null);
            }
        }
    }

    /**
     * Returns null unless the current activity is an AppCompatActivity; otherwise it returns
     * whatever findDossierFragment finds.
     */
    public static DossierWebFragment getWebFragment() {
        final Activity activity = MstrApplication.getInstance().getCurrentActivity();
        DossierWebFragment webFragment = null;
        if (activity instanceof AppCompatActivity) {
            webFragment =
                    DossierWebFragment.findDossierFragment(((AppCompatActivity) activity).getSupportFragmentManager());
        }
        return webFragment;
    }
}
