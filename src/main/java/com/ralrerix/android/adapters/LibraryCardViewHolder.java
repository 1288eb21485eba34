/*
 * Holds the child views of a library card item in a RecyclerView row. The constructor looks up all
 * of them once, so binding code can set text, images and visibility without searching the layout
 * again. The fields are protected and package-visible, so that adapters in this package and
 * subclasses can fill them.
 */
package com.ralrerix.android.adapters;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.view.LoaderImageView;

/**
 * Caches the card's views; nothing is bound here.
 */
class LibraryCardViewHolder extends RecyclerView.ViewHolder {
    protected LoaderImageView imgLibrary;
    protected TextView tvLibraryTime, tvTimeAsPerSort, tvNew, tvUpdated;
    protected IconFontTextView itvDossierDefaultImage, itvMoreInfo;
    protected TextView tvTitle;
    /**
     * Kept as a plain View, so the layout may use any view type for the card container.
     */
    protected View cardView;
    protected IconFontTextView itvRsdDefaultImage, itvRsdIcon;
    protected TextView tvOwnerName;
    protected LinearLayout unreadNumberLayout;
    protected TextView tvUnreadNumber, tvCertified;
    protected IconFontTextView itvEditCheckbox;
    /**
     * Held as plain Views, so the mask and share button can be of any view class in the layout.
     */
    protected View offlineMask;
    protected View openInButton;
    protected IconFontTextView itvPrivilegeLock;
    protected TextView tvFavoriteButton;

    /**
     * Each lookup uses a fixed id from ViewIds, so a layout lacking one of them leaves that field
     * null, and binding code must allow for this.
     */
    public LibraryCardViewHolder(Context context, View view) {
        super(view);
        view.findViewById(ViewIds.dossier_library_card_img_layout);
        this.imgLibrary = (LoaderImageView)view.findViewById(ViewIds.library_img);
        RelativeLayout gridItemLayout = (RelativeLayout)view.findViewById(ViewIds.library_grid_item);
        this.tvLibraryTime = (TextView)view.findViewById(ViewIds.library_time);
        this.tvTimeAsPerSort = (TextView)view.findViewById(ViewIds.time_text_as_per_sort);
        this.tvNew = (TextView)view.findViewById(ViewIds.library_new);
        this.tvUpdated = (TextView)view.findViewById(ViewIds.library_updated);
        this.itvDossierDefaultImage = (IconFontTextView)view.findViewById(ViewIds.dossier_default_image);
        this.itvMoreInfo = (IconFontTextView)view.findViewById(ViewIds.more_info);
        this.tvTitle = (TextView)view.findViewById(ViewIds.library_title_edit);
        this.cardView = view.findViewById(ViewIds.library_cardview);
        this.itvRsdDefaultImage = (IconFontTextView)view.findViewById(ViewIds.rsd_default_image);
        this.itvRsdIcon = (IconFontTextView)view.findViewById(ViewIds.rsd_icon);
        this.tvOwnerName = (TextView)view.findViewById(ViewIds.owner_name);
        this.unreadNumberLayout = (LinearLayout)view.findViewById(ViewIds.dossier_library_card_item_unread_number_layout);
        this.tvUnreadNumber = (TextView)view.findViewById(ViewIds.dossier_library_card_unread_number);
        TextView messageIcon = (TextView)view.findViewById(ViewIds.dossier_library_card_message_icon);
        this.tvCertified = (TextView)view.findViewById(ViewIds.dossier_library_certificated);
        this.itvEditCheckbox = (IconFontTextView)view.findViewById(ViewIds.dossier_library_grid_edit_checkbox);
        this.offlineMask = view.findViewById(ViewIds.offline_mask_in_grid_view);
        this.openInButton = view.findViewById(ViewIds.dossier_share);
        this.itvPrivilegeLock = (IconFontTextView)view.findViewById(ViewIds.itv_privilege_lock);
        this.tvFavoriteButton = (TextView)view.findViewById(ViewIds.itv_cover_favorite_btn);
    }
}
