/*
 * Lists projects, folder contents and subscriptions, with a Home/Subscription switch that is a tab
 * strip on tablets and an action-bar spinner on phones. Folder contents come from
 * RequestHelper.browseFolder. Each reply goes through FolderLoadCallback and DeliverResponse onto
 * the UI thread, then into onFolderReply, or into handleTqmsFolder while a TQMS path is being
 * followed. onFolderReply retries, shows errors or pushes a new ObjectListFragment. Subscriptions
 * load through RequestHelper.getSubscriptions and FolderResponseCallback into
 * handleFolderResponse, and ReconcilerListener reloads them after each reconcile. A
 * comma-separated TQMS path read from Downloads drives automatic navigation: each part is
 * fuzzy-matched by edit distance, candidates go onto navigationStack, and processNavigationStack
 * pops the best one. pendingRequestId marks the one outstanding folder request, and
 * cancelPendingLoad clears it before any new request.
 */
package com.ralrerix.android.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.cache.DossierController;
import com.ralrerix.android.dossier.ui.activity.DossierActivity;
import com.ralrerix.android.infrastructure.ErrorDialogs;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.ReconcilerService;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.config.ButtonConfig;
import com.ralrerix.android.config.ItemDescriptor;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.ServerInfo;
import com.ralrerix.android.config.SettingsNode;
import com.ralrerix.android.offline.queue.OfflineTransactionQueue;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.adapter.BaseProjectAdapter;
import com.ralrerix.android.ui.adapter.DocumentListAdapter;
import com.ralrerix.android.ui.adapter.JsonItemAdapter;
import com.ralrerix.android.ui.adapter.ObjectListAdapter;
import com.ralrerix.android.ui.adapter.ProjectListAdapter;
import com.ralrerix.android.ui.fragment.ObjectListFragment;
import com.ralrerix.android.ui.view.transaction.offline.TranspendingActivity;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.SubscriptionChecks;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Looper;
import android.util.TypedValue;
import com.ralrerix.android.network.SubmitTransactions;
import com.ralrerix.android.keyboard.UiThread;

