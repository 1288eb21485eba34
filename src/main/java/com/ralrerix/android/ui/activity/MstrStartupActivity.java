/*
 * Startup screen that runs once the application's data is ready and decides whether to show a
 * passcode fragment (create or enter) or go straight on, then acts on the launching intent before
 * handing off to the main activity. The flow goes from onCreate to initFromApplication, either at
 * once or after the "mstrDiskObjectsReady" local broadcast, then to beginStartupFlow,
 * StartupStateTask, showStartupState and a background applyConfiguration pass. That pass routes
 * configuration links, dossier links, event links and http(s) links, which are first rewritten
 * into the external scheme. It ends in launchMainActivity and finishWithMainIntent. The fields
 * state, mainIntent, startupTask, startupIntent and backPressed are shared between background
 * tasks and UI-thread callbacks, and dialogs report back by calling launchMainActivity.
 */
package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.LoadDossierTask;
import com.ralrerix.android.request.SettingsTask;
import com.ralrerix.android.share.CrashReporter;
import com.ralrerix.android.share.DialogUtils;
import com.ralrerix.android.share.DossierUrl;
import com.ralrerix.android.config.ApplicationConfig;
import com.ralrerix.android.config.KeyState;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.Settings2;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.gcm.AlertNotificationCancelledReceiver;
import com.ralrerix.android.network.SecureClientHelper;
import com.ralrerix.android.network.ServerRequest;
import com.ralrerix.android.network.SynchronousHttpRequest;
import com.ralrerix.android.resources.AnimRes;
import com.ralrerix.android.resources.BoolRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.storage.ConfigDBAdapter;
import com.ralrerix.android.storage.DatabaseManager;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.UrlParser;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.fragment.DPCBaseFragment;
import com.ralrerix.android.ui.fragment.DPCCreateFragment;
import com.ralrerix.android.ui.fragment.DPCEnterFragment;
import com.ralrerix.android.ui.view.StartupOverlayView;
import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.ErrorEmailHelper;
import com.ralrerix.android.utils.SessionUtils;
import com.ralrerix.android.utils.GooglePlayUtils;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.KeyStoreManager;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.StringUtils;
import com.ralrerix.android.utils.UriUtils;
import com.ralrerix.android.utils.logging.CrashRecorder;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

import android.database.sqlite.SQLiteException;

import org.json.JSONException;
import org.json.JSONObject;

