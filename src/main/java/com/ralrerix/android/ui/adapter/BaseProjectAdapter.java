/*
 * Base list adapter for project rows. Its getView inflates a shared row layout and stores a
 * ProjectViewHolder of the row's child views as the row's tag, but it binds no data. Subclasses
 * call that getView first, fill the holder, then call updateItemState so the row at the selected
 * index looks dimmed and shows a loading spinner. It also keeps a network flag, read from the
 * application at construction and changed through setNetworkAvailable, which subclasses can read
 * when binding rows.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

public abstract class BaseProjectAdapter extends BaseAdapter {

    /**
     * No row shows the loading state until an index is set. setSelectedPosition does not refresh the
     * list itself.
     */
    private int selectedIndex = AdapterView.INVALID_POSITION;

    protected Activity activity;
    protected boolean networkAvailable;

    /**
     * Subclasses choose the concrete type of the data and how it becomes rows.
     */
    public abstract void setData(Object data);

    /**
     * Only the index is stored; the caller must refresh the list for the change to show.
     */
    public void setSelectedPosition(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public BaseProjectAdapter(Activity activity) {
        this.activity = activity;
        MstrApplication app = (MstrApplication) activity.getApplication();
        // The mode starts from the application's network reachability. setNetworkAvailable changes it
        // later.
        this.networkAvailable = app.isNetworkReachable();
    }

    /**
     * Binds nothing: a new row is inflated and tagged with its holder, while a recycled row is
     * returned as it came, so subclasses can always read a ProjectViewHolder from the tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflate = this.activity.getLayoutInflater();
            convertView = inflate.inflate(LayoutRes.project_list_item, parent, false);

            ProjectViewHolder h = new ProjectViewHolder();

            h.content = (RelativeLayout) convertView.findViewById(ViewIds.content);
            h.icon = (ImageView) convertView.findViewById(ViewIds.icon);
            h.name = (TextView) convertView.findViewById(ViewIds.item_name);
            h.detail = (TextView) convertView.findViewById(ViewIds.item_detail);
            h.spinner = (ProgressBar) convertView.findViewById(ViewIds.empty_spinner);
            convertView.setTag(h);
        }

        return convertView;
    }

    /**
     * The selected row is drawn at half opacity with its spinner visible; every other row is reset
     * to full opacity with the spinner gone, so a recycled row does not keep the loading look.
     */
    protected void updateItemState(ProjectViewHolder h, int position) {
        if (this.selectedIndex == position) {
            h.content.setAlpha(0.5f);
            h.spinner.setVisibility(View.VISIBLE);
            h.spinner.setContentDescription("FolderLoading");
        } else {
            h.content.setAlpha(1.0f);
            h.spinner.setVisibility(View.GONE);
        }
    }
    
    public void setNetworkAvailable(boolean newMode) {
        // The list is redrawn only on a real change, so repeated calls with the same value cost
        // nothing.
        if (networkAvailable != newMode) {
            networkAvailable = newMode;
            notifyDataSetChanged();
        }
    }

    static class ProjectViewHolder {
        RelativeLayout content;
        ImageView icon;
        TextView name;
        TextView detail;
        ProgressBar spinner;
    }
}
