/*
 * Runs a password-change form. onSubmit records the new password, adds projectInfo to the
 * parameters and starts a PasswordChangeController with this fragment as its listener while a
 * progress bar shows. On success the new password is set on the project's auth info, the session's
 * config is written to the database, and the fragment is dismissed with true. A failure shows the
 * login error, each finish hides the progress bar, and cancel detaches the listener and dismisses
 * with false.
 */
package com.ralrerix.android.ui.fragment;

import android.os.Bundle;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.AuthConfig;
import com.ralrerix.android.storage.ConfigDBAdapter;
import com.ralrerix.android.ui.controller.login.BaseController;
import com.ralrerix.android.ui.controller.login.PasswordChangeController;
import com.ralrerix.android.ui.view.authentication.AuthenticationFormBase;

import java.util.HashMap;
import java.util.Map;

public class PasswordChangeFragment extends AuthenticationFragment {
    protected String newPassword;

    public PasswordChangeFragment() {
        authType = 1;
    }

    @Override
    protected HashMap<String, Object> getDefaultParameters() {
        // Form defaults are the default change-password setting, the project info and its name,
        // and an errorMessage taken from the arguments, which must therefore be present.
        final Map authenticationSetting = AuthConfig.getInstance().getDefaultChangePassword();
        return new HashMap<String, Object>() {

            {
                put("configuration", authenticationSetting);
                put("projectInfo", projectInfo);
                put("name", projectInfo.getProjectName());
                put("errorMessage", getArguments().getString("errorMessage"));
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCancel(AuthenticationFormBase form) {
        if (authController != null) {
            // Detaching stops the controller from calling back into this fragment once it is
            // dismissed.
            authController.setListener(null);
        }

        getActivityHost().dismissFragment(false);
    }

    @Override
    public void onSubmit(AuthenticationFormBase form, Map authParameter) {
        // Kept so onSucceeded can store it. The caller's map is also modified by adding
        // projectInfo.
        newPassword = (String) authParameter.get("newPassword");
        authParameter.put("projectInfo", projectInfo);
        if (authController == null) {
            // The controller is created on the first submit and reused for later ones.
            authController = new PasswordChangeController();
        }

        authController.setListener(this);
        getActivityHost().showProgressBar();
        authController.start(authParameter);
    }

    @Override
    public void onSucceeded(BaseController controller, Map result) {
        projectInfo.getAuthInfo().setPassword(this.newPassword);
        ConfigDBAdapter configDbAdapter = MstrApplication.getInstance().getSession();
        // Without a session the new password is kept only in the in-memory auth info.
        if (configDbAdapter != null) {
            configDbAdapter.updateConfigInDb();
        }

        getActivityHost().dismissFragment(true);
    }

    @Override
    public void onStarted(BaseController controller, Map parameters) {
        // do nothing
    }

    @Override
    public void onFailed(BaseController controller, Map parameters) {
        showLoginError(parameters);
    }

    @Override
    public void onFinished(BaseController controller, Map parameters) {
        getActivityHost().dismissProgressBar();
    }
}
