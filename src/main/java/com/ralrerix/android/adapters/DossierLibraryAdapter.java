/*
 * Backs the dossier library's RecyclerView in list or card layout by flattening the full item list
 * and a favorites or category subset into one display list, where null entries stand for group
 * header rows. Setters such as setDossierArray, setDossiers and showCategoryHeader replace the
 * source lists and rebuild that display list. Binding, selection, removal and header docking all
 * index into the display list, so a favorite that is also in the full list appears twice and its
 * two rows are kept in step. Selection is held as item/flag pairs matched by identity and mirrored
 * onto the visible holders and the library activity's counters. Static helpers send a dossier to
 * the document viewer activity or, when it cannot be viewed there, to a web fragment or the
 * library activity, and a nested decoration draws list dividers.
 */
package com.ralrerix.android.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.ImmutableList;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.dossier.model.DossierGroup;
import com.ralrerix.android.dossier.model.DossierItem;
import com.ralrerix.android.dossier.model.DossierManager;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment;
import com.ralrerix.android.dossier.ui.fragment.LibraryFragment;
import com.ralrerix.android.dossier.ui.view.DossierGroupContextMenu;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.dossier.ui.view.infowindow.InfoWindowFragment;
import com.ralrerix.android.infrastructure.CacheKey;
import com.ralrerix.android.infrastructure.ImageLoader;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.cache.CollaborationCounter;
import com.ralrerix.android.cache.LibraryCache;
import com.ralrerix.android.cache.GroupManager;
import com.ralrerix.android.cache.LibrarySortFilter;
import com.ralrerix.android.collaboration.CollaborationClient;
import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.collaboration.Notification2;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.PerformanceMonitor;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.MstrActivity;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.ui.view.GestureSwipeListener;
import com.ralrerix.android.ui.view.LoaderImageView;
import com.ralrerix.android.utils.PrivilegeManager;
import com.ralrerix.android.utils.RelativeTimeFormatter;
import com.ralrerix.android.utils.RestrictedFeature;
import com.ralrerix.android.utils.StyleUtils;
import com.ralrerix.android.utils.logging.MstrLog;
import com.ralrerix.android.utils.toast.SafeToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Serves three view types from one display list. The static fields below are shared by every
 * instance, so static helpers such as renameDossier use the fragment of the most recently
 * constructed adapter.
 */
public class DossierLibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MstrActivity.TouchInterceptor, CollaborationCounter.ResultListener {
    private static final String FAVORITES_GROUP_ID = "FAVORITES";
    private static final String ALL_GROUP_ID = "ALL";
    /**
     * Display modes: ALL shows an optional favorites group followed by the full list; CATEGORY
     * shows only the items held in favoriteDossiers, which then hold the chosen group's items.
     */
    private static final int VIEW_MODE_ALL = 0x64;
    private static final int VIEW_MODE_CATEGORY = 0x65;
    private static String defaultBookmarkId = "00000000000000000000000000000000";
    /**
     * Assigned by every constructor call and used by both static and instance methods.
     */
    private static LibraryFragment libraryFragment;
    /**
     * Shared by all instances and overwritten by setUpdatedTime for each bound item that has an
     * update date; the New/Updated badges read it right after that call.
     */
    private static Date currentTime = new Date();
    /**
     * Parses item timestamps given as date, 'T', time with milliseconds and a numeric zone;
     * FastDateFormat is thread-safe, so one static instance serves everyone.
     */
    public static org.apache.commons.lang3.time.FastDateFormat dateParser = org.apache.commons.lang3.time.FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * When false, launchDossier does nothing for items that canBeViewed rejects.
     */
    public static boolean rsdEnabled = true;
    /**
     * Overwritten per bound item by setUpdatedTime from the item's view date when the item has an
     * update date; it is null if that text fails to parse.
     */
    private Date lastViewedDate = new Date();
    /**
     * Overwritten per bound item by setUpdatedTime from the shared-by time; read for sort types 2
     * and 3.
     */
    private Date lastUpdatedDate = new Date();
    boolean selectionMode = false;
    boolean listLayout = true;
    /**
     * Last value passed to setSortMode, -1 until then. In list rows, values 1 and 2 drop the
     * separator after the owner name.
     */
    private int sortMode = -1;
    private androidx.appcompat.app.AppCompatActivity activity;
    private DossierLibraryActivity libraryActivity;
    private int gridWidth;
    private int gridHeight;
    private int itemMargin;
    /**
     * Full library list in display order; kept as a mutable copy so removeDossier can delete from
     * it.
     */
    private List<DossierItem> dossiers;
    /**
     * Reused buffer handed to the fragment on multi delete; cleared and refilled each time.
     */
    private LinkedList<DossierItem> deletedDossiers;
    /**
     * The favorites in all mode, the chosen group's items in category mode; always a private copy
     * of what the caller passed.
     */
    private List<DossierItem> favoriteDossiers;
    /**
     * One pair per selected item, matched by identity. The integer is 2 when the item was picked
     * in all mode while being a favorite, and 1 otherwise. Null until something creates it.
     */
    private List<Pair<DossierItem, Integer>> selectedPairs;
    private RecyclerView gridView;
    private RecyclerView listView;
    /**
     * Docked header built by showSearchPopup; null whenever no header should dock.
     */
    private GroupHeaderHolder searchPopup;
    private OnItemClickListener itemClickListener;
    private SafeToast toast;
    private String categoryName;
    private boolean selectAllPending = false;  // set when selection mode is entered, cleared once the select all icon is reset
    private String searchText = "";
    private int viewMode = VIEW_MODE_ALL;
    private boolean expanded = true;
    /**
     * Rows actually shown. Null entries are header rows and items may repeat; every position-based
     * method indexes this list.
     */
    private final List<DossierItem> displayedItems = new ArrayList<>();
    /**
     * Whether the favorites group heads the all view; set by setDossiers and cleared once removals
     * empty that group.
     */
    private boolean favoritesShown = true;

    public DossierLibraryAdapter(androidx.appcompat.app.AppCompatActivity activity, LibraryFragment libraryController, DossierItem[] dossiers, int gridWidth, int gridHeight, int margin, boolean useListLayout,
                                 OnItemClickListener listener) {
        this.itemClickListener = listener;
        libraryFragment = libraryController;
        this.activity = activity;
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.itemMargin = margin;
        if (activity instanceof DossierLibraryActivity) {
            this.libraryActivity = (DossierLibraryActivity) activity;
        }
        this.listLayout = useListLayout;

        // Builds the display list without notifying observers.
        setDossierArray(dossiers);

        // Registers for collaboration count results, which arrive in onResult.
        CollaborationCounter.getInstance().setListener(this);
    }

    /**
     * Builds a fresh state list on each call: checked or selected shows the theme color at ten
     * percent, anything else white. The first matching state wins, so the empty state set must be
     * added last. On tablets the list is wrapped in a ripple of the same tint.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Drawable createSelectionBackground() {
        StateListDrawable drawable = new StateListDrawable();
        int alpha10Color = activity.getResources().getColor(ColorRes.color_primary_theme_10percent);
        ColorDrawable alpha10Drawable = new ColorDrawable(alpha10Color);
        ColorDrawable whiteDrawable = new ColorDrawable(Color.WHITE);
        drawable.addState(new int[]{android.R.attr.state_checked}, alpha10Drawable);
        drawable.addState(new int[]{android.R.attr.state_selected}, alpha10Drawable);
        drawable.addState(new int[]{}, whiteDrawable);

        if (ScreenUtils.isTablet()) {
            return new RippleDrawable(ColorStateList.valueOf(alpha10Color), drawable, null);
        } else {
            return drawable;
        }
    }

    /**
     * The favorites category always reports sort type 7, which setUpdatedLabel and setUpdatedTime
     * treat like 6 and use the viewed time. Otherwise the library's current sort mode applies.
     */
    private int getSortType(){
        return isFavoriteCategory()? 7 :
        LibrarySortFilter.getInstance().getSortMode();
    }

    private int getFavoriteCount() {
        return favoriteDossiers == null ? 0 : favoriteDossiers.size();
    }

    // Resets the select all icon of the action bar once after selection mode was entered
    private void resetSelectAllIcon() {
        // selectAllPending is set only by enterSelectionMode, which already dereferences
        // libraryActivity, so it is non-null here; clearing the flag makes the reset happen once
        // per entry.
        if (isSelectionMode() && selectAllPending) {
            TextView selectAllIcon = (TextView) libraryActivity.libraryController.findActionBarView(ViewIds.dossier_delete_actionbar_select_all);
            if (selectAllIcon != null) {
                selectAllIcon.setText(StringResourceIds.action_bar_select_all_icon);
            }
            selectAllPending = false;
        }
    }

    /**
     * Looks up the item at the holder's current adapter position and checks for its pair; a header
     * row or a stale position yields a null item and so false.
     */
    private boolean isViewHolderSelected(RecyclerView.ViewHolder holder) {
        if (holder != null) {
            int position = holder.getAdapterPosition();
            if (selectedPairs != null && findSelectedPair(getDossier(position)) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the connected server enables multi-select, or whenever the network is unreachable,
     * whatever the server settings.
     */
    public static boolean isMultiSelectAllowed() {
        if (MstrApplication.getInstance().getServerInfo() != null && MstrApplication.getInstance().getServerInfo().isMultiSelectEnabled()) {
            return true;
        }

        return !MstrApplication.getInstance().isNetworkReachable();
    }

    /**
     * Reads the checkbox's own selected flag, so callers set that flag first, as updateItem does.
     * Selected shows the checked glyph in the theme color, otherwise the unchecked glyph in the
     * unselected color. The holder type must match listLayout or the cast fails.
     */
    private void updateCheckboxIcon(RecyclerView.ViewHolder holder) {
        TextView icon = listLayout ?
                ((DossierItemViewHolder) holder).editCheckbox :
                ((LibraryCardViewHolder) holder).itvEditCheckbox;
        int color = icon.isSelected() ? activity.getResources().getColor(ColorRes.color_primary_theme) :
                activity.getResources().getColor(ColorRes.library_checkbox_unSelected_color);
        String iconText = icon.isSelected() ? activity.getResources().getString(StringResourceIds.checkbox_checked_icon) :
                activity.getResources().getString(StringResourceIds.checkbox_unchecked_icon);
        icon.setText(iconText);
        icon.setTextColor(color);
    }

    private void refreshItems() {
        rebuildDisplayList(true); // forces rebuild and notify
    }

    /**
     * Attached once per created item holder; the click flips the checkbox's current state and
     * refreshes any duplicate row of the same item.
     */
    private void setCheckboxClickListener(RecyclerView.ViewHolder holder) {
        final IconFontTextView cb = listLayout ?
                ((DossierItemViewHolder) holder).editCheckbox :
                ((LibraryCardViewHolder) holder).itvEditCheckbox;

        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateItem(holder, !cb.isSelected(), true);
            }
        });
    }

