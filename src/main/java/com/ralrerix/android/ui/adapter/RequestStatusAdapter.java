/*
 * List adapter for tasks that shows each task's summary, creation time and a status icon, listing
 * the backing list in reverse order. The three status bitmaps are decoded once in the constructor
 * and shared by every row. getItem does the reversal, so getView and isEnabled both see the
 * reversed order, and only failed tasks can be clicked.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.data.task.Task;

import java.util.List;

public class RequestStatusAdapter extends ArrayAdapter<Task> {

    private Bitmap successIcon;
    private Bitmap errorIcon;
    private Bitmap pendingIcon;

    public RequestStatusAdapter(Context context, List<Task> list) {
        // Resource 0 is passed because getView inflates its own row layout.
        super(context, 0, list);

        successIcon = BitmapFactory.decodeResource(context.getResources(),
                DrawableIds.mstr_request_status_success);
        errorIcon = BitmapFactory.decodeResource(context.getResources(),
                DrawableIds.mstr_request_status_error);
        pendingIcon = BitmapFactory.decodeResource(context.getResources(),
                DrawableIds.mstr_request_status_pending);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        StatusViewHolder holder;

        // New rows are inflated and tagged with a holder; recycled rows reuse the holder from
        // their tag.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(LayoutRes.status_list_item, parent, false);
            holder = new StatusViewHolder();
            holder.icon = (ImageView) view.findViewById(ViewIds.image);
            holder.task = (TextView) view.findViewById(ViewIds.task);
            holder.startTime = (TextView) view.findViewById(ViewIds.start_time);
            view.setTag(holder);
        } else {
            holder = (StatusViewHolder)view.getTag();
        }

        Task task = getItem(position);
        int status = task.getStatus();

        holder.task.setText(task.getSummary());
        // Status 1 shows the success icon, 2 the error icon and any other value the pending icon.
        holder.icon.setImageBitmap(status == 1? successIcon : status == 2? errorIcon : pendingIcon);
        holder.startTime.setText(task.getCreatedAtText());

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only failed tasks are enabled for clicks.
        return getItem(position).isFailed();
    }
    
    @Override
    public Task getItem(int position) {
        // Positions count from the end of the list: with 3 tasks, position 0 returns index 2 and
        // position 2 returns index 0. An empty list gives null.
        return getCount() == 0? null : super.getItem(getCount() - 1 - position);
    }

    static class StatusViewHolder {
        ImageView icon;
        TextView task;
        TextView startTime;
    }
}
