/*
 * Runs a login form for a project, or for that project's server when the saved credential flags
 * call for it, and stores the entered credentials once the login controller reports success.
 * onCreate decides isServerError from Credentials2 flags, and getDefaultParameters then builds the
 * form configuration for either the server or the project. onSubmit copies the form values into
 * loginParameters and starts authController with this fragment as listener. Its callbacks save
 * through submitLogin and dismiss, switch to a server login, or show an error. Cancelling the form
 * asks whether to log in.
 */
package com.ralrerix.android.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import com.ralrerix.android.infrastructure.AuthConfig;
import com.ralrerix.android.network.Credentials2;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.activity.LoginActivity;
import com.ralrerix.android.ui.controller.login.BaseController;
import com.ralrerix.android.ui.view.authentication.AuthenticationFormBase;

public class LoginFragment extends AuthenticationFragment
{
    /**
     * Set in onCreate. It selects the server or project path in getDefaultParameters, submitLogin
     * and the parameters sent to the controller.
     */
    protected boolean isServerError;
    /**
     * Null until the first onSubmit; submitLogin does nothing while it is null.
     */
    Map<String, Object> loginParameters;
    int errorTitleRes;
    int errorMessageRes;

    public LoginFragment()
    {
        super();
        authType = 0;
    }

    /**
     * Clearing the controller's listener first keeps any callback still arriving from reaching
     * this fragment after it is dismissed with false.
     */
    public void cancelAuthentication()
    {
        if (this.authController != null) {
            this.authController.setListener(null);
        }
        getActivityHost().dismissFragment(false);
    }

