/*
 * Builds the main settings screen from the general settings and the server list that onCreate
 * loads. It binds switches and integer fields to setting keys, sets up the client certificate row
 * and the change-password link, adds one row per server plus an add-server row, and hides the
 * advanced sections according to "uas". Navigation goes to the host activity through
 * OverviewListener, which onAttach obtains by casting the activity. onPause saves the default
 * server authentication and validates the two integer fields. The certificate row is refreshed
 * when a result arrives for request code 1.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.ServerList;
import com.ralrerix.android.config.Settings2;
import com.ralrerix.android.config.ValueHolder;
import com.ralrerix.android.network.LogoutTask;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.ui.activity.GetClientCertActivity;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.ui.activity.MstrStartupActivity;
import com.ralrerix.android.ui.view.setting.IntegerSettingEditText;
import com.ralrerix.android.ui.view.setting.ServerAuthentication;
import com.ralrerix.android.ui.view.setting.SettingSwitch;
import com.ralrerix.android.ui.view.setting.SettingText;
import com.ralrerix.android.ui.view.setting.SettingTwoLineText;

public class SettingOverviewFragment extends BaseSettingFragment {
	private ServerAuthentication defaultServerAuth;
	private ClientCertificateSetting certificateSetting;
	private SettingText changePasswordText;
	private IntegerSettingEditText networkTimeoutEdit;
	private IntegerSettingEditText maxColumnsEdit;
	private OverviewListener overviewListener;
	private Settings2 settings;
	private ServerList serverList;
	/**
	 * A snapshot of serverList.getEntries(). It is re-read after an entry is added so that the new
	 * entry's index is the last one.
	 */
	private ServerConnection[] serverEntries;

	/**
	 * The row shows the "nm" value of the entry at index. A tap reports that index with shouldEdit
	 * false.
	 */
	private SettingText createServerText(final int index) {
		SettingText text = new SettingText(getActivity());

		CharSequence name = (CharSequence) serverEntries[index].stringSetting("nm").getValue();
		text.setText(name);
		text.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				overviewListener.onServerClicked(index, false);
			}
		});
		return text;
	}

	private SettingText createAddServerText() {
		SettingText text = new SettingText(getActivity());

		text.setText(R.string.ADD_NEW_SERVER);
		text.setTextColor(getActivity().getResources().getColor(R.color.color_primary_theme));

		text.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For example, with two entries, adding one and re-reading gives a length of 3, so
				// onServerClicked(2, true) opens the new entry. No row for it is added to this
				// screen here.
				serverList.addEmptyEntry();
				serverEntries = serverList.getEntries();
				// we just jump to the server setting of the new entry
				overviewListener.onServerClicked(serverEntries.length - 1, true);
			}
		});
		return text;
	}

	/**
	 * Declared in the layout. attachTo must run before any tap, because onClick uses
	 * overviewFragment.
	 */
	public static class ClientCertificateSetting extends SettingTwoLineText implements android.view.View.OnClickListener {

		private SettingOverviewFragment overviewFragment;

		void attachTo(SettingOverviewFragment fragment) {
			overviewFragment = fragment;
			setOnClickListener(this);
			refreshCertificateState();
		}

		private enum CertificateState {
			NOT_CONFIGURED,
			GET_CERTIFICATE,
			CLIENT_CERTIFICATE
		}

		private CertificateState certificateState = CertificateState.NOT_CONFIGURED;

		public ClientCertificateSetting(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void onClick(View v) {

			// Only GET_CERTIFICATE reacts to a tap. It starts GetClientCertActivity with request
			// code 1, which onActivityResult matches to refresh this row.
			switch (certificateState) {
				case NOT_CONFIGURED: // Do nothing
					break;
				case GET_CERTIFICATE:
					Intent certificateIntent = new Intent(overviewFragment.getActivity(), GetClientCertActivity.class);
					overviewFragment.startActivityForResult(certificateIntent, 1);
					break;
				default:
					break;
			}

		}

		/**
		 * There are three outcomes. If the helper is not configured, the row is disabled and
		 * marked NOT_CONFIGURED. If it is configured and a keystore exists, the row shows the
		 * certificate and is marked CLIENT_CERTIFICATE. If it is configured without a keystore,
		 * the row is marked GET_CERTIFICATE. A failure while reading the certificate is only
		 * logged, and the state is still set.
		 */
		void refreshCertificateState() {

			if (SecureClientHelper.getInstance().isConfigured()) {
				setEnabled(true);
				setClickable(true);

				if (SecureClientHelper.getInstance().hasKeystore(getContext())) {
					setTitle(R.string.CLIENT_CERTIFICATE);
					try {
						setDescription(SecureClientHelper.getInstance().getCertificate().toString());
					} catch (Exception e) {
						Log.e("ExampleCorp Android", e.getLocalizedMessage(), e);
					}

					certificateState = CertificateState.CLIENT_CERTIFICATE;
				} else {

					setTitle(R.string.RETRIEVING_CERTIFICATE);

					certificateState = CertificateState.GET_CERTIFICATE;
				}
			} else {
				setTitle(R.string.RETRIEVING_CERTIFICATE);
				setDescription(R.string.INVALID_EXPIRED_CERTIFICATE);
				setClickable(false);
				setEnabled(false);
				certificateState = CertificateState.NOT_CONFIGURED;

			}
		}
	}

	public interface OverviewListener {
		void onServerClicked(int entryIndex, boolean shouldEdit);

		void openAbout();

		void onBackgroundSyncChanged();

		void openStatus();

		void openLogOverview();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Null when onCreateView returned early, in which case nothing is saved or validated.
		if (defaultServerAuth == null) {
			return;
		}
		defaultServerAuth.save();

		// Both integer fields are checked against their "nt" and "mgc" settings on every pause.
		validateInteger(networkTimeoutEdit, settings.integerSetting("nt"));
		validateInteger(maxColumnsEdit, settings.integerSetting("mgc"));

	}

	/**
	 * Handles status, about and logout. Any other item goes to the superclass. Logout casts the
	 * result of getActivity() to MstrActivity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.setting_status) {
			overviewListener.openStatus();
			return true;
		} else if (itemId == R.id.setting_about) {
			overviewListener.openAbout();
			return true;
		} else if (itemId == R.id.logout) {
			LogoutTask.confirmLogout((MstrActivity) getActivity());
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the repository is missing, settings and serverList stay null, and onCreateView
		// checks for that.
		if (isRepositoryMissing()) {
			return;
		}
		setHasOptionsMenu(true);

		settings = MstrApplication.getInstance().getAppConfig().getGeneralSettings();
		serverList = MstrApplication.getInstance().getAppConfig().getServerGroup();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (isRepositoryMissing() || settings == null || serverList == null) {
			return null;
		}

		View root = inflater.inflate(R.layout.setting_overview, container, false);

		SettingSwitch networkMonitor = (SettingSwitch) root.findViewById(R.id.network_monitor);

		bindSwitch(networkMonitor, settings.booleanSetting("mns"));

		// Background syncing

		SettingSwitch backgroundSync = (SettingSwitch) root.findViewById(R.id.background_syncing_overview);
		bindSwitch(backgroundSync, settings.getBssSettings().booleanSetting("ebs"));
		backgroundSync.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				overviewListener.onBackgroundSyncChanged();
			}
		});

		SettingSwitch offlineMode = (SettingSwitch) root.findViewById(R.id.offline_mode_switch);
		// Toggling this switch also notifies the connectivity listeners, so they see the change at
		// once.
		final ValueHolder<Boolean> offlineModeHolder = settings.booleanSetting("iom");
		offlineMode.setChecked(offlineModeHolder.getValue());
		offlineMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				offlineModeHolder.setValue(isChecked);
				MstrApplication.getInstance().notifyNetworkConnectivityListeners();
			}
		});

		SettingSwitch foldercaching = (SettingSwitch) root.findViewById(R.id.folder_caching);
		SettingSwitch clearCache = (SettingSwitch) root.findViewById(R.id.clear_cache);
		// The Boolean is unboxed by the if below. "usc" controls both cache rows together: they
		// are either both bound or both hidden.
		Boolean isSupportEnabledFolderCache = settings.booleanSetting("usc").getValue();
		if (isSupportEnabledFolderCache) {
			bindSwitch(foldercaching, settings.booleanSetting("fc"));
			bindSwitchToValue(clearCache, settings.integerSetting("cc"), 2);
		} else
		{
			foldercaching.setVisibility(View.GONE);
			clearCache.setVisibility(View.GONE);
		}

		// Client Certificate
		certificateSetting = (ClientCertificateSetting) root.findViewById(R.id.client_certificate);
		// Null-checked because the row is looked up by id and may be absent from the layout.
		if (certificateSetting != null) {
			certificateSetting.attachTo(this);
		}

		// Account

		changePasswordText = (SettingText) root.findViewById(R.id.change_password);
		if (changePasswordText != null) {
			// When "dtm" is true the change-password row is hidden and gets no listener.
			if (settings.booleanSetting("dtm").getValue()) {
				changePasswordText.setVisibility(View.GONE);
			} else {
				changePasswordText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reopens the startup activity with both extras set to TRUE.
						Intent intent = new Intent(SettingOverviewFragment.this.getActivity(), MstrStartupActivity.class);
						intent.putExtra("resettingFromSettings", Boolean.TRUE);
						intent.putExtra("mainAlreadyInitialized", Boolean.TRUE);
						startActivity(intent);
					}
				});
			}
		}

		// Connection timeouts
		networkTimeoutEdit = (IntegerSettingEditText) root.findViewById(R.id.network_timeout);
		bindIntegerEditTextDefaults(networkTimeoutEdit, settings.integerSetting("nt"),
				R.string.NETWORK_TIMEOUT_SECS);

		// Max columns
		maxColumnsEdit = (IntegerSettingEditText) root.findViewById(R.id.maximum_columns);
		bindIntegerEditTextDefaults(maxColumnsEdit, settings.integerSetting("mgc"),
				R.string.MAXIMUM_COLUMNS_IN_GRID);

		//Log
		SettingText logTextView = (SettingText)root.findViewById(R.id.log_overview);
		logTextView.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				overviewListener.openLogOverview();
			}
		});
		//End Log
		// defaultServerAuth
		defaultServerAuth = (ServerAuthentication) root.findViewById(R.id.default_server_authentication);
		// Bound to the server list's shared credentials. onPause saves this view.
		bindSetting(defaultServerAuth, serverList.getCredentials(), true, R.string.DEFAULT_AUTHENTICATION);

		// server entries
		LinearLayout serverContainer = (LinearLayout) root.findViewById(R.id.setting_server_list);
		serverEntries = serverList.getEntries();
		// Rows are added in array order, so the row at position i reports index i when tapped.
		for (int index = 0; index < serverEntries.length; index++) {

			SettingText text = createServerText(index);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

			serverContainer.addView(text, layoutParams);
		}
		// The add new server button is always below the last server
		LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		SettingText addNewServer = createAddServerText();
		serverContainer.addView(addNewServer, addParams);

		// When "uas" is false, two sections are hidden and the app settings block shows dividers
		// between and after its children.
		boolean areAdvancedSettingsEnabled = (boolean) settings.booleanSetting("uas").getValue();
		if (!areAdvancedSettingsEnabled) {
			root.findViewById(R.id.advanced_settings).setVisibility(View.GONE);
			root.findViewById(R.id.connectivity_settings).setVisibility(View.GONE);

			LinearLayout appSettings = (LinearLayout) root.findViewById(R.id.app_settings);

			appSettings.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);

		}

		hideKeyboardOnTouch(root);
		
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.setting_menu, menu);
		// The logout item is shown only when auto-login is enabled.
		if (!MstrApplication.getInstance().getAppConfig().getGeneralSettings().isAutoLogin()) {
			menu.findItem(R.id.logout).setVisible(false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement OverviewListener.
		overviewListener = (OverviewListener) activity;
	}

	@Override
	protected void applyActionBarTitle(androidx.appcompat.app.ActionBar actionBar) {
		setActionBarTitle(getString(R.string.SETTINGS));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from ClientCertificateSetting.onClick. resultCode is not checked,
		// so the row is refreshed whatever the outcome.
		if (requestCode == 1) {
			certificateSetting.refreshCertificateState();
		}

	}
}