public class MstrStartupActivity extends AppCompatActivity
		implements DPCBaseFragment.ResultListener {

	/**
	 * Storage type used both to open and load the "mstrKeys" key store and to build
	 * DPCEnterFragment, so the fragment works on the same kind of storage this activity opened.
	 */
	private static final KeyStoreManager.StorageType cipherType = KeyStoreManager.StorageType.SQLCIPHER;
	/**
	 * Request code for the SSO form activity; onActivityResult only reacts to results that carry
	 * this code.
	 */
	private static final int SSO_LOGIN_REQUEST = 20;
	/**
	 * Assigned in initFromApplication, so this field and secureStore are null until the
	 * application reports its data ready; every startup step that touches them runs after that
	 * point.
	 */
	private DatabaseManager sessionManager;
	private KeyStoreManager secureStore;
	/**
	 * Registered by onNewIntent while data is not ready and replaced on each such intent, so only
	 * the newest deferred intent is handled; unregistered in onDestroy.
	 */
	private BroadcastReceiver newIntentReceiver;
	private BroadcastReceiver diskReadyReceiver;
	/**
	 * Orientation last applied to the layout; onConfigurationChanged rebuilds the splash only when
	 * the new value differs from this one.
	 */
	private int orientation;
	/**
	 * Both passcode fragments are created lazily in showStartupState and reused; onResult sets
	 * newConfigFragment to null to force a fresh creation screen.
	 */
	private DPCEnterFragment oldConfigFragment;
	private DPCCreateFragment newConfigFragment;
	/**
	 * Current startup step; written from background threads (StartupStateTask, applyConfiguration
	 * callers) and from onResult, and read on the UI thread by showStartupState and onBackPressed.
	 */
	private StartupState state = StartupState.NO_GUI;
	/**
	 * Text of the app configuration taken before an apply-URL load; launchMainActivity passes it
	 * as the "oldConfig" extra when the configuration was reloaded.
	 */
	String previousConfig;

	/**
	 * Scheme read from resources in onCreate; it identifies configuration links and is the target
	 * scheme when http(s) links are rewritten.
	 */
	String externalUrlScheme;
	/**
	 * The intent that applyConfiguration worked from; launchMainActivity copies its extras when no
	 * reload happened, and showConfigError reads its data for retry and for the error email.
	 */
	private Intent startupIntent;
	/**
	 * Non-null once the main activity intent has been built; a later applyConfiguration pass then
	 * only finishes with it, and resetState clears it.
	 */
	private Intent mainIntent;
	/**
	 * Set when the user backs out; finishWithMainIntent and handleExternalUrl then finish without
	 * starting the next activity.
	 */
	private boolean backPressed;
	AlertDialog errorDialog;
	AlertDialog applyUrlDialog;
	/**
	 * The newest applyConfiguration task; applyConfiguration compares its argument with this field
	 * to drop passes that a newer task has replaced.
	 */
	private AsyncTask<Void, Void, Void> startupTask;
	/**
	 * Set when proceedStartup found the key parameters out of date; while set, the back key shows
	 * a toast instead of closing the app.
	 */
	private boolean configChanged;
	/**
	 * True when the session is in production mode and no "mstrKeys" storage exists yet;
	 * loadMobileConfig uses it to decide whether to rebuild the database adapter.
	 */
	private boolean needsKeyRestore = false;

	/**
	 * Compares the stored key parameters with the project configuration: missing stored parameters
	 * or a different enabled flag count as changed; when both are disabled, a newer project
	 * version or a flag the project turns on but the store lacks counts as changed; when both are
	 * enabled the result is false.
	 */
	private boolean isConfigChanged() {
		KeyState keyState = secureStore.getParameters();
		KeyState projectConfig = getMstrApp().getProjectConfig();
		if (keyState == null) {
			return true;
		}

		// XOR is true only when exactly one side is enabled, e.g. stored enabled and project
		// disabled gives true.
		if (keyState.isEnabled() ^ projectConfig.isEnabled()) {
			return true;
		}

		if (!projectConfig.isEnabled()) {
			// Each flag clause is true only when the project sets a flag the stored key lacks, so
			// a stored version 2 against project version 3 returns true, while a flag the store
			// has but the project lacks does not.
			if (keyState.getVersion() < projectConfig.getVersion() || (!keyState.isLocked() & projectConfig.isLocked()) || (!keyState.isSealed() & projectConfig.isSealed()) || (!keyState.isExported() & projectConfig.isExported())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds a dismiss listener that closes every activity in the task, used when the key store is
	 * found corrupt.
	 */
	private DialogInterface.OnDismissListener createExitOnDismissListener() {
		return new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finishAffinity();
			}
		};
	}

	/**
	 * Startup steps: GET_NEW shows DPCCreateFragment, GET_OLD shows DPCEnterFragment, CONFIRM_NEW
	 * follows a GET_NEW result, and NO_GUI shows no fragment and runs applyConfiguration.
	 */
	private enum StartupState {
		NO_GUI, GET_OLD, GET_NEW, CONFIRM_NEW
	}

	private AlertDialog featureUnavailableDialog;
	private boolean hasConfigUrl;
	/**
	 * Request kept by processConfigRequest so a successful SSO login in onActivityResult can run
	 * the same load again.
	 */
	private ConfigRequest pendingConfigRequest;

	/**
	 * Returns a runnable, meant for runOnUiThread, that shows the single shared
	 * feature-unavailable dialog; its OK button launches the main activity without reloading the
	 * configuration.
	 */
	private Runnable getUnavailableDialogRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				// The dialog object is created once and shared by every case that reports a disallowed feature.
				if (featureUnavailableDialog == null) {
					featureUnavailableDialog = new AlertDialog.Builder(MstrStartupActivity.this).create();
					featureUnavailableDialog.setMessage(getResources().getString(StringResourceIds.FEATURE_NOT_AVAILABLE_MSG));
					featureUnavailableDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(StringResourceIds.OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							launchMainActivity(false);
						}
					});
					featureUnavailableDialog.setCanceledOnTouchOutside(false);
				}
				featureUnavailableDialog.show();
			}
		};
	}

	private MstrApplication getMstrApp() {
		return (MstrApplication) getApplication();
	}

	/**
	 * Runs on the startupTask background thread and decides what the launching intent means.
	 * Dossier links and "evt" event links go to handleExternalUrl, apply-URL links are validated
	 * and either confirmed, reported offline or passed on, and a data-less config intent needs
	 * both features. Any other intent falls through to the relaunch block, which launches main
	 * directly or, in home screen mode, first refreshes server settings and checks the server
	 * version.
	 */
	private void applyConfiguration(final AsyncTask<Void, Void, Void> myTask) {
		if (secureStore.isAvailable()) {
			unlockDatabaseIfNeeded();
		}

		// Marks the session inactive before any branch runs, including the early return below.
		getMstrApp().setSessionActive(false);
		// An earlier pass already built the main intent, so this pass only starts it and finishes
		// instead of routing the intent again.
		if (mainIntent != null) {
			finishWithMainIntent();
			return;
		}

		startupIntent = getIntent();

		// Features allowed by the process mode; an intent coming from restrictions allows both
		boolean featureExternalUrl = MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.ExternalUrl);
		boolean featureApplyUrl = MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.ApplyUrl);

		// An intent flagged as coming from restrictions unlocks both features below; onCreate (on
		// fresh creation) and handleNewIntent strip this extra so it is read only when present on
		// the current intent.
		boolean isIntentValid = startupIntent.getBooleanExtra("ConfigurationURLFromRestrictions", false);
		// Stays true unless handleExternalUrl takes over, in which case that method has already
		// started the next activity and finished this one.
		boolean bRelaunch = true;
		if(isIntentValid) {
			featureExternalUrl = true;
			featureApplyUrl = true;
		}

		boolean saveConfig = false;
		// isConfigIntent is checked first; only when it fails does handleHttpIntent run, and that
		// call rewrites an http(s) data URI into the external scheme, so the parse below reads the
		// rewritten data.
		if (startupIntent != null && (isConfigIntent(startupIntent)|| handleHttpIntent(startupIntent))) {
			Uri escapedUri = UriUtils.parseEscapedUri(startupIntent.getDataString());
			//Detect if is an url with dossier
			if (Commander.isEnabled() && isDossierUrl(escapedUri)) {
				if (!featureExternalUrl) {
					runOnUiThread(getUnavailableDialogRunnable());
					return;
				}
				// With Commander enabled the early exit in handleExternalUrl cannot trigger, so it
				// forwards the intent and returns true, leaving bRelaunch false.
				bRelaunch = (handleExternalUrl(null) == false);
				saveConfig = false;
			} else if (escapedUri == null) {
				if (featureApplyUrl && featureExternalUrl) {
					saveConfig = false;
				} else {
					runOnUiThread(getUnavailableDialogRunnable());
					return;
				}
			} else if (!hasEventParam(escapedUri)) {
				//This is Apply Url
				if (isViewConfigIntent()) {
					MstrApplication.trackEvent("DossierLibrary", "Apply Configuration", null, 1);
					// A pass whose task was replaced by a newer startupTask or was cancelled stops
					// here without side effects.
					if (myTask != startupTask || (myTask != null && myTask.isCancelled())) {
						return; // If this task has been replaced, don't continue.
					} else if (this != getMstrApp().getStartupActivityRef().get()) {
						finish(); // This is an older activity instance than we expected. Don't allow it to proceed.
						return;
					}

					if (!featureApplyUrl) {
						runOnUiThread(getUnavailableDialogRunnable());
						return;
					}
					ServerConfig appConfig = ((MstrApplication) getApplication()).getAppConfig();
					// Snapshot taken before the load so the main activity can compare the old
					// configuration with the new one.
					previousConfig = (appConfig != null) ? appConfig.toString() : "";

					String url = UriUtils.getQueryParameter(escapedUri, "url");
					// Links in the external scheme are typed by getConfigType, which returns
					// Dossier; the platform scheme uses Plattform, and that type later selects
					// loadMobileConfig in ConfigLoadTask.
					ServerConfig.TargetType configType = isExternalScheme(startupIntent.getData().getScheme()) ? getConfigType(escapedUri) : ServerConfig.TargetType.Plattform;
					if (url != null && !isFinishing()) {
						DossierUrl dossierUrl = new DossierUrl(url, escapedUri);
						// Because && binds tighter than ||, the link is rejected when it neither
						// matches the pattern nor is a dossier URL, or whenever it has unsafe
						// characters, even if it matched.
						if (!dossierUrl.getMatchesPattern() && !dossierUrl.isDossierUrl() || UrlParser.hasUnsafeCharacters(url)) {
							handleLoadConfigurationFailed(getString(StringResourceIds.CONFIGURATION_LINK_IS_INVALID), getString(StringResourceIds.CONFIGURATION_LINK_IS_INVALID_PARTIALLY), false);
							return;
						}

						// App urls in home screen mode skip the confirmation
						if (appConfig != null && appConfig.isHomeScreenMode() && dossierUrl.isAppUrl()) {
							saveConfig = false;
						} else {
							if (MstrApplication.getInstance().hasNetworkConnection()) {
								showApplyUrlConfirm(url, escapedUri, configType);
							} else {
								showNoConnectionDialog(url, escapedUri);
							}
							// The confirmation and no-connection dialogs decide the next step
							// themselves through their buttons, so this pass ends here.
							return;
						}
					} else {
						// With no "url" parameter, or while finishing, the relaunch block launches
						// main with saveConfig true.
						saveConfig = true;
					}
				}
			} else {
				if (!featureExternalUrl) {
					runOnUiThread(getUnavailableDialogRunnable());
					return;
				}
				// An "evt" link is forwarded; handleExternalUrl returns false when the event id is
				// 0 and Commander is disabled, and startup then relaunches normally.
				bRelaunch = (handleExternalUrl(escapedUri) == false);
				saveConfig = false;
			}
		}

		if (bRelaunch) {
			ServerConfig appConfig = getMstrApp().getAppConfig();
			// Outside home screen mode the main activity starts straight away; in home screen mode
			// the server settings fetch starts first.
			if (!appConfig.isHomeScreenMode()) {
				launchMainActivity(saveConfig);
			} else {
				showConfigSetup(false, appConfig.getCurrentServer());
				// Servers meeting the version check launch at once; older ones are switched to the
				// default home screen, that config is installed, and main launches only after the
				// upgrade dialog's OK.
				if (appConfig.getCurrentServer().isVersion11_3_0100()) {
					launchMainActivity(saveConfig);
				} else {
					if (appConfig instanceof ApplicationConfig) {
						((ApplicationConfig) appConfig).useDefaultHomeScreen();
					}
					getMstrApp().getSession().installConfig(appConfig.getJson().toString(), null);
					final boolean reloadConfig = saveConfig;
					showUpgradeDialog(new Runnable() {
						@Override
						public void run() {
							launchMainActivity(reloadConfig);
						}
					});
				}
			}
		}
	}

	/**
	 * Starts a SettingsTask for the server when forced or when its web version is unknown; the
	 * task runs in parallel and this method returns at once.
	 */
	private void showConfigSetup(boolean force, ServerConnection server) {
		if (force || ServerConnection.getWebVersion(server) == null) {
			SettingsTask task = new SettingsTask();
			task.setServerInfo(server);
			task.setEnabled(false);
			task.executeParallel();
		}
	}

	/**
	 * An "authMode" other than "1" (for example "2") clears stored values for the link's host and
	 * asks for credentials; a missing value or "1" loads at once. A malformed URL is logged and
	 * stops the request with the status still visible.
	 */
	private void startConfigRequest(String url, Uri escapedUri, ServerConfig.TargetType configType) {
		setStatusVisible(true);
		String useWinAuth = UriUtils.getQueryParameter(escapedUri, "authMode");
		if (useWinAuth != null && !"1".equals(useWinAuth)) {
			try {
				UriUtils.removeValuesForHost(new URI(url).getHost());
			} catch (URISyntaxException e) {
				MstrLog.warningWithTag("MstrStartup", "URISyntaxException: " + e.toString());
				return;
			}
			showCredentialsDialog(url, useWinAuth, configType);
		} else {
			startConfigLoad(url, null, escapedUri, configType);
		}
	}

	/**
	 * Builds the dialog on the calling thread but shows it on the UI thread, and skips showing
	 * while the activity is finishing; tapping outside dismisses it and runs onDismiss.
	 */
	private void showErrorDialog(String message, final DialogInterface.OnDismissListener onDismiss) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(getString(StringResourceIds.OK), null).setTitle(StringResourceIds.OTHER_ERROR_TITLE).setMessage(message);
		runOnUiThread(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					AlertDialog dlg = builder.show();
					dlg.setCanceledOnTouchOutside(true);
					dlg.setOnDismissListener(onDismiss);
				}
			}
		});
	}

	/**
	 * Returns true only when the store loaded with the given password. EOFException is treated as
	 * a corrupt store: it is reset and cleared and a dialog is shown that closes the app when
	 * dismissed. Other IO failures are only logged, and both failure cases return false.
	 */
	private boolean loadKeyStore(String password) {
		try {
			return secureStore.loadStorage(cipherType, "mstrKeys", password);
		} catch (EOFException e) {
			showErrorDialog("KeyStore corrupt. Removing", createExitOnDismissListener());
			secureStore.reset();
			secureStore.clearAll("mstrKeys");
		} catch (IOException e) {
			AppLog.logException("MstrStartup", "Failed to load keystore from disk: " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Loads a configuration off the UI thread. Dossier requests return false because
	 * LoadDossierTask finishes later and its listener launches main itself; other requests return
	 * loadMobileConfig's result, and only a true result continues in onPostExecute.
	 */
	private class ConfigLoadTask extends AsyncTask<ConfigRequest, Void, Boolean> {
		@Override
		protected Boolean doInBackground(ConfigRequest... params) {
			ConfigRequest request = params[0];
			Boolean result = true;
			try {
				// The client certificate is cleared before every load so the new request does not
				// reuse one from a previous server.
				SecureClientHelper.getInstance().clearCertificate();
				if (request.configType == ServerConfig.TargetType.Dossier) {
					result = false;
					processConfigRequest(request);
				} else {
					result = loadMobileConfig(request);
				}
			}
			catch (Throwable t) {
				result = false;
				handleLoadConfigurationFailed(getString(StringResourceIds.FAIL_TO_CONNECT_TO_SERVER), String.valueOf(t), false);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// When the portrait/landscape dialog is shown, its buttons launch main instead of this
			// call.
			if (result && !maybeShowConfigConfirmDialog()) {
				launchMainActivity(true);
			}
		}
	}

	/**
	 * Picks the startup state off the UI thread: with no "mstrKeys" storage the project
	 * configuration decides, a loaded store goes to proceedStartup, and otherwise a load without
	 * password is tried. onPostExecute then renders the chosen state on the UI thread.
	 */
	private class StartupStateTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			setState(StartupState.NO_GUI);
			secureStore.openStorage(cipherType, "mstrKeys");
			if (!secureStore.hasStorageFor("mstrKeys")) {
				chooseStartupState();
			} else if (secureStore.isLoaded()) {
				proceedStartup();
			} else {
				routeByKeyStore();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			showStartupState();
		}
	}

	/**
	 * Parameters of one configuration load; serverUri is set only when credentials were appended
	 * in showCredentialsDialog, and configType picks between the dossier path and
	 * loadMobileConfig.
	 */
	private static class ConfigRequest {
		public String url;
		public URI serverUri;
		public Uri uri;
		public ServerConfig.TargetType configType;

		ConfigRequest(Intent startupIntent, MstrStartupActivity activity, String url, URI serverUri, Uri uri, ServerConfig.TargetType configType) {
			this.url = url;
			this.serverUri = serverUri;
			this.uri = uri;
			this.configType = configType;
		}
	}

	private boolean isResettingFromSettings() {
		return getIntent().hasExtra("resettingFromSettings");
	}

	private boolean isResettingAfterExpiry() {
		return getIntent().hasExtra("resettingAfterExpiry");
	}

	/**
	 * Shows the notification dialog at most once per install: the preference key is written
	 * synchronously before the dialog appears. Returns true when shown, so the caller leaves
	 * finishing to the dialog; either button finishes with the main intent, and the negative one
	 * also opens the app's system settings page.
	 */
	private boolean maybeShowNotificationDialog() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (!sharedPreferences.contains("needShowNotificationEnableDialog") && GooglePlayUtils.isPlayServicesAvailable(this) && SessionUtils.areNotificationsEnabled()) {
			sharedPreferences.edit()
					.putString("needShowNotificationEnableDialog", "true")
					.commit();

			showGcmPermissionDialog(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWithMainIntent();
					if (v.getId() == ViewIds.negative_button) {
						Intent i = new Intent();
						i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
						i.setData(Uri.fromParts("package", getPackageName(), null));
						startActivity(i);
					}
				}
			});
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * When the configuration asks for portrait and Play Services are present, reuses the
	 * permission dialog to ask for orientation: positive sets portrait, the other button
	 * landscape, and a change is written to the database before main launches with reload. Returns
	 * true when it took over launching, false with no configuration.
	 */
	private boolean maybeShowConfigConfirmDialog() {
		ServerConfig appConfig = getMstrApp().getAppConfig();
		if (appConfig == null) {
			return false;
		}

		final Settings2 settings = appConfig.getGeneralSettings();
		if (settings.isPortrait() && GooglePlayUtils.isPlayServicesAvailable(this)) {
			showGcmPermissionDialog(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isUpdated = false;
					if (v.getId() == ViewIds.positive_button) {
						isUpdated = settings.setPortrait();
					} else {
						isUpdated = settings.setLandscape();
					}
					if (isUpdated) {
						getMstrApp().getSession().updateConfigInDb();
					}
					launchMainActivity(true);
				}
			});
			return true;
		} else {
			return false;
		}
	}

	/**
	 * On the UI thread, starts the prepared main intent unless the user backed out or none was
	 * built, and finishes this activity in every case.
	 */
	private void finishWithMainIntent() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!backPressed && mainIntent != null) {
					startActivity(mainIntent);
					overridePendingTransition(0, AnimRes.hold);
				}
				finish();
			}
		});
	}

	/**
	 * True only when the inner "url" parameter is a dossier link that is neither an app URI nor a
	 * publish URL; a missing parameter is passed on as null to each check.
	 */
	private boolean isDossierUrl(Uri uri) {
		String url = UriUtils.getQueryParameter(uri, "url");
		Uri urlUri = null;

		if (url != null) {
			urlUri = Uri.parse(url);
		}

		return DossierLink.isDossierLink(url) && !DossierUrl.isAppUri(urlUri) && !DossierUrl.isPublishUrl(urlUri);
	}

	/**
	 * Returns false without side effects when the URI carries no event id and Commander is
	 * disabled. Otherwise it forwards the raw data string, plus any notification id and type, to
	 * NativeMainActivity, skips that start if back was pressed, finishes, and returns true.
	 */
	private boolean handleExternalUrl(Uri escapedUri) {
		if(UriUtils.getEventId(escapedUri) == 0 && !Commander.isEnabled()) {
			return false;
		}

		if (!backPressed) {
			Intent externalUrlIntent = new Intent(this, NativeMainActivity.class);
			externalUrlIntent.putExtra("com.ralrerix.android.webapp.ExternalUrl", getIntent().getDataString());
			String notificationId = getIntent().getStringExtra("notificationId");
			if (notificationId != null) {
				externalUrlIntent.putExtra("notificationId", notificationId);
				externalUrlIntent.putExtra("notificationType", getIntent().getIntExtra("notificationType", 0));
			}
			startActivity(externalUrlIntent);
			overridePendingTransition(0, AnimRes.hold);
		}
		finish();
		return true;
	}

	/**
	 * With Commander enabled every request counts as JSON; otherwise the URL must carry
	 * taskContentType=JSON in any letter case, and a parse failure leaves the result false.
	 */
	private boolean isJsonConfig(ConfigRequest req) {
		if (Commander.isEnabled()) {
			return true;
		}

		boolean result = false;
		try {
			Uri uri = Uri.parse(req.url);
			String contentType = UriUtils.getQueryParameter(uri, "taskContentType");
			result = "JSON".equalsIgnoreCase(contentType);
			if (!result) {
				Log.e("MstrStartup", "Attempted to load illegal configuration");
			}
		} catch (Exception e) {
		}
		return result;
	}

	// Hides the web server password before a URL is logged
	private static String redactPassword(String url) {
		// For example "a?x=1&wspwd=abc&y=2" becomes "a?x=1&wspwd=***&y=2"; a null URL stays null.
		return url == null ? null : url.replaceAll("wspwd=[^&]*", "wspwd=***");
	}

	/**
	 * Fetches and installs a mobile configuration synchronously. errorString tracks how a failure
	 * is reported: null means handleLoadConfigurationFailed already showed it, an empty string
	 * means success, and any other text is shown through showConfigError at the end.
	 */
	private boolean loadMobileConfig(ConfigRequest req) throws Throwable {
		boolean result;
		String errorString;
		AppLog.traceLog("MstrStartup", "Found request to load mobile configuration. URL=" + redactPassword(req.url));
		if (isJsonConfig(req)) {
			SecureClientHelper.getInstance().initFromUri(getMstrApp(), req.uri);
			ServerRequest serverReq = new ServerRequest("", req.url, "", "", "");
			// The request is marked fromCache before it is executed.
			serverReq.fromCache = true;

			SynchronousHttpRequest request = new SynchronousHttpRequest(serverReq, MstrStartupActivity.this);
			String response = request.executeAsString();
			result = request.isSuccess();
			if (!result) {
				errorString = "";
				try {
					// The server's "message" field becomes the error text; a body that is not JSON
					// or lacks the field leaves it empty.
					errorString = new JSONObject(response).getString("message");
				} catch (Exception ex) { }
				handleLoadConfigurationFailed(errorString, "", false);
				errorString = null;
			} else {
				AppLog.traceLog("MstrStartup", "Call to retrieve mobile configuration SUCCEEDED. Returned: " + response);
				ServerConfig cfg = new ServerConfig(response);
				// Rejects the configuration when the device's tablet flag and the configuration's
				// isSpecialType disagree, e.g. a tablet with a configuration where it is false.
				if (getMstrApp().isTablet() ^ cfg.isSpecialType()) {
					AppLog.traceLog("MstrStartup", "Config device type does not match device: cfg.istab=" + cfg.isSpecialType()
							+ ", device=" + (getMstrApp().isTablet() ? "tablet" : "phone"));
					errorString = getString(StringResourceIds.CONFIG_DEVICE_MISMATCH);
					result = false;
				} else {
					// The adapter is rebuilt for a changed config URL unless a key restore is
					// pending and the default config URL equals the session's current one.
					if (hasConfigUrl && (!needsKeyRestore || !getMstrApp().getConnectionManager().loadDefaultConfigUrl().equals(getMstrApp().getSession().getConfigUrl()))) {
						sessionManager.rebuildAdapter();
					}

					ServerConfig serverConfig = getMstrApp().getAppConfig();
					// The parsed response replaces the current settings instead of being appended,
					// and no finish listener is needed because the steps below run right after.
					serverConfig.syncFrom(new ServerConfig(response), false, null);

					String useWinAuth = UriUtils.getQueryParameter(req.uri, "wsam");
					// "wsam" is added only by showCredentialsDialog; a value other than "1" copies
					// the typed credentials from the URI into the configuration.
					if (!(useWinAuth == null || "1".equals(useWinAuth))) {
						serverConfig.applyDeepLinkCredentials(req.serverUri, req.uri);
					}

					ConfigDBAdapter db = getMstrApp().getSession();
					// Same install sequence as saveConfig: acquire and close a handle, install the
					// JSON, mark the intent as saved, store the URL, stamp the version with the
					// current time in milliseconds, and copy the config to preferences.
					db.acquire().close();
					db.installConfig(serverConfig.getJson().toString(), null);
					getIntent().putExtra("savedConfig", true);

					db.updateConfigUrl(req.url);
					db.setConfigVersion(System.currentTimeMillis());
					sessionManager.storeConfigToPrefs();

					errorString = "";
					result = true;
				}
			}
		} else {
			// A non-JSON configuration is reported with the same device-mismatch message.
			errorString = getString(StringResourceIds.CONFIG_DEVICE_MISMATCH);
			result = false;
		}

		if (!result && errorString != null) {
			showConfigError(errorString, "", false);
		}
		return result;
	}

	/**
	 * Asks for web server credentials in a dialog that cannot be cancelled by back or outside
	 * taps. OK appends them to the URL and starts the load; Cancel shows an error whose dismissal
	 * launches main without reloading.
	 */
	private void showCredentialsDialog(final String configUrl, final String useWinAuth, final ServerConfig.TargetType configType) {
		final Dialog dialog = new Dialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		dialog.setContentView(LayoutRes.web_server_login);
		dialog.setTitle(StringResourceIds.CONFIG_RETRIEVAL);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		Button okButton = (Button) dialog.findViewById(ViewIds.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					EditText username_text = (EditText) dialog.findViewById(ViewIds.username_edit);
					EditText password_text = (EditText) dialog.findViewById(ViewIds.password_edit);

					String urlEncodedUsername = URLEncoder.encode(username_text.getText().toString(), "UTF8");
					String urlEncodedPassword = URLEncoder.encode(password_text.getText().toString(), "UTF8");

					// Values are URL-encoded and added after '&': "u?a=1" with wsam "2", user "a
					// b" and password "p&q" becomes "u?a=1&wsam=2&wsuid=a+b&wspwd=p%26q".
					String urlWithWinAuth = configUrl.toString() + "&wsam=" + useWinAuth + "&wsuid=" + urlEncodedUsername + "&wspwd=" + urlEncodedPassword;
					URI serverUri = null;
					try {
						serverUri = new URI(urlWithWinAuth);
					} catch (URISyntaxException ue) {
					}

					// If the combined URL is not a valid URI nothing is loaded; the dialog is
					// already dismissed at this point.
					if (serverUri != null) {
						Uri uri = Uri.parse(urlWithWinAuth);
						startConfigLoad(urlWithWinAuth, serverUri, uri, configType);
					}
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		Button cancelButton = (Button) dialog.findViewById(ViewIds.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				AlertDialog errorDialog = new AlertDialog.Builder(MstrStartupActivity.this).create();
				errorDialog.setCanceledOnTouchOutside(true);
				errorDialog.setTitle(StringResourceIds.CONFIGURATION_RETRIEVAL_ERROR);
				errorDialog.setMessage(getString(StringResourceIds.VERIFY_AND_RETRY_F0R_INCORRECT_CREDENTIALS));
				errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(StringResourceIds.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						launchMainActivity(false);
					}
				});
				if (!isFinishing()) {
					errorDialog.show();
				}
			}
		});
		dialog.show();
	}

	/**
	 * A successful SSO login reruns the pending configuration load; a cancelled or failed login,
	 * or no pending request, reports a failure that offers retry.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SSO_LOGIN_REQUEST) {
			if (data != null && data.getBooleanExtra("SSOLoginSuccess", false) && pendingConfigRequest != null) {
				new ConfigLoadTask().execute(pendingConfigRequest);
			} else {
				handleLoadConfigurationFailed(getString(StringResourceIds.FAIL_TO_CONNECT_TO_SERVER),
						getString(StringResourceIds.AUTH_REQUIRED_TO_PROCEED), true);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Handles the launcher, browser-callback and normal start cases, builds the splash, and
		// defers initFromApplication until the application's data is ready.
		MstrActivity.logLifecycle("onCreate", this);
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			// Only a fresh creation drops the restrictions flag; a recreated instance keeps
			// whatever its intent carries.
			getIntent().removeExtra("ConfigurationURLFromRestrictions");
		}
		MstrApplication.getInstance().getProcessMode().initRestrictions(this);
		// applyConfiguration compares itself against this reference to stop work in older
		// instances.
		getMstrApp().setStartupActivityRef(new WeakReference<MstrStartupActivity>(this));

		// A launcher tap that lands on a task already running finishes this instance, so the
		// existing task is shown instead of a second startup.
		if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			finish();
			return;
		} else if (handleSystemBrowserCallback()) {
			finish();
			return;
		} else {
			externalUrlScheme = getString(StringResourceIds.external_url_scheme);
			orientation = getResources().getConfiguration().orientation;
			setContentView(LayoutRes.dpc);

			applySplashText();

			StartupOverlayView myOverlay = new StartupOverlayView(this, null);
			myOverlay.app = getMstrApp();
			// The overlay is added at 1x1 pixels and is given the application object.
			addContentView(myOverlay, new ViewGroup.LayoutParams(1, 1));
			if (getMstrApp().isDataReady()) {
				initFromApplication();
			} else {
				diskReadyReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// the data is ready once: this start goes on once, a later delivery leaves it be
						LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
						initFromApplication();
					}
				};

				IntentFilter iFilter = new IntentFilter("mstrDiskObjectsReady");
				LocalBroadcastManager.getInstance(this).registerReceiver(diskReadyReceiver, iFilter);
			}

			sendAlertEventsBroadcast();

			getMstrApp().registerShutdownReceiver();
			getMstrApp().registerConnectivityReceiver();

			getMstrApp().setActivityListener(LinkDrillManager.INSTANCE);
		}
	}

	/**
	 * Both stores must be set before isConfigUrlChanged, which reads the session's config ID, and
	 * before beginStartupFlow uses them.
	 */
	private void initFromApplication() {
		secureStore = this.getMstrApp().getDiskObjectManager();
		sessionManager = getMstrApp().getConnectionManager();
		hasConfigUrl = isConfigUrlChanged();
		beginStartupFlow();
	}

	/**
	 * True only for a view-config intent whose inner URL names a configurationID different from
	 * the session's, e.g. session "A" and link "B"; a link without the parameter gives null, which
	 * never equals the session ID, so it also counts as changed. A missing "url" returns false,
	 * and exceptions are logged and leave false.
	 */
	private boolean isConfigUrlChanged() {
		boolean changed = false;
		if (isViewConfigIntent()) {
			String url = UriUtils.getQueryParameter(UriUtils.parseEscapedUri(getIntent().getDataString()), "url");
			if (url == null) {
				return false;
			}
			try {
				String configId = UriUtils.getQueryParameter(Uri.parse(url), "configurationID");
				changed = !sessionManager.getConfigId().equals(configId);
				if (changed) {
					AppLog.traceLog("MstrStartup", "Old configID=" + sessionManager.getConfigId());
					AppLog.traceLog("MstrStartup", "New configID=" + configId);
				}
			} catch (Exception e) {
				Log.w("MstrStartup", "URISyntaxException: \n", e);
			}
		}
		return changed;
	}

	private boolean handleSystemBrowserCallback() {
		// The callback scheme is read from resources; intent data is forwarded with its action and
		// extras, and the flags reuse an existing login activity at the top of the stack.
		if (hasSchemeMatch(getIntent(), getString(StringResourceIds.systemBrowserCallBackURLScheme))) {
			Intent i = new Intent(this, DossierLoginActivity.class);
			i.setData(getIntent().getData());
			i.setAction(getIntent().getAction());
			i.putExtras(getIntent());
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			return true;
		}
		return false;
	}

	/**
	 * Calls unlockDatabase unconditionally; applyConfiguration only reaches it when the secure
	 * store is available.
	 */
	private void unlockDatabaseIfNeeded() {
		unlockDatabase();
	}

	/**
	 * Alert events passed in the launching intent are handed to the notification-cancel receiver
	 * as JSON text.
	 */
	private void sendAlertEventsBroadcast() {
		String eventsJson = getIntent().getStringExtra("alertEvents");
		if (eventsJson != null) {
			Intent intent = new Intent(this, AlertNotificationCancelledReceiver.class);
			intent.putExtra("alertEvents", eventsJson);
			sendBroadcast(intent);
		}
	}

	/**
	 * When no migration ran, the adapter's connection must succeed or an SQLiteException is thrown
	 * on the calling background thread; on success it applies live updates, installs a new config
	 * and prunes DPC history before storing the config to preferences.
	 */
	private void unlockDatabase() {
		ConfigDBAdapter adapter = sessionManager.getAdapter();

		if (!sessionManager.migrateIfReady()) {
			if (!adapter.checkConnection()) {
				throw new SQLiteException("Password not valid");
			} else {
				adapter.applyLiveUpdate();
				adapter.installNewConfig();
				adapter.pruneDpcHistory();
				sessionManager.storeConfigToPrefs();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers are unregistered here because either may still be waiting for the
		// data-ready broadcast.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(diskReadyReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newIntentReceiver);
	}

	/**
	 * A store that opens without a password goes on to proceedStartup; otherwise the user must
	 * enter the existing passcode.
	 */
	private void routeByKeyStore() {
		if (loadKeyStore(null)) {
			proceedStartup();
		} else {
			setState(StartupState.GET_OLD);
		}
	}

	private void setState(StartupState newState) {
		state = newState;
	}

	/**
	 * Out-of-date key parameters restart state selection and mark configChanged, a reset from
	 * settings asks for the old passcode, and otherwise no passcode UI is shown.
	 */
	private void proceedStartup() {
		if (isConfigChanged()) {
			chooseStartupState();
			configChanged = true;
		} else if (isResettingFromSettings()) {
			setState(StartupState.GET_OLD);
		} else {
			setState(StartupState.NO_GUI);
		}
	}

	private void beginStartupFlow() {
		// Computed before the branch so loadMobileConfig sees it on both paths.
		needsKeyRestore = sessionManager.isProductionMode() && !secureStore.hasStorageFor("mstrKeys");

		// With a new config URL in production mode the key store step is skipped and the current
		// state, NO_GUI after creation or resetState, is rendered directly.
		if(hasConfigUrl && sessionManager.isProductionMode()) {
			showStartupState();
		} else {
			StartupStateTask configTask = new StartupStateTask();
			configTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * A project configuration that exists but is disabled requires creating a passcode; otherwise,
	 * when storage exists, the database key is reset to the default password, and both remaining
	 * cases show no passcode UI.
	 */
	private void chooseStartupState() {
		if (getMstrApp() != null && getMstrApp().getProjectConfig() != null && !getMstrApp().getProjectConfig().isEnabled()) {
			setState(StartupState.GET_NEW);
		} else if (secureStore.hasStorage()) {
			applyConfigId(null);
			setState(StartupState.NO_GUI);
		} else {
			setState(StartupState.NO_GUI);
		}
	}

	/**
	 * Must run on the UI thread since it commits fragments and shows dialogs; StartupStateTask and
	 * onResult both reach it that way.
	 */
	private void showStartupState() {
		switch (state) {
			case GET_NEW:
				if (newConfigFragment == null) {
					newConfigFragment = new DPCCreateFragment(ViewIds.dpc_fragment_container);
					newConfigFragment.setResultListener(this);
				}
				showFragment(newConfigFragment);
				break;
			case GET_OLD:
				if (oldConfigFragment == null) {
					oldConfigFragment = new DPCEnterFragment(cipherType);
					oldConfigFragment.setResultListener(this);
				}
				showFragment(oldConfigFragment);
				break;
			case NO_GUI:
				Bundle bundle = getIntent().getExtras();
				// A launch whose extras say main is already initialized simply closes this screen.
				if (bundle != null && bundle.getBoolean("mainAlreadyInitialized")) {
					finish();
				} else if (secureStore.isAvailable() || hasConfigUrl) {
					// Any earlier startup task is cancelled; applyConfiguration also checks the
					// field, so even a cancelled task that already started stops at its identity
					// check.
					if (startupTask != null) {
						startupTask.cancel(true);
					}
					startupTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// The field is read when the task runs; it still refers to this task
							// unless a newer one replaced it, which is what the identity check in
							// applyConfiguration relies on.
							applyConfiguration(startupTask);

							return null;
						}
					};
					// After a crash the report prompt is shown first, and the startup task only
					// runs when that dialog is dismissed, whichever button was used.
					if (CrashReporter.INSTANCE.isCrashReportingEnabled()) {
						DialogUtils.showDialog(this, false,
								"CrashReport",
								"App has crashed last time, do you want to report this problem?",
								"Cancel", "Send Report",
								new DialogUtils.OnCancelListener() {
									@Override
									public void onCancel(AlertDialog dialog) {
										CrashReporter.INSTANCE.setCrashedLastTime(false);
									}
								},
								new DialogUtils.OnConfirmListener() {
									@Override
									public void onConfirm(AlertDialog dialog) {
										CrashReporter.INSTANCE.uploadLatestCrashLog();
									}
								},
								new DialogUtils.OnDismissListener() {
									@Override
									public void onDismiss() {
										startupTask.execute();
									}
								});
					} else {
						startupTask.execute();
					}
				} else {
					AppLog.discard("MstrStartup", "Rendering NO_GUI without starting main!!!");
				}
				// Crash records are archived on every NO_GUI render, including when main was
				// already initialized.
				CrashRecorder.archiveCrashes();
				break;
			default:
				break;
		}
	}

	/**
	 * A null token resets the database to the default password; otherwise the token becomes the
	 * store password and the database key is the store's alias in hex.
	 */
	private void applyConfigId(String authToken) {
		secureStore.setPassword(authToken);
		String key = authToken != null ? secureStore.getDbAliasHex() : DatabaseManager.defaultPassword;
		sessionManager.changePassword(key);
	}

	/**
	 * From CONFIRM_NEW, back returns to passcode creation; a reset from settings uses normal back;
	 * a plain start cancels startup and closes the task; after a config change or an expiry reset,
	 * back is blocked with a toast.
	 */
	@Override
	public void onBackPressed() {
		MstrActivity.logLifecycle("onBackPressed", this);

		if (state == StartupState.CONFIRM_NEW) {
			setState(StartupState.GET_NEW);
			super.onBackPressed();
		} else if (isResettingFromSettings()) {
			super.onBackPressed();
		} else if (!configChanged && !isResettingAfterExpiry()) {
			backPressed = true;
			if (startupTask != null) {
				startupTask.cancel(true);
			}
			finishAffinity();
		} else {
			SafeToast.makeText(getApplicationContext(), StringResourceIds.ERR_PASSCODE_BACK_DISABLED, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Until data is ready the intent is handled only when the data-ready broadcast arrives; an
	 * older pending receiver is replaced so only the latest intent is handled.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		MstrActivity.logLifecycle("onNewIntent", this);
		super.onNewIntent(intent);
		if (!getMstrApp().isDataReady()) {
			if (newIntentReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(newIntentReceiver);
			}

			newIntentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent newIntent) {
					MstrStartupActivity.this.handleNewIntent(intent);
				}
			};

			IntentFilter iFilter = new IntentFilter("mstrDiskObjectsReady");
			LocalBroadcastManager.getInstance(this).registerReceiver(newIntentReceiver, iFilter);
		} else {
			handleNewIntent(intent);
		}
	}

	/**
	 * Strips the restrictions flag so a new intent cannot unlock features with it, and restarts
	 * the whole startup flow only when the intent carries a different configuration ID.
	 */
	private void handleNewIntent(final Intent intent) {
		intent.removeExtra("ConfigurationURLFromRestrictions");
		setIntent(intent);
		hasConfigUrl = isConfigUrlChanged();
		if(hasConfigUrl) {
			if(errorDialog != null) {
				errorDialog.cancel();
				errorDialog = null;
			}
			resetState();
			beginStartupFlow();
		}
	}

	/**
	 * Clears everything from a previous run before beginStartupFlow runs again: the shown
	 * fragment, the passcode cover, an open apply-URL dialog, the state and the prepared main
	 * intent.
	 */
	private void resetState() {
		//Clear any fragments
		Fragment newFragment = getSupportFragmentManager().findFragmentById(ViewIds.dpc_fragment_container);
		if(newFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(newFragment);
			transaction.commitAllowingStateLoss();
		}

		//hide blank screen
		findViewById(ViewIds.dpc_alignment).setVisibility(View.INVISIBLE);

		if(applyUrlDialog != null && applyUrlDialog.isShowing()) {
			applyUrlDialog.dismiss();
		}

		state = StartupState.NO_GUI;
		mainIntent = null;
	}

	// Called when a DPC fragment reports its result.
	@Override
	public void onResult(JSONObject resultObj) {
		// GET_NEW moves to CONFIRM_NEW; CONFIRM_NEW either restarts creation when the non-reuse
		// extra is set or clears the reset markers and proceeds; GET_OLD proceeds on success,
		// moves to GET_NEW during a reset, and otherwise closes the app.
		switch (state) {
		case GET_NEW:
			setState(StartupState.CONFIRM_NEW);
			break;
		case CONFIRM_NEW:
			if (hasNonReuseExtra()) {
				getIntent().removeExtra("dpcNonReuseNotSatisfied");
				setState(StartupState.GET_NEW);
				newConfigFragment = null; // Restart fragment
			} else {
				if (isResettingFromSettings()) {
					getIntent().removeExtra("resettingFromSettings");
				} else if (isResettingAfterExpiry()) {
					getIntent().removeExtra("resettingAfterExpiry");
				}
				proceedStartup();
			}
			break;
		case GET_OLD:
			if (resultObj.optBoolean("success", false)) {
				if (isResettingFromSettings() || isResettingAfterExpiry()) {
					setState(StartupState.GET_NEW);
				} else {
					proceedStartup();
				}
			} else {
				finishAffinity();
			}
			break;
		case NO_GUI:
			AppLog.discard("MstrStartup", "Incorrect state: MstrStartupActvity.onDPCStateComplete");
			break;
		default:
			break;
		}
		// Every result re-renders the state on the UI thread, since onResult itself may be called
		// from another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showStartupState();
			}
		});
	}

	/**
	 * Shows the passcode cover and swaps the fragment; state loss is allowed because results may
	 * arrive after the activity saved its state.
	 */
	private void showFragment(Fragment fragment) {
		findViewById(ViewIds.dpc_alignment).setVisibility(View.VISIBLE);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(ViewIds.dpc_fragment_container, fragment);
		transaction.commitAllowingStateLoss();
	}

	public boolean isViewConfigIntent() {
		Intent intent = getIntent();
		if (intent == null) {
			return false;
		}
		// An intent replayed from the recent apps list is not treated as a new configuration link.
		boolean isLaunch = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

		return "android.intent.action.VIEW".equals(intent.getAction()) && intent.getData() != null
				&& isConfigIntent(intent) && !isLaunch;
	}

	private boolean isConfigIntent(Intent intent) {
		return hasSchemeMatch(intent, externalUrlScheme) ||
				hasSchemeMatch(intent, getString(StringResourceIds.platform_external_url_schema));
	}

	private boolean hasNonReuseExtra() {
		return getIntent().hasExtra("dpcNonReuseNotSatisfied");
	}

	/**
	 * Any "evt" query parameter, even empty, marks the link as an event link rather than an
	 * apply-URL link.
	 */
	private boolean hasEventParam(Uri escapedUri) {
		String event = UriUtils.getQueryParameter(escapedUri, "evt");
		return event != null;
	}

	/**
	 * Returns true for http and https data and rewrites the intent in place; any other scheme or
	 * missing data leaves the intent untouched.
	 */
	private boolean handleHttpIntent(Intent intent) {
		if (intent == null) {
			return false;
		}
		if (intent.getData() == null) {
			return false;
		}

		String scheme = intent.getData().getScheme();
		if ("http".equals(scheme) || "https".equals(scheme)) {
			rewriteToDossierUrl(intent);
			return true;
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a real orientation change with the passcode cover hidden rebuilds the splash; the
		// rebuild waits for the next layout pass of the content view, then resets the layout and
		// restores the status indicator if it was visible.
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
			final View coverView = findViewById(ViewIds.dpc_alignment);
			if (coverView != null && coverView.getVisibility() != View.VISIBLE) {
				boolean showingStatus = false;
				try {
					View status = findViewById(ViewIds.status_container);
					if (status != null && status.getVisibility() == View.VISIBLE) {
						showingStatus = true;
					}
				} catch (NoSuchFieldError e) {
					Log.w("MstrStartup", org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
				}

				final View contentView = findViewById(android.R.id.content);
				final boolean wasStatusVisible = showingStatus;
				contentView.addOnLayoutChangeListener(new ScreenUtils.LayoutChangeListener(contentView, new ScreenUtils.LayoutChangeListener.Callback() {
					@Override
					public void onLayoutChanged() {
						setContentView(LayoutRes.dpc);
						applySplashText();
						if (wasStatusVisible) {
							setStatusVisible(true);
						}
					}
				}));
			}
		}
	}

	/**
	 * Layouts without the status view are skipped; a missing resource field is logged instead of
	 * thrown.
	 */
	private void setStatusVisible(boolean visible) {
		try {
			final View statusView = findViewById(ViewIds.status_container);
			if (statusView != null) {
				statusView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
		} catch (NoSuchFieldError e) {
			Log.w("MstrStartup", org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
		}
	}

	private void applySplashText() {
		try {
			Resources resources = getResources();
			Configuration config = resources.getConfiguration();
			boolean portrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
			int legalSize = portrait ? DimenRes.splash_copy_right_legal_text_size_port : DimenRes.splash_copy_right_legal_text_size_land;
			legalSize = resources.getDimensionPixelSize(legalSize);
			Typeface myriadFace = Typeface.createFromAsset(getAssets(), "MyriadPro-Light.otf");
			TextView splashCopyright = (TextView) findViewById(ViewIds.splashCopyright);
			if (splashCopyright != null) {
				splashCopyright.setTypeface(myriadFace);
				splashCopyright.setText(ScreenUtils.formatLegalText(getString(StringResourceIds.SPLASH_COPYRIGHT)));
				splashCopyright.setTextSize(TypedValue.COMPLEX_UNIT_PX, legalSize);
			}

			TextView splashLegal = (TextView) findViewById(ViewIds.splashLegal);
			if (splashLegal != null) {
				splashLegal.setTypeface(myriadFace);
				splashLegal.setTextSize(TypedValue.COMPLEX_UNIT_PX, legalSize);
			}
            TextView mStatusView = (TextView) findViewById(ViewIds.status_msg);
            if (mStatusView != null){
                mStatusView.setTypeface(myriadFace);
            }

			adjustSplashLayout();
			final View logoSpace = findViewById(ViewIds.logo_space);
			if (logoSpace == null) {
				return;
			}

			int deviceHeight = ScreenUtils.getScreenHeight(this);
			TypedValue outValue = new TypedValue();
			resources.getValue(DimenRes.splash_top_padding_ratio, outValue, true);

			int statusBarHeight = 0;
			int resourceId = getResources().
					getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			}

			// The logo space is a ratio of screen height minus the status bar, e.g. ratio 0.2,
			// height 2000 and bar 60 give 340 pixels.
			int logoSpaceHeight = Math.round(outValue.getFloat() * deviceHeight) - statusBarHeight;
			logoSpace.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, logoSpaceHeight));
		} catch (NoSuchFieldError e) {
			Log.w("MstrStartup", org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
		}
	}

	/**
	 * Library logo width is the screen width, less padding on both sides on tablets, capped at a
	 * maximum: tablet width 1600, padding 100, max 1000 gives min(1000, 1400) = 1000 with 100
	 * margins; the platform image is a ratio of that width.
	 */
	private void adjustSplashLayout() {
		View splashLibrary = findViewById(ViewIds.splash_ralrerix_library);
		View splashPlatform = findViewById(ViewIds.splash_intelligence_platform);
		if (splashLibrary == null && splashPlatform == null) {
			return;
		}

		int deviceHeight = ScreenUtils.getScreenHeight(this);
		Resources resources = getResources();
		TypedValue outValue = new TypedValue();

		resources.getValue(DimenRes.splash_assert_image_bottom_padding_ratio, outValue, true);
		float bottomPaddingRatio = outValue.getFloat();

		resources.getValue(DimenRes.splash_intelligence_platform_width_ratio, outValue, true);
		float platformWidthRatio = outValue.getFloat();

		int libPadding = resources.getDimensionPixelSize(DimenRes.splash_ralrerix_library_padding_tablet);
		int libMaxWidth = resources.getDimensionPixelSize(DimenRes.splash_ralrerix_library_max_width);

		boolean isTablet = MstrApplication.getInstance().isTablet();
		int deviceWidth = ScreenUtils.getScreenWidth(this);
		int libWidth = Math.min(libMaxWidth, isTablet ? deviceWidth - libPadding * 2 : deviceWidth);

		if (null != splashLibrary) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) splashLibrary.getLayoutParams();
			params.width = libWidth;
			params.leftMargin = isTablet ? libPadding : 0;
			params.rightMargin = params.leftMargin;
		}

		if (null != splashPlatform) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) splashPlatform.getLayoutParams();
			params.width = Math.round(platformWidthRatio * libWidth);
			params.bottomMargin = Math.round(bottomPaddingRatio * deviceHeight);
		}
	}

	@Override
	protected void onPause() {
		MstrActivity.logLifecycle("onPause", this);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		MstrActivity.logLifecycle("onRestart", this);
		super.onRestart();
	}

	@Override
	protected void onResume() {
		MstrActivity.logLifecycle("onResume", this);
		super.onResume();

		// Cleared on every resume; showNoConnectionDialog checks this flag and shows nothing while
		// suspended.
		MstrApplication.getInstance().setSuspended(false);
	}

	@Override
	protected void onStop() {
		MstrActivity.logLifecycle("onStop", this);
		super.onStop();
	}

	/**
	 * May be called from background threads and dialogs; does nothing once finishing. Builds the
	 * main intent, marked as a configuration reload or carrying the startup intent's extras and
	 * action. Because && binds tighter than ||, state selection reruns when a reload changed the
	 * key parameters or when the store is unavailable; otherwise the notification dialog or
	 * finishWithMainIntent hands off.
	 */
	private void launchMainActivity(boolean reloadConfig) {
		if (isFinishing()) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setStatusVisible(false);
			}
		});
		mainIntent = getMstrApp().createMainIntent(this);
		if (reloadConfig) {
			AppLog.traceLog("MstrStartup", "Launching main activity after reloading config...");
			mainIntent.putExtra("fromConfiguration", Boolean.TRUE);
			mainIntent.putExtra("oldConfig", previousConfig);
		} else if (startupIntent != null) {
			mainIntent.putExtras(startupIntent);
			if (startupIntent.getAction() != null) {
				mainIntent.setAction(startupIntent.getAction());
			}
		}
		if (reloadConfig && isConfigChanged() || !secureStore.isAvailable()) {
			new StartupStateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (!maybeShowNotificationDialog()) {
			finishWithMainIntent();
		}
	}

	/**
	 * Opens the SSO form for the given origin; its result comes back to onActivityResult under
	 * SSO_LOGIN_REQUEST.
	 */
	private void startSsoLogin(String origin) {
		Intent intent = new Intent(this, SSOHTMLFormActivity.class);
		intent.putExtra("origin", origin);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, SSO_LOGIN_REQUEST);
	}

	/**
	 * Loads a dossier configuration through the request task.
	 * @param req the configuration request
	 * @throws Throwable
	 */
	private void processConfigRequest(ConfigRequest req) throws Throwable {
		// Kept so a successful SSO login can repeat this request.
		pendingConfigRequest = req;
		fetchConfigFromUrl(req.url, req.uri);
	}

	/**
	 * Fetches the configuration in parallel and handles the outcome in listener callbacks, so the
	 * caller never gets a result back; success goes to applyConfigFromUrl and each failure is
	 * mapped to a dialog or an SSO login.
	 */
	private void fetchConfigFromUrl(final String url, final Uri uri) {
		BaseRequestTask requestTask = new LoadDossierTask(url, uri);
		requestTask.setListener(new BaseRequestTask.EmptyRequestListener() {
			@Override
			public void onRequestSucceeded(BaseRequestTask task, Object responseObject) {
				DossierUrl parsedUrl = new DossierUrl(url, uri);
				final DossierUrl finalUrl = parsedUrl;

				String response = (String)responseObject;
				ServerConfig tmpConfig;
				// Dossier URLs build an ApplicationConfig and force a settings fetch for its first
				// server; in home screen mode a server failing the version check falls back to the
				// default home screen and applies only after the upgrade dialog's OK.
				if (parsedUrl.isDossierUrl()) {
					final ApplicationConfig hsAppConfig = new ApplicationConfig(response, parsedUrl.getWebServerConfig());
					tmpConfig = hsAppConfig;

					// Verify the version of the server before committing
					ServerConnection server = hsAppConfig.getServerAt(0);
					showConfigSetup(true, server);

					if (hsAppConfig.isHomeScreenMode() && !server.isVersion11_3_0100()) {
						hsAppConfig.useDefaultHomeScreen();
						showUpgradeDialog(new Runnable() {
							@Override
							public void run() {
								applyConfigFromUrl(url, finalUrl, hsAppConfig);
							}
						});
						return;
					}

				} else {
					// A valid JSON configuration has the property cty
					try {
						JSONObject json = JsonUtils.parseJson(response);
						// A body without "cty", or one that is not JSON, is rejected as invalid
						// before any settings change.
						if (!json.has("cty")) {

							handleLoadConfigurationFailed("Invalid configuration", "", false);
							return;
						}
					} catch (JSONException e) {
						handleLoadConfigurationFailed("Invalid configuration", "", false);
						return;
					}

					tmpConfig = new ServerConfig(response);
				}

				AppLog.traceLog("MstrStartup", "Call to retrieve mobile configuration SUCCEEDED. Returned: " + response);
				applyConfigFromUrl(url, finalUrl, tmpConfig);
			}

			@Override
			public void onRequestFailed(BaseRequestTask task, InfrastructureException error) {
				// 404 with code ERR004 is an invalid link, timeouts and network errors offer
				// retry, 401 with error code 4 starts SSO, and anything else shows the server's
				// message.
				if (error.statusCode == 404 && StringUtils.equalsNullSafe(InfrastructureException.extractCode(error), "ERR004")) {
					handleLoadConfigurationFailed(getString(StringResourceIds.CONFIGURATION_LINK_IS_INVALID), error.messageForEndUser, false);
				} else if (InfrastructureException.isTimeout(error)) {
					handleLoadConfigurationFailed(getString(StringResourceIds.CONNECTING_TO_SERVER_TIME_OUT), getString(StringResourceIds.CONNECTION_TIME_OUT_TITLE), true);
				} else if (InfrastructureException.isNetworkError(error)) {
					handleLoadConfigurationFailed(getString(StringResourceIds.FAIL_TO_CONNECT_TO_SERVER), error.messageForEndUser, true);
				} else if (error.statusCode == 401 && error.errorCode == 4L) {
					startSsoLogin(url);
				} else {
					handleLoadConfigurationFailed(error.messageForEndUser, error.messageForEndUser, false);
				}
			}
		});
		requestTask.executeParallel();
	}

	/**
	 * Replaces or extends the current configuration: outside home screen mode the link may ask to
	 * append servers. A value of -1 from the link means not given, so those settings keep their
	 * value; 1 turns them on and any other value off.
	 */
	private void applyConfigFromUrl(final String url, DossierUrl parsedUrl, ServerConfig appConfig) {
		// Replace the existing server settings
		final ServerConfig serverConfig = getMstrApp().getAppConfig();
		final int selectedUseSystemBrowser = parsedUrl.getUseSystemBrowser();
		final int selectedSupportSingleLogout = parsedUrl.getSupportSingleLogout();
		final String configUrl = url;
		final boolean shouldAppend = !serverConfig.isHomeScreenMode() && parsedUrl.shouldAppend();
		serverConfig.syncFrom(appConfig, shouldAppend, new ServerConfig.FinishListener() {
			@Override
			@MSTRLogInclude(tag = MSTRLogFeature.MobileConfiguration)
			public void onFinish() {
				MstrLog.info("Configuration URL: " + redactPassword(configUrl));
				if (selectedUseSystemBrowser != -1) {
					serverConfig.getGeneralSettings().setSystemBrowserEnabled(selectedUseSystemBrowser == 1);
				}

				if (selectedSupportSingleLogout != -1) {
					serverConfig.getGeneralSettings().setSingleLogoutEnabled(selectedSupportSingleLogout == 1);
				}

				// After saving, the first server is selected and all login sessions are cleared so
				// the next screen starts from the new configuration.
				saveConfig(serverConfig, url);
				ScreenUtils.setBooleanPreference(MstrStartupActivity.this, "has_applied_config", true);
				getMstrApp().getAppConfig().selectServerIndex(0);

				LoginManager.getInstance().getSessionRegistry().clearSessions();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!maybeShowConfigConfirmDialog()) {
							launchMainActivity(true);
						}
					}
				});
			}
		});
	}

	/**
	 * Shows the upgrade prompt on the UI thread; OK runs onOk. The contact button's listener is
	 * set after show so tapping it sends the email without closing the dialog.
	 */
	private void showUpgradeDialog(final Runnable onOk) {
		final Activity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				errorDialog = new AlertDialog.Builder(activity)
						.setTitle(StringResourceIds.LOAD_HOME_SCREEN_FAIL)
						.setMessage(activity.getString(StringResourceIds.UPGRADE_SERVER_TO_LOAD_HOME_SCREEN))
						.setPositiveButton(getString(StringResourceIds.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								onOk.run();
							}
						}).setNegativeButton(StringResourceIds.CONTACT_ADMIN, null).setCancelable(false).create();

				if (!activity.isFinishing()) {
					errorDialog.show();
					Button button = errorDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ErrorEmailHelper.sendEmail(activity,
									activity.getString(StringResourceIds.LOAD_HOME_SCREEN_FAIL),
									activity.getString(StringResourceIds.UPGRADE_SERVER_TO_LOAD_HOME_SCREEN));
						}
					});
				}
			}
		});
	}

	/**
	 * Writes the configuration and its URL to the session database with the current time in
	 * milliseconds as its version, then copies it to preferences.
	 */
	private void saveConfig(ServerConfig serverConfig, final String configUrl) {
		ConfigDBAdapter db = getMstrApp().getSession();
		db.acquire().close();
		db.installConfig(serverConfig.getJson().toString(), null);
		getIntent().putExtra("savedConfig", true);

		db.updateConfigUrl(configUrl);
		db.setConfigVersion(System.currentTimeMillis());
		sessionManager.storeConfigToPrefs();
	}

	/**
	 * Shows the failure on the UI thread; OK launches main without reload. The second button
	 * either refetches the same link and closes the dialog, or emails the detail text and the
	 * original link. It reads startupIntent, so it relies on applyConfiguration having set it.
	 */
	private void showConfigError(final String errorString, String baseErrorString, final boolean allowRetry) {
		final Activity activity = this;
		final int negativeText = allowRetry ? StringResourceIds.RETRY : StringResourceIds.CONTACT_ADMIN;
		final String dataString = startupIntent.getDataString();

		Uri escapedUri = UriUtils.parseEscapedUri(dataString);
		final String url = UriUtils.getQueryParameter(escapedUri, "url");
		final Uri uri = escapedUri;
		final String finalErrorString = baseErrorString;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				errorDialog = new AlertDialog.Builder(activity)
						.setTitle(StringResourceIds.CONFIGURATION_RETRIEVAL_ERROR)
						.setMessage(errorString)
						.setPositiveButton(getString(StringResourceIds.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								launchMainActivity(false);
							}
						}).setNegativeButton(negativeText, null).setCancelable(false).create();

				if (!activity.isFinishing()) {
					errorDialog.show();
					Button button = errorDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (allowRetry) {
								fetchConfigFromUrl(url, uri);
								errorDialog.cancel();
							} else {
								String mailSubject = activity.getString(StringResourceIds.CONFIGURATION_RETRIEVAL_ERROR);
								String mailBody = String.format(activity.getString(StringResourceIds.ERROR_MESSAGE), finalErrorString);
								String configurationLink = String.format(activity.getString(StringResourceIds.CONFIGURATION_LINK), dataString);
								mailBody += "\n" + configurationLink;
								ErrorEmailHelper.sendEmail(activity, mailSubject, mailBody);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * On the UI thread, asks before applying when the resource flag is on; the message names the
	 * link's host, or uses a generic text for a malformed URL. Yes starts the request, while No or
	 * cancelling launches main without reload.
	 */
	private void showApplyUrlConfirm(final String configUrl, final Uri escapedUri, final ServerConfig.TargetType configType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getResources().getBoolean(BoolRes.display_alert_when_applying_url)) {
					String message;
					try {
						message = String.format(getString(StringResourceIds.RECONFIG_APP_TO_SERVER_X_CONFIRM), new URL(configUrl).getHost());
					} catch (MalformedURLException e) {
						message = getString(StringResourceIds.RECONFIG_APP_CONFIRM);
					}
					applyUrlDialog = new AlertDialog.Builder(MstrStartupActivity.this).create();
					applyUrlDialog.setMessage(message);
					applyUrlDialog.setCanceledOnTouchOutside(false);
					applyUrlDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(StringResourceIds.YES), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startConfigRequest(configUrl, escapedUri, configType);
						}
					});
					applyUrlDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(StringResourceIds.NO), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								// On Lollipop and later, declining the stored applied URL clears
								// the whole preference file.
								SharedPreferences preferences = getSharedPreferences("MSTRURLPreferences", Context.MODE_PRIVATE);
								String appliedUrl = preferences.getString("AppliedConfigurationURL", "default");
								String dataString = getIntent().getDataString();
								// Forget the stored url when the user declines it
								if (!appliedUrl.equals("default") && dataString != null && appliedUrl.equals(dataString)) {
									preferences.edit().clear().commit();
								}
							}
							launchMainActivity(false);
						}
					});
					applyUrlDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							launchMainActivity(false);
						}
					});
					applyUrlDialog.show();
					((TextView) applyUrlDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
				} else {
					startConfigRequest(configUrl, escapedUri, configType);
				}
			}
		});
	}

	/**
	 * Tells the user the link needs a connection; OK launches main without reload, and nothing is
	 * shown while the app is suspended or finishing.
	 */
	private void showNoConnectionDialog(String configUrl, Uri escapedUri) {
		if (MstrApplication.getInstance().isSuspended()) {
			return;
		}
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				launchMainActivity(false);
			}
		};
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(getString(StringResourceIds.OK), okListener).setTitle(StringResourceIds.NO_CONNECTION)
				.setMessage(StringResourceIds.RESTORE_CONFIGURATION_AND_TRY_LATER);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					builder.show().setCanceledOnTouchOutside(false);
				}
			}
		});
	}

	/**
	 * Both buttons share one listener that passes the clicked view on, so callers tell the choice
	 * apart by view id; the dialog closes after the callback and cannot be cancelled otherwise.
	 */
	private void showGcmPermissionDialog(final View.OnClickListener listener) {
		runOnUiThread(new Runnable() {
			public void run() {
				String title = String.format(getString(StringResourceIds.GCM_PERMISSION_DIALOG_APP_TITLE),
						"\"" + getString(StringResourceIds.app_name) + "\"");
				final AlertDialog dialog = new AlertDialog.Builder(MstrStartupActivity.this).create();
				View contentView = LayoutInflater.from(MstrStartupActivity.this).inflate(LayoutRes.gcm_permission_dialog_view, null);
				((TextView)contentView.findViewById(ViewIds.title)).setText(title);
				View.OnClickListener dialogListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onClick(v);
						dialog.dismiss();
					}
				};
				contentView.findViewById(ViewIds.positive_button).setOnClickListener(dialogListener);
				contentView.findViewById(ViewIds.negative_button).setOnClickListener(dialogListener);
				dialog.setView(contentView);
				dialog.setCancelable(false);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.show();
			}
		});
	}

	private boolean isExternalScheme(String scheme) {
		return externalUrlScheme.equals(scheme);
	}

	/**
	 * Returns Dossier for every URI.
	 */
	private ServerConfig.TargetType getConfigType(Uri escapedUri) {
		return ServerConfig.TargetType.Dossier;
	}

	/**
	 * False for a null intent, null scheme or missing data; the comparison is case-sensitive.
	 */
	private boolean hasSchemeMatch(Intent intent, String scheme) {
		if (intent == null || scheme == null) {
			return false;
		} else {
			Uri data = intent.getData();
			if (data == null) {
				return false;
			}

			return scheme.equals(data.getScheme());
		}
	}

	private void rewriteToDossierUrl(Intent intent) {
		try {
			String actual = intent.getDataString();
			actual = URLEncoder.encode(actual, "UTF8");
			Uri rewritten = Uri.parse(externalUrlScheme + "://?url=" + actual);
			intent.setData(rewritten);
		} catch (Exception x) {
			MstrLog.ignoreThrowable(x);
		}
	}

	@MSTRLogInclude(tag = MSTRLogFeature.MobileConfiguration)
	final void handleLoadConfigurationFailed(String namedErrorMessage, String responseBody, boolean isAllowRetry) {
		MstrLog.severe("Call to retrieve mobile configuration FAILED! Returned: " + responseBody);
		showConfigError(namedErrorMessage, responseBody, isAllowRetry);
	}

	/**
	 * Wraps the parameters in a ConfigRequest and runs ConfigLoadTask, which decides between the
	 * dossier load and loadMobileConfig by configType.
	 */
	final void startConfigLoad(String url, URI serverUri, Uri uri, ServerConfig.TargetType configType) {
		ConfigLoadTask task = new ConfigLoadTask();
		ConfigRequest req = new ConfigRequest(startupIntent, this, url, serverUri, uri, configType);
		task.execute(req);
	}
}
