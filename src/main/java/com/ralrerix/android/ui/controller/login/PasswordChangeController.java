/*
 * Changes a password. It first checks that the new password differs from the old one and matches
 * its confirmation, and sends any failure through onData. It then sets the old password on the
 * project's auth info and runs a ChangePasswordTask with this object as callback. onMessage is
 * treated as success and onData as failure; both end with onFinished(null).
 */
package com.ralrerix.android.ui.controller.login;

import com.ralrerix.android.config.Project;
import com.ralrerix.android.infrastructure.ChangePasswordTask;
import com.ralrerix.android.infrastructure.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public class PasswordChangeController extends BaseController implements ResultCallback {


    /**
     * Any message counts as success; its text is not forwarded.
     */
    @Override
    public void onMessage(String successMessage) {
        if (listener != null) {
            listener.onSucceeded(this, null);
            listener.onFinished(this, null);
        }
    }

    @Override
    public void start(Map params) {
        if (listener != null) {
            listener.onStarted(this, params);
        }

        String oldPassword = (String) (params.get("oldPassword"));
        String newPassword = (String)(params.get("newPassword"));
        String newPasswordRepeat = (String) (params.get("confirmNewPassword"));

        // Exact, case-sensitive comparisons; a null old or new password throws here.
        if (oldPassword.equals(newPassword)) {
            HashMap error = new HashMap();
            error.put("errorMessage", "Please type in a password that is different from your previous password.");
            // A validation failure reaches the listener as onStarted, onFailed, onFinished, and no
            // task runs.
            onData(error);
            return;
        }

        if (!newPassword.equals(newPasswordRepeat)) {
            this.onData(new HashMap() {{
                put("errorMessage", "The two passwords you typed do not match. Please try again.");
            }});
            return;
        }

        Project project = (Project) params.get("projectInfo");

        // This writes the old password onto the project object passed in params.
        project.getAuthInfo().setPassword(oldPassword);

        ChangePasswordTask task = new ChangePasswordTask();
        task.session = project;
        task.newPassword = newPassword;
        task.callback = this;
        task.runAsync = true;
        task.execute();
    }

    @Override
    public void onData(Map params) {

        if (listener != null) {
            listener.onFailed(this, params);

            listener.onFinished(this, null);
        }
    }
}
