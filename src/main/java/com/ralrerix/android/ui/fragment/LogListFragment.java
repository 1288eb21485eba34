/*
 * Lists recent log entries, with the number of entries taken from the "count" argument, through an
 * ArrayAdapter filled by LogManager. A pull-to-refresh on either the list or its empty state
 * reloads the entries after a one-second delay. The options menu can clear every log, or email the
 * displayed entries joined by newlines through a share chooser. The email action is hidden when
 * the Email feature is not allowed, and it is checked again when tapped.
 */
package com.ralrerix.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.MenuIds;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.AppRestrictionHelper;
import com.ralrerix.android.utils.IntentUtils;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.logging.LogEntry;
import com.ralrerix.android.utils.logging.LogManager;
import com.ralrerix.android.utils.toast.SafeToast;

public class LogListFragment extends ListFragment {
	/**
	 * Created in onCreate and shared by the clear, email and refresh paths.
	 */
	private ArrayAdapter<LogEntry> logAdapter;
	/**
	 * How many recent entries each load asks LogManager for.
	 */
	private int logCount;

	private void emailLog() {
		// The tap checks isFeatureEnabled, while the menu's visibility in onCreateOptionsMenu uses
		// isFeatureAllowed.
		if (!MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.Email))
		{
			SafeToast.makeText(getContext(), StringResourceIds.FEATURE_NOT_AVAILABLE_MSG, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// This type steers the chooser toward mail apps.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log of Acme Android App");
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < logAdapter.getCount(); i++) {
			LogEntry entry = logAdapter.getItem(i);
			sb.append(entry.toString());
			// Newlines go only between entries, so there is no trailing newline, and an empty list
			// gives an empty body.
			if (i != logAdapter.getCount() -1)
				sb.append("\n");
		}
		
		emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		IntentUtils.startFragmentIfResolvable(this, Intent.createChooser(emailIntent, "Send mail..."));
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call, onCreateOptionsMenu is never called for this fragment.
		this.setHasOptionsMenu(true);
		
        Bundle args = getArguments();
        // Arguments must be set; if the "count" key is missing, getInt returns 0.
        logCount = args.getInt("count");

        logAdapter = new ArrayAdapter<LogEntry>(getActivity(), LayoutRes.log_list_item, ViewIds.log_text, LogManager.getRecentLogs(logCount));
		setListAdapter(logAdapter);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(LayoutRes.log_list, container, false);

		SwipeRefreshLayout listContainer = (SwipeRefreshLayout) v.findViewById(ViewIds.list_view_container);
		setupSwipeRefresh(listContainer);

		SwipeRefreshLayout emptyContainer = (SwipeRefreshLayout) v.findViewById(android.R.id.empty);
		// The empty-state view gets the same refresh, so the user can pull to reload even when no
		// entries are shown.
		setupSwipeRefresh(emptyContainer);

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ScreenUtils.getTitleBar(getActivity()).setTitleRes(StringResourceIds.LOG);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == ViewIds.clear_log) {
			// Both the stored logs and the displayed list are cleared, so a refresh does not bring
			// the entries back.
			LogManager.clearAll();
			logAdapter.clear();
			return true;
		} else if (item.getItemId() == ViewIds.email_log) {
			emailLog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupSwipeRefresh(final SwipeRefreshLayout refreshLayout)
	{
		refreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener()
				{
					@Override
					public void onRefresh()
					{
						final int refreshDelayTimeMillis = 1000;

						// A Handler created this way binds to the current looper; onRefresh runs
						// on the UI thread, so the runnable updates the adapter there.
						new Handler()
								.postDelayed(
										new Runnable()
										{
											@Override
											public void run()
											{
												// Stop refreshing.
												refreshLayout.setRefreshing(false);

												// Read updated logs.
												logAdapter.clear();
												// The same adapter is refilled instead of being
												// replaced, so the list keeps its binding.
												logAdapter.addAll(LogManager.getRecentLogs(logCount));
											}
										}, refreshDelayTimeMillis);
					}
				});

		// All four spinner colours are the same theme colour.
		refreshLayout.setColorScheme(
				ColorRes.color_primary_theme,
				ColorRes.color_primary_theme,
				ColorRes.color_primary_theme,
				ColorRes.color_primary_theme);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  {
		inflater.inflate(MenuIds.setting_log_menu, menu);

		if (!MstrApplication.getInstance().getProcessMode().isFeatureAllowed(RestrictedFeature.Email))
		{
			MenuItem item = menu.findItem(ViewIds.email_log);
			item.setVisible(false);
		}
	}
}