    /**
     * Example in all mode with favorites shown and expanded, 2 favorites and 3 items: [header, F1,
     * F2, header, D1, D2, D3], 7 rows; collapsed it is [header, header, D1, D2, D3]. With an empty
     * full list, all mode shows nothing, favorites included.
     */
    private void rebuildDisplayList(boolean notify) {
        displayedItems.clear();
        int dossierCount = dossiers == null ? 0 : dossiers.size();

        if (viewMode == VIEW_MODE_ALL && dossierCount > 0) {
            if (favoritesShown) {
                displayedItems.add(null);
                if (expanded && getFavoriteCount() > 0) {
                    displayedItems.addAll(favoriteDossiers);
                }
            }
            displayedItems.add(null); // for 'All' header
            displayedItems.addAll(dossiers);
        } else if (viewMode == VIEW_MODE_CATEGORY) {
            // Category mode lists only the group's items and adds a header row only when the group
            // is neither favorites nor recents and a search text is set; an empty group leaves the
            // list empty.
            if (getFavoriteCount() > 0) {
                if (showFavoritesHeader() && !TextUtils.isEmpty(searchText)) {
                    displayedItems.add(null); // for the category header
                }
                displayedItems.addAll(favoriteDossiers);
            }
        }

        // Callers that send finer-grained notifications pass false and notify on their own.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null for empty text or for text the format rejects; the parse error is only logged.
     */
    private Date parseDate(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        Date date = null;
        try {
            date = dateParser.parse(s);
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
        return date;
    }

    public void clearSelectedItems() {
        if (selectedPairs != null) {
            selectedPairs.clear();
        }
    }

    public void cancelUpdate() {
        if (this.toast != null) {
            this.toast.cancel();
        }
    }

    /**
     * Both this and getSearchText return null outside category mode.
     */
    public String getCategoryName() {
        return viewMode == VIEW_MODE_CATEGORY ? categoryName : null;
    }

    public String getSearchText() {
        return viewMode == VIEW_MODE_CATEGORY ? searchText : null;
    }

    /**
     * In all mode counts only the full list, not the favorites rows; in category mode counts the
     * group's items. Header rows are never counted.
     */
    public int getTotalCount() {
        if (viewMode == VIEW_MODE_ALL) {
            return dossiers == null ? 0 : dossiers.size();
        }
        return getFavoriteCount();
    }

    public List<DossierItem> getFavoriteDossiers() {
        return favoriteDossiers;
    }

    /**
     * Returns a new array each time, or null after clearData.
     */
    public DossierItem[] getDossierArray() {
        if (dossiers == null) { return null; }
        else { return dossiers.toArray(new DossierItem[0]); }
    }

    public List<Pair<DossierItem, Integer>> getSelectedPairs() { return selectedPairs; }

    public int getSelectedCount() {
        return selectedPairs == null ? 0 : selectedPairs.size();
    }

    /**
     * Returns null rather than an empty list when nothing is selected; otherwise the items in
     * selection order.
     */
    public ArrayList<DossierItem> getSelectedDossiers() {
        if (selectedPairs == null || selectedPairs.size() == 0) {
            return null;
        }

        ArrayList<DossierItem> result = new ArrayList<>();
        for (int i = 0; i < selectedPairs.size(); ++i) {
            result.add(selectedPairs.get(i).first);
        }

        return result;
    }

    public boolean isAllMode() {
        return viewMode == VIEW_MODE_ALL;
    }

    /**
     * True only when category mode shows the recents group.
     */
    public boolean isCategoryFiltered() {
        return viewMode == VIEW_MODE_CATEGORY
                && DossierGroup.isRecents(categoryName);
    }

    public boolean isFavoriteCategory() {
        return viewMode == VIEW_MODE_CATEGORY && DossierGroup.isFavorites(
                categoryName);
    }

    public boolean isExpanded() { return expanded; }

    public boolean isSelectionMode() { return selectionMode; }

    public boolean isSelectionActive() { return selectionMode; }

    /**
     * && binds tighter than ||, so this is true in all mode, or in category mode when the group is
     * neither favorites nor recents.
     */
    public boolean showFavoritesHeader() {
        return viewMode == VIEW_MODE_ALL || !DossierGroup.isFavorites(categoryName)&&
                !DossierGroup.isRecents(categoryName);
    }

    /**
     * Rebuilds the selection by toggling every display row. Header rows map to null and are
     * skipped by toggleSelection, and an item shown twice is found by identity on its second row
     * and replaced in place, so each item ends with exactly one pair.
     */
    public void selectAll() {
        if (this.selectedPairs == null) {
            this.selectedPairs = new ArrayList<Pair<DossierItem, Integer>>();
        }
        this.selectedPairs.clear();
        // getItemCount() is the displayed row count, headers included.
        int itemCount = getItemCount();
        if (itemCount > 0) {
            for (int i = 0; i < itemCount; i++) {
                toggleSelection(i);
            }
        }
        // Pushes the new selection to visible rows, then reports selected and total counts to the
        // activity.
        updateVisibleSelection();

        if (libraryActivity != null) {
            libraryActivity.setServerWarningVisible(true, getSelectedCount(), getTotalCount());
        }
    }

    /**
     * Refreshes only the enabled/offline look of item rows currently laid out; rows off screen
     * pick it up when they are bound.
     */
    public void rebindVisibleItems() {
        RecyclerView rv = listLayout ? listView : gridView;

        if (rv != null) {
            for (int i = 0; i < getItemCount(); i++) {
                RecyclerView.ViewHolder holder = null;

                // Adapter-position lookup is used from API 22 upward, layout-position lookup below
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                    holder = rv.findViewHolderForAdapterPosition(i);
                else
                    holder = rv.findViewHolderForLayoutPosition(i);

                if (holder != null) {
                    DossierItem item = displayedItems.get(i);
                    if (item != null) {
                        updateEnabledState(holder, item);
                    }
                }
            }
        }
    }

    /**
     * Walks every display position, re-highlighting each visible item row and, in selection mode,
     * re-applying its checkbox from selectedPairs without touching duplicates. Header rows and
     * positions with no holder are skipped. Ends by resetting the select-all icon if that is
     * pending.
     */
    public void updateVisibleSelection() {
        RecyclerView rv = listLayout ? listView : gridView;

        if (rv != null) {
            for (int i = 0; i < getItemCount(); i++) {
                RecyclerView.ViewHolder holder = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                    holder = rv.findViewHolderForAdapterPosition(i);
                else
                    holder = rv.findViewHolderForLayoutPosition(i);

                if (holder != null && !(holder instanceof GroupHeaderHolder)) {
                    notifyDataSetChanged();

                    if (holder instanceof LibraryCardViewHolder) {
                        highlightView(((LibraryCardViewHolder) holder).cardView, i);
                    } else if (holder instanceof DossierItemViewHolder) {
                        highlightView(((DossierItemViewHolder) holder).card, i);
                    }

                    if (this.selectionMode) {
                        updateItem(holder, isViewHolderSelected(holder), false);
                    }
                }
            }
        }

        resetSelectAllIcon();
    }

    @Override
    public int getItemCount() {
        return displayedItems == null ? 0 : displayedItems.size();
    }

    /**
     * Disabling always clears the selection; enabling only takes effect when a selection list
     * already exists, and then it also starts empty. Visible rows are refreshed whenever the call
     * takes effect.
     */
    public void setSelectionModeEnabled(boolean enabled) {
        if (!enabled || selectedPairs != null) {
            selectedPairs = null;
            selectionMode = enabled;
            updateVisibleSelection();
        }
    }

    /**
     * Switches back to all mode, and true also expands favorites. Neither this method nor
     * setExpanded rebuilds the display list or notifies.
     */
    public void showFavorites(boolean show) {
        this.viewMode = VIEW_MODE_ALL;
        if (show) {
            expanded = true;
        }
    }

    public void setExpanded(boolean expand) {
        this.expanded = expand;
    }

    /**
     * Holders of the other layout are recreated because getItemViewType depends on this flag.
     */
    public void setListLayout(boolean listLayout) {
        this.listLayout = listLayout;
        notifyDataSetChanged();
    }

    /**
     * Sets the flag only, with no row refresh; enterSelectionMode and setSelectionModeEnabled also
     * update the rows.
     */
    public void setSelectionFlag(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Null both for header rows and for any out-of-range position, including -1 from a holder that
     * is no longer bound.
     */
    public DossierItem getDossier(int position) {
        return displayedItems != null && position >= 0 && position < displayedItems.size() ? displayedItems.get(position) : null;
    }

    public RecyclerView.ViewHolder getViewHolder(int position) {
        RecyclerView rv = listLayout ? listView : gridView;
        if (rv != null) {
            return rv.findViewHolderForAdapterPosition(position);
        }
        return null;
    }

    /**
     * Adds or replaces the pair for the item at position and returns the position of its other
     * row, or -1. Example: a favorite shown at rows 1 and 5 in all mode gets flag 2; called with 5
     * it returns 1, called with 1 it returns 5. A header, a null selection list or an item shown
     * once gives -1. It never removes a selection.
     */
    public int toggleSelection(int position) {
        DossierItem newSelected = getDossier(position);
        int response = -1;
        if (newSelected != null && selectedPairs != null) {
            int primaryIndex = displayedItems.indexOf(newSelected);
            int duplicateIndex = displayedItems.lastIndexOf(newSelected);
            int selection = 1;

            // Flag 2 marks an item picked while it is listed among the favorites in all mode;
            // everywhere else the flag is 1.
            if (viewMode == VIEW_MODE_ALL && getFavoriteCount() > 0 &&
                    favoriteDossiers.indexOf(newSelected) >= 0) {
                selection = 2;
            }

            final Pair<DossierItem, Integer> pair = findSelectedPair(newSelected);
            if (pair != null) {
                int pairIndex = selectedPairs.indexOf(pair);
                selectedPairs.set(pairIndex, new Pair<DossierItem, Integer>(newSelected, selection));
            } else {
                selectedPairs.add(new Pair<DossierItem, Integer>(newSelected, selection));
            }

            if (selection > 1 && primaryIndex != duplicateIndex) {
                response = (position == primaryIndex) ? duplicateIndex : primaryIndex;
            }
        }
        return response;
    }

    /**
     * Repaints all rows only when the mode changes; list binding reads sortMode for the owner
     * separator.
     */
    public void setSortMode(int sortMode) {
        if (sortMode != this.sortMode) {
            notifyDataSetChanged();
            this.sortMode = sortMode;
        }
    }

    /**
     * Updates the docked header's title and refreshes row 0, which is the header whenever one
     * leads the list.
     */
    public void setSearchText(String filterText) {
        this.searchText = filterText;
        if (searchPopup != null) {
            searchPopup.setGroupName(searchText);
        }

        if (getItemCount() > 0) {
            notifyItemChanged(0);
        }
    }

    /**
     * Removes by identity through findSelectedPair; an unselected item is left alone.
     */
    private void removeSelection(DossierItem dossier) {
        Pair<DossierItem, Integer> pair = findSelectedPair(dossier);
        if (pair != null) {
            selectedPairs.remove(pair);
        }
    }

    /**
     * Shows the current library's items for the named group, or an empty category when no library
     * is loaded.
     */
    public void showCategory(String categoryName, String searchText) {
        DossierManager library = LibraryCache.getInstance().getCurrentLibrary();
        showCategoryHeader(categoryName, searchText, library == null ? null : library.getItemsInGroup(categoryName));
    }

    public void setListView(RecyclerView newView) {
        this.listView = newView;
    }

    /**
     * Resets to an empty all view without notifying observers; favoritesShown and the selection
     * keep their values.
     */
    public void clearData() {
        this.dossiers = null;
        this.favoriteDossiers = null;
        this.searchText = "";
        this.categoryName = null;
        this.viewMode = VIEW_MODE_ALL;
        this.displayedItems.clear();
        this.expanded = true;
    }

    /**
     * View types: 4 for header rows (null items), 1 for list rows and 2 for grid cards.
     * onCreateViewHolder(ViewGroup, int) creates the matching holder.
     */
    @Override
    public int getItemViewType(int position) {
        boolean isGroupInfo = getDossier(position) == null;
        return isGroupInfo ? 4 : (this.listLayout ? 1 : 2);
    }

    /**
     * Online, any item can open; offline, only items marked available offline. updateEnabledState
     * uses the same test to grey out rows.
     */
    private boolean canOpenDossier(DossierItem dossier) {
        return MstrApplication.getInstance().isNetworkReachable()
                || dossier.isAvailableOffline();
    }

    /**
     * Copies the list into favoriteDossiers, returns to all mode and shows the favorites group
     * only for a non-empty list when the server allows favorites. The server info is read only in
     * that case, so it must be present then.
     */
    public void setDossiers(List<DossierItem> dossiers) {
        this.categoryName = null;
        this.searchText = "";

        this.favoriteDossiers = (dossiers != null) ? new ArrayList<DossierItem>(dossiers) : null;
        this.viewMode = VIEW_MODE_ALL;
        this.favoritesShown = dossiers != null && dossiers.size() > 0 &&
                MstrApplication.getInstance().getServerInfo().showFavorites();

        refreshItems();
    }

    /**
     * Needs libraryActivity, so the adapter must be hosted by a DossierLibraryActivity, and does
     * nothing while that activity blocks selection. Only a switch from normal mode selects the
     * pressed row, refreshes visible rows, shows the share button when the OpenIn feature is
     * enabled and, if multi-select is allowed, puts the library controller in edit mode.
     * selectAllPending is set even when already selecting.
     */
    public void enterSelectionMode(RecyclerView.ViewHolder holder) {
        if (!this.libraryActivity.isSelectionBlocked()) {
            boolean changed = !this.selectionMode;
            this.selectionMode = true;
            this.selectAllPending = true;

            if (changed) {
                libraryFragment.showSelectionActionBar();
                updateItem(holder, true, false);
                updateVisibleSelection();
                boolean userCanShare = MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.OpenIn);
                this.activity.findViewById(ViewIds.dossier_delete_actionbar_share).setVisibility(userCanShare ? View.VISIBLE : View.GONE);

                if (isMultiSelectAllowed() && this.activity instanceof DossierLibraryActivity) {
                    ((DossierLibraryActivity) this.activity).libraryController.setEditMode(true);
                }
            }
        }
    }

    /**
     * Stores the caller's list itself, not a copy; later selection changes modify that list.
     */
    public void setSelectedPairs(List<Pair<DossierItem, Integer>> pairs) {
        this.selectedPairs = pairs;
    }

    /**
     * The library is hidden and the fragment prepared before the item is looked up; a null item at
     * position returns at that point.
     */
    private void openDossier(int position) {
        libraryActivity.setLibraryVisible(false);
        libraryFragment.prepareForDossierOpen();

        MstrApplication.trackEvent("Dossier", "Dossier Execution from Library", null, 1);
        DossierItem dossier = getDossier(position);
        if (dossier == null)
            return;

        openDossierActivity(activity, dossier);
    }

    public void setGridView(RecyclerView gridView) {
        this.gridView = gridView;
    }

    /**
     * Compares references, not equals, so only the same item instance matches, while indexOf
     * elsewhere uses equals.
     */
    private Pair<DossierItem, Integer> findSelectedPair(DossierItem dossier) {
        if (selectedPairs != null && selectedPairs.size() != 0 && dossier != null) {
            for (Pair<DossierItem, Integer> pair : selectedPairs) {
                if (pair.first == dossier) { // matched by identity
                    return pair;
                }
            }
        }

        return null;
    }

    /**
     * Handles only rows that are not yet selected and creates the list lazily. With refresh set,
     * the item's other row is notified so both copies show the check. A returned 0 cannot occur
     * because row 0 is a header whenever an item is shown twice.
     */
    private void selectViewHolder(RecyclerView.ViewHolder holder, boolean refresh) {
        if (holder != null && !isViewHolderSelected(holder)) {
            if (selectedPairs == null) {
                selectedPairs = new LinkedList<Pair<DossierItem, Integer>>();
            }
            int duplicateIndex = toggleSelection(holder.getAdapterPosition());
            if (refresh && duplicateIndex > 0) {
                notifyItemChanged(duplicateIndex);
            }
        }
    }

    /**
     * Enters category mode on a copy of the given items, sets the title and search text, and
     * rebuilds with a full notify.
     */
    public void showCategoryHeader(String categoryName, String searchTokensText,
                                   List<DossierItem> favoriteItems) {
        this.categoryName = categoryName;
        this.searchText = searchTokensText;
        this.favoriteDossiers = favoriteItems == null ? null : new ArrayList<DossierItem>(favoriteItems);
        this.viewMode = VIEW_MODE_CATEGORY;

        refreshItems();
    }

    /**
     * Shows the offline mask and greys the texts when the item cannot open; otherwise hides the
     * mask and uses the primary text color.
     */
    private void setCheckboxVisibility(RecyclerView.ViewHolder holder, boolean enabled) {
        int textColor = activity.getResources().getColor(
                enabled ? ColorRes.color_primary_text : ColorRes.color_secondary_text);
        if (holder instanceof LibraryCardViewHolder) {
            LibraryCardViewHolder cHolder = (LibraryCardViewHolder) holder;
            cHolder.offlineMask.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
            setGridTextColor(cHolder, textColor);
        } else if (holder instanceof DossierItemViewHolder) {
            DossierItemViewHolder lHolder = (DossierItemViewHolder) holder;
            lHolder.offlineMask.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
            setListTextColor(lHolder, textColor);
        }
    }

    /**
     * A null array yields an empty list. Arrays.asList is fixed size, so it is copied into an
     * ArrayList to allow removals. Rebuilds without notifying.
     */
    public void setDossierArray(DossierItem[] dossiers) {
        DossierItem[] newArray = (dossiers == null) ? new DossierItem[0] : dossiers;

        this.dossiers = new ArrayList<DossierItem>(Arrays.asList(newArray));
        rebuildDisplayList(false);
    }

    /**
     * Single mode deletes the item at the given row; multi mode deletes all selected items and
     * does nothing when none are selected. The fragment receives the items and performs the
     * deletion.
     */
    public void deleteDossier(boolean isSingleDeleteMode, int position){
        if (isSingleDeleteMode) {
            //single delete mode
            DossierItem singleDossier = displayedItems.get(position);
            LinkedList<DossierItem> singleList = new LinkedList<DossierItem>();
            singleList.add(singleDossier);
            libraryFragment.deleteDossiers(singleList, true);
            MstrApplication.trackEvent("DossierLibrary", "Single Dossier Deleted", null, 1);
        } else {
            //multiple delete mode
            if (selectedPairs != null && !selectedPairs.isEmpty()) {
                int deletedCount = selectedPairs.size();
                if (deletedCount == 1) {
                    MstrApplication.trackEvent("DossierLibrary", "Single Dossier Deleted", null, 1);
                } else {
                    MstrApplication.trackEvent("DossierLibrary", "Multiple Dossier Deleted", null, 1);
                }
                if (deletedDossiers == null) {
                    deletedDossiers = new LinkedList<DossierItem>();
                }
                deletedDossiers.clear();
                // getSelectedDossiers cannot return null here because the selection was checked
                // non-empty above.
                deletedDossiers.addAll(getSelectedDossiers());
                libraryFragment.deleteDossiers(deletedDossiers, true);
            }
        }
    }

    /**
     * View type 4 builds a header holder and returns before any checkbox listener is attached; 1
     * builds a list row and 2 a grid card. The type must come from getItemViewType, otherwise
     * holder stays null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 4) {
            View groupHeader = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.dossier_library_group_header, parent, false);
            return new GroupHeaderHolder(activity, groupHeader);
        }

        if (viewType == 1) {
            View cell = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.dossier_library_list_item, parent, false);
            holder = new DossierItemViewHolder(cell, activity);
        } else if (viewType == 2) {
            View cell = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.dossier_library_grid_item, parent, false);
            LibraryCardViewHolder lcvholder = new LibraryCardViewHolder(activity, cell);
            holder = lcvholder;

            // Sizes the thumbnail to the grid cell, creating layout params when the inflated view
            // has none.
            ViewGroup.LayoutParams lp = lcvholder.imgLibrary.getImageView().getLayoutParams();
            if (lp != null) {
                lp.width = gridWidth;
                lp.height = gridHeight;

                lcvholder.imgLibrary.getImageView().setLayoutParams(lp);
            } else {
                lp = new ViewGroup.MarginLayoutParams(gridWidth, gridHeight);
                lcvholder.imgLibrary.getImageView().setLayoutParams(lp);
            }

            //Set size for CardView
            ViewGroup.LayoutParams cp = lcvholder.cardView.getLayoutParams();
            // The card is taller than the thumbnail by the bottom padding dimension; for example a
            // 200 px thumbnail with 40 px padding gives a 240 px card. Without existing params the
            // card keeps its inflated size.
            if (cp != null) {
                cp.width = gridWidth;
                cp.height = gridHeight + activity.getResources().
                        getDimensionPixelSize(DimenRes.dossier_library_card_view_bottom_padding);

                lcvholder.cardView.setLayoutParams(cp);
            }
        }
        setCheckboxClickListener(holder);
        return holder;
    }

    /**
     * Normal mode shows the more/info button and hides the checkbox; selection mode swaps them and
     * re-applies the row's checked state without refreshing duplicates.
     */
    private void updateItemVisibility(RecyclerView.ViewHolder holder, int position) {
        View moreButton = listLayout ? ((DossierItemViewHolder) holder).infoIcon :
                ((LibraryCardViewHolder) holder).itvMoreInfo;
        TextView cb = listLayout ? ((DossierItemViewHolder) holder).editCheckbox :
                ((LibraryCardViewHolder) holder).itvEditCheckbox;
        if (!isSelectionMode()) {
            moreButton.setVisibility(View.VISIBLE);
            cb.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.GONE);
            cb.setVisibility(View.VISIBLE);
            updateItem(holder, isViewHolderSelected(holder), false);
        }
    }

    /**
     * Removes an item from both source lists and animates its row or rows away. position is its
     * first row and duplicatePosition its last; the later one is notified first so the earlier
     * index stays valid, so rows 2 and 5 send removals for 5 and then 2. With remove false only
     * the empty-list check at the end runs. An item not on display returns at once.
     */
    public synchronized void removeDossier(DossierItem dossier, boolean remove, boolean updateSelection) {
        int position = indexOfDossier(dossier);
        int duplicatePosition = displayedItems.lastIndexOf(dossier);
        if (position < 0 || position >= getItemCount()) {
            return;
        }

        if (remove) {
            if (favoriteDossiers != null) {
                favoriteDossiers.remove(dossier);
            }
            if (dossiers != null) {
                dossiers.remove(dossier);
            }
            if (updateSelection && selectedPairs != null) {
                removeSelection(dossier);
            }
            rebuildDisplayList(false);
            if (duplicatePosition > position) {
                notifyItemRemoved(duplicatePosition);
            }
            notifyItemRemoved(position);
            // Rows from the removed position onward are rebound because their click listeners
            // captured positions that have now shifted.
            notifyItemRangeChanged(position, getItemCount());

            // Drop the leading header once its group became empty
            if (displayedItems.size() > 0 && displayedItems.get(0) == null
                    && (viewMode == VIEW_MODE_ALL && favoritesShown && getFavoriteCount() == 0
                    || viewMode == VIEW_MODE_CATEGORY && getFavoriteCount() == 0)) {
                // Example: removing the last favorite in all mode leaves [header, header, D1,
                // ...]; the first header is dropped and favoritesShown cleared so later rebuilds
                // omit it too.
                displayedItems.remove(0);
                notifyItemRemoved(0);
                favoritesShown = false;
            }

            // When the full list empties in all mode nothing is shown, matching
            // rebuildDisplayList.
            if (displayedItems.size() > 0 && viewMode == VIEW_MODE_ALL && (dossiers == null || dossiers.size() == 0)) {
                displayedItems.clear();
                notifyDataSetChanged();
            }

            // Group counts changed, so the leading header is rebound and, in all mode with
            // favorites shown, the All header too: row 3 with 2 favorites expanded, row 1 when
            // collapsed.
            if (displayedItems.size() > 0 && displayedItems.get(0) == null) {
                notifyItemChanged(0);
                int allHeaderPosition = expanded ? getFavoriteCount() + 1 : 1;
                if (viewMode == VIEW_MODE_ALL && favoritesShown && displayedItems.size() > allHeaderPosition
                        && displayedItems.get(allHeaderPosition) == null) {
                    notifyItemChanged(allHeaderPosition);
                }
            }

            // Only removals that touch the selection report new counts to the activity.
            if (updateSelection && libraryActivity != null) {
                libraryActivity.setServerWarningVisible(true, getSelectedCount(), getTotalCount());
            }
            if (libraryFragment != null) {
                libraryFragment.updateDockedHeader();
            }
        }

        // When no rows remain, the fragment's list is cleared and the library reloaded, and
        // selection mode ends.
        if (getItemCount() == 0) {
            libraryFragment.setDossierList((DossierItem[]) null);
            libraryFragment.reloadLibrary();
            selectionMode = false;
            updateVisibleSelection();
        }
    }

    /**
     * Header rows go to bindHeader; item rows get visibility, highlight, texts, thumbnail, badges
     * and listeners. The listeners capture position, so rows must be rebound whenever positions
     * shift, as removeDossier does.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof GroupHeaderHolder) {
            bindHeader((GroupHeaderHolder) holder, position);
            return;
        }
        final DossierItem dossier = this.displayedItems.get(position);
        updateItemVisibility(holder, position);

        if (holder instanceof LibraryCardViewHolder) {
            final LibraryCardViewHolder grid = (LibraryCardViewHolder) holder;
            highlightView(grid.cardView, position);

            grid.tvTitle.setText(dossier.getName());
            updateEnabledState(holder, dossier);


            // The owner text carries a leading space and a trailing dash that separates it from
            // the time text beside it.
            grid.tvOwnerName.setText(" " + dossier.getOwnerName() + " - ");
            loadThumbnail(holder, position, false);

            // The grid more-info button reports view type 1 to the listener, while the list info
            // icon reports 2.
            grid.itvMoreInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view, dossier, 1, position);
                    }
                }
            });

            // In selection mode a tap toggles the row; otherwise it opens the item if
            // canOpenDossier and the privilege check both allow it.
            grid.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSelectionMode()) {
                        updateItem(grid, !isViewHolderSelected(grid), true);
                    } else {
                        if (!canOpenDossier(dossier))
                            return;

                        if (canOpenInActivity(activity, dossier))
                            openDossier(position);
                    }
                }
            });

            // The touch listener drives the pressed look and turns a single tap into performClick,
            // which runs the click listener above.
            grid.cardView.setOnTouchListener(new GestureSwipeListener(this.activity) {
                @Override
                public void onGestureEnd() {
                    grid.cardView.setPressed(false);
                }

                @Override
                public void onSwipeLeft() {
                    if (!isMultiSelectAllowed() && !isSelectionMode()) {
                        if (isViewHolderSelected(grid)) {
                            return;
                        }

                        grid.cardView.setPressed(false);
                    }
                }

                @Override
                public void onSwipeRight() {
                    if (!isMultiSelectAllowed() && !isSelectionMode()) {
                        grid.cardView.setPressed(false);
                    }
                }

                // Returning true claims the gesture, so the later tap and long-press callbacks are
                // delivered.
                @Override
                public boolean onDown(MotionEvent e) {
                    grid.cardView.setPressed(true);

                    return true;
                }

                // Acts only while the card is still pressed, so a swipe that cleared the pressed
                // state suppresses it. Multi-select servers enter selection mode; otherwise,
                // outside selection, a context menu opens on the card.
                @Override
                public void onLongPress(MotionEvent e) {
                    if (grid.cardView.isPressed()) {
                        grid.cardView.setPressed(false);

                        if (MstrApplication.getInstance().getServerInfo() != null && MstrApplication.getInstance().getServerInfo().isMultiSelectEnabled()) {
                            enterSelectionMode(holder);
                            MstrApplication.trackEvent("DossierLibrary", "Dossier Multi Select Mode Invoked", null, 1);
                        } else if (activity instanceof DossierLibraryActivity) {
                            if (!isSelectionMode()) {
                                new DossierGroupContextMenu(((DossierLibraryActivity) activity), position, dossier).showAtAnchor(grid.cardView);
                            }
                        }
                    }
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    grid.cardView.setPressed(false);
                    grid.cardView.performClick();

                    return true;
                }
            });

            // When the item has an update date, setUpdatedTime refreshes the shared currentTime
            // and lastViewedDate from this item; the badge block below reads those fields, so the
            // call comes first.
            setUpdatedLabel(grid.tvLibraryTime);
            setUpdatedTime(grid.tvTimeAsPerSort, position, false);

            boolean isCertified = dossier.isCertified();
            grid.tvCertified.setVisibility(isCertified ? View.VISIBLE : View.GONE);

            bindBadgeCount(grid, dossier, false);

            // The badges are touched only while both views are attached to a parent. A
            // never-viewed item shows New, an item whose update time is after its last view shows
            // Updated, and any other shows neither.
            if (grid.tvUpdated != null && grid.tvUpdated.getParent() != null
                    && grid.tvNew != null && grid.tvNew.getParent() != null) {
                if (dossier.hasNoViewDate()) {
                    grid.tvNew.setVisibility(View.VISIBLE);
                    grid.tvUpdated.setVisibility(View.GONE);
                } else {
                    if (currentTime != null && lastViewedDate != null && currentTime.after(lastViewedDate)) {
                        grid.tvUpdated.setVisibility(View.VISIBLE);
                        grid.tvNew.setVisibility(View.GONE);
                    } else {
                        grid.tvUpdated.setVisibility(View.GONE);
                        grid.tvNew.setVisibility(View.GONE);
                    }
                }
            }

            // shareIconVisible is read before the visibility changes, so the fade runs only when
            // the button newly appears.
            boolean disableOpenInShare = !canShareDossier(dossier);
            boolean shareIconVisible = grid.openInButton.getVisibility() == View.VISIBLE;
            grid.openInButton.setVisibility(disableOpenInShare ? View.GONE : View.VISIBLE);

            // The favorites button needs both item permission and server support; its listener is
            // bound only when the item allows favorites.
            boolean showButton = MstrApplication.getInstance().getServerInfo().showFavorites();
            grid.tvFavoriteButton.setVisibility(dossier.canAddToFavorites() && showButton ? View.VISIBLE : View.GONE);

            if (dossier.canAddToFavorites()) {
                bindCollaborationButton(grid, dossier);
            }

            if (disableOpenInShare || shareIconVisible) {
                grid.openInButton.clearAnimation();
            } else {
                // Fades the button in over 0xfa, that is 250 ms, keeps the final alpha, then
                // clears the animation when it ends.
                AlphaAnimation animation = new AlphaAnimation(0, 1);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        grid.openInButton.clearAnimation();
                    }
                });

                animation.setDuration(0xfa);
                grid.openInButton.startAnimation(animation);
            }
        } else if (holder instanceof DossierItemViewHolder) {
            final DossierItemViewHolder list = (DossierItemViewHolder) holder;
            highlightView(list.card, position);

            updateEnabledState(list, dossier);

            // Marked unread first; the New/Updated block below settles the final state.
            list.rightLineLayout.setUnRead(true);
            list.dossierName.setText(dossier.getName());
            String owner = dossier.getOwnerName();
            list.infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, dossier,2,position);
                    }
                }
            });

            // The screen type chooses which source and time text views are used, for this text,
            // its color and setUpdatedTime below.
            android.widget.LinearLayout row = (android.widget.LinearLayout) list.getFromSourceText(ScreenUtils.getScreenType(activity)).getParent();
            row.setGravity(Gravity.START);
            String ownerText = owner;
            // Sort modes 1 and 2 omit the separator after the owner name.
            if (sortMode != 1 && sortMode != 2) {
                ownerText = ownerText + " - ";
            }
            list.getFromSourceText(ScreenUtils.getScreenType(activity)).setText(ownerText);
            setUpdatedTime(list.getUpdateTimeText(ScreenUtils.getScreenType(activity)), position, true);

            loadThumbnail(list, position, true);

            boolean isCertified = dossier.isCertified();
            list.certificated.setVisibility(isCertified ? View.VISIBLE : View.GONE);

            bindBadgeCount(list, dossier, true);

            boolean showButton  = MstrApplication.getInstance().getServerInfo().showFavorites();
            list.coverFavoriteBtn.setVisibility(dossier.canAddToFavorites() && showButton ? View.VISIBLE : View.GONE);
            // The star is disabled offline; list rows bind its click here, while grid cards use
            // bindCollaborationButton.
            list.coverFavoriteBtn.setEnabled(MstrApplication.getInstance().isNetworkReachable());
            setFavoriteIcon(list.coverFavoriteBtn, dossier.isInFavorite());
            list.coverFavoriteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GroupManager.INSTANCE.setFavorite(!dossier.isInFavorite(), dossier, libraryFragment, null);
                }
            });

            // Same rule as the grid: New for never-viewed items, Updated in lime when the update
            // time is after the last view; list rows also set the side marker's unread and updated
            // states.
            if (dossier.hasNoViewDate()) {
                list.rightLineLayout.setUnRead(true);
                list.rightLineLayout.setUpdated(false);
                list.newUpdatedText.setVisibility(View.VISIBLE);
                list.newUpdatedText.setText(this.activity.getResources().getString(StringResourceIds.NEW));
                list.newUpdatedText.setTextColor(this.activity.getResources().getColor(ColorRes.color_primary_theme));
            } else {
                if (currentTime != null && lastViewedDate != null && currentTime.after(lastViewedDate)) {
                    list.rightLineLayout.setUpdated(true);
                    list.newUpdatedText.setVisibility(View.VISIBLE);
                    list.newUpdatedText.setText(this.activity.getResources().getString(StringResourceIds.UPDATED_ALREADY));
                    list.newUpdatedText.setTextColor(this.activity.getResources().getColor(ColorRes.color_lime_green));
                    list.rightLineLayout.setUnRead(false);
                } else {
                    list.rightLineLayout.setUpdated(false);
                    list.rightLineLayout.setUnRead(false);
                    list.newUpdatedText.setVisibility(View.GONE);
                }
            }

            // Long press: multi-select servers enter selection mode; otherwise, outside selection,
            // a context menu opens, which needs a DossierLibraryActivity host.
            list.card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (MstrApplication.getInstance().getServerInfo() != null && MstrApplication.getInstance().getServerInfo().isMultiSelectEnabled()) {
                        enterSelectionMode(holder);
                        MstrApplication.trackEvent("DossierLibrary", "Dossier Multi Select Mode Invoked", null, 1);
                    } else if (!isSelectionMode()) {
                        new DossierGroupContextMenu(((DossierLibraryActivity) activity), position, dossier).showAtAnchor(list.card);
                    }
                    return true;
                }
            });

            list.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isSelectionMode()) {
                        updateItem(list, !isViewHolderSelected(list), true);
                    } else {
                        if (!canOpenDossier(dossier))
                            return;
                        if (canOpenInActivity(activity, dossier))
                            openDossier(position);
                    }
                }
            });

            list.updateItemLayout(ScreenUtils.getScreenType(activity));

            boolean disableOpenInShare = !canShareDossier(dossier);
            list.openInButton.setVisibility(disableOpenInShare ? View.GONE : View.VISIBLE);

        }
    }

    /**
     * Uses equals through indexOf and returns the first row; -1 for a null or absent item.
     */
    private int indexOfDossier(DossierItem dossier) {
        return (dossier == null || displayedItems == null) ? -1 :
                displayedItems.indexOf(dossier);
    }

    /**
     * Selecting adds the row and deselecting removes it; both then report counts to the library
     * activity if there is one.
     */
    private void setItemSelected(boolean selected, RecyclerView.ViewHolder holder, boolean refresh) {
        if (selected) {
            selectViewHolder(holder, refresh);
        } else {
            updateSelectionState(holder, refresh);
        }

        if (libraryActivity != null) {
            libraryActivity.setServerWarningVisible(true, getSelectedCount(), getTotalCount());
        }
    }

    /**
     * Acts only on a selected row. With refresh, the item's other row, if it has one, is notified
     * so it unchecks too.
     */
    private void updateSelectionState(RecyclerView.ViewHolder holder, boolean refresh) {
        if (selectedPairs != null && !selectedPairs.isEmpty() && holder != null && isViewHolderSelected(holder)) {
            int index = holder.getAdapterPosition();
            DossierItem newSelected = getDossier(index);
            removeSelection(newSelected);

            if (refresh) {
                int primaryIndex = displayedItems.indexOf(newSelected);
                int duplicateIndex = displayedItems.lastIndexOf(newSelected);
                if (primaryIndex != duplicateIndex) { // Duplicate exists
                    int refreshIndex = (index == primaryIndex) ? duplicateIndex : primaryIndex;
                    notifyItemChanged(refreshIndex);
                }
            }
        }
    }

    private void setGridTextColor(LibraryCardViewHolder holder, int color) {
        holder.tvTitle.setTextColor(color);
        holder.tvOwnerName.setTextColor(color);
        holder.tvLibraryTime.setTextColor(color);
        holder.tvTimeAsPerSort.setTextColor(color);
    }

    private void setListTextColor(DossierItemViewHolder holder, int color) {
        holder.dossierName.setTextColor(color);
        holder.getFromSourceText(ScreenUtils.getScreenType(activity)).setTextColor(color);
        holder.getUpdateTimeText(ScreenUtils.getScreenType(activity)).setTextColor(color);
    }

    private void updateEnabledState(RecyclerView.ViewHolder holder, DossierItem dossier) {
        boolean canOpen = canOpenDossier(dossier);
        setCheckboxVisibility(holder, canOpen);
    }

    /**
     * Fills a header holder, whether docked or in the list. In all mode, position 0 with favorites
     * shown is the Favorites header with its count and expander; any other header is All with the
     * full count and no expander. In category mode the search text is the title and the group's
     * items are counted.
     */
    private void bindHeader(final GroupHeaderHolder holder, int pos) {
        String headerTitle = searchText;
        String groupId = categoryName;
        boolean showHeader = false;
        boolean hasExpander = true;

        int count = dossiers == null ? 0 : dossiers.size();
        int favoriteCount = getFavoriteCount();

        if (viewMode == VIEW_MODE_ALL) {
            final boolean firstGroup = pos == 0 && favoritesShown;

            if (firstGroup) {
                headerTitle = holder.getContext().getString(StringResourceIds.FAVORITES_CATEGORY_TITLE);
                groupId = FAVORITES_GROUP_ID;
                count = favoriteCount;
            } else {
                headerTitle = holder.getContext().getString(StringResourceIds.ALL_ELEMENT);
                groupId = ALL_GROUP_ID;
                // Only the in-list All header below favorites counts as the second group; a docked
                // copy gets first-group padding.
                showHeader = favoritesShown && !holder.getDocked();
                hasExpander = false;
            }
        } else {
            hasExpander = false;
            count = favoriteCount;
        }

        // Top padding depends on the group position and the layout
        Resources res = activity.getResources();
        // Second-group padding depends on the layout and on whether favorites are expanded; every
        // other header gets the first-group padding.
        int paddingTop = showHeader ? (listLayout ? res.getDimensionPixelSize(expanded ?
                DimenRes.library_second_group_header_top_padding_list_expanded : DimenRes.library_second_group_header_top_padding_list_collapsed)
                : res.getDimensionPixelSize(expanded ?
                DimenRes.library_second_group_header_top_padding_card_expanded : DimenRes.library_second_group_header_top_padding_card_collapsed))
                : activity.getResources().getDimensionPixelSize(DimenRes.library_first_group_header_top_padding);
        holder.setTopPadding(paddingTop);

        // The expander flips expanded and animates only the favorites block. With 3 favorites,
        // expanding inserts rows 1 to 3 and rebinds row 4, the All header; collapsing removes rows
        // 1 to 3 and rebinds row 1. A docked header then rebinds row 0, otherwise the fragment
        // refreshes its docked header.
        holder.set(groupId, headerTitle, count, hasExpander, expanded, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expanded = !expanded;
                rebuildDisplayList(false);
                int favCount = getFavoriteCount();
                if (expanded) {
                    DossierLibraryAdapter.this.notifyItemRangeInserted(1, favCount);
                    DossierLibraryAdapter.this.notifyItemChanged(favCount + 1); // "All" header
                } else {
                    DossierLibraryAdapter.this.notifyItemRangeRemoved(1, favCount);
                    DossierLibraryAdapter.this.notifyItemChanged(1);
                }
                if (holder.getDocked()) {
                    DossierLibraryAdapter.this.notifyItemChanged(0);
                } else {
                    libraryFragment.updateDockedHeader();
                }
            }
        }, listLayout);
    }

    /**
     * Only the privilege manager's enabled state decides; the activity and item are not consulted.
     */
    public static boolean canOpenInActivity(Activity activity, DossierItem dossier) {
        return PrivilegeManager.getInstance().isEnabled();
    }

    /**
     * Tablets and list rows rely on the state-list background reacting to setSelected; phone grid
     * cards get a direct background color. Out-of-range positions are ignored.
     */
    private void highlightView(View view, int position) {
        if (view == null || position < 0 || position >= getItemCount()) {
            return;
        }

        DossierItem currentDossier = getDossier(position);
        final boolean isSelected = findSelectedPair(currentDossier) != null;

        if (ScreenUtils.isTablet() || listLayout) {
            view.setBackground(createSelectionBackground());
        } else {
            setCardSelected(view, isSelected);
        }
        view.setSelected(isSelected);
    }

    /**
     * Updates the selection first, then the checkbox and card flags, and only then the glyph,
     * because updateCheckboxIcon reads the checkbox's selected flag.
     */
    private void updateItem(RecyclerView.ViewHolder holder, boolean isChecked, boolean refresh) {
        setItemSelected(isChecked, holder, refresh);
        TextView cb = listLayout ? ((DossierItemViewHolder) holder).editCheckbox :
                ((LibraryCardViewHolder) holder).itvEditCheckbox;
        View card = listLayout ? ((DossierItemViewHolder) holder).card :
                ((LibraryCardViewHolder) holder).cardView;
        cb.setSelected(isChecked);
        card.setSelected(isChecked);

        updateCheckboxIcon(holder);
        setCardSelected(card, isChecked);
    }

    private boolean canShareDossier(DossierItem dossier) {
        return PrivilegeManager.getInstance().isEnabled();
    }

    /**
     * Opens with no page key, index, URL or extras.
     */
    public static void openDossierActivity(Activity activity, DossierItem dossier) {
        launchDossier(activity, dossier, null, -1, null);
    }

    /**
     * Resolves the server, from executeUrl when one is given, and the launch options, then either
     * handles a link drill inside an existing viewer or starts a new viewer activity with the item
     * and options as extras. Request code 3 marks launches with an executeUrl and 2 all others.
     */
    public static void openDossierInViewer(final Activity activity, final DossierItem dossier, String currentPageKey, int selectedIndex, String executeUrl, Map<String, Object> extras) {
        ServerConfig serverConfig = MstrApplication.getInstance().getAppConfig();
        ServerConnection serverConnection;

        if (executeUrl != null) {
            serverConnection = ServerConnection.fromName(executeUrl);
        } else {
            serverConnection = serverConfig.getCurrentServer();
        }

        // reset_flag must map to a Boolean when present; a missing key counts as false.
        boolean reloadDossier = extras != null && extras.containsKey("reset_flag") && (Boolean) (extras.get("reset_flag"));

        String parentId = null;
        String commentKey = null;
        boolean isReferredByCollab = false;

        // A URL points the login manager at its server. When it parses as a comment URL with at
        // least two parts, the viewer opens the collaboration panel, with part 0 as the page key
        // and part 1 as the comment to anchor on.
        if (executeUrl != null) {
            LoginManager.getInstance().setServer(serverConnection);

            ImmutableList<String> urlComponents = Notification2.parseCommentUrl(executeUrl);
            if (urlComponents != null && urlComponents.size() >= 2) {
                isReferredByCollab = true;
                parentId = urlComponents.get(0);
                commentKey = urlComponents.get(1);
            }
        } else {
            LoginManager.getInstance().setServer((ServerConnection) null);
        }

        boolean shouldLink = (extras != null) && extras.containsKey("link_drill") && (boolean) extras.get("link_drill");

        com.ralrerix.android.document.DossierLink link = null;
        if (null != extras) {
            link = (com.ralrerix.android.document.DossierLink) extras.get("RWLinkParameter");
        }

        // Inside a viewer a link drill is handled in place: a link object goes to onLinkDrill,
        // otherwise a manipulation helper applies it with forceExecute and passPrompt defaulting
        // to false. If neither is supplied, a new viewer is launched below.
        if (activity instanceof DocumentViewerActivity && shouldLink) {

            if (null != link) {
                ((DocumentViewerActivity) activity).onLinkDrill(link);

                return;
            }

            Commander.ViewHost helper = null;
            if (null != extras) {
                helper = (Commander.ViewHost) extras.get("manipulationHelper");
            }

            if (null != helper && null != extras) {
                boolean forceExecute = extras.containsKey("forceExecute") ? (boolean) extras.get("forceExecute") : false;
                boolean passPrompt = extras.containsKey("passPrompt") ? (boolean) extras.get("passPrompt") : false;

                helper.applyManipulation(forceExecute, passPrompt, dossier.getObjectID(),dossier.getType());

                return;
            }
        }
        // Close a DossierWebFragment that is still open
        if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
            DossierItem dossierInExecution = DossierWebFragment.currentDossier;
            // A linked launch, or a running web dossier that finishes its affinity, closes the
            // open web fragment first.
            if ((shouldLink || (dossierInExecution != null && dossierInExecution.shouldFinishAffinity()))) {
                DossierWebFragment fragment = DossierWebFragment.findDossierFragment(((androidx.appcompat.app.AppCompatActivity) activity).getSupportFragmentManager());
                if (fragment != null) {
                    fragment.close();
                }
            }
        }

        Intent intent = new Intent(activity, DocumentViewerActivity.class);

        if (dossier != null && dossier.shouldFinishAffinity()) {
            intent.putExtra("com.ralrerix.android.webapp.ShouldFinishAffinity", true);
        }
        // With link drill enabled an existing viewer is brought to the front; otherwise the top
        // instance is reused.
        intent.addFlags(LinkDrillManager.INSTANCE.isLinkDrillEnabled() ? Intent.FLAG_ACTIVITY_REORDER_TO_FRONT : Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle bundle = new Bundle();
        bundle.putSerializable("dossierInfo", dossier);
        intent.putExtras(bundle);

        intent.putExtra("reset_flag", reloadDossier);
        // Reads isReport from the item, so the item must be non-null; launchDossier returns early
        // for null.
        intent.putExtra("isReport", dossier.isReport());

        intent.putExtra("link_drill", shouldLink);
        intent.putExtra("RWLinkParameter", link);

        intent.putExtra("iServerName", serverConnection.getName());

        // Comment links take precedence; otherwise a page key, given or parsed from executeUrl,
        // opens that page directly.
        if (isReferredByCollab) {
            intent.putExtra("showCollaborationPanel", isReferredByCollab);
            intent.putExtra("anchorComment", commentKey);
            intent.putExtra("pageKey", parentId);
        } else {
            if (currentPageKey == null) {
                DossierLink executeLink = DossierLink.parse(executeUrl);
                if (executeLink != null) {
                    currentPageKey = executeLink.getPageKey();
                }
            }

            if (currentPageKey != null) {
                intent.putExtra("openRSDLayoutFromLibrarySearch", true);
                intent.putExtra("pageKey", currentPageKey);
            }
        }

        if (null != extras) {
            if (extras.containsKey("openRSDOfflineTransactionPopup")) {
                intent.putExtra("openRSDOfflineTransactionPopup", (Boolean) extras.get("openRSDOfflineTransactionPopup"));
            }

            if (extras.containsKey("RSDOpenedFromFullScreenSearch")) {
                intent.putExtra("RSDOpenedFromFullScreenSearch", (Boolean) extras.get("RSDOpenedFromFullScreenSearch"));
            }

            if (extras.containsKey("goToHomePage")) {
                intent.putExtra("goToHomePage", (Boolean) extras.get("goToHomePage"));
            }
        }

        // Starts the performance monitor and records a request start just before the launch.
        PerformanceMonitor monitor = PerformanceMonitor.getInstance();
        monitor.start();
        monitor.addStartedRecord(PerformanceMonitor.RecordType.REQUEST, null);

        int requestCode = 2;
        if (executeUrl != null) {
            requestCode = 3;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Only phone grid cards change color here: ten percent theme color when selected, white
     * otherwise. Tablets and list rows use the state-list background instead.
     */
    private void setCardSelected(View view, boolean selected) {
        if (!ScreenUtils.isTablet() && !listLayout && view instanceof CardView) {
            CardView cv = ((CardView) view);
            int selectionColor = activity.getResources().getColor(ColorRes.color_primary_theme_10percent);
            int color = selected ? selectionColor : Color.WHITE;
            cv.setCardBackgroundColor(color);
        }
    }

    /** A favourite's star is filled and orange, as the info window shows it; others show the outline. */
    private void setFavoriteIcon(TextView star, boolean favorite) {
        star.setText(favorite ? StringResourceIds.icon_favorite_fill_btn : StringResourceIds.icon_favorite_line_btn);
        star.setTextColor(activity.getResources().getColor(favorite ? ColorRes.color_orange : ColorRes.color_primary_theme));
    }

    /**
     * The button is disabled offline and during selection; a click toggles the favorite state
     * through GroupManager, passing the fragment along.
     */
    private void bindCollaborationButton(LibraryCardViewHolder holder, final DossierItem dossier) {

        holder.tvFavoriteButton.setEnabled(MstrApplication.getInstance().isNetworkReachable() && !isSelectionActive());
        setFavoriteIcon(holder.tvFavoriteButton, dossier.isInFavorite());
        holder.tvFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isFavorite = !dossier.isInFavorite();
                GroupManager.INSTANCE.setFavorite(isFavorite, dossier, libraryFragment, null);
            }
        });
    }

    /**
     * Decides which header docks at the top while scrolling and binds it into anchorView; it needs
     * a header at row 0. With 2 favorites expanded in all mode, entries is 3, so top rows 0 to 2
     * dock Favorites and rows from 3 dock All, bound as position 3; collapsed, entries is 1.
     * Returns false and drops the popup when there is no title or the group is empty; returns true
     * without rebinding while the same group is docked, unless forceRecycle.
     */
    public boolean showSearchPopup(View anchorView, int featuredPosition, int scrollY, boolean forceRecycle) {
        if (anchorView == null || featuredPosition < 0
                || displayedItems == null || featuredPosition >= displayedItems.size()
                || displayedItems.get(0) != null) {    // No dock if first displayedItem is not header
            searchPopup = null;
            return false;
        }

        String headerTitle = null;
        String groupId = categoryName;
        int favoriteCount = getFavoriteCount();
        int headerPosition = 0;

        if (viewMode == VIEW_MODE_ALL) {
            if (favoritesShown) {
                int entries = expanded ? favoriteCount + 1 : 1;
                if (featuredPosition >= 0 && featuredPosition < entries) {
                    headerTitle = activity.getString(StringResourceIds.FAVORITES_CATEGORY_TITLE);
                    groupId = FAVORITES_GROUP_ID;
                } else if (featuredPosition >= entries && entries < displayedItems.size()) {
                    headerTitle = activity.getString(StringResourceIds.ALL_ELEMENT);
                    groupId = ALL_GROUP_ID;
                    headerPosition = entries;
                }
            } else {
                headerTitle = activity.getString(StringResourceIds.ALL_ELEMENT);
                groupId = ALL_GROUP_ID;
            }
        } else {
            headerTitle = featuredPosition >= 0 ? searchText : null;
        }

        int count = favoriteCount;
        // Only the All group counts the full list; Favorites and categories count
        // favoriteDossiers.
        if (viewMode == VIEW_MODE_ALL && DossierGroup.isAll(groupId)) {
            count = dossiers == null ? 0 : dossiers.size();
        }

        if (TextUtils.isEmpty(headerTitle) || count == 0) {
            searchPopup = null;
            return false;
        }

        if (searchPopup != null && !forceRecycle
                && TextUtils.equals(groupId, searchPopup.getGroupId())) {
            return true;
        }

        searchPopup = new GroupHeaderHolder(activity, anchorView);
        searchPopup.setDocked(true);
        searchPopup.onPositionChanged(scrollY);
        // headerPosition 0 binds as Favorites only while favorites are shown; otherwise bindHeader
        // treats it as All.
        bindHeader(searchPopup, headerPosition);
        return true;
    }

    public static void launchDossier(Activity activity, DossierItem dossier, String executeUrl, Map<String, Object> extras) {
        launchDossier(activity, dossier, null, -1, executeUrl, extras);
    }

    public static void launchDossier(Activity activity, DossierItem dossier, String currentPageKey, int selectedIndex, Map<String, Object> extras) {
        launchDossier(activity, dossier, currentPageKey, selectedIndex, null, extras);
    }

    /**
     * Returns executeUrl unchanged unless it is empty and an item is given. Then it builds
     * serverKey/app/projectID/objectID, appends a bookmark segment when asked and passes the
     * result through DossierLink.withDemoApp; project P1 and object O1 give serverKey/app/P1/O1.
     */
    public static String buildExecuteUrl(String executeUrl, DossierItem dossier, boolean bookmark) {
        ServerConnection currentServer = MstrApplication.getInstance().getServerInfo();

        if (TextUtils.isEmpty(executeUrl) && dossier != null) {
            executeUrl = currentServer.getServerKey() + "/app/" + dossier.getProjectID() + "/" + dossier.getObjectID();

            if (bookmark) {
                executeUrl += "/bookmark/" + defaultBookmarkId;
            }
            executeUrl = DossierLink.withDemoApp(executeUrl, currentServer);
        }

        return executeUrl;
    }

    /**
     * Main entry point. It ignores a null item and, unless the launch comes from outside the app,
     * any item the privilege check rejects. Viewable items go to the document viewer; otherwise,
     * when the web path is enabled, the item opens as a web fragment inside the library activity
     * or by starting that activity.
     */
    public static void launchDossier(Activity activity, DossierItem dossier, String currentPageKey, int selectedIndex, String executeUrl, Map<String, Object> extras) {
        if (null == dossier) {
            return;
        }

        boolean isDeepLink = (extras != null) && extras.containsKey("link_from_outside") && (boolean) extras.get("link_from_outside");
        boolean reloadDossier = (extras != null) && extras.containsKey("reset_flag") && (boolean) extras.get("reset_flag");

        if (!isDeepLink && !canOpenInActivity(activity, dossier)) {
            return;
        }

        boolean isLibrary = (activity instanceof  DossierLibraryActivity);
        if (isLibrary) {
            ((DossierLibraryActivity)activity).libraryController.dismissPopup();
        }

        // An explicit page key wins over the one in extras.
        if (TextUtils.isEmpty(currentPageKey) && extras != null) {
            currentPageKey = (String) extras.get("currentPageKey");
        }

        if (dossier.canBeViewed()) {
            openDossierInViewer(activity, dossier, currentPageKey, selectedIndex, executeUrl, extras);
        } else if (rsdEnabled) {
            // The reset flag also serves as the bookmark flag for the built URL.
            String dossierUrl = buildExecuteUrl(executeUrl, dossier, reloadDossier);

            boolean linkDrill = false;
            if (extras != null && extras.containsKey("link_drill")) {
                linkDrill = (boolean) extras.get("link_drill");
            }

            com.ralrerix.android.document.DossierLink link = null;
            if (null != extras) {
                link = (com.ralrerix.android.document.DossierLink) extras.get("RWLinkParameter");
            }

            Map<String, Object> pars = new HashMap<>();
            pars.put("executeUrl", dossierUrl);
            pars.put("currentPageKey", currentPageKey);
            pars.put("dossierInfo", dossier);
            pars.put("link_drill", linkDrill);
            pars.put("RWLinkParameter", link);

            if (extras != null && extras.containsKey("goToHomePage")) {
                pars.put("goToHomePage", extras.get("goToHomePage"));
            }

            // Inside the library the fragment opens directly; elsewhere the same values travel as
            // intent extras. pars always holds currentPageKey, so that extra is always written,
            // possibly as null.
            if (isLibrary) {
                DossierWebFragment.openDossier(((DossierLibraryActivity)activity).getSupportFragmentManager(), pars);
            } else {
                Intent intent = new Intent(activity, DossierLibraryActivity.class);

                intent.putExtra("executeUrl", dossierUrl);
                if (pars.containsKey("currentPageKey"))
                    intent.putExtra("currentPageKey", currentPageKey);
                if (null != link)
                    intent.putExtra("RWLinkParameter", link);
                intent.putExtra("dossierInfo", dossier);
                intent.putExtra("link_drill", linkDrill);

                // With link drill enabled an existing library activity is reordered to the front;
                // otherwise the activity starts in a new task.
                intent.addFlags(LinkDrillManager.INSTANCE.isLinkDrillEnabled() ? Intent.FLAG_ACTIVITY_REORDER_TO_FRONT : Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Shows the soft keyboard for the given view.
     */
    public static void showKeyboard(Context context, View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Delegates to the static fragment of the most recently constructed adapter; without one
     * nothing is renamed, though the event is still tracked.
     */
    public static void renameDossier(DossierItem dossier, String newName, LibraryFragment.RenameResultCallback callback) {
        if (dossier == null) {
            return;
        }

        if (libraryFragment != null) {
            libraryFragment.renameDossier(dossier, newName, callback);
        }

        MstrApplication.trackEvent("DossierLibrary", "Dossier Renamed", null, 1);
    }

    /**
     * Returns quietly for a null context, a missing input service or a null view.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context == null) {return;}

        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null || view == null) {return;}

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows an item's unread collaboration count. The count is read only when the user holds the
     * project privilege checked here; otherwise it stays 0 and the badge is hidden. The badge is
     * also hidden when a collaboration session exists but is not both connected and authorized;
     * having no session counts as connected.
     */
    private void bindBadgeCount(RecyclerView.ViewHolder holder, DossierItem dossier, boolean listLayout) {
        if (holder == null || dossier == null) {
            return;
        }

        View icon;
        TextView textView;

        if (listLayout) {
            icon = ((DossierItemViewHolder) holder).unreadNumberLayout;
            textView = ((DossierItemViewHolder) holder).unreadNumber;
        } else {
            icon = ((LibraryCardViewHolder) holder).unreadNumberLayout;
            textView = ((LibraryCardViewHolder) holder).tvUnreadNumber;
        }

        MstrApplication application = MstrApplication.getInstance();
        ServerConnection connection = application.getServerInfo();
        int count = 0;
        boolean isConnected = false;

        if (PrivilegeManager.getInstance().hasProjectPrivilege(connection, dossier.getProjectID(), 263)) {
            CollaborationCounter manager = CollaborationCounter.getInstance();
            count = manager.getCountForDossier(dossier);
        }

        CollaborationClient currentSession = CollaborationManager.getInstance().getCurrentSession();
        if (currentSession == null || (currentSession.isConnected() && currentSession.isAuthorized())) {
            isConnected = true;
        }

        if (count <= 0 || !isConnected) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            String countString = "" + count;

            // 0x63 is 99, so 99 shows as 99 and 100 or more as 99+.
            if (count > 0x63) {
                countString = "99+";
            }

            textView.setText(countString);
        }
    }

    /**
     * Only large screens show this label. Sort types 6 and 7 read Viewed, 2 and 3 read Added, and
     * any other reads Updated; the trailing space separates it from the time text.
     */
    private void setUpdatedLabel(TextView updated) {
        if (updated == null || !ScreenUtils.isLargeScreen(this.activity)) {
            return;
        }

        int tag = StringResourceIds.UPDATED;
        int sortFilter = getSortType();
        if (sortFilter == 6 || sortFilter == 7) {
            tag = StringResourceIds.VIEWED;
        } else if (sortFilter == 3 || sortFilter == 2) {
            tag = StringResourceIds.ADDED;
        }

        updated.setText(this.activity.getString(tag) + " ");
    }

    /**
     * Shows how long ago the date chosen by sort type happened: shared-by time for 2 and 3, view
     * time for 6 and 7, update time otherwise. Items without an update date show their
     * modification date string as is. With an update date, it also overwrites the shared date
     * fields that the badge code reads.
     */
    private void setUpdatedTime(TextView updated, int pos, boolean listLayout) {
        if (updated == null) {
            return;
        }

        DossierItem dossier = getDossier(pos);
        if (dossier == null)
            return;

        Date UTCTime = new Date();

        if (dossier.getUpdateDate() != null && !dossier.getUpdateDate().isEmpty()) {
            currentTime = parseDate(dossier.getUpdateDate());
            lastViewedDate = parseDate(dossier.getViewDate());
            lastUpdatedDate = parseDate(dossier.getSharedByTime());

            // A missing date leaves the offset at 0. For example, an item viewed 90 minutes ago
            // under sort 6 passes an offset of 5,400,000 ms to the formatter.
            long offset = 0;
            int sortFilter = getSortType();
            if (sortFilter == 2 || sortFilter == 3) {
                if (lastUpdatedDate != null) {
                    offset = UTCTime.getTime() - lastUpdatedDate.getTime();
                }
            } else if (sortFilter == 7 || sortFilter == 6) {
                if (lastViewedDate != null) {
                    offset = UTCTime.getTime() - lastViewedDate.getTime();
                }
            } else if (currentTime != null) {
                offset = UTCTime.getTime() - currentTime.getTime();
            }

            String offsetText = RelativeTimeFormatter.formatRelativeWithPrefix("", offset, this.activity);
            // Under the view sorts, an empty result is shown as Not viewed.
            if (offsetText.isEmpty() && (sortFilter == 7 || sortFilter == 6)) {
                offsetText = this.activity.getResources().getString(
                        StringResourceIds.NOT_VIEWED);
            }

            updated.setText(offsetText);
        } else {
            updated.setText(dossier.getModificationDate());
        }
    }

    /**
     * Returns early for header positions. Otherwise it starts from the placeholder state and loads
     * the item's image; failure restores the placeholder and success shows the image.
     */
    private void loadThumbnail(RecyclerView.ViewHolder viewHolder, int featuredIndex, final boolean asList) {
        final DossierItem dossier = getDossier(featuredIndex);

        if (null == dossier) {
            return;
        }

        final LoaderImageView image;
        final View emptyThumbnail;
        final IconFontTextView documentIcon;

        image = asList ? ((DossierItemViewHolder)viewHolder).dossierImage : ((LibraryCardViewHolder)viewHolder).imgLibrary;
        emptyThumbnail = asList ? ((DossierItemViewHolder)viewHolder).defaultDossierIcon : ((LibraryCardViewHolder)viewHolder).itvDossierDefaultImage;
        final TextView documentLabel = asList ? ((DossierItemViewHolder) viewHolder).rsdIconAfterName : ((LibraryCardViewHolder) viewHolder).itvRsdIcon;
        documentIcon = asList ? ((DossierItemViewHolder)viewHolder).defaultRsdIcon : ((LibraryCardViewHolder)viewHolder).itvRsdDefaultImage;

        // Viewable items show the document label in both layouts.
        boolean isDocument = dossier.canBeViewed();
        if (!asList && documentLabel != null){
            documentLabel.setVisibility(isDocument ? View.VISIBLE:View.GONE);
        }

        if (asList && documentLabel != null){
            documentLabel.setVisibility(isDocument ? View.VISIBLE:View.GONE);
        }
        showThumbnailState(isDocument, image, emptyThumbnail, documentIcon);
        image.setImageURL(dossier.getImageURL());
        image.removeView(image.getSpinner());

        image.loadImage(dossier.getImageURL(),  new ImageLoader.ImageLoadListener() {

            @Override
            public void onFailure(CacheKey key, String message) {
                boolean isDocumentItem = dossier.canBeViewed();
                showThumbnailState(isDocumentItem, image, emptyThumbnail, documentIcon);
            }

            @Override
            public void onLoaded(CacheKey key, byte[] imageData) {
                showImage(image, emptyThumbnail, documentIcon, asList);
            }
        });
    }

    /**
     * Hides and clears the image, then shows one placeholder: the document icon for viewable
     * items, the empty thumbnail for all others.
     */
    private void showThumbnailState(boolean isDocument,LoaderImageView image, View emptyThumbnail, View documentIcon) {
        image.setVisibility(View.GONE);
        image.getImageView().setImageBitmap(null);
        image.getImageView().setVisibility(View.GONE);
        image.removeView(image.getSpinner());
        if (isDocument) {
            emptyThumbnail.setVisibility(View.GONE);
            documentIcon.setVisibility(View.VISIBLE);
        } else
        {
            emptyThumbnail.setVisibility(View.VISIBLE);
            documentIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Called from the image loader's listener, so the view changes are posted through
     * UiThread.runOnUiThread. Grid images get horizontal margins, and that cast needs the image
     * view's params to be RelativeLayout params.
     */
    private void showImage(final LoaderImageView image, final View emptyThumbnail, final IconFontTextView documentIcon, final boolean asList) {
        UiThread.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                image.setVisibility(View.VISIBLE);
                image.getImageView().setVisibility(View.VISIBLE);
                emptyThumbnail.setVisibility(View.GONE);
                documentIcon.setVisibility(View.GONE);

                if (!asList) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image.getImageView().getLayoutParams();
                    layoutParams.setMargins(itemMargin, 0, itemMargin, 0);
                    image.getImageView().setLayoutParams(layoutParams);
                }
                image.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        });
    }

    /**
     * On failure, rebinds the first row showing the item with that object ID and refreshes the
     * info window's mention count; dossierId must be non-null and the host a
     * DossierLibraryActivity. On success, the whole library reloads.
     */
    @Override
    public void onResult(boolean success, String dossierId) {
        if (!success) {
            int index = -1;
            for (int i = 0; i < displayedItems.size(); i++) {
                if (displayedItems.get(i) != null && dossierId.equals(displayedItems.get(i).getObjectID())) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                notifyItemChanged(index);
            }
            InfoWindowFragment infoWindow =
                    ((DossierLibraryActivity) activity).getInfoWindow();
            if (infoWindow != null) {
                infoWindow.updateMentionsCount();
            }
        } else {
            if (libraryFragment != null) {
                libraryFragment.reloadLibrary();
            }
        }
    }

    /**
     * Never consumes touches or back presses.
     */
    @Override
    public boolean handleTouch(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * viewType is 1 from grid cards and 2 from list rows, not the adapter's own view-type codes.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, DossierItem dossier, int viewType, int position);
    }

    /**
     * Draws a thin hint-colored line under list rows, starting after the leading icon area and
     * fading with each row's alpha.
     */
    public static class DividerDecoration extends RecyclerView.ItemDecoration {
        private Context context;
        private Paint paint;
        private int strokeWidth;
        private int baseAlpha;

        public DividerDecoration(Context context) {
            this.context = context;
            paint = new Paint();
            strokeWidth = StyleUtils.roundDpToPx(0.5f, context);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(context.getResources().getColor(ColorRes.color_hint));
            baseAlpha = paint.getAlpha();
        }

        /**
         * Reserves stroke-width space below every row whose layout position is within the item
         * count, even though onDraw skips the last line.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            if (params.getViewLayoutPosition() < state.getItemCount()) {
                outRect.set(0, 0, 0, (int)paint.getStrokeWidth());
            } else {
                outRect.setEmpty();
            }
        }

        /**
         * The start offset is 4 + 2 × 20 + 48 = 92 dp, with each part rounded to pixels on its
         * own. The line follows the row's translation so it moves with animations, and the row's
         * alpha scales the base alpha: a row at 0.5 with base 255 draws at 127.
         */
        private void drawDivider(Canvas c, RecyclerView parent, int childIndex, RecyclerView.State state) {
            View child = parent.getChildAt(childIndex);
            if (child == null) {
                return;
            }

            int margin = StyleUtils.roundDpToPx(4.0f, context) + StyleUtils.roundDpToPx(20.0f, context) * 2 +  StyleUtils.roundDpToPx(48.0f, context);	//the divider start position
            // Half the stroke below the row bottom; a 1 px stroke gives 0 through integer
            // truncation.
            int paddingBottom = (int)(paint.getStrokeWidth()/2.0f);

            int left = child.getLeft() + margin;
            int right = child.getRight();

            int cAlpha = (int) (child.getAlpha() * (float) baseAlpha);
            paint.setAlpha(cAlpha);

            float y = child.getBottom() + paddingBottom + child.getTranslationY();

            c.drawLine(left + child.getTranslationX(), y, right + child.getTranslationX(), y, paint);
        }

        /**
         * Walks the visible adapter positions and maps each one to a child index by subtracting
         * the first visible position; the adapter's last row gets no line. Requires a
         * LinearLayoutManager.
         */
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);

            int itemCount = parent.getAdapter().getItemCount();
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            int start = layoutManager.findFirstVisibleItemPosition();
            int end = layoutManager.findLastVisibleItemPosition();

            for (int i = start; i <= end; i++) {
                if (i != itemCount-1) {
                    drawDivider(c,parent,i - start,state);
                }
            }
        }
    }
}
