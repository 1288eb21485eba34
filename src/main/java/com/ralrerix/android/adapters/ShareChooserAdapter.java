package com.ralrerix.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrerix.android.dossier.model.DisplayItem;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;

import java.util.ArrayList;

public  class ShareChooserAdapter extends ArrayAdapter<DisplayItem> {

    public ShareChooserAdapter(Context context, ArrayList<DisplayItem> displayItems) {
        super(context, 0, displayItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DisplayItem user = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(LayoutRes.share_chooser_custom_item, parent, false);
        }
        // Lookup view for data population
        ImageView appLogo = (ImageView) convertView.findViewById(ViewIds.share_app_logo);
        TextView appLabel = (TextView) convertView.findViewById(ViewIds.share_app_label);
        // Populate the data into the template view using the data object
        appLabel.setText(user.getName());
        appLogo.setImageDrawable(user.getIcon());
        // Return the completed view
        return convertView;
    }
}
