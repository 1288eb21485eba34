/*
 * Lists ButtonConfig entries, each row showing the button caption and icon plus, for two action
 * types, the name of the project its pid refers to. setData replaces the list, and getView fills
 * the holder prepared by the base adapter. The project name comes from findNameByPid, which
 * searches every server connection. For one action type, bindPermission also colours the caption.
 * The detail line collapses when there is no name, and its pixel size is restored later from
 * detailTextSize.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ButtonConfig;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.SettingsNode;
import com.ralrerix.android.utils.SubscriptionChecks;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ObjectListAdapter extends BaseProjectAdapter {
    public ObjectListAdapter(Activity activity) {
        super(activity);
    }

    private ArrayList<ButtonConfig> items;

    /**
     * Detail text size in pixels, remembered from a row before it was shrunk to zero; while it is
     * -1 nothing has been recorded, so no size is restored.
     */
    private float detailTextSize = -1;

    /**
     * The caption turns grey when the device status check fails for the button's project. When
     * networkAvailable is set, the caption stays black.
     */
    private void bindPermission(TextView txt, ButtonConfig config) {
        MstrApplication.getInstance();
        boolean disable = false;
        if (!networkAvailable) {
            SettingsNode sn = config.getAction().getResources().getInfo();
            String pid = sn.stringSetting("pid").getValue();
            Project p = MstrApplication.getInstance().getAppConfig().findObjectByName(pid, null, null, null);
            boolean isenable = SubscriptionChecks.checkDeviceStatus(sn.getJson(), p, true);
            disable = !isenable;
        }
        setTextColorForAccess(txt, !disable);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // An empty list yields null; otherwise a position outside the list throws
        // IndexOutOfBoundsException.
        return getCount() == 0 ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter supplies the row with a ProjectViewHolder in its tag, and the cast
        // below depends on that tag.
        View view = super.getView(position, convertView, parent);
        BaseProjectAdapter.ProjectViewHolder holder = (BaseProjectAdapter.ProjectViewHolder) view.getTag();
        ButtonConfig button = (ButtonConfig) getItem(position);
        String bttxt = button.stringSetting("cap").getValue();
        holder.name.setText(bttxt);
        holder.icon.setImageResource(HomeScreenItemAdapter.getIconResource(button));
        int buttonType = button.getAction().getType().getValue();
        String txt = "";
        try {
            // Type 2 reads the pid from the resources info and also runs the caption colouring;
            // type 1 reads it from the frame info and leaves the caption colour as it was; any
            // other type keeps the detail empty.
            if (buttonType == 2) {
                SettingsNode sn = button.getAction().getResources().getInfo();
                String pid = sn.stringSetting("pid").getValue();
                txt = findNameByPid(pid);
                bindPermission(holder.name, button);
            } else if (buttonType == 1) {

                String state = button.getAction().getFrame().getInfo().stringSetting("pid").getValue();
                txt = findNameByPid(state);
            }
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }

        holder.detail.setText(txt);
        // An empty or null name collapses the detail line by storing its current pixel size and
        // setting the size to zero; a later row with text restores the stored size. For example, a
        // 42px detail stored on an empty row comes back as 42px when a recycled view then shows a
        // project name.
        if (txt == null || txt.length() == 0) {
            if (holder.detail.getTextSize() > 0) {
                detailTextSize = holder.detail.getTextSize();
            }
            holder.detail.setTextSize(0);
        } else if (detailTextSize > 0) {
            holder.detail.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailTextSize);
        }

        updateItemState(holder, position);

        return view;
    }

    private void setTextColorForAccess(TextView txt, boolean access) {
        txt.setTextColor(access ? Color.BLACK : Color.GRAY);
    }

    private String findNameByPid(String pid) throws JSONException {

        // find pid
        ServerConnection[] serverConnections = MstrApplication.getInstance().getAppConfig().getServerGroup().getEntries();

        Project project = null;
        // Scans each connection's projects in order and stops at the first id equal to pid; with
        // no match the method returns null, which getView treats like an empty name.
        for (int i = 0; i < serverConnections.length; i++) {
            Project[] projects = serverConnections[i].getProjects();
            for (int j = 0; j < projects.length; j++) {
                if (projects[j].getProjectId().equals(pid)) {
                    project = projects[j];
                    break;
                }
            }
            if (project != null) {
                break;
            }
        }

        if (project != null) {
            return project.getProjectName();
        }
        return null;
    }

    @Override
    public void setData(Object data) {
        // The existing list is reused and cleared, and null or a non-List argument leaves it
        // empty. Elements are not checked here, so a non-ButtonConfig entry fails later at the
        // cast in getView, outside its try block.
        if (items == null) {
            items = new ArrayList<>();
        }
        items.clear();

        if (data != null && data instanceof List) {
            items.addAll((List<ButtonConfig>) data);
        }
    }
}
