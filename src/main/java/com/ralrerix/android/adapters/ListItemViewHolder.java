/*
 * Binds the list row layout's views into the shared ShareItemViewHolder fields. The adapter's
 * single bind path can then treat list rows exactly like grid cards.
 */
package com.ralrerix.android.adapters;

import android.app.Activity;
import android.view.View;

import com.ralrerix.android.resources.ViewIds;

class ListItemViewHolder extends ShareItemViewHolder {
    public ListItemViewHolder(View v, Activity activity) {
        super(v);
        logoImage = v.findViewById(ViewIds.dossier_lirary_file_item_dossier_img);
        expandIcon = v.findViewById(ViewIds.dossier_library_file_share_icon);
        chooseIcon = v.findViewById(ViewIds.dossier_library_file_delete_icon);
        infoIcon = v.findViewById(ViewIds.dossier_library_file_item_pdf_icon);
        moreIcon = v.findViewById(ViewIds.dossier_library_file_item_mstr_icon);
        titleText = v.findViewById(ViewIds.dossier_lirary_file_item_dossier_name);
        subtitleText = v.findViewById(ViewIds.dossier_library_file_item_create_time);
        cardView = v.findViewById(ViewIds.dossier_lirary_file_item_card);
        // The checkbox id is the same one the grid card uses; every other view has an id specific
        // to the list row.
        checkBox = v.findViewById(ViewIds.dossier_library_file_edit_checkbox);
    }
}
