/*
 * Binds the grid card layout's views into the shared ShareItemViewHolder fields, so the adapter's
 * bind code works the same for grid cards and list rows.
 */
package com.ralrerix.android.adapters;

import android.app.Activity;
import android.view.View;

import com.ralrerix.android.resources.ViewIds;

class GridItemViewHolder extends ShareItemViewHolder {
    public GridItemViewHolder(View view, Activity activity) {
        super(view);
        // Each field set here is used during binding, so a layout without one of these ids would
        // fail there.
        cardView = view.findViewById(ViewIds.downloaded_files_cardview);
        logoImage = view.findViewById(ViewIds.cover_image);
        expandIcon = view.findViewById(ViewIds.share);
        chooseIcon = view.findViewById(ViewIds.delete);
        infoIcon = view.findViewById(ViewIds.pdf_icon);
        moreIcon = view.findViewById(ViewIds.mstr_icon);
        checkBox = view.findViewById(ViewIds.dossier_library_file_edit_checkbox);
        titleText = view.findViewById(ViewIds.file_name);
        subtitleText = view.findViewById(ViewIds.file_create_time);
    }
}
