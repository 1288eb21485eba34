/*
 * Shows items from a BaseProjectAdapter with pull-to-refresh, and passes refresh requests and item
 * clicks to a host activity that implements Listener. Whether swipe refresh is usable depends on
 * two things: a flag derived from the adapter type in setAdapter, and the application's network
 * state. The connectivity listener keeps both the refresh control and the adapter up to date. A
 * local broadcast about folder caching redraws JSON item adapters. The receiver and the network
 * listener are registered in onCreate and removed in onDestroy.
 */
package com.ralrerix.android.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.ui.adapter.BaseProjectAdapter;
import com.ralrerix.android.ui.adapter.DocumentListAdapter;
import com.ralrerix.android.ui.adapter.JsonItemAdapter;
import com.ralrerix.android.ui.adapter.ObjectListAdapter;
import com.ralrerix.android.ui.adapter.ProjectListAdapter;
import com.ralrerix.android.utils.NetworkChangeReceiver;

import org.json.JSONObject;

public class ObjectListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener
{
    public static interface Listener
    {
        public void onRefresh(Fragment frag);

        public void onItemClick(ListView list, View v, int pos, long id, String id2, ObjectListFragment frag);
    }

    SwipeRefreshLayout refreshLayout;
    MstrApplication app;
    /**
     * False for document, object and project list adapters and true for any other adapter. Each
     * time the control is enabled, this flag is ANDed with connectivity.
     */
    private boolean refreshEnabled;
    private Listener listener;
    private BaseProjectAdapter adapter;
    private JSONObject itemData;

    /**
     * The application calls this on connectivity changes, which can happen before onCreateView
     * sets refreshLayout, hence the null check.
     */
    private NetworkChangeReceiver.NetworkConnectivityListener networkListener = new NetworkChangeReceiver.NetworkConnectivityListener()
    {
        @Override
        public void onNetworkConnectivityChanged(boolean connected)
        {
            if (refreshLayout != null)
            {
                refreshLayout.setEnabled(refreshEnabled && connected);
            }
            if (adapter != null)
            {
                adapter.setNetworkAvailable(connected);
            }
        }
    };

    /**
     * Stores the flag even when there is no view yet; onCreateView applies it once the control
     * exists.
     */
    private void setRefreshEnabled(boolean refreshEnabled)
    {
        this.refreshEnabled = refreshEnabled;

        if (refreshLayout != null)
        {
            refreshLayout.setEnabled(refreshEnabled && app.isNetworkReachable());
        }
    }

    public void clearSelection()
    {
        if (adapter != null)
        {
            // -1 selects no row.
            adapter.setSelectedPosition(-1);
            adapter.notifyDataSetChanged();
        }
    }

    private BroadcastReceiver dataChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // force data redraw when folder caching state changed
            if (adapter != null && adapter instanceof JsonItemAdapter)
            {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The host calls this when its refresh completes. It needs the view, and it re-enables the
     * control that onRefresh disabled.
     */
    public void finishRefresh()
    {
        refreshLayout.setRefreshing(false);
        refreshLayout.setEnabled(true);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataChangeReceiver);
        MstrApplication.getInstance().removeNetworkListener(networkListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        app = MstrApplication.getInstance();
        app.addNetworkListener(networkListener);
        // Listens only for the action "FolderCachingChanged"; the matching unregister is in
        // onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataChangeReceiver, new IntentFilter("FolderCachingChanged"));
    }

    public void selectItem(int pos)
    {
        if (adapter != null)
        {
            adapter.setSelectedPosition(pos);
            adapter.notifyDataSetChanged();
        }
    }

    public BaseProjectAdapter getAdapter()
    {
        return adapter;
    }

    public JSONObject getItemData()
    {
        return itemData;
    }

    /**
     * Requires the view to exist, because refreshLayout is set only in onCreateView.
     */
    public boolean isRefreshing()
    {
        return refreshLayout.isRefreshing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View frag = inflater.inflate(R.layout.fragment_object_list, container, false);
        refreshLayout = (SwipeRefreshLayout) frag.findViewById(R.id.refreshControl);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(R.color.color_primary_theme, R.color.color_primary_theme, R.color.color_primary_theme, R.color.color_primary_theme);
        // Applies the same rule as setRefreshEnabled at the moment the control is created.
        refreshLayout.setEnabled(refreshEnabled && app.isNetworkReachable());
        ListView lv = (ListView) frag.findViewById(android.R.id.list);
        lv.setBackgroundResource(android.R.color.background_light);
        // Opaque grey dividers, 1 pixel high, between rows.
        lv.setDivider(new ColorDrawable(0xFF666666));
        lv.setDividerHeight(1);

        return frag;
    }

    @Override
    public void onRefresh()
    {
        if (listener != null)
        {
            listener.onRefresh(this);
            // Disabled only when a listener takes the refresh, so no second refresh can start
            // until finishRefresh re-enables it.
            refreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id)
    {
        if (listener != null)
        {
            // Passes the "did" value from itemData. optString yields an empty string when the key
            // is absent, and the ternary yields one when no item data is set.
            listener.onItemClick(list, view, position, id, itemData != null ? itemData.optString("did") : "", this);
        }
    }

    public void setAdapter(BaseProjectAdapter adapter)
    {
        this.adapter = adapter;
        // Setting an adapter recomputes refreshability. For example, a DocumentListAdapter leaves
        // refresh off, while any other BaseProjectAdapter turns it on when the network is
        // reachable.
        setListAdapter(this.adapter);
        setRefreshEnabled(!(
                (this.adapter instanceof DocumentListAdapter) ||
                (this.adapter instanceof ObjectListAdapter) ||
                (this.adapter instanceof ProjectListAdapter)));
    }

    public void setItemData(JSONObject itemData)
    {
        this.itemData = itemData;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The listener is taken from the activity only if the activity implements the interface;
        // otherwise refreshes and clicks are not forwarded.
        if (activity instanceof Listener)
        {
            listener = (Listener) activity;
        }
    }

}
