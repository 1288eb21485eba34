/*
 * Holds the views of one server row and renders its selected state.
 */
package com.ralrerix.android.adapters;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;

/**
 * Its views are looked up once, when the holder is created, and reused on every rebind.
 */
class DossierViewHolder extends RecyclerView.ViewHolder {
    protected TextView titleView;
    protected View warningIcon;
    protected View selectedIndicator;

    public DossierViewHolder(View v) {
        super(v);
        titleView = v.findViewById(ViewIds.dossier_server_name);
        warningIcon = v.findViewById(ViewIds.server_version_warning_sign);
        selectedIndicator = v.findViewById(ViewIds.dossier_selected_indicator);
    }


    public void updateSelection(boolean selected, DossierLibraryActivity activity) {
        // The font family name comes from a string resource: the medium family for the selected
        // row and the regular family otherwise. The indicator uses INVISIBLE, so rows keep the
        // same size whether selected or not.
        Typeface typeface = Typeface.create(activity.getResources().getString(selected ? StringResourceIds.font_family_medium : StringResourceIds.font_family_regular), Typeface.NORMAL);
        titleView.setTypeface(typeface);
        selectedIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
