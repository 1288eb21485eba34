/*
 * Project list adapter backed by a List of Project objects; each row shows the project name and
 * session name as plain text, then the shared selected-row state from the base class.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import com.ralrerix.android.config.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DocumentListAdapter extends BaseProjectAdapter {
    private List<Project> items;

    public DocumentListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public void setData(Object data) {
        if (items == null) {
            items = new ArrayList<Project>();
        }
        
        items.clear();
        if (data != null && data instanceof List) {
            // The cast is unchecked: elements that are not Project pass here and fail only when
            // getView casts them.
            items.addAll((Collection<? extends Project>)data);
        }
    }

    @Override
    public int getCount() {
        return items == null? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getCount() == 0? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        Project info = (Project) getItem(position);

        ProjectViewHolder holder = (ProjectViewHolder)convertView.getTag();
        // Html.fromHtml followed by toString turns any markup in the names into plain text.
        holder.name.setText(Html.fromHtml(info.getProjectName()).toString());
        holder.detail.setText(Html.fromHtml(info.getSessionName()).toString());

        updateItemState(holder, position);

        return convertView;
    }
}