    public void showAuthRequiredDialog() {
        final LoginActivity activity = getActivityHost();
        // Posted to the UI thread, so this can be called from a thread other than the UI thread.
        // The positive button only closes the dialog and leaves the form open for another attempt,
        // while the negative button ends the authentication.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(activity.getApplication().getString(StringResourceIds.AUTH_REQUIRED_TO_PROCEED))
                        .setNegativeButton(StringResourceIds.NO, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                cancelAuthentication();
                            }
                        })
                        .setPositiveButton(StringResourceIds.LOG_IN, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();
                // Touching outside does not cancel, so cancelling takes the back key, and that
                // finishes the whole activity rather than just this fragment.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        getActivity().finish();
                    }
                });
                dialog.show();
            }
        });
    }

    void submitLogin()
    {
        if (loginParameters != null) {
            // The server case saves session credentials for serverInfo. The project case also
            // saves the extra form fields, which are null when the form had only username and
            // password, because onSubmit adds that key only in that case.
            if (isServerError) {
                String username = (String)loginParameters.get("username");
                String password = (String)loginParameters.get("password");
                Credentials2.saveSessionCredentials(this.serverInfo, username, password);
            } else {
                String username = (String) loginParameters.get("username");
                String password = (String) loginParameters.get("password");
                Map additionalMobileLoginParameters = (Map)loginParameters.get("additionalMobileLoginParameters");
                Credentials2.saveCredentials(projectInfo, username, password, additionalMobileLoginParameters);
            }
        }
    }

    @Override
    protected HashMap<String, Object> getDefaultParameters()
    {
        AuthConfig authConfig = AuthConfig.getInstance();
        final Map<String, Object> configuration;
        final String name;
        // For a server login, the server's configuration gets exactly two fields, keyed "username"
        // and "password" to match the keys onSubmit reads back. Their labels and default values
        // come from string resources.
        if (isServerError) {
            name = this.serverInfo.getName();
            configuration = authConfig.getServerAuthenticationOrDefault(name);
            final LoginActivity activity = this.getActivityHost();
            configuration.put("Authentication Parameters", new Object[] {
                    new HashMap<String, Object>()
                    {{
                            put("Key", "username");
                            put("Type", 0);
                            put("Configuration", new HashMap<String, String>()
                            {{
                                    put("Label", activity.getString(StringResourceIds.SERVER_DEFAULT_USERNAME));
                                    put("Placeholder Text", "");
                                    put("Default Value", activity.getString(StringResourceIds.SERVER_DEFAULT_USERNAME_DEFAULT));
                                }});
                        }},
                    new HashMap<String, Object>()
                    {{
                            put("Key", "password");
                            put("Type", 1);
                            put("Configuration", new HashMap<String, String>()
                            {{
                                    put("Label", activity.getString(StringResourceIds.SERVER_DEFAULT_PASSWORD));
                                    put("Placeholder Text", "");
                                    put("Default Value", activity.getString(StringResourceIds.SERVER_DEFAULT_PASSWORD_DEFAULT));
                                }});
                        }}
            });
        }
        else {
            // For a project login, the configuration is looked up by project name.
            name = this.projectInfo.getProjectName();
            configuration =  authConfig.getProjectAuthenticationOrDefault(name);
        }
        final Map authenticationSetting = configuration;
        // These are the values the form is built from: the mode flag, the field configuration,
        // both info objects and the name that was looked up.
        HashMap<String, Object> args = new HashMap<String, Object>() {
            {
                put("isServerError", isServerError);
                put("configuration", authenticationSetting);
                put("projectInfo", projectInfo);
                put("serverInfo", serverInfo);
                put("name", name);
            }
        };
        return args;
    }

    @Override
    public void onCancel(AuthenticationFormBase form)
    {
        // Cancelling the form does not close the fragment at once; the dialog decides between
        // trying again and giving up.
        showAuthRequiredDialog();
    }

    @Override
    public void onStarted(BaseController controller, Map result) {}

    @Override
    public void onSucceeded(BaseController controller, Map result)
    {
        // Credentials are stored before the fragment is dismissed with true, so the stored
        // credentials are already in place when the dismissal happens.
        submitLogin();
        getActivityHost().dismissFragment(true);
    }

    @Override
    public void onFailed(BaseController controller, Map result)
    {
        // errorCode is cast to Long, so the controller has to supply it as a Long or leave it out.
        // A missing code falls through to the general error.
        Long errorCode = (Long)result.get("errorCode");
        String errorMessage = (String)result.get("errorMessage");
        // these error codes switch to the server login
        if ( errorCode != null &&
                (errorCode == -2147216960L
                || errorCode == -2147216963L)) {
            // The password change that follows works on the saved credentials, so the entered
            // ones are kept for it.
            submitLogin();
            // Passes the server index, the project index and the server's message, so the server
            // login opens for the right entry and can show why it was opened.
            getActivityHost().showServerLogin(projectInfo.getServer().getIndex(), projectInfo.getIndex(), errorMessage);
        }
        else {
            // Any other code, or no code at all, shows the failure on this form.
            showLoginError(result);
        }
    }

    @Override
    public void onFinished(BaseController controller, Map result)
    {
        // Hides the progress bar that onSubmit showed.
        getActivityHost().dismissProgressBar();
    }

    @Override
    public void onSubmit(AuthenticationFormBase form, Map parameters)
    {
        // The form's username and password plus the current mode and info objects are sent to the
        // controller together, and the same map is saved later by submitLogin.
        loginParameters = new HashMap<String, Object>() {{
            put("username", parameters.get("username"));
            put("password", parameters.get("password"));
            put("isServerError", isServerError);
            put("projectInfo", projectInfo);
            put("serverInfo", serverInfo);
        }};

        // Any field besides username and password counts as an extra login parameter. Example:
        // {username, password, domain=x} has size 3, so the extra map becomes {domain="x"}, with
        // each value stored through toString.
        if (parameters.size() > 2) {

            Map mobileLoginParameters = new HashMap<String, String>();
            for (Object o : parameters.entrySet()) {

                Map.Entry entry = (Map.Entry)o;
                String key = entry.getKey().toString();
                if (!key.equals("username") && !key.equals("password")) {
                    mobileLoginParameters.put(key, entry.getValue().toString());
                }
            }
            loginParameters.put("additionalMobileLoginParameters", mobileLoginParameters);
        }
        if (this.authController != null) {
            // The listener is set before start, so callbacks fired during start still reach this
            // fragment.
            this.authController.setListener(this);
            this.authController.start(loginParameters);
        }
        getActivityHost().showProgressBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no repository, setup stops here: isServerError stays false and parameters gets no
        // projectInfo.
        if (this.isRepositoryMissing())
        {
            return;
        }
        this.parameters.put("projectInfo", this.projectInfo);
        int flags = Credentials2.combinedFlags(this.projectInfo);
        // Either flag group on the project's combined flags switches the whole fragment to a
        // server login.
        isServerError = (Credentials2.hasFlagGroup2(flags) || Credentials2.hasFlagGroup1(flags));
    }
}
