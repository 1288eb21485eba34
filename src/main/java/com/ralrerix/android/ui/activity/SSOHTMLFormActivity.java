/*
 * Shows an SSO login form in an SSOHTMLFormView and acts on its navigation callbacks. The first
 * navigation is skipped; a later one whose path matches the form's origin completes SSO. On
 * completion a success result is set when Commander is active and the activity is still alive, and
 * then the activity finishes. Completion, back press and destroy all call clearForm.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralrerix.android.network.HTTPAuthHelper;
import com.ralrerix.android.network.HTTPAuthHelper.AuthType;
import com.ralrerix.android.ui.controller.Commander;

/**
 * Hosts an SSO form and reports the outcome to HTTPAuthHelper once, when the form is first cleared.
 */
public class SSOHTMLFormActivity extends MstrActivity implements SSOHTMLFormView.SsoFormCallback {

    SSOHTMLFormView formView;
    private boolean firstNavigation = true;
    /**
     * Stays false unless onSsoCompleted runs, so a back press or destroy that clears the form
     * first reports failure.
     */
    private boolean loginSuccess;
    /**
     * Set on the first clearForm call so that later calls, such as onDestroy after onSsoCompleted
     * has finished the activity, only blank the page.
     */
    private boolean authSignalled;

    /**
     * Clear the form content and signal the authentication result, if not signalled yet.
     */
    private void clearForm() {
        formView.loadPage("about:blank");
        if (!authSignalled) {
            authSignalled = true;
            HTTPAuthHelper.signalAuthComplete(loginSuccess, AuthType.SSO);
        }
    }

    @Override
    public boolean shouldCompleteSso(SSOHTMLFormView view, String url) {
        if (firstNavigation) {
            // The first navigation is always ignored.
            firstNavigation = false;
            return false;
        } else {
            // Completion is decided by comparing the path of the navigated URL with the origin's.
            return HTTPAuthHelper.isSamePath(view.getOrigin(), url);
        }

    }

    @Override
    public void onSsoCompleted(SSOHTMLFormView view, String url) {
        loginSuccess = true;
        clearForm();
        if (Commander.isActive() && !isFinishing() && !isDestroyed()) {
            setResult(RESULT_OK, new Intent().putExtra("SSOLoginSuccess", true));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        clearForm();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String origin = getIntent().getStringExtra("origin");
        loginSuccess = false;
        formView = new SSOHTMLFormView(this);
        setContentView(formView);
        // init receives the origin from the "origin" intent extra and this activity as the
        // callback for navigation and errors.
        formView.init(origin, this);
    }

    @Override
    protected void onDestroy() {
        clearForm();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onWebError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }
}
