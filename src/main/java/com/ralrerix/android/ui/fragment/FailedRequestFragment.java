/*
 * Shows the details of one task, including its message under the error cell, and lets the user
 * share them by email. newInstance stores the task as a parcelable argument, and each later step
 * reads it back from the arguments. onCreateView fills nine two-line cells from it, and the share
 * menu item builds a send intent whose subject and body repeat the same fields. Sharing is refused
 * with a toast when the process mode disables the email feature.
 */
package com.ralrerix.android.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.data.task.Task;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.MenuIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.setting.SettingTwoLineText;
import com.ralrerix.android.utils.AppRestrictionHelper;
import com.ralrerix.android.utils.IntentUtils;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.toast.SafeToast;

public class FailedRequestFragment extends Fragment {

    /**
     * Must be used to create the fragment, so that getRequest finds the task under the request
     * key.
     */
    public static FailedRequestFragment newInstance(Task request) {
        Bundle args = new Bundle();
        args.putParcelable("request", request);

        FailedRequestFragment fragment = new FailedRequestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Task getRequest() {
        // Read from the arguments on every use rather than cached; fragment arguments are kept
        // when the fragment is recreated.
        return getArguments().getParcelable("request");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the share menu inflated in onCreateOptionsMenu would not be shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_failed_request, container, false);

        Task request = getRequest();

        // Each cell's description is one task field. Going by the code, the mobile server name
        // cell shows the object name, the port cell the project id, and the path cell the project
        // type.
        SettingTwoLineText taskItemTwoLineCell = (SettingTwoLineText) view.findViewById(ViewIds.task);
        taskItemTwoLineCell.setDescription(request.getTitle());

        SettingTwoLineText startTimeItemTwoLineCell = (SettingTwoLineText) view.findViewById(ViewIds.start_time);
        startTimeItemTwoLineCell.setDescription(request.getCreatedAtText());

        SettingTwoLineText completionTimeItemTwoLineCell = (SettingTwoLineText) view.findViewById(ViewIds.completion_time);
        completionTimeItemTwoLineCell.setDescription(request.getCompletedAtText());

        SettingTwoLineText errorItemTwoLineCell = (SettingTwoLineText) view.findViewById(ViewIds.error);
        errorItemTwoLineCell.setDescription(request.getMessage());

        SettingTwoLineText projectItemTwoLineCell = (SettingTwoLineText) view.findViewById(ViewIds.project_name);
        projectItemTwoLineCell.setDescription(request.getProjectName());

        SettingTwoLineText iserverItemTwoLineCell = (SettingTwoLineText) view.findViewById(ViewIds.iserver_name);
        iserverItemTwoLineCell.setDescription(request.getServerName());

        SettingTwoLineText mobileServerItemTwoLineCell = (SettingTwoLineText) view.findViewById(ViewIds.mobile_server_name);
        mobileServerItemTwoLineCell.setDescription(request.getObjectName());

        SettingTwoLineText mobileServerPortItemTwoLineCell = (SettingTwoLineText) view.findViewById(ViewIds.mobile_server_port);
        mobileServerPortItemTwoLineCell.setDescription(request.getProjectId());

        SettingTwoLineText mobileServerPathItemTwoLineCell = (SettingTwoLineText) view.findViewById(ViewIds.mobile_server_path);
        mobileServerPathItemTwoLineCell.setDescription(request.getProjectType());

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuIds.setting_failed_request_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here; every other item goes to the superclass.
        if (item.getItemId() == ViewIds.share) {
            sendErrorEmail();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void sendErrorEmail() {
        // When the process mode has email disabled, a short toast is shown instead of sharing.
        if (!MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.Email)) {
            Context context = this.getContext();
            SafeToast.makeText(context, StringResourceIds.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();
            return;
        }
        Task request = getRequest();
        Intent email = new Intent(Intent.ACTION_SEND);
        // The email MIME type steers the chooser toward mail-capable apps.
        email.setType("message/rfc822");
        // Example: a task titled T and created at C gives the subject "Error: T - C".
        String subject = "Error: " +
                request.getTitle() +
                " - " +
                request.getCreatedAtText();
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body has one label and value per line, in the same order as the screen's cells and
        // with the same pairing of fields to labels as onCreateView.
        String body = "Task: " +
                request.getTitle() +
                "\n" +
                "Start Time: " +
                request.getCreatedAtText() +
                "\n" +
                "End Time: " +
                request.getCompletedAtText() +
                "\n" +
                "Error: " +
                request.getMessage() +
                "\n" +
                "Project: " +
                request.getProjectName() +
                "\n" +
                "Server: " +
                request.getServerName() +
                "\n" +
                "Mobile Server: " +
                request.getObjectName() +
                "\n" +
                "Mobile Server Port: " +
                request.getProjectId() +
                "\n" +
                "Mobile Server Path: " +
                request.getProjectType();
        email.putExtra(Intent.EXTRA_TEXT, body);
        // The send intent is wrapped in a chooser titled "Share via..." and handed to IntentUtils
        // together with this fragment.
        IntentUtils.startFragmentIfResolvable(this, Intent.createChooser(email, "Share via..."));
    }


}
