/*
 * Shows related dossier items in a RecyclerView, either as compact recommendation cards or, after
 * setSeeAll(true), as see-all list rows. loadDossiers starts a DossierInfoLoader AsyncTask. It
 * shows the progress bar and, on a background thread, fetches items through a DossierInfoTask when
 * none are loaded or the original ids have changed. It then hands them to setDossiers on the UI
 * thread. setDossiers stores the list, fills the header and empty-state texts and notifies the
 * adapter, which creates and binds the rows. The header views come from the root view given to the
 * constructor, while the context field is set only when a view holder is created.
 */
package com.ralrerix.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.FeatureFlags;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.DossierInfoTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.RequestTaskFactory;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.CertifiedFilter;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierManager;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.view.LoaderImageView;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.RelativeTimeFormatter;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DossierRecommendationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Serializable {
    /**
     * Together with SUPPORTED_MAJOR_VERSION this sets the threshold 10.11 that
     * isServerVersionUnsupported compares each server version against.
     */
    private static int SUPPORTED_MINOR_VERSION = 11;
    private static int SUPPORTED_MAJOR_VERSION = 10;
    /**
     * Taken from the RecyclerView parent in onCreateViewHolder; stays null until the first holder
     * is created, and getTimeSinceUpdate and applyTextColors dereference it.
     */
    private Context context;
    private DossierItem firstFromTheCollections;
    private final OnDossierClickListener mClickHandler;
    /**
     * The list shown by the adapter; setDossiers keeps the caller's list object itself and fills
     * in missing project IDs on its items.
     */
    private ArrayList<DossierItem> dossierInfos;
    private ProgressBar pbLoading;
    private TextView tvNoOtherItems, tvScreenTitle, tvNumberOfViews;
    private IconFontTextView viewsIcon;
    private TextView tvSeeAll;
    private Activity activityContext;
    private String originalProjectId;
    private String originalTargetId;
    /**
     * Set by setOriginalIds when the target changes and cleared by the loader, so that the next
     * load fetches again even if items are already present.
     */
    private boolean originalDossierChanged;
    private TextView tvNoRelatedDossiers;
    private boolean isSeeAll;
    /**
     * The most recently started loader, kept so cancelDossierLoading can stop both its network
     * request and the AsyncTask.
     */
    private DossierInfoLoader getDossiers;

    public DossierRecommendationsAdapter(OnDossierClickListener clickHandler,
                                         View rootView, Activity context, String originalProjectId, String originalTargetId, boolean isRecommendationsEnabled) {
        this.mClickHandler = clickHandler;
        this.activityContext = context;
        this.originalProjectId = originalProjectId;
        this.originalTargetId = originalTargetId;

        // Runs while isSeeAll is still false, so the phone progress bar id is used unless
        // findViews is called again after setSeeAll(true).
        findViews(rootView);
    }

    /**
     * Cancels the network request first, then the AsyncTask; cancel(true) makes AsyncTask call
     * onCancelled instead of onPostExecute, which hides the spinner and suppresses the empty-state
     * message.
     */
    public void cancelDossierLoading() {
        if (getDossiers != null) {
            getDossiers.cancelRequest();
            getDossiers.cancel(true);
        }
    }

    /** Drops the loaded items, so that a reload starts from an empty list. */
    public void clearData() {
        if (dossierInfos != null) {
            dossierInfos.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * determines if the current server versions are not supported by Recommendations
     */

    private boolean isServerVersionUnsupported() {
        List<String> versions = new ArrayList<>();
        ServerConnection serverConnection = MstrApplication.getInstance().getServerInfo();

        versions.add(ServerConnection.getWebVersion(serverConnection));
        versions.add(ServerConnection.getIServerVersion(serverConnection));

        for (String version : versions) {
            try {
                // A string without a dot throws ArrayIndexOutOfBoundsException on the [1] index,
                // and a null string throws on split; both are caught below, so control reaches
                // return false.
                String majorVersion = version.split("\\.")[0];
                String minorVersion = version.split("\\.")[1];

                // Example: "11.0" returns false here at once, while "9.5" has a major below 10 and
                // skips to the next version through the continue on the following check.
                if (Integer.valueOf(majorVersion) > SUPPORTED_MAJOR_VERSION) {
                    return false;
                }
                if (Integer.valueOf(majorVersion) != SUPPORTED_MAJOR_VERSION) {
                    continue;
                }
                // Example: "10.9" continues with the next version, while "10.11" falls through to
                // the return false below.
                if (Integer.valueOf(minorVersion) < SUPPORTED_MINOR_VERSION) {
                    continue;
                }
            } catch (Exception e) {
            }

            return false;
        }

        // Reached only when every version was parseable and below 10.11, for example "10.4" and
        // "10.8".
        return true;
    }

    @Override
    public int getItemCount() {
        return dossierInfos == null ? 0 : dossierInfos.size();
    }

    /**
     * Updates the title only for two or more items. It uses activityContext, which is assigned in
     * the constructor.
     */
    public void setSeeAll(boolean seeAll) {
        this.isSeeAll = seeAll;

        // The flag also picks the row layout in onCreateViewHolder and the placeholder style in
        // updateViewState, so it should be set before any rows are created.
        if (isSeeAll) {
            if (tvScreenTitle != null) {
                if (dossierInfos != null && dossierInfos.size() > 1) {
                    int size = dossierInfos.size();

                    String sizeText = activityContext.getResources().getString(StringResourceIds.OTHER_ITEMS_NUM, size);
                    tvScreenTitle.setText(sizeText);
                }
            }
        }
    }

    /**
     * Starts a load unless the server reports version 11.2.0200 and the certified filter is OFF;
     * in that case nothing runs and the progress bar keeps its current state.
     */
    public void loadDossiers() {
        ServerConnection serverConnection = MstrApplication.getInstance().getServerInfo();
        boolean isVersion = (serverConnection != null && serverConnection.isVersion11_2_0200());

        if (isVersion == false || FeatureFlags.getInstance().getCertifiedFilter() != CertifiedFilter.OFF) {
            getDossiers = new DossierInfoLoader();
            getDossiers.execute();
        }
    }

    /**
     * Holder for the compact recommendation card layout; its click listener is the shared onClick
     * in BaseViewHolder.
     */
    class RecommendationViewHolder extends BaseViewHolder {
        public RecommendationViewHolder(View v) {
            super(v);

            imgItem = (LoaderImageView) v.findViewById(ViewIds.img_item_tile);
            tvName = (TextView) v.findViewById(ViewIds.tv_item_name);
            itvItemIcon = (IconFontTextView) v.findViewById(ViewIds.tv_item_icon);
            tvViewCount = (TextView) v.findViewById(ViewIds.tv_number_views);
            imgDefaultDossier = (ImageView) v.findViewById(ViewIds.dossier_no_image_in_recommendations);
            imgDefaultRsd = (ImageView) v.findViewById(ViewIds.rsd_no_image_in_recommendations);
            tvSource = (TextView) v.findViewById(ViewIds.dossier_library_list_item_from_source_text);
            tvUpdateTime = (TextView) v.findViewById(ViewIds.dossier_library_list_item_update_time_text);
            offlineMask = (RelativeLayout) v.findViewById(ViewIds.offline_mask_recommendations_grid);
            itvPrivilegeLock = (IconFontTextView) v.findViewById(ViewIds.itv_privilege_lock);
            cardDossier = (CardView) v.findViewById(ViewIds.card_dossier);
            cardImage = (CardView) v.findViewById(ViewIds.card_image);
            cardRsd = (CardView) v.findViewById(ViewIds.card_rsd);

            v.setOnClickListener(this);

            // On phones the image, both placeholders and the offline mask get the same size, so
            // the mask and placeholders cover exactly the image area; tablets keep the sizes from
            // the layout.
            if (!ScreenUtils.isTablet(activityContext)) {
                ViewGroup.LayoutParams imgLayoutParams = imgItem.getLayoutParams();
                ViewGroup.LayoutParams noDossierImgLayoutParams = imgDefaultDossier.getLayoutParams();
                ViewGroup.LayoutParams noRsdImgLayoutParams = imgDefaultRsd.getLayoutParams();
                ViewGroup.LayoutParams maskLayoutParams = offlineMask.getLayoutParams();

                DisplayMetrics metrics = new DisplayMetrics();
                activityContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // Scales 80 by the horizontal dpi relative to 160 dpi; for example, xdpi 320 gives
                // 320 / 160 * 80 = 160 px of height.
                int rate = Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 80);
                //16:9
                int width = rate * 16 / 9;

                imgLayoutParams.width = width;
                imgLayoutParams.height = rate;
                imgItem.setLayoutParams(imgLayoutParams);

                noDossierImgLayoutParams.width = width;
                noDossierImgLayoutParams.height = rate;
                imgDefaultDossier.setLayoutParams(noDossierImgLayoutParams);

                noRsdImgLayoutParams.width = width;
                noRsdImgLayoutParams.height = rate;
                imgDefaultRsd.setLayoutParams(noRsdImgLayoutParams);

                maskLayoutParams.width = width;
                maskLayoutParams.height = rate;
                offlineMask.setLayoutParams(maskLayoutParams);
            }
        }
    }

    /**
     * Holder for the see-all list layout, which uses different view ids but fills the same fields
     * as the card holder.
     */
    class SeeAllViewHolder extends BaseViewHolder {
        // holds a dossier information for each dossier
        public SeeAllViewHolder(View v) {
            super(v);

            imgItem = (LoaderImageView) v.findViewById(ViewIds.dossier_library_list_item_dossier_img);
            tvName = (TextView) v.findViewById(ViewIds.dossier_library_list_item_dossier_name);
            itvItemIcon = (IconFontTextView) v.findViewById(ViewIds.dossier_library_list_item_dossier_icon);
            tvViewCount = (TextView) v.findViewById(ViewIds.tv_number_views);
            imgDefaultDossier = (ImageView) v.findViewById(ViewIds.dossier_library_list_item_default_dossier_icon);
            imgDefaultRsd = (ImageView) v.findViewById(ViewIds.dossier_library_list_item_default_rsd_icon);
            tvSource = (TextView) v.findViewById(ViewIds.dossier_library_list_item_from_source_text);
            tvUpdateTime = (TextView) v.findViewById(ViewIds.dossier_library_list_item_update_time_text);
            offlineMask = (RelativeLayout) v.findViewById(ViewIds.offline_mask_in_list_view);
            itvPrivilegeLock = (IconFontTextView) v.findViewById(ViewIds.itv_privilege_lock);
            cardDossier = (CardView) v.findViewById(ViewIds.card_dossier);
            cardImage = (CardView) v.findViewById(ViewIds.card_image);
            cardRsd = (CardView) v.findViewById(ViewIds.card_rsd);

            v.setOnClickListener(this);
        }
    }

    /**
     * Each dossier item has views:
     * dossier image, dossier name and its icon
     */
    class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LoaderImageView imgItem;
        public TextView tvName;
        public IconFontTextView itvItemIcon;
        public TextView tvViewCount;
        public ImageView imgDefaultDossier, imgDefaultRsd;
        protected IconFontTextView itvCertified;
        public IconFontTextView itvPrivilegeLock;
        public RelativeLayout offlineMask;
        public TextView tvSource, tvUpdateTime;
        public CardView cardImage;
        public CardView cardDossier;
        public CardView cardRsd;

        public BaseViewHolder(View v) {
            super(v);
            // Looked up here because both row layouts use the same certified-icon id.
            itvCertified = (IconFontTextView) v.findViewById(ViewIds.dossier_library_certificated);
        }

        @Override
        public void onClick(View v) {
            // The current position in the adapter indexes dossierInfos directly, so the list must
            // match what was last notified.
            int adapterPosition = getAdapterPosition();
            DossierItem item = dossierInfos.get(adapterPosition);
            // isItemEnabled returns true only for an item that is masked as unreachable offline,
            // so the click is passed on just for items that are not masked.
            if (isItemEnabled(item) == false) {
                mClickHandler.onItemClick(item, adapterPosition);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Context is taken from the parent here and later used by getTimeSinceUpdate and
        // applyTextColors.
        context = viewGroup.getContext();
        // Every holder this adapter creates is of one kind, chosen by isSeeAll when it is created.
        int layoutIdForListItem = isSeeAll ? LayoutRes.dossier_recommnedations_see_all_item : LayoutRes.recommendation_item_list;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The RecyclerView attaches the row itself, so inflating with the parent only supplies
        // layout parameters.
        boolean shouldAttachToParentImmediately = false;

        View view = inflater.inflate(layoutIdForListItem, viewGroup, shouldAttachToParentImmediately);

        if (!isSeeAll) {
            return new RecommendationViewHolder(view);
        } else {
            return new SeeAllViewHolder(view);
        }
    }

    public boolean isItemEnabled(DossierItem dossierItem) {
        // Returns true only when the network is unreachable and the item is not available offline;
        // this result drives the offline mask, the grey text and the click filtering.
        return MstrApplication.getInstance().isNetworkReachable() == true ? false : !dossierItem.isAvailableOffline();
    }

    public void findViews(View rootView) {
        if (isSeeAll) {
            pbLoading = (ProgressBar) rootView.findViewById(ViewIds.pb_loading_list);
        } else {
            pbLoading = (ProgressBar) rootView.findViewById(ViewIds.pb_loading);
        }
        tvNumberOfViews = (TextView) rootView.findViewById(ViewIds.number_of_views_text);
        viewsIcon = (IconFontTextView) rootView.findViewById(ViewIds.number_of_views_icon);
        tvNoRelatedDossiers = (TextView) rootView.findViewById(ViewIds.tv_other_items);
        tvNoOtherItems = (TextView) rootView.findViewById(ViewIds.tv_no_related_dossiers);
        tvSeeAll = (TextView) rootView.findViewById(ViewIds.tv_see_all);
        tvScreenTitle = (TextView) rootView.findViewById(ViewIds.infoWindowTitle);
    }

    /**
     * Switches between a placeholder icon and the loaded image in the see-all layout, and does
     * nothing if any of those views is missing from the row.
     */
    private void updateSeeAllViewState(final DossierItem item, final BaseViewHolder viewHolder,
                                       final boolean showDefaultImage) {
        if (viewHolder == null || viewHolder.imgDefaultDossier == null || viewHolder.imgDefaultRsd == null || viewHolder.imgItem == null) {
            return;
        }

        if (showDefaultImage) {
            // Items for which canBeViewed is false get the dossier placeholder; all others get the
            // rsd placeholder.
            if (!item.canBeViewed()) {
                viewHolder.imgDefaultDossier.setVisibility(View.VISIBLE);
                viewHolder.imgDefaultRsd.setVisibility(View.GONE);
            } else {
                viewHolder.imgDefaultRsd.setVisibility(View.VISIBLE);
                viewHolder.imgDefaultDossier.setVisibility(View.GONE);
            }
            viewHolder.imgItem.setVisibility(View.GONE);
        } else {
            viewHolder.imgItem.setVisibility(View.VISIBLE);
            viewHolder.imgDefaultDossier.setVisibility(View.GONE);
            viewHolder.imgDefaultRsd.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns BaseViewHolder subclasses.
        final BaseViewHolder viewHolder = (BaseViewHolder) holder;

        final DossierItem item = dossierInfos.get(position);
        viewHolder.tvName.setText(item.getName());
        viewHolder.itvItemIcon.setVisibility(item.canBeViewed() ? View.VISIBLE : View.GONE);
        String numberOfViewsText = getViewCountText(item);
        viewHolder.tvSource.setText(item.getOwnerName());
        // The separator is always added, so an item with no update date shows " - " on its own.
        viewHolder.tvUpdateTime.setText(" - " + getTimeSinceUpdate(item));

        if (viewHolder.tvViewCount != null) {
            // The view count is always hidden in both layouts, which also means applyTextColors
            // never recolours it during binding.
            viewHolder.tvViewCount.setVisibility(View.GONE);
        }

        viewHolder.itvCertified.setVisibility(item.isCertified() ? View.VISIBLE : View.GONE);
        // The placeholder is shown first; the image load listener then shows the loaded image or
        // keeps the placeholder on failure.
        updateViewState(item, viewHolder, true);
        viewHolder.imgItem.setImageURL(item.getImageURL());
        // Removes the loader's own spinner view so that only the placeholder is visible while
        // loading.
        viewHolder.imgItem.removeView(viewHolder.imgItem.getSpinner());
        viewHolder.imgItem.loadImage(viewHolder.imgItem.getImageUrl(), new ImageLoader.ImageLoadListener() {

            @Override
            public void onLoaded(CacheKey cacheKey, byte[] data) {
                updateViewState(item, viewHolder, false);
            }

            @Override
            public void onFailure(CacheKey cacheKey, String failureReason) {
                updateViewState(item, viewHolder, true);
            }
        });

        boolean isItemEnable = isItemEnabled(item);
        viewHolder.offlineMask.setVisibility(isItemEnable ? View.VISIBLE : View.GONE);
        applyTextColors(viewHolder, isItemEnable);

        boolean showPrivilegeLock = PrivilegeManager.getInstance().isEnabled();
        // The lock icon is shown when PrivilegeManager is not enabled, and hidden otherwise.
        viewHolder.itvPrivilegeLock.setVisibility(showPrivilegeLock ? View.GONE : View.VISIBLE);
    }


    /**
     * Returns an empty string for a null item, a missing or empty date, or a date that
     * DossierLibraryAdapter's shared parser rejects. Otherwise it formats the milliseconds elapsed
     * between the parsed date and now.
     */
    public String getTimeSinceUpdate(DossierItem item) {
        if (item != null) {
            Date currentTime = new Date();
            if (item.getUpdateDate() == null || item.getUpdateDate().isEmpty()) {
                return "";
            }
            try {
                Date updateTime = DossierLibraryAdapter.dateParser.parse(item.getUpdateDate());
                return RelativeTimeFormatter.formatRelativeWithPrefix("", currentTime.getTime() - updateTime.getTime(), context);
            } catch (Exception er) {
                MstrLog.ignoreThrowable(er);
            }
        }

        return "";
    }


    /**
     * Only a change of target id, or a first one while none is stored, updates the ids; a new
     * project id with the same target id is ignored.
     */
    public void setOriginalIds(String projectId, String targetId) {
        if (originalTargetId == null || !originalTargetId.equals(targetId)) {
            originalDossierChanged = true;
            this.originalTargetId = targetId;
            this.originalProjectId = projectId;
        }
    }

    /**
     * Masked rows get the secondary text colour and others the primary one. The view count is
     * recoloured only when it is visible, and then uses a 60-percent primary colour instead.
     */
    private void applyTextColors(BaseViewHolder viewHolder, boolean showDefaultView) {
        int foregroundRes = showDefaultView ? ColorRes.color_secondary_text : ColorRes.color_primary_text;
        int textColor = context.getResources().getColor(foregroundRes);
        viewHolder.tvName.setTextColor(textColor);
        viewHolder.tvSource.setTextColor(textColor);
        viewHolder.tvUpdateTime.setTextColor(textColor);

        if (viewHolder.tvViewCount != null && viewHolder.tvViewCount.getVisibility() == View.VISIBLE) {
            foregroundRes = showDefaultView ? ColorRes.color_secondary_text : ColorRes.color_primary_text_60percent;
            textColor = context.getResources().getColor(foregroundRes);
            viewHolder.tvViewCount.setTextColor(textColor);
        }
    }

    /**
     * Card rows and see-all rows use different placeholder views, so the update goes to the
     * routine that matches the current mode.
     */
    public void updateViewState(DossierItem item, final BaseViewHolder viewHolder, boolean showDefaultView) {
        if (!isSeeAll) {
            updateCardLayout(item, viewHolder, showDefaultView);
        } else {
            updateSeeAllViewState(item, viewHolder, showDefaultView);
        }
    }

    /**
     * Same switching as updateSeeAllViewState, but toggles whole cards rather than image views;
     * returns early if any card is missing.
     */
    private void updateCardLayout(DossierItem item, final BaseViewHolder viewHolder, boolean showDefaultView) {
        if (viewHolder == null || viewHolder.cardDossier == null || viewHolder.cardRsd == null || viewHolder.cardImage == null) {
            return;
        }

        if (showDefaultView) {
            if (!item.canBeViewed()) {
                viewHolder.cardDossier.setVisibility(View.VISIBLE);
                viewHolder.cardRsd.setVisibility(View.GONE);
            } else {
                viewHolder.cardRsd.setVisibility(View.VISIBLE);
                viewHolder.cardDossier.setVisibility(View.GONE);
            }
            viewHolder.cardImage.setVisibility(View.GONE);
        } else {
            viewHolder.cardDossier.setVisibility(View.GONE);
            viewHolder.cardRsd.setVisibility(View.GONE);
            viewHolder.cardImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With a non-empty list it shows the items. With null or an empty list it leaves any earlier
     * list in place and shows an empty-state message, which is hidden when cancel is true. Both
     * paths hide the progress bar.
     */
    public void setDossiers(ArrayList<DossierItem> items, boolean cancel) {
        if (items != null && items.size() > 0) {
            tvNoOtherItems.setVisibility(View.GONE);
            dossierInfos = items;
            int size = dossierInfos.size();

            // See-all is offered only for two or more items; a single item hides it.
            if (size <= 1) {
                tvSeeAll.setVisibility(View.GONE);
            } else {
                tvSeeAll.setVisibility(View.VISIBLE);
            }

            for (DossierItem dossierItem : dossierInfos) {
                // Items without a project id take the id of the original dossier, so later opening
                // by project still works.
                if (TextUtils.isEmpty(dossierItem.getProjectID())) {
                    dossierItem.setProjectID(originalProjectId);
                }
            }

            if (tvNumberOfViews != null && viewsIcon != null) {
                tvNumberOfViews.setVisibility(View.GONE);
                viewsIcon.setVisibility(View.GONE);
            }

            // tvNoRelatedDossiers, bound to the tv_other_items view, carries the item-count
            // header.
            String sizeText = activityContext.getResources().getString(StringResourceIds.OTHER_ITEMS_NUM, size);
            tvNoRelatedDossiers.setText(sizeText);

            notifyDataSetChanged();
        } else {
            tvNoRelatedDossiers.setText(activityContext.getString(StringResourceIds.OTHER_ITEMS));
            tvNoOtherItems.setVisibility(cancel ? View.GONE : View.VISIBLE);

            // The message is chosen in order: unsupported server versions first, then no results
            // while online, then the offline message.
            if (isServerVersionUnsupported()) {
                tvNoOtherItems.setText(activityContext.getString(StringResourceIds.RECOMMENDATIONS_NOT_SUPPORTED));
            } else {
                if (MstrApplication.getInstance().isNetworkReachable()) {
                    tvNoOtherItems.setText(activityContext.getString(StringResourceIds.NO_ITEMS_FOUND));
                } else {
                    tvNoOtherItems.setText(activityContext.getString(StringResourceIds.RECOMMENDATIONS_OFFLINE_MESSAGE));
                }
            }
            tvSeeAll.setVisibility(View.GONE);
        }

        pbLoading.setVisibility(View.GONE);
    }

    /**
     * Returns the single-view string for a count of 1, the formatted plural for counts above 1
     * (for example 5 is put into NUM_VIEWS), and an empty string for 0 or negative counts.
     */
    public String getViewCountText(DossierItem item) {
        if (item.getExecutionCount() == 1) {
            return activityContext.getString(StringResourceIds.ONE_VIEW);
        } else if (item.getExecutionCount() > 1) {
            return String.format(activityContext.getString(StringResourceIds.NUM_VIEWS), (item.getExecutionCount()));
        }
        return "";
    }

    class DossierInfoLoader extends AsyncTask<Void, Void, ArrayList<DossierItem>> {
        /**
         * Created together with the loader, so each loader holds one request that cancelRequest
         * can reach.
         */
        final DossierInfoTask request = (DossierInfoTask) RequestTaskFactory.getInstance().createTask(6);
        /**
         * Starts as an empty manager, so if no success callback replaces it, the items returned
         * are those of a new DossierManager.
         */
        DossierManager result = new DossierManager();

        public void cancelRequest() {
            if (request != null) {
                request.cancel();
            }
        }

        @Override
        protected void onCancelled() {
            // Hides the spinner without showing an empty-state message, because cancel is true.
            setDossiers(null, true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the spinner appears before any
            // request starts.
            pbLoading.setVisibility(View.VISIBLE);

            if (tvNumberOfViews != null && viewsIcon != null) {
                tvNumberOfViews.setVisibility(View.GONE);
                viewsIcon.setVisibility(View.GONE);
            }
        }

        @Override
        protected ArrayList<DossierItem> doInBackground(Void... params) {

            try {
                // Fetches only when nothing is loaded or the original target changed; otherwise
                // the current list is returned unchanged and rebound by setDossiers.
                if (dossierInfos == null || dossierInfos.size() <= 0 || originalDossierChanged) {
                    originalDossierChanged = false;
                    request.setEnabled(false);

                    request.load(originalTargetId, originalProjectId);

                    // The listener is set after load but before executeParallel, and only a
                    // success callback stores a result.
                    request.setListener(new RequestListener() {
                        @Override
                        public void onRequestStart(BaseRequestTask task) {
                        }

                        @Override
                        public void onRequestProgress(BaseRequestTask task, long cur, long total) {
                        }

                        @Override
                        public void onRequestFailed(BaseRequestTask task, InfrastructureException error) {
                            if (task instanceof DossierInfoTask) {

                            }
                        }

                        @Override
                        public void onRequestEnd(BaseRequestTask task) {
                        }

                        @Override
                        public void onRequestSucceeded(BaseRequestTask task, Object arg) {
                            if (task instanceof DossierInfoTask) {
                                result = (DossierManager) arg;
                            }

                        }
                    });
                    request.setRunOnMainThread(false);
                    request.executeParallel();

                    // Returns whatever result holds when executeParallel returns.
                    return result.getItems();
                } else {
                    return dossierInfos;
                }

            } catch (Exception e) {
                MstrLog.ignoreThrowable(e);
            }

            // Reached when an exception is logged and ignored; onPostExecute then passes null to
            // setDossiers, which shows the empty-state message.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<DossierItem> result) {
            // Runs on the UI thread, so setDossiers can update views and notify the adapter.
            setDossiers(result, false);
        }
    }

    /**
     * interface to handle clicks on items
     */
    public interface OnDossierClickListener {
        /**
         * Click handler for each dossier item
         *
         * @param selectDossier The selected dossier object
         * @param position      Adapter position of the item
         */
        void onItemClick(DossierItem selectDossier, int position);
    }
}
