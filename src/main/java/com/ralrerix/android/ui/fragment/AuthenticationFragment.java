/*
 * Abstract base for login screens that collects the target server and project, builds an
 * authentication form and shows login errors. A caller first stores a parameter map through
 * launchWithParameters; onCreate copies that map back out, hides the host action bar unless
 * actionBarShown is set, and resolves serverInfo and projectInfo from the index keys through the
 * settings repository inherited from MstrBaseFragment. onCreateView asks PromptManager for a form
 * view and controller that match authType, and binds the form with getDefaultParameters, which
 * subclasses override. When the configuration changes, the form is rebuilt and the values the user
 * entered are put back. showLoginError turns a server error map into text with errorMessageFor and
 * shows it in a dialog on the main thread; closing the dialog empties the password field.
 */
package com.ralrerix.android.ui.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.infrastructure.ErrorDialogs;
import com.ralrerix.android.infrastructure.PromptManager;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.activity.LoginActivity;
import com.ralrerix.android.ui.controller.login.BaseController;
import com.ralrerix.android.ui.controller.login.ControllerListener;
import com.ralrerix.android.ui.view.authentication.AuthenticationFormBase;
import com.ralrerix.android.ui.view.authentication.AuthenticationFormListener;
import com.ralrerix.android.ui.view.authentication.AuthenticationFormView;
import com.ralrerix.android.ui.view.authentication.PasswordParameterRow;

import java.util.HashMap;
import java.util.Map;

abstract public class AuthenticationFragment extends MstrBaseFragment implements ControllerListener, AuthenticationFormListener {

	
	/**
	 * Built in onCreateView and returned as the fragment's root view, so whatever PromptManager
	 * creates must also be a View.
	 */
	protected AuthenticationFormBase authView;
    /**
     * Created from the same authType as the form; this class only stores it.
     */
    protected BaseController authController;
	
	/**
	 * Chooses which form and controller PromptManager builds, so subclasses must set it before
	 * onCreateView runs.
	 */
	protected int authType;
    /**
     * While false, which is the default, onCreate hides the host's action bar.
     */
    protected boolean actionBarShown = false;


    /**
	 * Set of information that describes a target project, that is to be authenticated.
	 */
	protected Map<String, Object> parameters;
	
	/**
	 * Sets the parameters for this screen as the fragment arguments.
	 * @return			true if successful.
	 */
	public boolean launchWithParameters(HashMap<String, Object> parameters) {
                // Call this before the fragment is created, because onCreate reads the
                // "parameters" key and expects it to be present.
                Bundle args = new Bundle();
                args.putSerializable("parameters", parameters);
                setArguments(args);

        // Returns true unconditionally; nothing in this method can report a failure.
        return true;
    }

    /**
     * Null when the repository has no server at the given index.
     */
    protected ServerConnection serverInfo;
    /**
     * Stays null whenever serverInfo is null.
     */
    protected Project projectInfo;


	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class leaves the repository null when the app has no config, and then none of
        // this setup runs.
        if (isRepositoryMissing())
            return;

        Bundle args = getArguments();
        // A shallow clone, so adding or removing keys here does not change the map held in the
        // arguments bundle.
        parameters = (HashMap<String, Object>) ((HashMap<String, Object>) args.getSerializable("parameters")).clone();

        if (!actionBarShown) {
            ActionBar actionBar = getActivityHost().getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

        // Look up the server and project once, when the screen is created.
        int serverIndex = (Integer)parameters.get("com.ralrerix.android.webapp.serverIndex"); 
		// Both index keys must hold Integer values; a missing key unboxes null and throws.
		int projectIndex = (Integer)parameters.get("com.ralrerix.android.webapp.projectIndex");
		this.serverInfo = this.settingsRepository.getServerAt(serverIndex);
		// The server check lets a missing server give a null project instead of dereferencing
		// null.
		this.projectInfo = (this.serverInfo != null) ? this.serverInfo.getProjectAt(projectIndex) : null;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); // allows the fragment to handle the resources change

