/*
 * Edits one project entry of one server, chosen by the serverIndex and projectIndex arguments that
 * newInstance stores. For an existing entry, both spinners show the stored names and are disabled.
 * For a new entry, ServerLoadTask fetches the server and project list in the background, and
 * setupSpinners then fills the spinners and writes each selection into the "sn", "pn" and "pid"
 * settings. The authentication view is bound either to fresh server-level credentials or to the
 * project's own, depending on the "udc" switch. onPause saves that view and closes the project's
 * session if anything changed, and onDestroy cancels the pending task and dismisses its dialog.
 */
package com.ralrerix.android.ui.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.ValueHolder;
import com.ralrerix.android.data.task.ItemGroup;
import com.ralrerix.android.data.task.Param;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.ui.adapter.SimpleTextAdapter;
import com.ralrerix.android.ui.view.setting.ProjectAuthentication;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingSwitch;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectSettingFragment extends BaseSettingFragment {

	/**
	 * Set in onCreateView together with serverConfig. Listeners, onPause, shouldShowBackButton and
	 * applyActionBarTitle all assume onCreateView got past the repository check.
	 */
	private Project projectConfig;
	private SettingSpinner serverSpinner;
	private ServerConnection serverConfig;
	private ArrayAdapter<Param> projectAdapter;
	private SettingSpinner projectSpinner;
	private ProjectAuthentication projectAuthentication;
	private ServerLoadTask loadTask;
	private ValueHolder<String> serverNameValue;
	private ValueHolder<String> projectNameValue;
	private ValueHolder<Boolean> useDefaultValue;
	/**
	 * The "udc" value as it was when the view was created, compared against the current value in
	 * onPause.
	 */
	private boolean defaultAuthInitial;

	/**
	 * A static class holding only a weak reference, so the running task does not keep the fragment
	 * alive. Each callback returns early once the reference has been cleared.
	 */
	private static class ServerLoadTask extends AsyncTask<String, Void, String> {
		private WeakReference<ProjectSettingFragment> fragmentRef;
		private ProgressDialog progressDialog;

		@Override
		protected String doInBackground(String... params) {

			ProjectSettingFragment fragment = fragmentRef.get();

			if (fragment == null) {
				return null;
			}
			// The request targets getProjectBaseUrl(false), and every other constructor argument
			// is an empty string.
			ServerRequest request = new ServerRequest("", fragment.serverConfig.getProjectBaseUrl(false), "", "", "");

			request.appendParam("taskId", "getProjects");
			request.appendParam("dataFlag", "0");
			// The server parameter is added only for a non-blank first argument.
			// startLoadingServers passes "", so that call sends no server filter.
			if (params[0] != null && params[0].trim().length() > 0) {
				request.appendParam("server", params[0]);
			}
			SynchronousHttpRequest sRequest = new SynchronousHttpRequest(request, fragment.getActivity());
			// Runs the HTTP call synchronously on the worker thread. The returned string is handed
			// to onPostExecute.
			return sRequest.executeAsString();
		}

		private ServerLoadTask(ProjectSettingFragment settingSpinner) {
			fragmentRef = new WeakReference<ProjectSettingFragment>(settingSpinner);

		}

		@Override
		protected void onPreExecute() {
			ProjectSettingFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return;
			}
			// Shows an indeterminate dialog and keeps it in a field so that onPostExecute,
			// onCancelled and onDestroy can dismiss it.
			progressDialog = ProgressDialog.show(fragment.getActivity(), fragment.getString(R.string.LOADING), fragment.getString(R.string.WAIT), true);
		}

		@Override
		protected void onPostExecute(String result) {
			ProjectSettingFragment fragment = fragmentRef.get();
			if (fragment == null) {
				return;
			}
			progressDialog.dismiss();
			List<ItemGroup> items = new ArrayList<ItemGroup>();

			try {
				// The expected shape is an object with a "servers" array, where each server has
				// "name" and "projects" and each project has "name" and "id". For example,
				// {"servers":[{"name":"A","projects":[{"name":"P","id":"1"}]}]} produces one group
				// "A" holding Param("P","1"). Any missing key throws JSONException, which is
				// logged and ignored, so setupSpinners runs only after a full parse.
				JSONObject resultObject = JsonUtils.parseJson(result);
				JSONArray servers = resultObject.getJSONArray("servers");

				for (int i = 0; i < servers.length(); i++) {
					JSONObject serverObj = servers.getJSONObject(i);
					String serverName = serverObj.getString("name");
					ItemGroup serverItem = new ItemGroup(serverName);
					items.add(serverItem);
					JSONArray projectGroup = serverObj.getJSONArray("projects");

					for (int j = 0; j < projectGroup.length(); j++) {
						JSONObject projectObj = projectGroup.getJSONObject(j);
						serverItem.addItem(new Param(projectObj.getString("name"), projectObj.getString("id")));
					}
				}
				fragment.setupSpinners(items);
			} catch (JSONException e) {
				MstrLog.ignoreThrowable(e);
			}

		}

		@Override
		protected void onCancelled() {
			Fragment fragment = fragmentRef.get();
			// Nothing is dismissed when the fragment is gone, getActivity() is null, or its host is
			// finishing.
			if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
				return;
			}
			// Still null if onPreExecute returned early because the fragment had been collected.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	private void startLoadingServers() {
		loadTask = new ServerLoadTask(this);
		loadTask.execute("");
	}

	private int getServerIndex() {
		// getArguments() is populated only by newInstance, so the fragment must be created through
		// that factory.
		return getArguments().getInt("serverIndex");
	}

	private boolean isNewServer() {
		return getArguments().getBoolean("isNew");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			// cancel(true) interrupts the worker. The dialog is also dismissed here because
			// onCancelled skips dismissal while the host activity is finishing.
			loadTask.cancel(true);
			if (loadTask.progressDialog != null) {
				loadTask.progressDialog.dismiss();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both fields stay null when onCreateView returned early for a missing repository.
		if (useDefaultValue == null || projectAuthentication == null) {
			return;
		}
		// For example, if the switch was on at creation and is now off, this is true. Because
		// save() sits left of ||, it runs on every pause whatever the switch did.
		boolean useDefaultChanged = !(defaultAuthInitial == useDefaultValue.getValue());
		if (projectAuthentication.save()|| useDefaultChanged) {
			SessionManager.getInstance().closeSession(projectConfig);
		}
	}

	@Override
	public boolean shouldShowBackButton() {
		// Leaving with an empty project name removes the incomplete entry from its server. The
		// back button is shown in every case.
		if (projectConfig.isProjectNameEmpty()) {
			serverConfig.removeProject(projectConfig);
		}
		return true;
	}

	private void bindUseDefault(SettingSwitch settingView, final ValueHolder<Boolean> valueHolder) {
		// setChecked is called before the listener is attached, so setting the initial state
		// neither writes back nor rebinds authentication.
		settingView.setChecked(valueHolder.getValue());
		settingView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				valueHolder.setValue(isChecked);
				updateProjectAuthentication(isChecked);
			}
		});
	}

	/**
	 * True binds the view to new credentials from createProjectCredentials() with the flag false.
	 * False binds the project's stored auth info with the flag true.
	 */
	private void updateProjectAuthentication(boolean shouldBindDefaults) {
		if (shouldBindDefaults) {
			bindSetting(projectAuthentication, serverConfig.createProjectCredentials(), false, R.string.PROJECT_AUTHENTICATION);
		} else {
			bindSetting(projectAuthentication, projectConfig.getProjectAuthInfo(), true, R.string.PROJECT_AUTHENTICATION);
		}
	}

	private int getProjectIndex() {
		return getArguments().getInt("projectIndex");
	}

	/**
	 * Packs the indices and the new-entry flag into arguments, which getServerIndex,
	 * getProjectIndex and isNewServer read back later.
	 */
	public static ProjectSettingFragment newInstance(int serverIndex, int projectIndex, boolean isNewServer) {
		ProjectSettingFragment fragment = new ProjectSettingFragment();
		Bundle args = new Bundle();
		args.putInt("serverIndex", serverIndex);
		args.putInt("projectIndex", projectIndex);
		args.putBoolean("isNew", isNewServer);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (isRepositoryMissing()) {
			return null;
		}
		View view = inflater.inflate(R.layout.project_setting, null);

		// Both indices must be valid for the current server and project arrays, because the arrays
		// are indexed directly.
		serverConfig = MstrApplication.getInstance().getAppConfig().getServerGroup().getEntries()[getServerIndex()];

		projectConfig = serverConfig.getProjects()[getProjectIndex()];

		serverSpinner = (SettingSpinner) view.findViewById(R.id.i_server);
		serverSpinner.setTitle(R.string.INTELLIGENCE_SERVER);
		serverNameValue = projectConfig.stringSetting("sn");
		projectSpinner = (SettingSpinner) view.findViewById(R.id.project_name);
		projectSpinner.setTitle(R.string.PROJECT);

		projectNameValue = projectConfig.stringSetting("pn");
		// An existing entry gets one-item adapters built from the stored "sn" and "pn" values, and
		// the spinners are disabled, so no server request is made.
		if (!isNewServer()) {
			List<ItemGroup> nameOnly = new ArrayList<ItemGroup>();
			nameOnly.add(new ItemGroup(serverNameValue.getValue()));
			serverSpinner.setAdapter(new SimpleTextAdapter<ItemGroup>(getActivity(), nameOnly));
			serverSpinner.setSpinnerEnabled(false);
			List<Param> paramsList = new ArrayList<Param>();
			paramsList.add(new Param(projectNameValue.getValue()));
			projectSpinner.setAdapter(new SimpleTextAdapter<Param>(getActivity(), paramsList));
			projectSpinner.setSpinnerEnabled(false);
		} else {
			startLoadingServers();
		}
		useDefaultValue = projectConfig.booleanSetting("udc");
		// The initial value is kept so onPause can tell whether the switch changed.
		defaultAuthInitial = useDefaultValue.getValue();
		// authentication.
		projectAuthentication = (ProjectAuthentication) view.findViewById(R.id.project_authentication);
		updateProjectAuthentication(defaultAuthInitial);

		SettingSwitch useDefault = (SettingSwitch) view.findViewById(R.id.use_default_project_authentication);
		bindUseDefault(useDefault, useDefaultValue);

		Button deleteProject = (Button) view.findViewById(R.id.delete_project);
		deleteProject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The session is closed and the back stack popped only when removeProject reports
				// success.
				if (serverConfig.removeProject(projectConfig)) {
					SessionManager.getInstance().closeSession(projectConfig);
					getActivity().getSupportFragmentManager().popBackStack();
				}

			}
		});


		hideKeyboardOnTouch(view);

		return view;
	}

	@Override
	protected void applyActionBarTitle(androidx.appcompat.app.ActionBar actionBar) {
		// A new entry is titled NEW_PROJECT. Otherwise the title is the stored "pn" value.
		if (isNewServer()) {
			setActionBarTitle(getString(R.string.NEW_PROJECT));
		} else {
			setActionBarTitle(projectConfig.stringSetting("pn").getValue());
		}

	}

	private void setupSpinners(List<ItemGroup> serverItems) {
		final ArrayAdapter<ItemGroup> serverAdapter = new SimpleTextAdapter<ItemGroup>(getActivity(), serverItems);
		serverSpinner.setAdapter(serverAdapter);
		serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each server selection stores the group's name in "sn" and replaces
				// projectAdapter with one built from that group's projects. The project listener
				// reads projectAdapter, so a server must be selected before any project selection
				// is handled.
				ItemGroup item = serverAdapter.getItem(position);
				serverNameValue.setValue(item.toString());

				List<Param> projectList = new ArrayList<Param>(item.getItems());
				projectAdapter = new SimpleTextAdapter<Param>(getActivity(), projectList);
				projectSpinner.setAdapter(projectAdapter);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Param item = projectAdapter.getItem(position);
				projectNameValue.setValue(item.toString());
				// Stores the chosen project's display text in "pn" and its Param value in "pid".
				ValueHolder projectId = projectConfig.stringSetting("pid");
				projectId.setValue(item.getValue());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
