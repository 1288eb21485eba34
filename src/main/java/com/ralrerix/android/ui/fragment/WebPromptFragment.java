/*
 * Runs a sign-in that finishes in a separate app opened through a custom URL scheme. Submitting
 * the form adds the server info and starts a controller whose callbacks return here. On success,
 * the returned client ID and code go into an authorize URL for that scheme, which is opened for a
 * result. Both at view creation and on success, the fragment checks that some activity can open
 * the scheme, and offers to install the app if none can. The progress bar is shown on submit and
 * dismissed on cancel or finish.
 */
package com.ralrerix.android.ui.fragment;

import com.ralrerix.android.utils.toast.SafeToast;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.ralrerix.android.R;
import com.ralrerix.android.infrastructure.ErrorDialogs;
import com.ralrerix.android.ui.controller.login.BaseController;
import com.ralrerix.android.ui.controller.login.UsherQrController;
import com.ralrerix.android.ui.view.authentication.AuthenticationFormBase;
import com.ralrerix.android.utils.AppRestrictionHelper;
import com.ralrerix.android.utils.IntentUtils;
import com.ralrerix.android.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebPromptFragment extends AuthenticationFragment
{
    private String appUrlPrefix;

    public WebPromptFragment()
    {
        actionBarShown = true;
        authType = 2;
        // Not attached yet here: the application context gives the string.
        appUrlPrefix = com.ralrerix.android.MstrApplication.getInstance().getString(R.string.usher_app_scheme) + "://";
    }

    void showInstallDialog()
    {
        // Uses getActivity(), so the fragment must be attached when this runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.BADGE_INSTALLATION_ALERT_MESSAGE));
        final Fragment outer = this;
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	// When data loss prevention is enabled, the store page is not opened and a
            	// not-available toast is shown instead.
            	if(!AppRestrictionHelper.isDataLossPreventionEnabled())
            	{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.ralrerix.usher.world2014"));
                    // The store intent is started only if some activity resolves it.
                    IntentUtils.startFragmentIfResolvable(outer, intent);
            	}
            	else
            	{
        			SafeToast.makeText(getContext(), R.string.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();
            	}
            }
        });
        builder.setNegativeButton(R.string.CANCEL, null);
        builder.show();
    }

    @Override
    public void onSubmit(AuthenticationFormBase view, Map inputs)
    {
        // Writes serverInfo into the caller's map so that the controller receives it together with
        // the form inputs.
        inputs.put("serverInfo", serverInfo);
        if (authController == null)
        {
            // The controller is created once and reused on later submits. The listener is set
            // again each time because onCancel clears it.
            authController = new UsherQrController();
        }
        authController.setListener(this);
        getActivityHost().showProgressBar();
        authController.start(inputs);
    }

    @Override
    public void onStarted(BaseController controller, Map inputs)
    {
    }

    @Override
    public void onSucceeded(BaseController controller, Map outValues)
    {
        // Checked again at success. Without a handler, no URL is built and the install prompt is
        // shown instead.
        if (!canHandleUrl(appUrlPrefix))
        {
            showInstallDialog();
            return;
        }
        String clientId = (String)outValues.get("clientID");
        String code = (String)outValues.get("code");
        String redirectUrl = getString(R.string.usher_scheme);
        Uri uri = Uri.parse(appUrlPrefix + "authorize?qr=" + code + "&client_id=" + clientId +
                "&redirect=true&redirect_uri=" + redirectUrl + "://");

        Intent brandedIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Started for a result with request code 0, and only if an activity resolves the intent.
        IntentUtils.startFragmentForResultIfResolvable(this, brandedIntent, 0);
    }

    @Override
    public void onCancel(AuthenticationFormBase view)
    {
        if (authController != null)
        {
            // Once the listener is cleared, later controller callbacks no longer reach this
            // fragment.
            authController.setListener(null);
        }
        getActivityHost().dismissProgressBar();
    }

    @Override
    public void onFinished(BaseController controller, Map outValues)
    {
        getActivityHost().dismissProgressBar();
    }

    @Override
    public void onFailed(BaseController controller, Map outValues)
    {
        String msg = (String)outValues.get("errorMessage");
        // The button handler is empty, so pressing it only closes the dialog.
        ErrorDialogs.showErrorDialog(getActivityHost(), msg,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
    }

    @Override
    protected HashMap<String, Object> getDefaultParameters()
    {
        // An anonymous HashMap subclass holding the single entry projectInfo.
        return new HashMap<String, Object>()
        {{
                put("projectInfo", projectInfo);
            }};
    }

    boolean canHandleUrl(String url)
    {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager pm = getActivityHost().getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept implicit VIEW intents; at least
        // one match means the URL can be opened.
        List<ResolveInfo> ris = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return ris.size() > 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Returns before touching the action bar when the repository is missing.
        if (isRepositoryMissing())
        {
            return;
        }
        ActionBar bar = getActivityHost().getSupportActionBar();
        if (bar != null)
        {
            // The second argument is the mask. The title flag is in the mask but not in the
            // options, so the title is hidden while home-as-up and the custom view are shown.
            bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            bar.setCustomView(R.layout.oauth_action_bar_view);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (!canHandleUrl(appUrlPrefix))
        {
            showInstallDialog();
        }
    }
}