        // copy the view contents and bind them again after the view is rebuilt
        LoginActivity activity = getActivityHost();
        // Before onCreateView, or when the fragment is detached, there is nothing to rebuild.
        if (activity != null && authView != null) {
            // The progress state and the field values are read before the form is cleared, so both
            // can be restored after the rebind.
            boolean showed = activity.isProgressBarShowing();
            Map<String, Object> params = authView.getAuthenticationParameters();
            authView.removeAllViews();
            authView.bind(getDefaultParameters(), this);
            if (showed) {
                activity.showProgressBar();
            }
            // Restored after bind so that the user's entries override the defaults.
            authView.setAuthenticationParameters(params);
        }
    }

    protected LoginActivity getActivityHost() {
        // The host must be a LoginActivity; when the fragment is detached this returns null.
        return (LoginActivity) getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        if (isRepositoryMissing())
            return null;

        PromptManager pm = PromptManager.getInstance();
        this.authView = pm.createAuthView(getActivityHost(), this.authType);
        this.authController = pm.createController(this.authType);

        HashMap<String, Object> defaultParameters = getDefaultParameters();
        // With the base implementation returning null, the form is left unbound.
        if (defaultParameters != null)
            this.authView.bind(defaultParameters, this);

        return (View) this.authView;
    }

    /**
     * Hook for subclasses that supplies the values the form is bound with; the base returns null.
     */
    protected HashMap<String, Object> getDefaultParameters() {
        return null;
    }

    public void showLoginError(Map errorInfo) {

        // The error code is expected as a Long under "errorCode" and the text as a String under
        // "errorMessage".
        Long errCode = (Long)errorInfo.get("errorCode");
        String origErrMsg = (String)errorInfo.get("errorMessage");

        // A missing code becomes 0, which falls to the default branch and returns the server's own
        // message.
        String localizedErrMsg = errorMessageFor(errCode != null ? errCode.intValue() : 0, origErrMsg);

        final String errMsg = localizedErrMsg;
        // Posting to the main looper lets this method be called from any thread while the dialog
        // is still built on the UI thread.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ErrorDialogs.showErrorDialog(AuthenticationFragment.this.getActivity(), errMsg, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the parameter-row form has a password row to clear; other form
                        // types leave their fields alone.
                        if (authView instanceof AuthenticationFormView)
                        {
                            PasswordParameterRow passwordRow = (PasswordParameterRow)((AuthenticationFormView) AuthenticationFragment.this.authView).getParametersView().getRow("password");
                            // Null when the form has no row named "password".
                            if (passwordRow != null)
                            {
                                passwordRow.getEditView().setText("");
                            }
                        }
                    }
                }, null);
            }});
    }


    /**
     * Each recognised code yields the LOGIN_FAILED text, a space and a specific message. For
     * example, -2000004 gives the prefix followed by the SSO form error string. Any other code
     * returns originalMessage unchanged, which may be null.
     */
    String errorMessageFor(int originalCode, String originalMessage) {
        String uiMsg = null;

        // maps server error codes to localized messages
        final String msgPrefix = getString(StringResourceIds.LOGIN_FAILED);
        switch (originalCode) {
            case -2147216959:
                uiMsg = msgPrefix + " " + getString(StringResourceIds.PASSWORD_INVALID);
                break;
            case -2147216960:
                uiMsg = msgPrefix + " " + getString(StringResourceIds.PASSWORD_MUST_CHANGE);
                break;

            case -2147216963:
                uiMsg = msgPrefix + " " +  getString(StringResourceIds.PASSWORD_HAS_EXPIRED);
                break;

            case -2000004: // FORM Login failed
                uiMsg = msgPrefix + " " + getString(StringResourceIds.SSO_FORM_AUTHENTICATION_ERROR);
                break;

            case -2000005: // Badge Login failed
                uiMsg = msgPrefix + " " + getString(StringResourceIds.BADGE_AUTHENTICATION_ERROR);
                break;

            case -2147214578:
                uiMsg = msgPrefix + " " + getString(StringResourceIds.PROJECT_LDAP_PRIVILEGE_ERROR);
                break;

            case -2147213792:
                uiMsg = msgPrefix + " " + getString(StringResourceIds.NOT_ALLOW_STANDARD_AUTHENTICATION);
                break;

            case -2147212488:
                uiMsg = msgPrefix + " " + getString(StringResourceIds.USER_NOT_LINKED_ERROR);
                break;

            case -2147216965:
                uiMsg = msgPrefix + " " +getString(StringResourceIds.USER_DISABLED_ERROR);
                break;

            case -2147212154:
                uiMsg = msgPrefix + " " + getString(StringResourceIds.PROJECT_SEARCH_DISABLED);
                break;

            case -2147212073:
                uiMsg = msgPrefix + " " + getString(StringResourceIds.SEARCH_ENGINE_NOT_STARTED);
                break;

            case -2147205002:
                uiMsg = msgPrefix + " " + getString(StringResourceIds.USER_PRIVILEGE_MISSING_ERROR);
                break;

            case -2147483648: // Facebook authentication failed
                uiMsg = msgPrefix + " " + getString(StringResourceIds.FACEBOOK_AUTHENTICATION_ERROR);
                break;

            case -2147216380:
                uiMsg = msgPrefix + " " + getString(StringResourceIds.WEB_DAV_RESOURCE_NOT_FOUND);
                break;

            case -2000002: //Missing Certificate login failed
                uiMsg = msgPrefix + " " + getString(StringResourceIds.MISSING_CERTIFICATE_ERROR);
                break;

            case -2000003: //Invalid Certificate login failed
                uiMsg = msgPrefix + " " + getString(StringResourceIds.INVALID_CERTIFICATE_ERROR);
                break;

            case -2000001:
                uiMsg = msgPrefix + " " + getString(StringResourceIds.WEB_AUTHENTICATION_ERROR);
                break;

            default:
                // No prefix is added here; the server's text is shown exactly as received.
                uiMsg = originalMessage;
        }

        return uiMsg;
    }

}