public class FolderBrowseActivity extends MstrActivity
		implements ObjectListFragment.Listener, FragmentManager.OnBackStackChangedListener,
		AdapterView.OnItemSelectedListener {
	/**
	 * Caps attempts per folder object: requestFolder sets retryCount to 1 for a new object and
	 * increments it for a repeat, and onFolderReply retries only while retryCount < MAX_RETRIES.
	 * With 2, the first request makes the count 1. An "mstrerr" failure then retries and the count
	 * becomes 2. A second failure stops, because 2 < 2 is false, so there are two attempts in all.
	 */
	private static int MAX_RETRIES = 2;

	/**
	 * Request codes told apart in onActivityResult: code 1 reloads the project list after settings
	 * close, and code 2 handles the result of the offline transaction screen.
	 */
	private static final int START_SET_USER_PREFERENCES_REQUEST = 1;
	private static final int START_DOCUMENT_VIEW_LATER_REQUEST = 2;

	/**
	 * Percentage a name must beat to become a navigation candidate; the score is 1 - editDistance
	 * / longer length. For example, "Sale" against "Sales" has distance 1 and length 5, so it
	 * scores 0.8 and passes. "Sal" has distance 2, scores 0.6 and is dropped.
	 */
	private static final int SEARCH_SIMILARITY_THRESHOLD = 75;

	/**
	 * One candidate step of TQMS navigation. It either logs in to a project (isProjectEntry true,
	 * project and projectEntry set) or opens a folder item (folderObject set). matchScore orders
	 * candidates, and index is the tqmsParts position to continue from once this step is taken.
	 */
	private static class PendingNavigation {
		JSONObject folderObject;
		Project project;
		ServerConnection projectEntry;
		boolean isProjectEntry;
		float matchScore;
		int index;

		public PendingNavigation(JSONObject parm_folderObject, float parm_matchScore, int parm_index) {
			folderObject = parm_folderObject;
			matchScore = parm_matchScore;
			index = parm_index;
			isProjectEntry = false;
		}

		public PendingNavigation(Project parm_project, ServerConnection parm_projectEntry, float parm_matchScore,
				int parm_index) {
			project = parm_project;
			projectEntry = parm_projectEntry;
			matchScore = parm_matchScore;
			isProjectEntry = true;
			index = parm_index;
		}
	}

	/**
	 * Registered with ReconcilerService in onCreate and removed in onDestroy. After each reconcile
	 * it reloads subscriptions, but only in subscription mode. The two flags travel as
	 * loadProjects(refreshSubscription, showSnackbar). startReconciling and
	 * showSubscriptionContent override them for a single reload, and the values given at
	 * construction, (true, false) for this activity, are restored afterwards.
	 */
	private class ReconcilerListener implements ReconcilerService.ReconcileObserver {
		private boolean initialRefreshFlag;
		private boolean initialReloadFlag;

		private boolean refreshFlag;
		private boolean reloadFlag;

		public ReconcilerListener(boolean refreshFlag, boolean reloadFlag) {
			this.refreshFlag = refreshFlag;
			this.initialRefreshFlag = refreshFlag;
			this.reloadFlag = reloadFlag;
			this.initialReloadFlag = reloadFlag;
		}

		@Override
		public void onReconciled() {
			if (subscriptionMode) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The reload runs on the UI thread because it touches fragments and the
						// action bar. The flags are reset only after it has read them, so one
						// override applies to exactly one reconcile.
						loadProjects(refreshFlag, reloadFlag);
						// reset flags
						refreshFlag = initialRefreshFlag;
						reloadFlag = initialReloadFlag;
					}
				});
			}
		}

		public void setReloadFlag(boolean flag) {
			this.reloadFlag = flag;
		}

		public void setRefreshFlag(boolean flag) {
			this.refreshFlag = flag;
		}
	}

	/**
	 * The list fragment currently tracked in R.id.object_list. It is replaced as folders open and
	 * re-read from the container after Back.
	 */
	private ObjectListFragment objectListFragment;
	/**
	 * The fragment in R.id.subscription_list. It is created once by showSubscriptionList and
	 * reused afterwards.
	 */
	private ObjectListFragment subscriptionFragment;
	private FragmentManager fragmentManager;
	private DocumentListAdapter projectAdapter;
	private ProjectListAdapter subscriptionAdapter;
	private ObjectListAdapter buttonAdapter;
	private ProgressDialog progressDialog;
	/**
	 * Last folder reply accepted, with "sysFolder" added. On the non-refresh path its "items"
	 * array is moved into the adapter and removed from it.
	 */
	private JSONObject folderData;
	/**
	 * Parsed from the "specified_folder" extra or set from a custom button frame. When non-null,
	 * login opens this folder instead of the project root, and its "n" names the first tab.
	 */
	private JSONObject folderSpec;
	/**
	 * Report or document waiting for openPendingObject. It is cleared before each new click or
	 * navigation step.
	 */
	private JSONObject pendingObject;
	/**
	 * Id of the outstanding browse request, or null when idle. A non-null value makes Back cancel
	 * the load and blocks manual refresh.
	 */
	private String pendingRequestId;
	/**
	 * Id of the folder that was displayed when an item was clicked. onFolderReply drops
	 * non-refresh replies if the tracked fragment shows another folder by then.
	 */
	private String currentFolderId = "";
	private boolean subscriptionMode = false;
	private JSONObject subscriptionData = null;
	/**
	 * Item last clicked. A reply whose "did" differs from it is discarded as stale. It is also
	 * sent as the "sub" extra for subscription documents, and a second click on the same object is
	 * ignored.
	 */
	private JSONObject selectedSubItem;
	/**
	 * False only when the activity starts on the subscription tab. The first switch to home then
	 * builds the home content through showObjectList.
	 */
	private boolean initialized = true;
	private String savedTitle;
	private boolean showHelpItem = true;
	private boolean showLearnMoreItem = true;
	private boolean showSettingsItem = true;
	/**
	 * True between onStop and onResume. Replies arriving in that window are dropped instead of
	 * changing the UI.
	 */
	private boolean stopped;

	private boolean cancelPendingLoad() {
		return abortPendingLoad();
	}

	/**
	 * Returns true only if a browse request was outstanding. It cancels that request on the binary
	 * transport and clears the id. If the active tab's fragment shows the pull-to-refresh spinner,
	 * it stops it and restores the title. onBackPressed uses the true result to consume the key
	 * press.
	 */
	private boolean abortPendingLoad() {
		if (pendingRequestId != null) {
			if (myApp != null && myApp.getBinaryTransport() != null) {
				myApp.getBinaryTransport().cancelRequest(pendingRequestId);
			}
			pendingRequestId = null;
			int activeTabIndex = getActiveTabIndex();
			if (activeTabIndex == 0 && objectListFragment != null) {
				if (objectListFragment.isRefreshing()) {
					objectListFragment.finishRefresh();
					setRefreshing(false);
				}
			} else if (activeTabIndex == 1 && subscriptionFragment != null && subscriptionFragment.isRefreshing()) {
				subscriptionFragment.finishRefresh();
				setRefreshing(false);
			}
			return true;
		}
		return false;
	}

	/**
	 * 0 means the home tab and 1 the subscription tab. Tablets read the TabLayout, where -1 (no
	 * layout or no selection) counts as 0. Phones read the spinner position, and a missing spinner
	 * or negative position also gives 0.
	 */
	private int getActiveTabIndex() {
		if (myApp.isTablet()) {
			int index = getSelectedTabIndex();
			return index != -1 ? index : 0;
		}

		if (actionBarSpinner != null && actionBarSpinner.getSelectedItemPosition() >= 0) {
			return actionBarSpinner.getSelectedItemPosition();
		} else {
			return 0;
		}
	}

	private int getTabHorizontalPadding() {
		return (int) getResources().getDimension(R.dimen.mstt_home_and_subscription_text_horizontal_padding);
	}

	private java.util.List<Project> getProjects() {
		return myApp.getAppConfig().getAllDocuments();
	}

	private int getSelectedTabIndex() {
		TabLayout layout = getTabLayout();

		if (layout == null) {
			return -1;
		}
		return layout.getSelectedTabPosition();
	}

	/**
	 * Null on phones. On tablets the strip lives in the action bar's custom view, so the custom
	 * view must already be set up.
	 */
	private TabLayout getTabLayout() {
		if (!myApp.isTablet()) {
			return null;
		}
		return getSupportActionBar().getCustomView().findViewById(R.id.action_bar_tabs);
	}

	/**
	 * While true, the next showHomeTab call only shows the list. After that, selecting home can
	 * relaunch the main screen when the home screen type is 3.
	 */
	private boolean tabsPending = true;

	private void showHomeTab() {
		if (tabsPending) {
			showObjectList();
			tabsPending = false;
		} else {
			// For home screen type 3, selecting the home tab starts the application's main intent
			// with the "evt" extra and an external URL built from the platform schema, instead of
			// showing the list.
			boolean swap = myApp.getAppConfig().getHomeScreenType() == 3;
			if (swap) {
				Intent intent = MstrApplication.getInstance().createMainIntent(this);
				intent.putExtra("evt", 3995);
				String externalUrl = getString(R.string.platform_external_url_schema) + "://?evt=3995";
				intent.putExtra("com.ralrerix.android.webapp.ExternalUrl", externalUrl);
				startActivity(intent);
			} else {
				showObjectList();
			}
		}
	}

	/**
	 * A missing extras bundle or missing key leaves each item visible. onPrepareOptionsMenu
	 * applies these flags to the menu.
	 */
	private void readShowFlags() {
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			return;
		}

		showLearnMoreItem = extras.getBoolean("show_learn_more", true);
		showHelpItem = extras.getBoolean("show_help", true);
		showSettingsItem = extras.getBoolean("show_settings", true);
	}

	/**
	 * Both flags are set so that the reload after this reconcile finishes the refresh spinner and
	 * shows the refreshed toast. No observer is passed to the call; the reload comes only through
	 * reconcilerListener, which onCreate registers.
	 */
	private void startReconciling() {
		reconcilerListener.setRefreshFlag(true);
		reconcilerListener.setReloadFlag(true);
		myApp.runReconcileWith((ReconcilerService.ReconcileObserver) null);
	}

	/**
	 * Tablet only. Listeners are cleared first so that repeated setup does not stack handlers.
	 * Selecting a tab switches subscriptionMode and the shown list. Reselecting re-runs the same
	 * content load without changing the mode. The strip is then rebuilt with exactly two tabs,
	 * given dividers and made equal in width.
	 */
	private void setupTabs() {
		if (!myApp.isTablet()) {
			return;
		}
		TabLayout tabLayout = getTabLayout();
		if (tabLayout == null) {
			return;
		}
		tabLayout.setVisibility(View.VISIBLE);
		tabLayout.clearOnTabSelectedListeners();
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				if (tab.getPosition() == 0) {
					showHomeTab();
				} else if (tab.getPosition() == 1) {
					showSubscriptionContent();
				}
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if (tab.getPosition() == 0) {
					subscriptionMode = false;
					selectedSubItem = null;
					showHomeTab();
				} else if (tab.getPosition() == 1) {
					subscriptionMode = true;
					showSubscriptionContent();
				}
				invalidateOptionsMenu();
			}
		});
		if (tabLayout == null) {
			return;
		}
		tabLayout.removeAllTabs();
		if (folderSpec != null) {
			addTab(tabLayout, folderSpec.optString("n"));
		} else {
			addTab(tabLayout, getResources().getString(R.string.HOME));
		}
		addTab(tabLayout, getResources().getString(R.string.SUBSCRIPTION));
		LinearLayout tabsLayoutView = (LinearLayout) tabLayout.getChildAt(0);
		tabsLayoutView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		tabsLayoutView.setDividerDrawable(getResources().getDrawable(R.drawable.mstr_home_subscription_divider));
		tabsLayoutView.setDividerPadding(
				(int) getResources().getDimension(R.dimen.mstt_home_and_subscription_divider_vertical_padding));
		equalizeTabWidths(tabLayout);
	}

	/**
	 * Sets the narrower tab to the wider tab's natural width. For example, home 120 px and
	 * subscription 180 px gives the home tab a width of 180. When both widths are equal, the
	 * subscription tab is set to that same value.
	 */
	private void equalizeTabWidths(TabLayout tabLayout) {
		if (tabLayout == null) {
			return;
		}
		TextView tabHome = (TextView) tabLayout.getTabAt(0).getCustomView();
		TextView tabSubscription = (TextView) tabLayout.getTabAt(1).getCustomView();
		int homeWidth = measureTabText(tabHome);
		int subscriptionWidth = measureTabText(tabSubscription);
		// Widen the narrower tab to the width of the wider one
		TextView narrowerTab = tabSubscription;
		if (homeWidth < subscriptionWidth) {
			narrowerTab = tabHome;
		}
		int maxWidth = Math.max(homeWidth, subscriptionWidth);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) narrowerTab.getLayoutParams();
		layoutParams.width = maxWidth;
		narrowerTab.setLayoutParams(layoutParams);

	}

	/**
	 * Measures a detached TextView with the same text, pixel text size and horizontal padding
	 * under UNSPECIFIED specs. The result is the unconstrained text width plus both paddings. A
	 * null tab gives 0.
	 */
	private int measureTabText(TextView tabText) {
		if (tabText == null) {
			return 0;
		}
		TextView measure = new TextView(this);
		measure.setText(tabText.getText().toString());
		measure.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabText.getTextSize());
		int horizontalPadding = getTabHorizontalPadding();
		measure.setPadding(horizontalPadding, measure.getPaddingTop(), horizontalPadding, measure.getPaddingBottom());
		measure.measure(android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED),
				android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
		return measure.getMeasuredWidth();
	}

	/**
	 * The tab view is inflated without a parent and given a custom view. Its horizontal padding
	 * comes from the shared dimension used by measureTabText, and its vertical padding follows the
	 * tab strip.
	 */
	private void addTab(TabLayout tabLayout, String title) {
		TextView tabText = (TextView) getLayoutInflater().inflate(R.layout.mstr_home_and_subscription_tab, null);
		tabText.setTextColor(Color.WHITE);
		tabText.setText(title);
		int horizontalPadding = getTabHorizontalPadding();
		tabText.setPadding(horizontalPadding, tabLayout.getPaddingTop(), horizontalPadding,
				tabLayout.getPaddingBottom());
		TabLayout.Tab t = tabLayout.newTab();
		t.setCustomView(tabText);
		tabLayout.addTab(t);
	}

	/**
	 * The Up button is enabled only when "folder_type" is 2. The fragment and adapter are built on
	 * the first call. Later calls refill the existing adapter, and a reply without "items" keeps
	 * the previous rows. The home list is hidden with INVISIBLE rather than GONE, so it keeps its
	 * layout.
	 */
	private void showSubscriptionList() {
		Intent intent = getIntent();
		int folder_type = intent.getIntExtra("folder_type", 0);
		boolean enable = (folder_type == 2);

		getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
		getSupportActionBar().setHomeButtonEnabled(enable);
		// Check if the fragment is already created and added
		subscriptionFragment = (ObjectListFragment) fragmentManager.findFragmentById(R.id.subscription_list);
		FragmentTransaction t = fragmentManager.beginTransaction();

		if (subscriptionFragment == null) {
			// Create the list fragment and add it as our only UI.
			subscriptionFragment = new ObjectListFragment();

			subscriptionAdapter = new ProjectListAdapter(this);

			if (subscriptionData != null && subscriptionData.optJSONArray("items") != null) {
				subscriptionAdapter.setData(subscriptionData.optJSONArray("items"));
			}

			subscriptionFragment.setAdapter(subscriptionAdapter);
			t.add(R.id.subscription_list, subscriptionFragment, getString(R.string.SUBSCRIPTION));
			t.commit();
		} else if (subscriptionAdapter != null) {
			if (subscriptionData != null && subscriptionData.optJSONArray("items") != null) {
				subscriptionAdapter.setData(subscriptionData.optJSONArray("items"));
				subscriptionAdapter.notifyDataSetChanged();
			}
		}

		findViewById(R.id.object_list).setVisibility(View.INVISIBLE);
		findViewById(R.id.subscription_list).setVisibility(View.VISIBLE);
	}

	/** Logs in to the folder's project, or tells that the configuration has no such project. */
	private void loginToFolderProject() {
		// The login result arrives in postLogin, which then requests folderSpec as a non-system
		// folder.
		Project proj = myApp.getAppConfig().findObjectByName(folderSpec.optString("pid"), null, null,
				null);
		if (proj != null) {
			login(proj.getServer(), proj);
		} else {
			ErrorDialogs.showErrorDialog(this,
					String.format(getString(R.string.PROJECT_NOT_FOUND_FOR_X), folderSpec.opt("n")),
					null);
		}
	}

	/**
	 * When started on the subscription tab, the first switch to home builds one of three home
	 * contents: the custom buttons, the specified folder, or the project list. The specified
	 * folder logs in only if no list fragment exists yet.
	 */
	private void showObjectList() {

		if (!initialized) {
			initialized = true;
			if (getIntent().getBooleanExtra("custom_buttons", false)) {
				showCustomButtonList();
			} else if (folderSpec != null) {
				if (objectListFragment == null) {
					loginToFolderProject();
				}
			} else {
				showAppTagList();
			}
		}
		updateActionBarButtons();

		findViewById(R.id.object_list).setVisibility(View.VISIBLE);
		findViewById(R.id.subscription_list).setVisibility(View.INVISIBLE);
	}

	/**
	 * An existing button fragment is reused by its tag, and the whole back stack is popped to
	 * return to it. Otherwise a fragment is added. The adapter is rebuilt on each call from
	 * getCustomButtonItems.
	 */
	private void showCustomButtonList() {
		ObjectListFragment fragment = (ObjectListFragment) fragmentManager.findFragmentByTag("custom_folder_button_list");

		if (fragment == null) {
			fragment = new ObjectListFragment();
			// Add the fragment to the object list container.
			FragmentTransaction t = fragmentManager.beginTransaction();
			t.add(R.id.object_list, fragment, "custom_folder_button_list");
			t.commit();
		} else {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		buttonAdapter = new ObjectListAdapter(this);

		buttonAdapter.setData(getCustomButtonItems());
		fragment.setAdapter(buttonAdapter);
		objectListFragment = fragment;
	}

	/**
	 * The title extra, defaulting to the app_tag string, becomes the fragment tag, which
	 * onBackPressed later shows as the title. When a list was already tracked, the project list
	 * replaces it in a back-stack transaction, so Back returns to the previous list.
	 */
	private void showAppTagList() {
		android.content.Intent intent = getIntent();
		String specified_title = intent.getStringExtra("specified_title");
		if (specified_title == null) {
			specified_title = getString(R.string.app_tag);
		}

		ObjectListFragment fragment = (ObjectListFragment) fragmentManager.findFragmentByTag(getString(R.string.app_tag));

		if (fragment == null) {
			fragment = new ObjectListFragment();

			if (!getIntent().getBooleanExtra("custom_buttons", false)) {
				FragmentTransaction t = fragmentManager.beginTransaction();
				t.add(R.id.object_list, fragment, specified_title);
				t.commit();
			}

		} else {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		projectAdapter = new DocumentListAdapter(this);
		projectAdapter.setData(this.getProjects());

		fragment.setAdapter(projectAdapter);

		if (objectListFragment != null) {
			FragmentTransaction t = fragmentManager.beginTransaction();
			t.addToBackStack((String) null);

			// 如果有原来的fragment,就replace
			t.replace(R.id.object_list, fragment, specified_title);
			t.commit();

		}
		objectListFragment = fragment;
	}

	/**
	 * Runs when a failed login's error dialog is dismissed. Unless the project list is already
	 * shown, the first tab or spinner entry is relabelled HOME and the project list is shown. A
	 * folderSpec name may have been there before.
	 */
	private void resetSpinnerItems() {
		if (!this.isAppTagListShown()) {
			if (myApp.isTablet()) {
				this.getTabLayout().getTabAt(0).setText(this.getString(R.string.HOME));
			} else if (actionBarSpinner != null && actionBarSpinner.getAdapter() != null) {
				ArrayList<String> items = new ArrayList<String>();
				items.add(this.getString(R.string.HOME));
				items.add(this.getString(R.string.SUBSCRIPTION));

				ArrayAdapter<String> adapter = (ArrayAdapter<String>) actionBarSpinner.getAdapter();
				adapter.clear();
				adapter.addAll(items);
				adapter.notifyDataSetChanged();
			}

			showAppTagList();
		}
	}

	/**
	 * Loads subscriptions at once without the refresh ending or the toast. It then starts a
	 * reconcile whose follow-up reload is also quiet, because both flags are set false here.
	 */
	private void showSubscriptionContent() {
		loadProjects(false, false);
		reconcilerListener.setRefreshFlag(false);
		reconcilerListener.setReloadFlag(false);
		myApp.runReconcileWith((ReconcilerService.ReconcileObserver) null);
	}

	/**
	 * Opened for a result under request code 2, so returning from it can open a document or hide
	 * the offline menu item. On tablets the window animation is suppressed.
	 */
	private void openOfflineTransactions() {
		Intent intent = new Intent(this, TranspendingActivity.class);
		intent.putExtra("offsetY", ScreenUtils.getStatusOffset(this));
		intent.putExtra("currentDocumentId", "");
		startActivityForResult(intent, START_DOCUMENT_VIEW_LATER_REQUEST);
		if (MstrApplication.getInstance().isTablet()) {
			overridePendingTransition(0, 0);
		}
	}

	private void openHelp() {
		startActivity(new Intent(this, HelpActivity.class));
	}

	private void openLearnMore() {
		startActivity(new Intent(this, LearnMoreActivity.class));
	}

	private void openSettings() {
		startActivityForResult(new Intent(this, SettingActivity.class), START_SET_USER_PREFERENCES_REQUEST);
	}

	/**
	 * Up is shown whenever the back stack has entries. At the root it is hidden when the activity
	 * serves as the home screen.
	 */
	private void updateActionBarButtons() {
		int stackCount = fragmentManager.getBackStackEntryCount();
		boolean showIt = true;
		if (stackCount == 0) {
			showIt = !isUsedAsHomeScreen();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(showIt);
		getSupportActionBar().setHomeButtonEnabled(showIt);
	}

	private void refreshSubscriptions() throws JSONException {
		showSubscriptionList();
	}

	/**
	 * Returns null unless the "custom_buttons" extra is true. onCreate uses the null to choose the
	 * project list.
	 */
	protected java.util.List<ButtonConfig> getCustomButtonItems() {
		if (getIntent().getBooleanExtra("custom_buttons", false)) {
			return myApp.getAppConfig().getHomeScreenBlocks();
		}
		return null;
	}

	/**
	 * 查找TQMS.TXT
	 */
	int tqmsIndex = 0;
	/**
	 * Read once, when the activity instance is built; null when there is no path. tqmsIndex,
	 * declared above, is the part to match next, and it is set from each popped PendingNavigation.
	 */
	String[] tqmsParts = readTqmsParts();

	/**
	 * Returns the first line of Downloads/TQMS/tqms.txt split on commas. For example,
	 * "Sales,Reports,Monthly" gives a project part, a folder part and a report part. It returns
	 * null when storage is not mounted, the file is missing or unreadable, the file is empty, or
	 * reading fails. When the file is readable, it is deleted in the finally block after the
	 * attempt.
	 */
	public String[] readTqmsParts() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File filePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				+ "/TQMS/" + "tqms" + ".txt");
		if (!filePath.exists()) {
			Log.e("TQMS", "File not exist");
			return null;
		}

		if (filePath.canRead()) {
			FileInputStream in = null;
			InputStreamReader inReader = null;
			BufferedReader reader = null;
			try {
				in = new FileInputStream(filePath);
				inReader = new InputStreamReader(in);
				reader = new BufferedReader(inReader);
				String line = null;
				while ((line = reader.readLine()) != null) {
					return line.split(",");
				}
			} catch (IOException e) {
				MstrLog.ignoreThrowable(e);
			} finally {
				try {
					if (reader != null) reader.close();
					if (inReader != null) inReader.close();
					if (in != null) in.close();
					filePath.delete();
				} catch (IOException e) {
					MstrLog.ignoreThrowable(e);
				}
			}
		}
		return null;
	}

	/**
	 * Decided by adapter type: only the custom button list uses ObjectListAdapter.
	 */
	protected boolean isCustomButtonListShown() {
		if (objectListFragment == null) {
			return false;
		}

		return objectListFragment.getAdapter() instanceof ObjectListAdapter;
	}

	/**
	 * Checks the fragment actually in the container, not the tracked field. Only the project list
	 * uses DocumentListAdapter.
	 */
	protected boolean isAppTagListShown() {
		if (fragmentManager != null) {
			ObjectListFragment frag = (ObjectListFragment) fragmentManager.findFragmentById(R.id.object_list);

			if (frag != null && frag.getAdapter() instanceof DocumentListAdapter) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Used when a loading dialog is cancelled. With no list shown yet, nothing is left to return
	 * to, so the activity finishes. Otherwise only the row selection is cleared.
	 */
	public void navigateBackToRoot() {
		if (objectListFragment == null) {

			finish();

		} else {
			objectListFragment.clearSelection();
		}
	}

	/**
	 * "folder_type" 1 and 2 show a plain title, defaulting to HOME and REPORTS. Any other value
	 * shows the Home/Subscription switcher. On tablets the tabs are rebuilt with tabsPending set.
	 * On phones a two-entry spinner is installed, with this activity receiving its selections.
	 */
	protected void updateActionBarTitle() {
		ActionBar actionBar = getSupportActionBar();

		actionBar.setHomeButtonEnabled(false);

		boolean usedAsHomeScreen = isUsedAsHomeScreen();

		// Don't show Up button when it is used as HomeScreen.
		actionBar.setDisplayHomeAsUpEnabled(!usedAsHomeScreen);
		actionBar.setHomeButtonEnabled(!usedAsHomeScreen);

		Intent intent = getIntent();

		String specified_title = intent.getStringExtra("specified_title");
		int folder_type = intent.getIntExtra("folder_type", 0);

		switch (folder_type) {
		case 1:
			if (specified_title == null) {
				specified_title = getString(R.string.HOME);
			}
			setActionBarTitle(specified_title);
			break;

		case 2:
			if (specified_title == null) {
				specified_title = getString(R.string.REPORTS);
			}
			setActionBarTitle(specified_title);
			break;

		default:
			setShowTitleEnabled(false);
			if (myApp.isTablet()) {
				tabsPending = true;
				setupTabs();
			} else if (actionBarSpinner != null) {
				setShowSpinnerEnabled(true);
				ArrayList<String> items = new ArrayList<String>();
				if (folderSpec != null) {
					items.add(folderSpec.optString("n"));
				} else {
					items.add(this.getString(R.string.HOME));
				}

				items.add(this.getString(R.string.SUBSCRIPTION));
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.layout_spinner_docname,
						items);
				dataAdapter.setDropDownViewResource(R.layout.layout_spinner_item);
				actionBarSpinner.setAdapter(dataAdapter);
				actionBarSpinner.setOnItemSelectedListener(this);
			}
			break;
		}
	}

	/**
	 * On the home tab, refresh is hidden while custom buttons or the project list are shown, since
	 * neither comes from a folder request. It is hidden on every tab when the network is
	 * unreachable. For example, the subscription tab with network shows refresh even if the home
	 * content is the project list.
	 */
	public boolean canRefreshFolder() {
		// no custom buttons, no app tags
		final boolean invalidState = isCustomButtonListShown() || isAppTagListShown();
		boolean canRefresh = !((invalidState) && getActiveTabIndex() == 0);

		final boolean networkAvailable = myApp.isNetworkReachable();
		canRefresh = canRefresh && networkAvailable;

		return canRefresh;
	}

	/**
	 * Does nothing once navigating is set. Each call pops the highest-scoring candidate. A project
	 * logs in, and postLogin then requests the root folder, whose reply reaches handleTqmsFolder.
	 * A folder is requested, and its reply also reaches handleTqmsFolder. A report or cube is
	 * opened and clears the stack and tqmsParts, which ends the path. An empty stack also ends the
	 * path. searchFolderItems pushes only types 3, 55 and 8, so every folder candidate reaches one
	 * of the cases.
	 */
	public void processNavigationStack() {
		if (navigating) {
			return;
		}

		if (!navigationStack.isEmpty()) {
			PendingNavigation nextNagivation = navigationStack.pop();
			if (nextNagivation.isProjectEntry) {
				myApp.setServerAndProject(nextNagivation.projectEntry, nextNagivation.project);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				folderSpec = null;
				tqmsIndex = nextNagivation.index;
				login(nextNagivation.projectEntry, nextNagivation.project);
			} else {
				cancelPendingLoad();
				pendingObject = null;
				int type = nextNagivation.folderObject.optInt("t");
				tqmsIndex = nextNagivation.index;
				switch (type) {
				case 3: // Report
				case 55: // Hypercube
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					tqmsParts = null;
					pendingObject = nextNagivation.folderObject;
					navigating = true;
					navigationStack.clear();
					openPendingObject(false);
					break;
				case 8: // Folder
					requestFolder(nextNagivation.folderObject, false, false);
					break;
				}
			}
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			tqmsParts = null;
		}
	}

	protected boolean isUsedAsHomeScreen() {
		Intent intent = getIntent();
		return intent.getBooleanExtra("UsedAsHomeScreen", false);
	}

	/**
	 * Cancels any outstanding browse request and dismisses the progress dialog before the activity
	 * finishes.
	 */
	@Override
	public void finish() {
		cancelPendingLoad();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.finish();
	}

	/**
	 * After settings, the project list is reloaded because projects may have changed. After the
	 * offline screen, a returned result opens that document. With no result, the menu is refreshed
	 * only once the queue is empty, which hides the offline item.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == START_SET_USER_PREFERENCES_REQUEST){
			if (projectAdapter != null) {
				projectAdapter.setData(this.getProjects());
				projectAdapter.notifyDataSetChanged();
			}
		}else if(requestCode == START_DOCUMENT_VIEW_LATER_REQUEST){
			if (data != null && data.getExtras()!=null) {
				openDocumentResult(data.getExtras().getString("result"), data.getExtras().getString("offlineTransactionTimestamp"));
				invalidateOptionsMenu();
			} else if (!OfflineTransactionQueue.getInstance().hasGroups()) {
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * A first Back during a load only cancels the load. Otherwise one fragment is popped. If that
	 * happens in subscription mode, the view switches to home. The shown fragment is then re-read
	 * from the container, and its tag (the folder name) becomes the title. If nothing can be
	 * popped, the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		if (cancelPendingLoad()) {
			selectedSubItem = null;
			if (objectListFragment != null) {
				objectListFragment.clearSelection();
			}
			return;
		}
		if (fragmentManager.popBackStackImmediate()) {
			if (pendingObject != null) {

				pendingObject = null;
			}

			if (subscriptionMode) {
				subscriptionMode = false;
				selectedSubItem = null;
				showObjectList();
			}
			objectListFragment = (ObjectListFragment) fragmentManager.findFragmentById(R.id.object_list);
			String title = objectListFragment.getTag();

			// When pressing "up" from application in the last level in "Custom
			// Button Favorites" list
			// setting title from intent
			Intent intent = getIntent();
			int folder_type = intent.getIntExtra("folder_type", 0);

			// At the root of the custom button list, with "folder_type" 1, the title comes from
			// the intent instead of the fragment tag.
			if (isCustomButtonListShown() && folder_type == 1) {
				String specified_title = intent.getStringExtra("specified_title");
				if (specified_title == null) {
					specified_title = getString(R.string.HOME);
				}
				title = specified_title;
			}
			setActionBarTitle(title);
			// At the root or on the project list, the full title or switcher setup is rebuilt,
			// because updateFolderView turned the spinner and tabs off.
			if (fragmentManager.getBackStackEntryCount() == 0 || isAppTagListShown()) {
				this.updateActionBarTitle();
			}
			objectListFragment.clearSelection();
			selectedSubItem = null;
		} else {
			finish();
		}
	}

	/**
	 * Nothing is set up when isInitialized() is false. There are three start modes. The
	 * "subscription" extra opens the subscription tab and selects its last entry. A
	 * "specified_folder" JSON logs straight in to its project. Otherwise the custom buttons or the
	 * project list are shown. Malformed folder JSON is ignored and falls through to the lists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!isInitialized()) {
			return;
		}

		setContentView(R.layout.activity_nativemain);
		findViewById(R.id.empty_view).setVisibility(View.GONE);

		fragmentManager = getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(this);

		boolean startSubscriptionFolder = false;
		if (getIntent() != null && getIntent().getExtras() != null) {
			startSubscriptionFolder = getIntent().getExtras()
					.getBoolean("subscription", false);
		}

		String folderSpecStr = getIntent().getStringExtra("specified_folder");
		if (folderSpecStr != null) {
			try {
				folderSpec = new JSONObject(folderSpecStr);
			} catch (JSONException e) {
				MstrLog.ignoreThrowable(e);
			}
		}
		setupActionBarIfNecessary();
		this.updateActionBarTitle();
		if (startSubscriptionFolder) {
			// Left false so that the first switch to home builds the home content lazily in
			// showObjectList.
			initialized = false;
			subscriptionMode = true;
			showSubscriptionContent();
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				if (myApp.isTablet()) {
					TabLayout tabLayout = getTabLayout();
					int count = tabLayout == null ? 0 : tabLayout.getTabCount();
					if (count - 1 >= 0) {
						tabLayout.getTabAt(count - 1).select();
					}
				} else {
					if (actionBarSpinner != null && actionBarSpinner.getAdapter() != null) {
						int count = actionBarSpinner.getAdapter().getCount();
						if (count - 1 >= 0) {
							actionBarSpinner.setSelection(count - 1);
							tabsPending = false;
						}
					}
				}
			}
		} else if (folderSpec != null) {
			subscriptionMode = false;
			initialized = true;
			loginToFolderProject();
		} else {
			customButtons = getCustomButtonItems();
			if (customButtons == null) {
				initialized = true;
				subscriptionMode = false;

				showAppTagList();

			} else {
				initialized = true;
				subscriptionMode = false;

				showCustomButtonList();
			}
		}

		readShowFlags();
		// Tab setup in updateActionBarTitle set tabsPending. Clearing it here lets later home
		// selections on tablets take the home-screen-type branch.
		if (myApp.isTablet()) {
			tabsPending = false;
		}

		// Paired with removeObserver in onDestroy, so reconciles reload the subscriptions only
		// while this activity exists.
		ReconcilerService.addObserver(reconcilerListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Look up inflater
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.folder_browse_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	private List<ButtonConfig> customButtons;

	@Override
	protected void onDestroy() {
		if (fragmentManager != null) {
			fragmentManager.removeOnBackStackChangedListener(this);
		}
		ReconcilerService.removeObserver(reconcilerListener);
		super.onDestroy();
	}

	/**
	 * Phone counterpart of the tab listener: position 0 is home and 1 is subscriptions. Each
	 * switch refreshes the menu, because refresh visibility depends on the tab.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		switch (arg2) {
		case 0:
			subscriptionMode = false;
			selectedSubItem = null;
			showHomeTab();
			invalidateOptionsMenu();
			break;
		case 1:
			subscriptionMode = true;
			showSubscriptionContent();
			invalidateOptionsMenu();
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * On reconnect, queued offline transactions are submitted and the menu refreshed when
	 * submission ends. The immediate refresh makes the refresh item follow reachability either
	 * way.
	 */
	@Override
	public void onNetworkConnectivityChanged(boolean connected) {
		super.onNetworkConnectivityChanged(connected);

		if (connected) {
			OfflineTransactionQueue.getInstance().submitQueue(new OfflineTransactionQueue.SubmitCallback(){
				@Override
				public void onSubmitFinished(boolean success) {
					invalidateOptionsMenu();
				}
			});
		}
		invalidateOptionsMenu();
	}

	/**
	 * Event Handling for Individual menu item selected Identify single menu item
	 * by it's id
	 **/
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// On the home tab, refresh needs an idle request slot and a list with folder data.
		// updateFolderView sets that data, so the project and button lists have none. A blocking
		// dialog covers the reload. The sysFolder flag comes from what onFolderReply stored. On
		// the subscription tab, refresh starts a reconcile instead.
		boolean returnValue = true;
		int menuItemId = menuItem.getItemId();

		if (menuItemId == R.id.action_refresh) {
			if (getActiveTabIndex() == 0) {
				JSONObject folderObject = objectListFragment == null ? null : objectListFragment.getItemData();
				if (pendingRequestId == null && folderObject != null) {
					progressDialog = ProgressDialog.show(this, getString(R.string.REFRESH),
							getString(R.string.WAIT), true);
					requestFolder(folderObject, folderObject.optBoolean("sysFolder"), true);
				}
			} else {
				startReconciling();
			}
		} else if (menuItemId == R.id.action_help) {
			openHelp();
		} else if (menuItemId == R.id.action_learn_more) {
			openLearnMore();
		} else if (menuItemId == R.id.action_settings) {
			openSettings();
		} else if (menuItemId == R.id.action_offline_transaction) {
			openOfflineTransactions();
		} else {
			returnValue = super.onOptionsItemSelected(menuItem);
		}

		return returnValue;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean returnValue = true;
		MenuItem menuItemRefresh = menu.findItem(R.id.action_refresh);
		if (menuItemRefresh != null) {
			menuItemRefresh.setVisible(canRefreshFolder());
		}
		MenuItem menuItemHelp = menu.findItem(R.id.action_help);
		if (menuItemHelp != null) {
			menuItemHelp.setVisible(showHelpItem);
		}
		MenuItem menuItemLearnMore = menu.findItem(R.id.action_learn_more);
		if (menuItemLearnMore != null) {
			menuItemLearnMore.setVisible(showLearnMoreItem);
		}
		MenuItem menuItemSettings = menu.findItem(R.id.action_settings);
		if (menuItemSettings != null) {
			menuItemSettings.setVisible(showSettingsItem);
		}

		// The offline item is shown only while the queue holds groups.
		MenuItem menuItemOfflineTransaction = menu.findItem(R.id.action_offline_transaction);
		if (menuItemOfflineTransaction != null){
			menuItemOfflineTransaction.setVisible(OfflineTransactionQueue.getInstance().hasGroups());
			menuItemOfflineTransaction.setIcon(R.drawable.mstr_action_bar_offline_transactions_dark);
		}

		returnValue = super.onPrepareOptionsMenu(menu);
		return returnValue;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared here rather than in onStart, so replies that arrive before the activity resumes
		// are still dropped.
		stopped = false;
		invalidateOptionsMenu();
		updateActionBarButtons();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// With a pending TQMS path, a fresh candidate stack is made. The current part is matched
		// against project names with the next index, e.g. part 0 with index 1, and the best match
		// is popped. Once the path ends, tqmsParts is null and later starts skip this.
		if (tqmsParts != null) {
			// Proceed only if there is anything to Process
			if (tqmsParts.length > 0 && (tqmsIndex < tqmsParts.length)) {
				// Reset stack
				navigationStack = new Stack<PendingNavigation>();
				searchProjects(tqmsParts[tqmsIndex], tqmsIndex + 1);
				processNavigationStack();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
	}

	/**
	 * On failure, the error dialog shows the returned message, or FAILED when it is null, and its
	 * dismissal resets the home list. On success, the folder is opened: folderSpec as a normal
	 * folder, or the project root as a system folder. The existing dialog is reused and made
	 * cancelable, so cancelling aborts the load and steps back. Project settings are fetched
	 * first, and their failures are ignored.
	 */
	@Override
	protected void postLogin(String serverId, boolean success) {
		if (!success) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			ErrorDialogs.showErrorDialog(this,
					serverId == null ? getString(R.string.FAILED) : serverId, null,
					new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							resetSpinnerItems();
						}

					});
		} else {
			JSONObject targetFolderSpec = null;
			boolean sysFolder = true;
			String title = getString(R.string.OPEN_PROJECT);
			if (folderSpec != null) {
				title = String.format(getString(R.string.OPEN_X), folderSpec.optString("n"));
				targetFolderSpec = folderSpec;
				sysFolder = false;
			}
			if (progressDialog != null) {
				progressDialog.setTitle(title);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						arg0.dismiss();
						abortPendingLoad();
						navigateBackToRoot();
					}
				});
			} else {
				progressDialog = ProgressDialog.show(this, title, getString(R.string.WAIT), true, true,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								abortPendingLoad();
								navigateBackToRoot();
							}
						});
			}

			try {
				RequestHelper.getProjectSettings(myApp, myApp.getClientSettings(), true, null);
			} catch (InfrastructureException e) {
				// fail silently
			}
			requestFolder(targetFolderSpec, sysFolder, false);

		}
	}

	/**
	 * Showing a plain title hides the tab strip, so the strip and the title never appear together.
	 */
	@Override
	public void setActionBarTitle(String title) {
		HorizontalScrollView tabLayout = getTabLayout();
		if (tabLayout != null && isShowTitleEnabled()) {
			tabLayout.setVisibility(View.GONE);
		}
		super.setActionBarTitle(title);
	}

	/**
	 * Leaving the folder levels for the root button or project list forgets the clicked item, so
	 * its stale-reply check no longer applies.
	 */
	@Override
	public void onBackStackChanged() {
		updateActionBarButtons();
		if (isAppTagListShown() || isCustomButtonListShown()) {
			selectedSubItem = null;
		}
	}

	/**
	 * Pairs the list position with the server at the same index, so the project list and the
	 * server list must stay in the same order.
	 */
	private ServerConnection getProjectEntry(int i) {
		return myApp.getAppConfig().getServerAt(i);
	}

	/**
	 * Starting saves the title and shows the refreshing text, smaller and on several lines.
	 * Stopping restores the saved title only if the refreshing text is still shown, so a folder
	 * name set in the meantime is kept. The size and single-line mode are reset either way.
	 */
	private void setRefreshing(boolean start) {
		if (start) {
			savedTitle = getActionBarTitle();
			setActionBarTitleTextSize(getResources().getDimension(R.dimen.actionbar_refresh_text_size));
			setActionBarTitleSingleline(false);
			setActionBarTitle(getString(R.string.FB_REFRESHING));
		} else {
			if (getString(R.string.FB_REFRESHING).equals(getActionBarTitle())) {
				if (!TextUtils.isEmpty(savedTitle)) {
					setActionBarTitle(savedTitle);
				}
			}
			setActionBarTitleTextSize(getResources().getDimension(R.dimen.actionbar_text_size));
			setActionBarTitleSingleline(true);
		}
	}

	/**
	 * The flag becomes the viewer's "checkSubscriptionCache" extra. The clicked item is cleared so
	 * that a later click on the same row is not ignored.
	 */
	private void openPendingObject(boolean zip) {
		this.openDocumentViewer(pendingObject, zip);
		selectedSubItem = null;
	}

	/**
	 * A refresh swaps the rows of the current fragment in place. Otherwise, a new fragment is
	 * pushed only when no item was clicked (root or TQMS steps) or the reply matches the clicked
	 * item's "did".
	 */
	private void updateFolderView(boolean refresh) {
		if (refresh) {
			if (objectListFragment != null) {
				BaseProjectAdapter adapter = objectListFragment.getAdapter();
				adapter.setData(folderData.optJSONArray("items"));
				adapter.notifyDataSetChanged();
			}
		} else {
			if (selectedSubItem == null || folderData.optString("did").equals(selectedSubItem.optString("did"))) {
				ObjectListFragment fragment = new ObjectListFragment();
				JsonItemAdapter adapter = new JsonItemAdapter(FolderBrowseActivity.this);
				adapter.setData(folderData.optJSONArray("items"));
				fragment.setAdapter(adapter);
				// The rows are already in the adapter, so they are removed before the folder JSON
				// becomes the fragment's item data and filter; only the folder's own fields
				// remain.
				folderData.remove("items");
				fragment.setItemData(folderData);
				adapter.setFilter(folderData);
				FragmentTransaction t = fragmentManager.beginTransaction();
				// The first folder is added without a back-stack entry, so it is the root that
				// Back cannot pop. Deeper folders get an entry named by their id.
				if (objectListFragment != null) {
					t.addToBackStack(folderData.optString("did"));
				}
				t.replace(R.id.object_list, fragment, folderData.optString("n"));
				t.commit();
				// Executed at once so that the back-stack count below and the tracked fragment
				// already reflect this folder.
				fragmentManager.executePendingTransactions();

				objectListFragment = fragment;

				// Inside a folder the switcher is turned off and a plain title shown.
				// onBackPressed restores the switcher at the root.
				if (fragmentManager.getBackStackEntryCount() > 0) {
					int navigationMode = getSupportActionBar().getNavigationMode();
					if (navigationMode != 0) {
						getSupportActionBar().setNavigationMode(0);
					}
					setShowSpinnerEnabled(false);
					setShowTitleEnabled(true);
				}
				this.setActionBarTitle(folderData.optString("n"));
			}
		}
	}

	/**
	 * A null result is ignored. When link drill is enabled, an existing viewer is brought to the
	 * front; otherwise the viewer is reused only if it is on top. A performance record starts
	 * before the launch.
	 */
	private void openDocumentResult(String result, String offlineTransactionTimestamp) {
		if (result == null) {
			return;
		}

		Intent intent = new Intent(this, DocumentViewerActivity.class);

		intent.addFlags(LinkDrillManager.INSTANCE.isLinkDrillEnabled() ?
				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT : Intent.FLAG_ACTIVITY_SINGLE_TOP);

		intent.putExtra("documentResult", result);
		intent.putExtra("offlineTransactionTimestamp", offlineTransactionTimestamp);
		PerformanceMonitor pm = PerformanceMonitor.getInstance();
		pm.start();
		pm.addStartedRecord(PerformanceMonitor.RecordType.REQUEST, null);

		startActivity(intent);
	}

	/**
	 * With the dossier debug flag on, ":2" is appended to the id. "projectID" falls back to "pid"
	 * when empty; optString gives "" for a missing key, so the length check catches it.
	 */
	private void openDossier(JSONObject folderData) {
		if (folderData == null) {
			return;
		}

		Intent intent = new Intent(this, DossierActivity.class);
		String did = DossierController.sDebugEnabled ? folderData.optString("did") + ":2"
				: folderData.optString("did");
		intent.putExtra("documentID", did);
		intent.putExtra("documentName", folderData.optString("n"));
		intent.putExtra("st", folderData.optInt("st"));
		String projectId = folderData.optString("projectID");
		if (projectId == null || projectId.length() == 0){
			projectId = folderData.optString("pid");
		}
		intent.putExtra("projectID", projectId);
		startActivity(intent);
		selectedSubItem = null;
	}

	/**
	 * Only type 3 is marked as a report; 55 and the type 5 substitute open as non-reports. The
	 * subscription extras tell the viewer the document came from the subscription list, and the
	 * "sub" extra carries the clicked item.
	 */
	private void openDocumentViewer(JSONObject folderData, boolean checkSubscriptionCache) {
        if (folderData == null) {
			return;
		}

		boolean isReport = false;
		int fbWindowObjectType = folderData.optInt("t");
		
		if (fbWindowObjectType == 3) {
			isReport = true;
		}

		Intent intent = new Intent(this, DocumentViewerActivity.class);
		intent.addFlags(LinkDrillManager.INSTANCE.isLinkDrillEnabled() ?
				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT : Intent.FLAG_ACTIVITY_SINGLE_TOP);

		String docId = folderData.optString("did");
        intent.putExtra("documentID", docId);
        intent.putExtra("documentName", folderData.optString("n"));
        intent.putExtra("st", folderData.optInt("st"));
        String projectId = folderData.optString("projectID");
        if (projectId == null || projectId.length() == 0){
            projectId = folderData.optString("pid");
        }
        intent.putExtra("projectID", projectId);
        intent.putExtra("isReport", isReport);
        intent.putExtra("isSubDoc", subscriptionMode);
		if (subscriptionMode && selectedSubItem != null) {
			intent.putExtra("sub", selectedSubItem.toString());
		}
		intent.putExtra("checkSubscriptionCache", checkSubscriptionCache);
		PerformanceMonitor pm = PerformanceMonitor.getInstance();
		pm.start();
		pm.addStartedRecord(PerformanceMonitor.RecordType.REQUEST, null);

        startActivity(intent);
	}

	/**
	 * Cancels any outstanding folder request first, which also ends a home-tab refresh spinner.
	 * The reply goes through FolderResponseCallback into handleFolderResponse.
	 */
	private void loadProjects(boolean refreshSubscription, boolean showSnackbar) {
		abortPendingLoad();
		try {
			RequestHelper.getSubscriptions(myApp,
					new FolderResponseCallback(this, refreshSubscription, showSnackbar));
		} catch (JSONException e) {
			Log.e("MSTR Android", e.getMessage(), e);
		}
	}

	/**
	 * Replies are dropped if the activity stopped or the user left the subscription tab meanwhile.
	 * A refresh ends the spinner, and one second later restores the title and, if asked, shows the
	 * toast. A failure shows the server's "message" as a toast. On success the JSON is stored and
	 * the list refilled.
	 */
	final void handleFolderResponse(String response, boolean success, boolean refresh, final boolean showSnackbar) {
		if (subscriptionFragment != null) {
			subscriptionFragment.clearSelection();
		}
		if (stopped || !subscriptionMode) {
			selectedSubItem = null;
			return;
		}

		try {
			if (success) {
				if (refresh) {
					if (subscriptionFragment != null && subscriptionFragment.isRefreshing()) {
						subscriptionFragment.finishRefresh();
					}
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							setRefreshing(false);
							if (showSnackbar) {
								SafeToast.makeText(FolderBrowseActivity.this,
										getString(R.string.SUBSCRIPTION_REFRESH_MESSAGE), Toast.LENGTH_SHORT)
										.show();
							}
						}
					}, 1000);
				}
				subscriptionData = JsonUtils.parseJson(response);
				if (subscriptionMode) {
					refreshSubscriptions();
				}
			} else {

				SafeToast.makeText(this, JsonUtils.parseJson(response).optString("message"), Toast.LENGTH_LONG).show();
				selectedSubItem = null;
				return;
			}
		} catch (JSONException e) {
			Log.e("MSTR Android", e.getMessage(), e);
		}
		pendingRequestId = null;
	}

	/**
	 * The request is started before the retry counter is updated. The counter compares objects by
	 * identity, so the same JSONObject passed again counts as a retry, while an equal but new
	 * object starts again at 1. A request that cannot be started shows its message and finishes
	 * the activity.
	 */
	private void requestFolder(JSONObject folderObject, boolean sysFolder, boolean refresh) {
		try {
			cancelPendingLoad();
			pendingRequestId = RequestHelper.browseFolder(myApp, folderObject, sysFolder, refresh,
					new FolderLoadCallback(this, folderObject, sysFolder, refresh));
			if (lastRequestedObject == folderObject) {
				retryCount++;
			} else {
				lastRequestedObject = folderObject;
				retryCount = 1;
			}
		} catch (InfrastructureException e) {
			SafeToast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private JSONObject lastRequestedObject = null;
	private int retryCount = 0;

	/**
	 * Only failures whose body contains "mstrerr" are retried, up to MAX_RETRIES, and never while
	 * stopped. The retry reuses lastRequestedObject and the same flags. Any other outcome resets
	 * the counter and dismisses the dialog before the reply is handled.
	 */
	final void onFolderReply(final JSONObject folderObject, String response, final boolean success,
			final boolean sysFolder, final boolean refresh) {
		boolean doRetry =  !success
				&& response.contains("mstrerr") && retryCount < MAX_RETRIES
				&& !stopped;

		if (doRetry) {
			pendingRequestId = null;
			requestFolder(lastRequestedObject, sysFolder, refresh);
			return;
		}
		lastRequestedObject = null;
		retryCount = 0;

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// The spinner stops at once, but the title is restored one second later, together with the
		// refreshed toast on success.
		if (refresh) {
			if (objectListFragment.isRefreshing()) {
				objectListFragment.finishRefresh();
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setRefreshing(false);
					if (success && !stopped) {
						SafeToast.makeText(FolderBrowseActivity.this,
								getResources().getString(R.string.FB_REFRESHED), Toast.LENGTH_SHORT).show();
					}
				}
			}, 1000);
		}

		if (objectListFragment != null) {
			objectListFragment.clearSelection();
		}

		if (stopped) {
			selectedSubItem = null;
			pendingRequestId = null;
			return;
		}

		JSONObject data;
		try {
			data = new JSONObject(response);

			// Errors are shown one second later. The message comes from getNotFoundMessage, which
			// uses the error code and folder name, or otherwise from the server's "message".
			if (!success) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (refresh) {
							setRefreshing(false);
						}

						int errorCode = data.optInt("code");
						String folderName = folderObject == null ? "" : folderObject.optString("n");

						// notfound Error message is vary with error code and folder name
						String message = ErrorDialogs.getNotFoundMessage(errorCode, folderName,
								FolderBrowseActivity.this);
						if (message == null) {
							message = data.optString("message");
						}

						ErrorDialogs.showErrorDialog(FolderBrowseActivity.this, message, null);

					}
				}, 1000);

				selectedSubItem = null;
				pendingRequestId = null;
				return;
			}

			// Stale-reply guard for navigation. A reply whose id does not match the clicked item
			// is dropped. So is a reply arriving after the displayed folder has changed from the
			// one the click started in. Refreshes skip both checks.
			if (!refresh) {
				if (selectedSubItem != null && !data.optString("did").equals(selectedSubItem.optString("did"))) {
					pendingRequestId = null;
					return;
				} else if (objectListFragment != null) {
					JSONObject objectData = objectListFragment.getItemData();

					if (objectData != null && !objectData.optString("did").equals(currentFolderId)) {
						pendingRequestId = null;
						return;
					}
				}
			}

			folderData = data;
			folderData.put("sysFolder", sysFolder);

			updateFolderView(refresh);
		} catch (JSONException e) {
			Log.e("MSTR Android", e.getMessage(), e);
		}
		pendingRequestId = null;
	}
	
	/**
	 * TQMS variant of the reply handler: no retry, no error dialog and no fragment. A failure
	 * dismisses the dialog and leaves the path where it stopped. On success the folder metadata is
	 * kept without its items, the current part is matched against those items, and the best
	 * candidate is popped.
	 */
	final void handleTqmsFolder(String response, final boolean success, final boolean sysFolder, final boolean refresh) {
		JSONObject data;
		lastRequestedObject = null;
		retryCount = 0;
	
		if (!success) {
			pendingRequestId = null;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			return;
		}

		try {
			data = JsonUtils.parseJson(response);
			folderData = data;
			folderData.put("sysFolder", sysFolder);
		} catch (JSONException e) {
			Log.e("MSTR Android", e.getMessage(), e);
		}

		JSONArray itemArray = folderData.optJSONArray("items");
		folderData.remove("items");
		pendingRequestId = null;

		if (tqmsParts != null) {
			if (tqmsParts.length > 0 && (tqmsIndex < tqmsParts.length)) {
				pendingRequestId = null;
				searchFolderItems(itemArray, tqmsParts[tqmsIndex], tqmsIndex + 1);
				processNavigationStack();
			}
		}
	}

	@Override
	public void onItemClick(ListView l, View v, int position, long id, String currentObjectId,
                              ObjectListFragment fragment) {

		Object clickedObject = l.getItemAtPosition(position);
		if (clickedObject instanceof ButtonConfig) {

			// item was action button instead of server profile
			ButtonConfig bc = (ButtonConfig) clickedObject;

			ItemDescriptor action = bc.getAction();

			int type = action.getType().getValue();
			switch (type) {
			case 5:
				showAppTagList();

				break;

			case 1:
				ServerInfo serverInfo = action.getFrame();
				String pid = serverInfo.getInfo().stringSetting("pid").getValue();

				folderSpec = serverInfo.getOi();
				Project project = myApp.getAppConfig().findObjectByName(pid, null, null,
						null);
				if (project == null) {
					return;
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (fragment != null) {
					fragment.selectItem(position);
				}

				login(project.getServer(), project);
				break;
			case 2:
				SettingsNode subscriptionSettings = action.getResources().getInfo();

				String subPid = subscriptionSettings.stringSetting("pid").getValue();
				String subDid = subscriptionSettings.stringSetting("did").getValue();
				String subN = subscriptionSettings.stringSetting("n").getValue();
				int subT = subscriptionSettings.integerSetting("t").getValue();
				int subSt = subscriptionSettings.integerSetting("st").getValue();
				JSONObject subscription = new JSONObject();
				try {
					subscription.put("pid", subPid);
					subscription.put("did", subDid);
					subscription.put("n", subN);
					subscription.put("t", subT);
					subscription.put("st", subSt);
				} catch (JSONException e1) {
					MstrLog.ignoreThrowable(e1);
				}

				MstrApplication app = MstrApplication.getInstance();
				boolean reachable = app.isNetworkReachable();

				Project subProj = app.getAppConfig().findObjectByName(subPid, null,
						null, null);
				boolean ep = SubscriptionChecks.checkDeviceStatus(subscriptionSettings.getJson(), subProj, true);

				// The document opens when the network is reachable, or offline when the device
				// check passes. Otherwise the tap does nothing.
				if (reachable || ep) {
					pendingObject = subscription;
					openPendingObject(true);
				}
				break;
			}
		} else if (clickedObject instanceof Project) {
			Project aproject = (Project) clickedObject;
			// The server is taken at the same list position as the project. folderSpec is cleared
			// so that postLogin opens the project root.
			ServerConnection projEntry = getProjectEntry(position);
			myApp.setServerAndProject(projEntry, aproject);
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				folderSpec = null;
				login(projEntry, aproject);
			} catch (Exception e) {
				MstrLog.ignoreThrowable(e);
			}
		} else if (clickedObject instanceof JSONObject) {
			JSONObject folderObject = (JSONObject) clickedObject;

			// A second tap on the row already being loaded or opened is ignored, so no duplicate
			// request starts.
			if(folderObject==selectedSubItem) return;
			
			if (objectListFragment != null) {
				objectListFragment.clearSelection();
			}
			cancelPendingLoad();

			// Recorded for onFolderReply, which drops the reply if the displayed folder has
			// changed before it arrives.
			currentFolderId = currentObjectId;
			selectedSubItem = folderObject;

			pendingObject = null;

			switch (folderObject.optInt("t")) {
			case 8:
				if (fragment != null) {
					fragment.selectItem(position);
				}
				requestFolder(folderObject, false, false);
				break;
			case 3: // report
			case 55: // hypercube
			case 5: // if it is a fake report type
				boolean reachable = MstrApplication.getInstance().isNetworkReachable();
				Project project;
				// Subscription items name their project by "projectID". Home items belong to the
				// current client settings project.
				if (subscriptionMode) {
					project = MstrApplication.getInstance().getAppConfig()
							.findObjectByName(folderObject.optString("projectID"), null, null,
									null);
				} else {
					project = MstrApplication.getInstance().getClientSettings();
				}

				int documentSubType = folderObject.optInt("st");
				// Subtype 14080, or a "dvm" of 8192 with the debug flag on, opens the dossier
				// viewer instead of the document viewer.
				if (documentSubType == 14080
						|| (DossierController.sDebugEnabled && folderObject.optInt("dvm") == 8192)) {
					openDossier(folderObject);
				} else if (subscriptionMode) {

					if (reachable || SubscriptionChecks.checkSubscription( folderObject, project)) {
						pendingObject = folderObject;
						openPendingObject(true);
					}
				} else {
					// The enabled state is looked up for the current folder's id. It decides
					// whether the device status check can allow an offline open, and it is also
					// passed on as the cache flag.
					boolean ep = false;
					if (folderData != null) {
						ep = myApp.getAppConfig().isItemEnabled(project,
								folderData.optString("did"));

					}
					if (reachable || SubscriptionChecks.checkDeviceStatus(folderObject, project, ep)) {
						pendingObject = folderObject;
						openPendingObject(ep);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onRefresh(Fragment fragment) {
		if (fragment == objectListFragment) {

			JSONObject data = objectListFragment == null ? null : objectListFragment
					.getItemData();

			if (pendingRequestId == null && data != null) {
				requestFolder(data, data.optBoolean("sysFolder"), true);
				setRefreshing(true);
			}
		} else if (fragment == subscriptionFragment) {
			startReconciling();
			setRefreshing(true);
		}
	}

	/**
	 * Orders candidates by ascending match score, which lets sortAndPushMatches leave the best one
	 * on top of the stack.
	 */
	class NaturalOrderComparator implements Comparator<PendingNavigation> {

		@Override
		public int compare(PendingNavigation f1, PendingNavigation f2) {
			return Float.compare(f1.matchScore, f2.matchScore);
		}
	}

	/**
	 * Set once a TQMS report or cube is opened. processNavigationStack then ignores further calls.
	 */
	private volatile boolean navigating = false;

	/**
	 * Created only in onStart when a TQMS path is pending. searchProjects, searchFolderItems and
	 * sortAndPushMatches need it to exist.
	 */
	private Stack<PendingNavigation> navigationStack;
	private ReconcilerListener reconcilerListener = new ReconcilerListener(true, false);
	/**
	 * Each project is scored against the path part, and those above the threshold become login
	 * candidates for the next part. Each project is made current in turn through
	 * setServerAndProject, so after the loop the last one is current until a popped candidate sets
	 * its own entry. Any open progress dialog is dismissed first.
	 */
	public void searchProjects(String str, int tqmsIndex) {
		if (str == null) {
			return;
		}

		java.util.List<Project> stat = this.getProjects();

		ArrayList<PendingNavigation> matchingProjects = new ArrayList<PendingNavigation>();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		for (int i = 0; i < stat.size(); i++) {
			Project p = stat.get(i);

			ServerConnection serverInfo = getProjectEntry(i);

			myApp.setServerAndProject(serverInfo, p);

			String projectName = p.getProjectName();
			int editDist = editDistance(str, projectName);
			// The divisor is the longer of the two lengths. For example, "Sales" against "Sale"
			// divides by 5, so one edit costs 0.2.
			int longestStringLength = projectName.length();
			if (projectName.length() > str.length()) {
				longestStringLength = projectName.length();
			} else {
				longestStringLength = str.length();
			}

			float matchWeight = 1 - ((float) editDist / (float) (longestStringLength));

			if (matchWeight > (SEARCH_SIMILARITY_THRESHOLD / 100.0f))
				matchingProjects.add(new PendingNavigation(p, serverInfo, matchWeight, tqmsIndex));
		}
		sortAndPushMatches(matchingProjects);
	}

	/**
	 * Returns the smallest value; on ties the later argument wins, which leaves the result
	 * unchanged.
	 */
	public int minOfThree(int k, int l, int m) {
		int min = k;
		if (min >= l) {
			min = l;
		}

		if (min >= m) {
			min = m;
		}
		return min;
	}

	/**
	 * Levenshtein distance in a full (n1+1) by (n2+1) table. Row 0 and column 0 hold the cost of
	 * inserting or removing every character. Matching characters take the diagonal for free,
	 * otherwise a step costs one more than the best neighbour. For example, "cat" against "cut"
	 * gives 1, and "Sales" against "Sale" gives 1.
	 */
	public int editDistance(String s1, String s2) {
		int T[][]; // Work on best-to-date
		int f, w, g; // Costs

		int n1 = s1.length();
		int n2 = s2.length();
		T = new int[n1 + 1][n2 + 1];
		for (int i = 0; i <= n1; i++) {
			for (int j = 0; j <= n2; j++) {
				if (i == 0 && j == 0) { // Starting point. Both are empty
					T[i][j] = 0;
				}

				else if (i == 0) { // S1 is empty, insert all.
					T[i][j] = j;
				} else if (j == 0) { // S2 is empty, remove all.
					T[i][j] = i;
				} else {
					f = T[i - 1][j - 1];
					w = T[i][j - 1];
					g = T[i - 1][j];

					// The neighbour costs are raised by one because moving sideways or down is
					// still an insert or delete, even when the characters match.
					if (s1.charAt(i - 1) == s2.charAt(j - 1)) {
						w++;
						g++;
						T[i][j] = minOfThree(f, w, g);
					} else
						T[i][j] = minOfThree(f, w, g) + 1;
				}
			}
		}
		return T[n1][n2];
	}

	// index is the tqmsParts index that follows the searched part
	public void searchFolderItems(JSONArray data, String str, int index) {
		// Intermediate parts match only folders (8), and the last part matches only reports (3)
		// and cubes (55). With three parts, part 1 is searched with index 2 and needs folders,
		// while part 2 is searched with index 3 and needs reports or cubes. Items that fail to
		// parse are skipped.
		ArrayList<PendingNavigation> matchingItems = new ArrayList<PendingNavigation>();
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject item = data.getJSONObject(i);
				int type = item.optInt("t");
				/*
				 * Filter By: index == tqmsParts.length (last part) -> look for
				 * reports and cubes; index < tqmsParts.length -> look for folders
				 * (chain in)
				 */
				if ((index != tqmsParts.length || type == 3 || type == 55)
						&& (index >= tqmsParts.length || type == 8)) {
					String fullName = item.optString("n");
					int editDist = editDistance(str, fullName);
					int longestStringLength = fullName.length();
					if (fullName.length() > str.length()) {
						longestStringLength = fullName.length();
					} else {
						longestStringLength = str.length();
					}

					float matchWeight = 1 - ((float) editDist / (float) (longestStringLength));
					if (matchWeight > (SEARCH_SIMILARITY_THRESHOLD / 100.0f))
						matchingItems.add(new PendingNavigation(item, matchWeight, index));
				}
			} catch (JSONException e) {
				MstrLog.ignoreThrowable(e);
			}
		}
		sortAndPushMatches(matchingItems);
	}
	
	/**
	 * Sorted ascending and pushed from the start, so the last element, the highest score, ends up
	 * on top and is popped first.
	 */
	public void sortAndPushMatches(ArrayList<PendingNavigation> container) {
		// Sorted ascending and then pushed, so the highest score is popped first. Candidates from
		// earlier searches stay below the new ones and act as fallbacks.
		Collections.sort(container, new NaturalOrderComparator());
		// container is the range [0, n-1]
		for (int i = 0; i < container.size(); i++)
			navigationStack.push(container.get(i));
	}

/**
 * Holds the requested folder and flags for one browse request and carries them back with the
 * reply.
 */
static class FolderLoadCallback implements SubmitTransactions.ResponseListener
{

    FolderLoadCallback(FolderBrowseActivity folderbrowseactivity, JSONObject jsonobj, boolean flag, boolean flag1)
    {
        activity = folderbrowseactivity;
        folderObject = jsonobj;
        sysFolder = flag;
        refresh = flag1;
    }

    @Override
    public void returnResponse(String response, boolean success)
    {
        // The callback may not be on the main thread, but the response updates the UI.
        UiThread.runOnUiThread(new DeliverResponse(this, response, success));
    }

    @Override
    public void reportProgress(int i)
    {
    }

    final FolderBrowseActivity activity;
    final JSONObject folderObject;
    final boolean sysFolder;
    final boolean refresh;

/**
 * Runs on the UI thread and chooses the handler: while a TQMS part remains unmatched, the reply
 * feeds navigation; otherwise it is a normal folder reply.
 */
static class DeliverResponse implements Runnable {
    final FolderLoadCallback callback;
    final String response;
    final boolean success;

    DeliverResponse(FolderLoadCallback folderLoadCallback, String response, boolean success) {
        super();
        this.callback = folderLoadCallback;
        this.response = response;
        this.success = success;
    }
    
    @Override
    public void run() {
        if(callback.activity.tqmsParts != null && callback.activity.tqmsParts.length > 0 && callback.activity.tqmsIndex < callback.activity.tqmsParts.length) {
            callback.activity.handleTqmsFolder(response, success, callback.sysFolder, callback.refresh);
            return;
        }
        callback.activity.onFolderReply(callback.folderObject, response, success, callback.sysFolder, callback.refresh);
    }
}
}

/**
 * Carries the refresh and toast flags of one subscription load back to handleFolderResponse.
 */
static class FolderResponseCallback implements SubmitTransactions.ResponseListener {
    FolderResponseCallback(FolderBrowseActivity folderbrowseactivity, boolean flag, boolean flag1) {
        super();
        this.activity = folderbrowseactivity;
        this.refresh = flag;
        this.showMessage = flag1;
    }
    
    @Override
    public void returnResponse(String response, boolean success) {
        // Replies already on the main thread are handled directly; others are posted to the
        // activity's UI thread.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            activity.handleFolderResponse(response, success, refresh, showMessage);
            return;
        }
        activity.runOnUiThread(new DeliverResponse(this, response, success));
    }
    
    @Override
    public void reportProgress(int bytesWritten) {}
    
    final FolderBrowseActivity activity;
    final boolean refresh;
    final boolean showMessage;

/**
 * Delivers a subscription reply on the UI thread with the callback's flags.
 */
static class DeliverResponse implements Runnable {
    final FolderResponseCallback callback;
    final String response;
    final boolean success;

    DeliverResponse(FolderResponseCallback folderResponseCallback, String response, boolean success) {
        super();
        this.callback = folderResponseCallback;
        this.response = response;
        this.success = success;
    }
    
    @Override
    public void run() {
        callback.activity.handleFolderResponse(response, success, callback.refresh, callback.showMessage);
    }
}
}
}
