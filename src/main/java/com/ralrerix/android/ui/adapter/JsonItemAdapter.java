/*
 * Project-style list adapter backed by a JSONArray of item objects. Each row gets a name from "n",
 * a description from getDescription that is hidden when empty, and an icon chosen from the type
 * "t". Rows are enabled whenever the network is available; otherwise isEnabled asks the app config
 * and SubscriptionChecks, and the name text is drawn black or grey to match. Subclasses can
 * override getCurrentLabel, getDescription and the colour methods.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.DrawableIds;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.utils.SubscriptionChecks;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonItemAdapter extends BaseProjectAdapter {
    /**
     * Set only through setData; null means an empty list.
     */
    protected JSONArray items;
    /**
     * Optional; its "did" value feeds the enabled check when the network is unavailable.
     */
    private JSONObject filter;

    public JsonItemAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public void setData(Object data) {
        // The argument is cast directly, so anything other than a JSONArray or null throws
        // ClassCastException.
        items = ((JSONArray) data);
    }

    /**
     * The JSON item is not read here: the label is the client settings' project id, or null when
     * there are no client settings.
     */
    protected String getCurrentLabel(JSONObject js) {
        Project clientSettings = MstrApplication.getInstance().getClientSettings();
        return clientSettings != null? clientSettings.getProjectId() : null;
    }

    public void setFilter(JSONObject filter) {
        this.filter = filter;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject gives null when the entry at that position is not a JSON object.
        return getCount() == 0? null : items.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);

        ProjectViewHolder holder = (ProjectViewHolder) convertView.getTag();
        JSONObject json = (JSONObject) getItem(position);
        holder.name.setText(Html.fromHtml(json.optString("n")).toString());
        String desc = Html.fromHtml(getDescription(json)).toString();

        // An item with no description has its detail line hidden; otherwise it is shown again,
        // which undoes a hide left on a recycled row.
        if (desc.isEmpty())
            holder.detail.setVisibility(View.GONE);
        else {
            holder.detail.setVisibility(View.VISIBLE);
            holder.detail.setText(desc);
        }

        // icon
        int itemType = json.optInt("t");
        switch (itemType) {
            case 3: // Report
                holder.icon.setImageResource(DrawableIds.mstr_fb_report);
                holder.icon.setContentDescription("ReportIcon");
                break;
            case 5: // Dossier
                holder.icon.setImageResource(DrawableIds.mstr_fb_document);
                holder.icon.setContentDescription("DossierIcon");
                break;
            case 55: // Document or VI document
                int displayMode = json.optInt("dvm", 0);

                // A "dvm" of 8192 picks the VI icon, and any other value, including the default 0
                // when the key is absent, picks the document icon.
                if (displayMode != 8192)
                    holder.icon.setImageResource(DrawableIds.mstr_fb_document);
                else
                    holder.icon.setImageResource(DrawableIds.mstr_fb_vi);

                holder.icon.setContentDescription("DocIcon");
                break;
            case 8:  // Folder
                holder.icon.setImageResource(DrawableIds.mstr_fb_folder);
                holder.icon.setContentDescription("FolderIcon");
                break;
        }

        updateItemState(holder, position);

        // set text color.
        setTextColorForPosition(holder.name, position);

        return convertView;
    }

    /**
     * With networkAvailable every row is enabled. Otherwise a row with no client project is disabled.
     * Without a filter, false is passed as the enabled flag to the device check.
     */
    @Override
    public boolean isEnabled(int position) {
        if (networkAvailable) {
            return true;
        }
        
        JSONObject item = (JSONObject) getItem(position);
        String clientLabel = getCurrentLabel(item);
        if (clientLabel != null) {
            // The client project is looked up by its id through the app config before the device
            // check.
            Project p = MstrApplication.getInstance().getAppConfig().findObjectByName(clientLabel, null, null, null);
            boolean enabled = false;
            if (filter != null) {
                // The item is enabled for the filter's "did" value when a filter is set.
                enabled = MstrApplication.getInstance().getAppConfig().isItemEnabled(p, filter.optString("did"));
            }
            // SubscriptionChecks has the final say, given the item, the project and the enabled
            // flag.
            return SubscriptionChecks.checkDeviceStatus(item, p, enabled);
        }
        else {
            return false;
        }
    }

    /**
     * Defaults to the "desc" value, or an empty string when it is absent.
     */
    protected String getDescription(JSONObject json) {
        return json.optString("desc");
    }

    protected void setTextColorForPosition(TextView tv, int position) {
        boolean enabled = isEnabled(position);
        setTextColorByState(tv, enabled);
    }

    protected void setTextColorByState(TextView tv, boolean enabled) {
        // Enabled rows get black text and disabled rows grey.
        tv.setTextColor(enabled ? Color.BLACK : Color.GRAY);
    }
}
