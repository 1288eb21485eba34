/*
 * Edits one server entry, picked by the index argument: name, port, path, type, secure flag,
 * server and default project authentication, plus its project list. Every control is bound to a
 * ValueHolder setting of the ServerConnection. Opening or adding a project first validates the
 * fields, then runs CheckLatencyTask. That task queries the server off the main thread and tells
 * the host through OnProjectSelectedListener only when the server answers as expected. onPause
 * saves both authentication panels and may close the projects' sessions. Leaving a new server
 * whose fields fail validation removes it from the server group.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.ValueHolder;
import com.ralrerix.android.data.task.Choice;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.adapter.SimpleTextAdapter;
import com.ralrerix.android.ui.view.setting.IntegerSettingEditText;
import com.ralrerix.android.ui.view.setting.ProjectAuthentication;
import com.ralrerix.android.ui.view.setting.ServerAuthentication;
import com.ralrerix.android.ui.view.setting.SettingCheckBox;
import com.ralrerix.android.ui.view.setting.SettingEditText;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingSwitch;
import com.ralrerix.android.ui.view.setting.SettingText;
import com.ralrerix.android.ui.view.setting.SettingTwoLineText;
import com.ralrerix.android.utils.toast.SafeToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ServerSettingFragment extends BaseSettingFragment {
    /**
     * Taken from the repository in onCreateView. onPause, validation, the buttons and the latency
     * task all read this same object.
     */
    private ServerConnection serverModel;
    private ProjectAuthentication projectAuthentication;
    private ServerAuthentication serverAuthentication;
    /**
     * Reloaded after a project is added, so the new project is found at the last index.
     */
    private Project[] projectItems;
    private SettingEditText nameField;
    private IntegerSettingEditText portField;
    private SettingEditText pathField;
    private Button deleteButton;
    private OnProjectSelectedListener listener;
    /**
     * At most one check is pending, because startLatencyCheck cancels the previous one before
     * starting another.
     */
    private CheckLatencyTask latencyTask;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no project
        // is opened after this fragment is destroyed.
        cancelLatencyCheck();
    }

    private void cancelLatencyCheck() {
        if (latencyTask != null) {
            latencyTask.cancel(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The server credentials panel is saved on every pause.
        serverAuthentication.save();
        validateInput();

        // When projectAuthentication.save() returns true, open sessions of the server's filtered
        // projects are closed.
        if (projectAuthentication.save()) {
            List<Project> projects = serverModel.getFilteredProjects();
            SessionManager sessionManager = SessionManager.getInstance();
            Project[] projectArray = projects.toArray(new Project[projects.size()]);
            sessionManager.closeSessions(projectArray);
        }
    }

    @Override
    public boolean shouldShowBackButton() {
        // A new server that fails validation is removed and a toast gives the reason. The method
        // returns true in every case, so leaving is never blocked.
        String message = validateInput();
        if (message != null && isNewServer()) {
            settingsRepository.getServerGroup().removeEntry(serverModel);
            SafeToast.makeText(getActivity(), this.getString(StringResourceIds.ADD_SERVER_ERROR_MESSAGE) + " " + message, Toast.LENGTH_SHORT)
                    .show();
        }
        return true;
    }

    /**
     * Checks name, then port, then path, and stops at the first failure; null means all three
     * passed. Example: with an empty name, the name message is returned and port and path are not
     * checked.
     */
    private String validateInput() {
        String message = validateText(nameField, serverModel.stringSetting("nm"));
        if (message == null) {
            message = validateInteger(portField, serverModel.integerSetting("po"));
        }
        if (message == null) {
            message = validateText(pathField, serverModel.stringSetting("pt"));
        }
        return message;
    }

    private ArrayAdapter<Choice> createTypeAdapter() {
        List<Choice> typeList = new ArrayList<Choice>();
        typeList.add(new Choice(0, "J2EE"));
        typeList.add(new Choice(1, "ASP.Net"));
        Activity activity = getActivity();
        return new SimpleTextAdapter<Choice>(activity, typeList);
    }

    private void bindIntCheckBox(SettingCheckBox checkBox, final ValueHolder<Integer> valueHolder) {
        // Only a stored 1 shows as checked. Example: a stored 2 shows unchecked, and the first
        // toggle then writes 1 and the next writes 0.
        checkBox.setChecked(valueHolder.getValue() == 1);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                valueHolder.setValue(b ? 1 : 0);
            }
        });
    }

    private void bindAuthSwitch(SettingSwitch switchView, final ValueHolder<Boolean> valueHolder) {
        // The switch writes its value and immediately rebinds the server authentication panel to
        // match.
        switchView.setChecked(valueHolder.getValue());
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                valueHolder.setValue(b);
                updateServerAuth(b);
            }
        });
    }

    private void updateServerAuth(boolean checked) {
        // When the switch is on, the panel shows the server group's shared credentials; when it is
        // off, it shows credentials created from this server.
        if (checked) {
            bindSetting(serverAuthentication, settingsRepository.getServerGroup().getCredentials(), false, StringResourceIds.SERVER_AUTHENTICATION);
        } else {
            bindSetting(serverAuthentication, serverModel.createCredentials(), true, StringResourceIds.SERVER_AUTHENTICATION);
        }
    }

    private boolean isNewServer() {
        return getArguments().getBoolean("isNew");
    }

    private int getIndex() {
        return getArguments().getInt("index");
    }

    /**
     * The title comes from the project's "pn" setting and the description from "sn". A click
     * validates the server fields before any network check runs.
     */
    private SettingTwoLineText createProjectItem(final int index) {
        SettingTwoLineText item = new SettingTwoLineText(getActivity());
        item.setTitle(projectItems[index].stringSetting("pn").getValue());
        item.setDescription(projectItems[index].stringSetting("sn").getValue());
        item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String message = validateInput();
                if (message == null) {
                    startLatencyCheck(index);
                } else {
                    showMessage(message);
                }
            }
        });
        return item;
    }

    private SettingText createAddProjectItem() {
        SettingText item = new SettingText(getActivity());
        item.setText(StringResourceIds.ADD_NEW_PROJECT);
        item.setTextColor(getActivity().getResources().getColor(ColorRes.color_primary_theme));
        item.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String message = validateInput();
                if (message == null) {
                    // Index -1 tells CheckLatencyTask to add a new project instead of opening an
                    // existing one.
                    startLatencyCheck(-1);
                } else {
                    showMessage(message);
                }
            }
        });
        return item;
    }

    private void startLatencyCheck(final int index) {
        cancelLatencyCheck();
        this.latencyTask = new CheckLatencyTask(this, index);
        // Runs on the shared TaskExecutor executor with a single null parameter, which
        // doInBackground ignores.
        latencyTask.executeOnExecutor(TaskExecutor.getExecutor(), (Void) null);
    }

    public static ServerSettingFragment newInstance(int index, boolean isNew) {
        ServerSettingFragment fragment = new ServerSettingFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putBoolean("isNew", isNew);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // With no repository, no view is built and none of the fields below are set.
        if (this.isRepositoryMissing()) {
            return null;
        }
        View rootView = inflater.inflate(LayoutRes.server_setting, container, false);
        // The index argument has to be valid in the repository's server array.
        serverModel = settingsRepository.getServers()[getIndex()];
        nameField = (SettingEditText) rootView.findViewById(ViewIds.server_name);
        bindTextEdit(nameField, serverModel.stringSetting("nm"), StringResourceIds.NAME);
        if (isNewServer()) {
            nameField.setHint("<" + getString(StringResourceIds.REQUIRED) + ">");
        }
        portField = (IntegerSettingEditText) rootView.findViewById(ViewIds.server_port);
        // The port is limited to 0 to 65535, the range of a TCP port.
        bindIntegerEditText(portField, serverModel.integerSetting("po"), 0, 65535, StringResourceIds.PORT);
        pathField = (SettingEditText) rootView.findViewById(ViewIds.path);
        bindTextEdit(pathField, serverModel.stringSetting("pt"), StringResourceIds.PATH);
        SettingSpinner spinner = (SettingSpinner) rootView.findViewById(ViewIds.server_type);
        bindSpinner(spinner, createTypeAdapter(), serverModel.integerSetting("ty"), StringResourceIds.TYPE);
        SettingCheckBox checkBox = (SettingCheckBox) rootView.findViewById(ViewIds.secure_http);
        bindIntCheckBox(checkBox, serverModel.integerSetting("rt"));
        ValueHolder<Boolean> switchValue = serverModel.booleanSetting("udc");

        serverAuthentication = (ServerAuthentication) rootView.findViewById(ViewIds.server_authentication);
        // The server authentication panel is bound from the stored value before the switch
        // listener is attached, so the initial setChecked only shows that value.
        updateServerAuth(switchValue.getValue());
        SettingSwitch switchView = (SettingSwitch) rootView.findViewById(ViewIds.use_default_server_authentication);
        bindAuthSwitch(switchView, switchValue);

        projectAuthentication = (ProjectAuthentication) rootView.findViewById(ViewIds.default_project_authentication);
        bindSetting(projectAuthentication, serverModel.createProjectCredentials(), true, StringResourceIds.DEFAULT_AUTHENTICATION);

        LinearLayout listView = (LinearLayout) rootView.findViewById(ViewIds.project_list);
        projectItems = serverModel.getProjects();
        // A server without projects still gets the add item below.
        if (projectItems != null) {
            for (int i = 0; i < projectItems.length; i++) {
                listView.addView(createProjectItem(i), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        listView.addView(createAddProjectItem(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        deleteButton = (Button) rootView.findViewById(ViewIds.delete_server);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sessions are closed and the screen is left only when the removal succeeds.
                if (settingsRepository.getServerGroup().removeEntry(serverModel)) {
                    SessionManager.getInstance().closeSessions(serverModel.getProjects());
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // The error view is kept for showMessage, which the validation and latency-check paths
        // call.
        messageView = (TextView) rootView.findViewById(ViewIds.error_message);
        this.hideKeyboardOnTouch(rootView);
        return rootView;
    }

    @Override
    protected void applyActionBarTitle(androidx.appcompat.app.ActionBar actionBar) {
        if (isNewServer()) {
            setActionBarTitle(getString(StringResourceIds.NEW_SERVER));
        } else {
            // An existing server is titled with its stored name, a new one with a fixed label.
            setActionBarTitle(serverModel.stringSetting("nm").getValue());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrows with a message that names the interface the host has to implement.
            listener = (OnProjectSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProjectSelectedListener");
        }
    }

    // checks that the mobile server answers before a project is opened or added
    private static class CheckLatencyTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The weak reference lets the fragment be collected while the request runs; each step
         * returns early once it is cleared.
         */
        private WeakReference<ServerSettingFragment> activityRef;
        private int index;

        public CheckLatencyTask(ServerSettingFragment fragment, final int index) {
            this.activityRef = new WeakReference<ServerSettingFragment>(fragment);
            this.index = index;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ServerSettingFragment activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            // Requests the project base URL with taskId=checkLatency.
            ServerRequest request = new ServerRequest("", activity.serverModel.getProjectBaseUrl(false), "", "", "");
            request.appendParam("taskId", "checkLatency");
            SynchronousHttpRequest httpRequest = new SynchronousHttpRequest(request, activity.getActivity());
            String result = httpRequest.executeAsString();
            // The server counts as reachable only when the request succeeded and the body is
            // exactly empty; any text in the body counts as a failure.
            return httpRequest.isSuccess() && result != null && result.length() == 0;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ServerSettingFragment activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (!result) {
                // The message includes the server's name so the user sees which server failed.
                activity.showMessage(String.format(activity.getString(StringResourceIds.MOBILE_SERVER_NOT_REACHABLE),
                        activity.serverModel.stringSetting("nm").getValue()));
            } else  if (index == -1) {
                // Adds a default project, reloads the array and reports the last index as a new
                // project. Example: with 3 projects, the host gets project 3 and newProject=true.
                activity.serverModel.addDefaultProject();
                activity.projectItems = activity.serverModel.getProjects();
                activity.listener.onProjectSelected(activity.getIndex(), activity.projectItems.length - 1, true);
            } else {
                // An existing project is reported by its position in the list, with
                // newProject=false.
                activity.listener.onProjectSelected(activity.getIndex(), index, false);
            }
        }

    }

    public interface OnProjectSelectedListener {
        /**
         * The server argument is this fragment's index argument, and project is a position in that
         * server's project array.
         */
        void onProjectSelected(int server, int project, boolean newProject);
    }


}
