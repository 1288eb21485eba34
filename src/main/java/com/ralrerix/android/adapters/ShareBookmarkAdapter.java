/*
 * Shows bookmarks for sharing in two collapsible sections, each under a title row. Bookmarks are
 * sorted by name and split by whether their owner equals an empty string (myBookmarks) or not
 * (sharedWithMe). getItemViewType maps positions to five view types using fixed section counts,
 * header counts and expanded flags, and onBindViewHolder reverses that mapping to find the
 * bookmark for a row. Selection lives in the caller's selectedBookmarks list, which is changed in
 * place and capped at 15. selectedCount tracks only myBookmarks entries so the select-all checkbox
 * can show none, some or all. Every selection change calls selectionListener, which must be set
 * before rows are clicked.
 */
package com.ralrerix.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.R;
import com.ralrerix.android.dossier.model.EmbeddedBookmark;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.dossier.ui.view.share.ShareView;
import com.ralrerix.android.utils.StringUtils;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareBookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> { // RecyclerView adapter for share bookmark feature.
    /**
     * This is the caller's list, and the constructor sorts it in place.
     */
    private List<EmbeddedBookmark> bookmarks;
    private List<EmbeddedBookmark> myBookmarks;
    private List<EmbeddedBookmark> sharedWithMe;
    /**
     * This is the caller's list, kept by reference; clicks add to it and remove from it directly,
     * so getSelectedBookmarks returns that same object.
     */
    private List<EmbeddedBookmark> selectedBookmarks;

    private Context context;
    private LayoutInflater inflater;

    /**
     * These are fixed at construction. Row counts use them rather than the list sizes, so
     * collapsing a section (which clears its list) does not change them.
     */
    private int myCount;
    private int sharedCount;
    /**
     * Counts the non-bookmark rows above each section's bookmarks: 0 when the section is empty, 2
     * (title plus select-all) for two or more own bookmarks, and 1 otherwise.
     */
    private int myHeaderCount;
    private int sharedHeaderCount;

    private boolean myExpanded;
    private boolean sharedExpanded;
    /**
     * Written by updateSelectAllIcon; it decides whether a select-all click adds or removes.
     */
    private boolean anySelected;

    private String ownerName;

    /**
     * Counts only selected myBookmarks entries. Shared selections sit in selectedBookmarks but are
     * not counted here.
     */
    private int selectedCount = 0;
    private ShareView.SelectionListener selectionListener;

    public ShareBookmarkAdapter(Context context, List<EmbeddedBookmark> bookmarks,
                                List<EmbeddedBookmark> selectedBookmarks, String ownerName) {
        this.context = context;
        this.bookmarks = bookmarks;
        this.myBookmarks = new ArrayList<>();
        this.sharedWithMe = new ArrayList<>();
        this.selectedBookmarks = selectedBookmarks;
        this.ownerName = ownerName;
        anySelected = false;

        inflater = LayoutInflater.from(this.context);
        // Sorting before the split keeps both sections in name order; getName of the first
        // compared bookmark must be non-null.
        Collections.sort(bookmarks, new Comparator<EmbeddedBookmark>() {
            @Override
            public int compare(EmbeddedBookmark o1, EmbeddedBookmark o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        collectMyBookmarks();
        collectSharedBookmarks();
        // Preselected bookmarks raise selectedCount only if they are own bookmarks. For example, 3
        // preselected with 2 own gives selectedCount 2.
        for (EmbeddedBookmark b : selectedBookmarks) {
            if(myBookmarks.contains(b)) {
                selectedCount++;
            }
        }
        myCount = myBookmarks.size();
        // For example, 4 own and 1 shared give myHeaderCount 2 and sharedHeaderCount 1.
        myHeaderCount = computeHeaderCount(myCount, true);
        sharedCount = sharedWithMe.size();
        sharedHeaderCount = computeHeaderCount(sharedCount, false);

        myExpanded = true;
        sharedExpanded = true;
    }

    private void collectMyBookmarks() {
        for(EmbeddedBookmark b: bookmarks) {
            if(StringUtils.equalsNullSafe(b.getOwner(), "")) {
                myBookmarks.add(b);
            }
        }
    }

    private void collectSharedBookmarks() {
        for(EmbeddedBookmark b: bookmarks) {
            if(!StringUtils.equalsNullSafe(b.getOwner(), "")) {
                sharedWithMe.add(b);
            }
        }
    }

    private int computeHeaderCount(int count, boolean my)
    {
        // Examples: (0, any) gives 0, (5, true) gives 2, (1, true) gives 1, and (5, false) gives
        // 1.
        if(count == 0) {
            return 0;
        } else if(count > 1 && my){
            return 2;
        }

        return 1;
    }

    private int getMyRowCount() {
        if(myExpanded) {
            // For example, 4 own bookmarks while expanded give 4 + 2 = 6 rows. With no own
            // bookmarks this returns 0, so the section vanishes.
            return myCount + myHeaderCount;
        } else {
            return 1;   //only myTitle view holder is visible
        }
    }

    private int getSharedRowCount() {
        if(sharedExpanded) {
            return sharedCount + sharedHeaderCount;
        } else {
            return 1;   //only sharedTitle view holder is visible
        }
    }

    public boolean isSelectionFull() {
        // Returns true only when exactly 15 bookmarks are selected, the same cap that select-all
        // and row clicks enforce.
        if(selectedBookmarks.size() == 15) {
            return true;
        }
        return false;
    }

    public List<EmbeddedBookmark> getSelectedBookmarks() {
        return this.selectedBookmarks;
    }

    // view types: 1 my title, 2 select all, 3 my bookmark, 4 shared title, 5 shared bookmark
    @Override
    public int getItemViewType(int position) {
        int count = myCount;
        // With no own bookmarks, getMyRowCount is 0, so position 0 is the shared title.
        if (count == 0) {
            // no own bookmarks: index 0 is the shared title, the rest are shared bookmarks
            if(position == 0) {
                return 4;
            } else {
                return 5;
            }
        } else {
            // for all the following view holders, the first one (pos == 0) is title
            if(position == 0 && myCount > 0) {
                return 1;
            } else if(position == 1 && myCount > 1 && myExpanded) {
                return 2;
            } else if(position < getMyRowCount()){
                return 3;
            } else if (position == getMyRowCount()) {
                return 4;
            } else {
                return 5;
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty section adds 0 rows while expanded; a collapsed section still adds its title
        // row.
        return getMyRowCount() + getSharedRowCount();
    }

    // Bookmark selection related functions
    private void setSelectAllListener(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When no own bookmark is selected, this adds own bookmarks in order until 15 are
                // selected. Otherwise, whether some or all are selected, it removes every own
                // bookmark from the selection.
                if(!anySelected) {
                    for (EmbeddedBookmark bookmark : myBookmarks) {
                        if(!selectedBookmarks.contains(bookmark)) {
                            if(selectedBookmarks.size() >= 15) {
                                break;
                            }
                            selectedBookmarks.add(bookmark);
                            selectedCount++;
                        }
                    }
                } else {
                    for (EmbeddedBookmark bookmark : myBookmarks) {
                        if(selectedBookmarks.contains(bookmark)) {
                            selectedBookmarks.remove(bookmark);
                            selectedCount--;
                        }
                    }
                }
                // The full rebind refreshes every checkbox and runs updateSelectAllIcon, which
                // resets anySelected for the next click.
                notifyDataSetChanged();
                selectionListener.onSelectionChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // The click listener and first icon are set once at creation; onBindViewHolder refreshes
        // the icon on each bind.
        if (viewType == 2) {
            view = inflater.inflate(R.layout.dossier_share_dossier_bookmark_select_all, parent, false);
            IconFontTextView checkBox = (IconFontTextView) view.findViewById(R.id.check_box);
            setSelectAllListener(view);
            updateSelectAllIcon(checkBox);
            viewHolder = new SelectAllViewHolder(view);
        } else if(viewType == 3 || viewType == 5){
            view = inflater.inflate(R.layout.dossier_share_dossier_bookmark_info, parent, false);
            // Owner details appear only on shared rows (type 5).
            view.findViewById(R.id.owner_info).setVisibility(
                viewType == 5 ? View.VISIBLE :  View.GONE
            );
            viewHolder = new BookmarkInfoViewHolder(view);
        } else {
            // Title view holder
            view = inflater.inflate(R.layout.dossier_share_dossier_bookmark_list_title, parent, false);
            TextView title = (TextView) view.findViewById(R.id.list_title);
            title.setText(
                context.getResources().getString(viewType == 1 ?
                                                    R.string.MY_BOOKMARK : R.string.SHARED_WITH_ME_CAPITAL));
            IconFontTextView toggleButton = (IconFontTextView) view.findViewById(R.id.toggle_button);
            if(viewType == 1) {
                // With nothing shared, the own title hides its toggle, so the own section cannot
                // be collapsed. The shared title does the same when there are no own bookmarks.
                if(sharedCount == 0) {
                    toggleButton.setVisibility(View.GONE);
                    toggleButton.setEnabled(false);
                } else {
                    setToggleListener(toggleButton, viewType);
                }
            } else {
                // the shared title gets a fixed height of 30 dp when own bookmarks exist
                if(myCount != 0) {
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            StyleUtils.roundDpToPx(30.0F, context));
                    view.setLayoutParams(params);
                }
                // without own bookmarks the toggle button is hidden
                if(myCount == 0) {
                    toggleButton.setVisibility(View.GONE);
                    toggleButton.setEnabled(false);
                } else {
                    setToggleListener(toggleButton, viewType);
                }
            }
            viewHolder = new TitleViewHolder(view);
        }
        return viewHolder;
    }

    private void updateSelectAllIcon(IconFontTextView checkBox) {
        // Shows unchecked when no own bookmark is selected, checked when selectedCount equals
        // myCount, and indeterminate otherwise. It also records anySelected. For example, 2 of 5
        // selected shows indeterminate.
        if(selectedCount > 0) {
            checkBox.setTextColor(context.getResources().getColor(R.color.color_primary_theme));
            this.anySelected = true;
            if(selectedCount == myCount) {
                checkBox.setText(context.getResources().getString(R.string.checkbox_checked_icon));
            } else {
                checkBox.setText(context.getResources().getString(R.string.indeterminate_icon));
            }
        } else {
            checkBox.setText(context.getResources().getString(R.string.checkbox_unchecked_icon));
            checkBox.setTextColor(context.getResources().getColor(R.color.color_secondary_text));
            this.anySelected = false;
        }
    }

    private void setToggleListener(final IconFontTextView toggleView, final int sectionViewType) {
        if(sectionViewType == 1) {
            toggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Collapsing clears the section list and expanding rebuilds it from bookmarks.
                    // getItemCount follows the expanded flag, so onBindViewHolder is not asked for
                    // rows from a cleared list.
                    if(myExpanded) {
                        myExpanded = false;
                        toggleView.setText(context.getResources().getString(R.string.drop_down_in_pdf_options_not_collapsed));
                        myBookmarks.clear();
                    } else {
                        myExpanded = true;
                        toggleView.setText(context.getResources().getString(R.string.drop_down_in_pdf_options_collapsed));
                        collectMyBookmarks();
                    }
                    notifyDataSetChanged();
                }
            });
        } else {
            toggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(sharedExpanded) {
                        sharedExpanded = false;
                        toggleView.setText(context.getResources().getString(R.string.drop_down_in_pdf_options_not_collapsed));
                        sharedWithMe.clear();
                    } else {
                        sharedExpanded = true;
                        toggleView.setText(context.getResources().getString(R.string.drop_down_in_pdf_options_collapsed));
                        collectSharedBookmarks();
                    }
                    notifyDataSetChanged();
                }
            });
        }
    }

    // Bind view elements for each bookmark holder
    private void bindBookmark(final BookmarkInfoViewHolder holder, final EmbeddedBookmark bookmark) {
        holder.nameText.setText(bookmark.getName());
        // Uses the medium font and a visible dot when ownerName equals the bookmark id; otherwise
        // it uses the regular font and an INVISIBLE dot that still takes up layout space.
        holder.nameText.setTypeface(
                StringUtils.equalsNullSafe(ownerName, bookmark.getBookmarkId()) ?
                    Typeface.create(context.getResources().getString(R.string.font_family_medium), Typeface.NORMAL) :
                    Typeface.create(context.getResources().getString(R.string.font_family_regular), Typeface.NORMAL)
        );
        holder.blueDot.setVisibility(StringUtils.equalsNullSafe(ownerName, bookmark.getBookmarkId()) ? View.VISIBLE : View.INVISIBLE);
        holder.ownerText.setText(bookmark.getOwner());
        holder.dateText.setText(bookmark.getUpdateDate());
        holder.checkBox.setText(context.getResources().getString(
                selectedBookmarks.contains(bookmark) ? R.string.checkbox_checked_icon : R.string.checkbox_unchecked_icon));
        holder.checkBox.setTextColor(context.getResources().getColor(
                selectedBookmarks.contains(bookmark) ? R.color.color_primary_theme : R.color.color_secondary_text));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles membership in selectedBookmarks, and an add is silently refused once 15
                // are selected. Only own rows (type 3) change selectedCount and rebind everything,
                // which updates the select-all icon; shared rows update just their own checkbox.
                if(selectedBookmarks.contains(bookmark)) {
                    holder.checkBox.setText(context.getResources().getString(R.string.checkbox_unchecked_icon));
                    holder.checkBox.setTextColor(context.getResources().getColor(R.color.color_secondary_text));
                    selectedBookmarks.remove(bookmark);
                    if(holder.getItemViewType() == 3) {
                        selectedCount--;
                    }
                } else if(selectedBookmarks.size() < 15){
                    holder.checkBox.setText(context.getResources().getString(R.string.checkbox_checked_icon));
                    holder.checkBox.setTextColor(context.getResources().getColor(R.color.color_primary_theme));
                    selectedBookmarks.add(bookmark);
                    if(holder.getItemViewType() == 3) {
                        selectedCount++;
                    }
                }
                if(holder.getItemViewType() == 3) {
                    notifyDataSetChanged();
                }
                // Called after every click, including a refused add, with no null check.
                selectionListener.onSelectionChanged();
            }
        });
    }

    public void setSelectionListener(ShareView.SelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof SelectAllViewHolder) {
            updateSelectAllIcon(((SelectAllViewHolder) holder).checkBox);
        } else if(holder instanceof BookmarkInfoViewHolder) {
            final BookmarkInfoViewHolder bkHolder = ((BookmarkInfoViewHolder) holder);
            List<EmbeddedBookmark> bookmarks;
            int positionAdj;
            // An own row's index is position minus myHeaderCount. A shared row's index subtracts
            // all own rows plus the shared title. For example, with 3 own bookmarks expanded,
            // position 6 maps to 6 - (5 + 1) = 0.
            if(bkHolder.getItemViewType() == 3) {
                bookmarks = myBookmarks;
                positionAdj = myHeaderCount;
            } else {
                bookmarks = sharedWithMe;
                positionAdj = getMyRowCount();
                positionAdj += sharedHeaderCount;
            }
            final EmbeddedBookmark bookmark = bookmarks.get(position - positionAdj);
            bindBookmark(bkHolder, bookmark);
        }
    }

    public static class SelectAllViewHolder extends  RecyclerView.ViewHolder {
        IconFontTextView checkBox;
        private SelectAllViewHolder(View itemView) {
            super(itemView);
            checkBox = (IconFontTextView) itemView.findViewById(R.id.check_box);
        }
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        private TitleViewHolder(View itemView) {
            super(itemView);
            IconFontTextView toggleButton = (IconFontTextView) itemView.findViewById(R.id.toggle_button);
        }
    }

    public static class BookmarkInfoViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shadows the inherited itemView field and holds the same row view.
         */
        View itemView;
        IconFontTextView blueDot;
        TextView nameText;
        TextView ownerText;
        TextView dateText;
        IconFontTextView checkBox;

        private BookmarkInfoViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            blueDot = (IconFontTextView) itemView.findViewById(R.id.blue_dot);
            itemView.findViewById(R.id.owner_info);
            nameText = (TextView) itemView.findViewById(R.id.bookmark_name);
            ownerText = (TextView) itemView.findViewById(R.id.owner_name);
            dateText = (TextView) itemView.findViewById(R.id.update_date);
            checkBox = (IconFontTextView) itemView.findViewById(R.id.check_box);
        }
    }


}
