/*
 * Hosts a login prompt for one server and project pair, chosen by index extras in the launching
 * intent, and picks which authentication fragment to show from the project's credential flags and
 * auth mode. The choice is made once in onCreate when there is no saved state; a recreated
 * activity relies on the fragment manager to restore its fragment. A full-screen overlay with a
 * spinning wheel is the busy indicator that fragments can show, query and dismiss. Outcomes go to
 * the shared PromptManager: dismissFragment records a result, and onDestroy signals the prompt
 * done only when the activity is really finishing. A usher-scheme link arriving through
 * onNewIntent requests a session and then closes the activity.
 */
package com.ralrerix.android.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.network.Credentials2;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.infrastructure.PromptManager;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.ui.fragment.AuthenticationFragment;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.ProgressWheel;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.toast.SafeToast;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends MstrActivity {
    /**
     * replace swaps out whatever sits in the login_fragment container, so a later call such as
     * showServerLogin supersedes the current prompt instead of stacking on it; commit applies the
     * change asynchronously.
     */
    private void showFragment(Fragment fragment) {
        Log.i("Authentication", "showFragment");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(ViewIds.login_fragment, fragment);
        fragmentTransaction.commit();
    }

    public void dismissProgressBar() {
        Log.i("Authentication", "dismissProgressBar");
        // Posting to the UI thread lets callers on background threads hide the overlay, since view
        // changes must run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike isProgressBarShowing, this does not check disable_view for null, so it
                // assumes setContentView already ran.
                RelativeLayout relativeLayout = (RelativeLayout) findViewById(ViewIds.disable_view);
                View overlay = relativeLayout.findViewById(ViewIds.overlay_circular_progressbar);
                // The overlay is absent if showProgressBar never ran; then only the container's
                // visibility is reset.
                if (overlay != null) {
                    ProgressWheel progressWheel = (ProgressWheel) overlay.findViewById(ViewIds.progressbar_in_overlay);
                    progressWheel.stopSpinning();
                }
                if (relativeLayout.getVisibility() == View.VISIBLE) {
                    relativeLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    public ServerConfig getCurrentSession() {
        return MstrApplication.getInstance().getAppConfig();
    }

    /**
     * Returns true only when the container, the overlay and the wheel all exist and the wheel is
     * spinning, so it is false before the first showProgressBar or when onCreate returned before
     * setting the layout.
     */
    public boolean isProgressBarShowing() {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(ViewIds.disable_view);
        if (relativeLayout == null) {
            return false;
        }
        View overlay = relativeLayout.findViewById(ViewIds.overlay_circular_progressbar);
        if (overlay == null) {
            return false;
        }
        ProgressWheel progressWheel = (ProgressWheel) overlay.findViewById(ViewIds.progressbar_in_overlay);
        return progressWheel != null && progressWheel.isSpinning();
    }

    public void showProgressBar() {
        Log.i("Authentication", "showProgressBar");

        // Touches views directly, so unlike dismissProgressBar this must be called on the UI
        // thread.
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(ViewIds.disable_view);
        if (relativeLayout.getVisibility() != View.VISIBLE) {
            relativeLayout.setVisibility(View.VISIBLE);
        }
        // Raises the container above its siblings, such as the fragment container, so the overlay
        // draws over the prompt.
        relativeLayout.bringToFront();
        View overlay = relativeLayout.findViewById(ViewIds.overlay_circular_progressbar);
        if (overlay == null) {
            // Inflate the progress overlay on first use
            relativeLayout.removeAllViews();
            overlay = getLayoutInflater().inflate(LayoutRes.overlay_circular_progressbar, relativeLayout, false);
            relativeLayout.setGravity(Gravity.CENTER);
            relativeLayout.addView(overlay);
        }
        ProgressWheel progressWheel = (ProgressWheel) overlay.findViewById(ViewIds.progressbar_in_overlay);
        progressWheel.startSpinning();
    }

    /**
     * Shows prompt kind 1 for the same indices and adds the message under "errorMessage"; this
     * relies on the returned fragment already having an arguments bundle.
     */
    public void showServerLogin(final int serverIndex, final int projectIndex, String bodyMessage) {
        final AuthenticationFragment fragment = PromptManager.getInstance().getFragment(1,
                new HashMap<String, Object>() {
                    {
                        put("com.ralrerix.android.webapp.serverIndex", serverIndex);
                        put("com.ralrerix.android.webapp.projectIndex", projectIndex);
                    }
                });
        fragment.getArguments().putString("errorMessage", bodyMessage);
        showFragment(fragment);
    }

    /**
     * Success maps to result 1 and failure to 2, while 0 acts as the unset value checked in
     * onNewIntent; finish leads to onDestroy, which signals the prompt done.
     */
    public void dismissFragment(boolean success) {
        Log.i("Authentication", "dismissFragment");
        PromptManager promptManager = PromptManager.getInstance();
        promptManager.setPromptResult(success ? 1 : 2);
        finish();
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity is not initialized, no layout is set, so the progress-bar methods
        // must not be used.
        if (!isInitialized()) {
            return;
        }
        AuthenticationFragment fragment;
        setContentView(LayoutRes.login_view);
        if (ScreenUtils.shouldUseTranslucentStatus()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (!MstrApplication.getInstance().allowsRotation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Only a fresh start picks a fragment; on recreation the fragment manager restores the
        // existing one, and adding another would duplicate it.
        if (savedInstanceState == null) {
            // getInt yields 0 for a missing key, but with no extras bundle at all the activity
            // closes instead of guessing indices.
            if (getIntent().getExtras() == null) {
                finish();
                return;
            }

            final int serverIndex = getIntent().getExtras().getInt("com.ralrerix.android.webapp.serverIndex");
            final int projectIndex = getIntent().getExtras().getInt("com.ralrerix.android.webapp.projectIndex");
            Project project = getCurrentSession().getServerObject(serverIndex, projectIndex);
            if (project == null) {
                finish();
                return;
            }

            // The checks run in order: a special flag wins over auth mode 5, which wins over any
            // other flag. For example, a project whose flags pass isSpecialFlag gets kind 1 even
            // if its auth mode is 5. With no flags and another mode, the activity finishes without
            // a prompt.
            int flag = Credentials2.combinedFlags(project);
            PromptManager promptManager = PromptManager.getInstance();
            if (Credentials2.isSpecialFlag(flag)) {
                fragment = promptManager.getFragment(1,
                        new HashMap<String, Object>() {
                            {
                                put("com.ralrerix.android.webapp.serverIndex", serverIndex);
                                put("com.ralrerix.android.webapp.projectIndex", projectIndex);
                            }
                        });
            } else if (project.getServer().getCredentials().getAuthMode() == 5) {
                // Usher authentication requires the feature to be available
                RestrictedFeature feature = RestrictedFeature.UsherAuthentication;
                // When the feature is disabled, the activity shows a toast and finishes, leaving
                // the prompt result untouched before onDestroy signals done.
                if (!MstrApplication.getInstance().getProcessMode().isFeatureEnabled(feature)) {
                    SafeToast.makeText(this, StringResourceIds.FEATURE_NOT_AVAILABLE_MSG,
                            Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                fragment = promptManager.getFragment(2,
                        new HashMap<String, Object>() {
                            {
                                put("com.ralrerix.android.webapp.serverIndex", serverIndex);
                                put("com.ralrerix.android.webapp.projectIndex", projectIndex);
                            }
                        });
            } else if (Credentials2.hasAnyFlag(flag)) {
                fragment = promptManager.getFragment(0,
                        new HashMap<String, Object>() {
                            {
                                put("com.ralrerix.android.webapp.serverIndex", serverIndex);
                                put("com.ralrerix.android.webapp.projectIndex", projectIndex);
                            }
                        });
            } else {
                finish();
                return;
            }
            // Every branch that reaches here has assigned fragment; the others returned after
            // finish.
            showFragment(fragment);
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing tells a real close apart from a configuration-change recreation, so rotating
        // the screen does not end a pending prompt.
        if (isFinishing()) {
            PromptManager promptManager = PromptManager.getInstance();
            promptManager.signalPromptDone();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                // Only links whose scheme matches the usher_scheme string start a session; other
                // data is ignored.
                if (scheme.equals(getString(StringResourceIds.usher_scheme))) {
                    // getIntent still returns the launching intent, not the new one, because
                    // setIntent is never called, so the indices come from the original extras.
                    if (getIntent().getExtras() == null) {
                        return;
                    }

                    final int serverIndex = getIntent().getExtras().getInt("com.ralrerix.android.webapp.serverIndex");
                    final int projectIndex = getIntent().getExtras().getInt("com.ralrerix.android.webapp.projectIndex");
                    Project project = getCurrentSession().getServerAt(serverIndex).getProjectAt(projectIndex);

                    // An indeterminate dialog covers the wait until the session callback runs.
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle(getString(StringResourceIds.LOGIN));
                    progressDialog.setMessage(getString(StringResourceIds.WAIT));
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();

                    SessionManager sessionManager = SessionManager.getInstance();
                    sessionManager.requestSession(project, false, new SessionManager.SessionCallback() {
                        @Override
                        public void onResult(Map map) {
                            // A returned session state marks a pending prompt as finished
                            if (map != null && map.containsKey("sessionState")) {
                                PromptManager promptManager = PromptManager.getInstance();
                                // Only an unset result of 0 is raised to 1, so a 1 or 2 already
                                // recorded by dismissFragment is kept.
                                if (promptManager.getPromptResult() == 0) {
                                    promptManager.setPromptResult(1);
                                }
                            }
                            // The callback may not run on the UI thread, so the dialog is dismissed
                            // there before the activity finishes.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is dismissed before finish so it does not outlive
                                    // the activity's window.
                                    progressDialog.dismiss();
                                    finish();
                                }
                            });
                        }
                    });
                }
            }
        }
    }
}
