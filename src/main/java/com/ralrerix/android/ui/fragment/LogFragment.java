/*
 * Lists the entries of the shared LogBuffer singleton, lets the user pull to reload them or clear
 * them from a menu item, and hands taps on failed tasks to the host activity. onAttach casts the
 * host to OnLogSelectedListener, onCreate asks for an options menu, and onCreateView wires the
 * refresh gesture. onActivityCreated builds the adapter that both refresh and clear work on, so
 * those actions rely on it having run. The host also has to be a SettingActivity, because
 * onActivityCreated casts it to set the action bar title.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrerix.android.data.task.Task;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.activity.SettingActivity;
import com.ralrerix.android.ui.adapter.RequestStatusAdapter;
import com.ralrerix.android.utils.LogBuffer;

public class LogFragment extends androidx.fragment.app.ListFragment {
    private RequestStatusAdapter logAdapter;
    private MenuItem clearMenuItem;
    private OnLogSelectedListener listener;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((SettingActivity) getActivity()).setActionBarTitle(StringResourceIds.STATUS);
        // The adapter starts from the buffer's entries at this moment. A refresh re-reads the
        // buffer through clear and addAll on this same adapter.
        logAdapter = new RequestStatusAdapter(getActivity(), LogBuffer.getInstance().getEntries());
        setListAdapter(logAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the clear item never exists.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.log_list, container, false);
        // Both the list container and the empty view get the same refresh handling, so pulling
        // works whether ListFragment is showing the list or its android.R.id.empty view.
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(ViewIds.list_view_container);
        setupRefresh(refreshLayout);
        final SwipeRefreshLayout emptyRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(android.R.id.empty);
        setupRefresh(emptyRefreshLayout);
        return rootView;
    }

    private void setupRefresh(final SwipeRefreshLayout refreshLayout) {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The Handler is created on the thread running onRefresh, so the runnable runs
                // there one second (1000 ms) later. It stops the spinner, then replaces the list
                // with the buffer's current entries.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        logAdapter.clear();
                        logAdapter.addAll(LogBuffer.getInstance().getEntries());
                    }
                }, 1000);
            }
        });
        // The same color is passed four times, so the refresh spinner never changes color.
        refreshLayout.setColorScheme(ColorRes.color_primary_theme,
                ColorRes.color_primary_theme,
                ColorRes.color_primary_theme,
                ColorRes.color_primary_theme);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Compared by identity with the item created in onCreateOptionsMenu(Menu, MenuInflater). The buffer is
        // cleared as well as the adapter, so a later refresh does not bring the entries back.
        if (clearMenuItem == item) {
            LogBuffer.getInstance().clearEntries();
            logAdapter.clear();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The reference is kept because onOptionsItemSelected recognises this item by identity,
        // not by id.
        clearMenuItem = menu.add(StringResourceIds.CLEAR_ALL);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Items come from the adapter built on LogBuffer entries, which this cast treats as Task
        // objects.
        final Task item = (Task) l.getItemAtPosition(position);
        // Only failed tasks are reported; tapping a successful one does nothing.
        if (item.isFailed()) {
            listener.onLogSelected(item);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException when the host activity does not implement
        // OnLogSelectedListener.
        listener = (OnLogSelectedListener) activity;
    }

    public interface OnLogSelectedListener {

        void onLogSelected(Task item);
    }
}
