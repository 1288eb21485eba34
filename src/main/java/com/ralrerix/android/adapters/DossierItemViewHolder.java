/*
 * Holds the views of one dossier library list item, looked up by id once in the constructor so
 * that binding code reaches them through the protected fields. Each item carries two copies of the
 * source and update-time row, a large container and a small one. updateItemLayout uses
 * isWideLayout to decide which container to show, then resizes the two text views for that choice.
 * The context passed in must be an Activity, and on screen types 1 or 2 it must be a
 * DossierLibraryActivity, because isWideLayout casts to both.
 */
package com.ralrerix.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.dossier.ui.view.notification.RightVerticalLineLinearLayout;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.LoaderImageView;
import com.ralrerix.android.utils.StyleUtils;

class DossierItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Used for dp-to-pixel conversion and for the Activity casts in updateItemLayout. The
     * constructor stores it without checking its type.
     */
    protected Context context;

    protected TextView newUpdatedText;
    protected LoaderImageView dossierImage;
    protected IconFontTextView privilegeLock;
    protected TextView unreadNumber;
    protected IconFontTextView infoIcon;
    protected IconFontTextView editCheckbox;
    /**
     * These are two alternate containers for the source and update-time texts. updateItemLayout
     * makes one VISIBLE and the other GONE: the large one for the wide layout, the small one
     * otherwise.
     */
    protected LinearLayout fromSourceLayoutSmall;
    protected LinearLayout fromSourceLayoutLarge;
    protected IconFontTextView defaultDossierIcon;
    protected IconFontTextView defaultRsdIcon;
    protected TextView coverFavoriteBtn;
    protected TextView dossierName;
    protected TextView rsdIconAfterName;
    protected View card;
    protected LinearLayout unreadNumberLayout;
    protected TextView certificated;
    protected RightVerticalLineLinearLayout rightLineLayout;
    protected View offlineMask;
    protected View openInButton;


    /**
     * Every view is looked up once here so that binding does not repeat findViewById. An id
     * missing from the layout leaves its field null, and each cast assumes the layout declares
     * that view with the matching class.
     */
    public DossierItemViewHolder(View v, Context context) {
        super(v);
        this.context = context;

        rightLineLayout = (RightVerticalLineLinearLayout) v.findViewById(ViewIds.dossier_library_list_right_line_layout);
        dossierImage = (LoaderImageView) v.findViewById(ViewIds.dossier_library_list_item_dossier_img);
        defaultDossierIcon = (IconFontTextView) v.findViewById(ViewIds.dossier_library_list_item_default_dossier_icon);
        defaultRsdIcon = (IconFontTextView) v.findViewById(ViewIds.dossier_library_list_item_default_rsd_icon);
        IconFontTextView rsdIcon = (IconFontTextView) v.findViewById(ViewIds.dossier_library_list_item_rsd_icon);

        dossierName = (TextView) v.findViewById(ViewIds.dossier_library_list_item_dossier_name);
        rsdIconAfterName = (TextView) v.findViewById(ViewIds.dossier_library_list_item_rsd_icon_after_dossier_name);
        fromSourceLayoutLarge = (LinearLayout) v.findViewById(ViewIds.dossier_library_list_item_from_and_source_layout_larger_than_720dp);
        fromSourceLayoutSmall = (LinearLayout) v.findViewById(ViewIds.dossier_library_list_item_from_and_source_layout_less_than_720dp);
        unreadNumber = (TextView) v.findViewById(ViewIds.dossier_library_list_message_unread_number);
        infoIcon = (IconFontTextView) v.findViewById(ViewIds.dossier_library_list_info_icon);
        editCheckbox = (IconFontTextView) v.findViewById(ViewIds.dossier_library_list_edit_checkbox);

        card = v.findViewById(ViewIds.dossier_library_list_item_card);
        unreadNumberLayout = (LinearLayout) v.findViewById(ViewIds.dossier_library_list_item_unread_number_layout);

        TextView messageIcon = (TextView) v.findViewById(ViewIds.dossier_library_list_message_icon);

        certificated = (TextView) v.findViewById(ViewIds.dossier_library_certificated);

        offlineMask = v.findViewById(ViewIds.offline_mask_in_list_view);
        openInButton = v.findViewById(ViewIds.dossier_share);

        newUpdatedText = (TextView) v.findViewById(ViewIds.tv_new_updated_text);

        privilegeLock = v.findViewById(ViewIds.itv_privilege_lock);
        View bg = v.findViewById(ViewIds.dossier_library_list_item_dossier_img_layout);
        coverFavoriteBtn = (TextView) v.findViewById(ViewIds.itv_cover_favorite_btn);
    }

    /**
     * Only screen types 1 and 2 can be wide. For them, the item is wide when the info window
     * fragment is not visible, or when it is visible while the screen is landscape and not in
     * multi-window mode. For example, type 1 with the fragment visible in portrait gives false,
     * and any other screen type gives false at once.
     */
    public static boolean isWideLayout(Activity ctx) {
        int screenType = ScreenUtils.getScreenType((Context) ctx);
        if (screenType == 1 || ScreenUtils.getScreenType((Context) ctx) == 2) {
            // The Activity must be a DossierLibraryActivity on this path; any other Activity fails
            // this cast with a ClassCastException.
            DossierLibraryActivity activity = (DossierLibraryActivity) ctx;
            boolean isLargeScreen = !activity.isFragmentVisible("InfoWindowDialogFragment") ||
                    activity.isFragmentVisible("InfoWindowDialogFragment") && ScreenUtils.isLandscape((Context) ctx)
                            && !ScreenUtils.isInMultiWindowMode(ctx);
            return isLargeScreen;
        }
        return false;
    }

    /**
     * The container is chosen by the screenType argument alone, not by isWideLayout. The returned
     * view can therefore sit in the container that updateItemLayout then hides.
     */
    public TextView getUpdateTimeText(int screenType) {
        if (screenType == 1 || screenType == 2) {
            return (TextView) fromSourceLayoutLarge.findViewById(ViewIds.dossier_library_list_item_update_time_text);
        } else {
            return (TextView) fromSourceLayoutSmall.findViewById(ViewIds.dossier_library_list_item_update_time_text);
        }
    }

    /**
     * Uses the same container choice as getUpdateTimeText, but returns the source text view.
     */
    public TextView getFromSourceText(int screenType) {
        if (screenType == 1 || screenType == 2) {
            return (TextView) fromSourceLayoutLarge.findViewById(ViewIds.dossier_library_list_item_from_source_text);
        } else {
            return (TextView) fromSourceLayoutSmall.findViewById(ViewIds.dossier_library_list_item_from_source_text);
        }
    }

    /**
     * The screenType argument only picks which text views are edited. Visibility and sizing are
     * decided separately by isWideLayout.
     */
    public void updateItemLayout(int screenType) {
        TextView fromSourceText = getFromSourceText(screenType);
        TextView updateTimeText = getUpdateTimeText(screenType);
        // Both casts assume the texts sit directly inside a LinearLayout. The params objects are
        // edited in place and then set back so that the views pick up the change.
        LinearLayout.LayoutParams fromSourceParams = (LinearLayout.LayoutParams) fromSourceText.getLayoutParams();
        LinearLayout.LayoutParams updateTimeParams = (LinearLayout.LayoutParams) updateTimeText.getLayoutParams();
        int largeVisible;
        int smallVisible;

        boolean isWideLayout = isWideLayout((Activity) context);
        if (isWideLayout) {
            // Fixed column widths, 180dp for the source and 140dp for the update time, are rounded
            // to whole pixels for this display's density so that columns line up across rows.
            fromSourceParams.width = StyleUtils.roundDpToPx(180.0F, context);
            fromSourceParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            fromSourceText.setLayoutParams(fromSourceParams);
            updateTimeParams.width = StyleUtils.roundDpToPx(140.0F, context);
            updateTimeParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            updateTimeText.setLayoutParams(updateTimeParams);

            // Only the right padding becomes 20dp; the other sides keep their values. Gravity is
            // not reset in this branch, so a LEFT gravity set by an earlier narrow pass on a
            // recycled holder remains.
            fromSourceText.setPadding(fromSourceText.getPaddingLeft(), fromSourceText.getPaddingTop(),
                    StyleUtils.roundDpToPx(20.0F, context), fromSourceText.getPaddingBottom());
            updateTimeText.setPadding(updateTimeText.getPaddingLeft(), updateTimeText.getPaddingTop(),
                    StyleUtils.roundDpToPx(20.0F, context), updateTimeText.getPaddingBottom());


            largeVisible = View.VISIBLE;
            smallVisible = View.GONE;
        } else {
            // Narrow rows size both texts to their content and align them left.
            fromSourceText.setGravity(Gravity.LEFT);
            fromSourceParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            fromSourceParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            fromSourceText.setLayoutParams(fromSourceParams);
            updateTimeText.setGravity(Gravity.LEFT);
            updateTimeParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            updateTimeParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            updateTimeText.setLayoutParams(updateTimeParams);

            // Only the update time loses its horizontal padding. The source text keeps whatever
            // padding it had, including a 20dp right padding from an earlier wide pass.
            updateTimeText.setPadding(0, updateTimeText.getPaddingTop(), 0, updateTimeText.getPaddingBottom());

            largeVisible = View.GONE;
            smallVisible = View.VISIBLE;
        }
        fromSourceLayoutLarge.setVisibility(largeVisible);
        fromSourceLayoutSmall.setVisibility(smallVisible);
        // The large container is forced to horizontal orientation whenever it is shown.
        if (largeVisible == View.VISIBLE) {
            fromSourceLayoutLarge.setOrientation(LinearLayout.HORIZONTAL);
        }
        // The layout params changed after the row may already have been measured, so the whole
        // item is asked to measure and lay out again.
        itemView.requestLayout();
    }
}
