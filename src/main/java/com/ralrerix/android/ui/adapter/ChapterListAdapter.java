/*
 * Flattens an array of chapters into one row list for a RecyclerView. Each chapter becomes a row,
 * followed by one row per page only when that chapter has more than one page. setChapters builds
 * the list and works out the selected row from a key. onBindViewHolder styles each row as
 * selected, and as usable or dimmed depending on network reachability and cached content.
 * onItemClick turns a tap into a chapter or page callback. setChapters, binding and clicks all
 * update the shared selection state in selectedKey, selectedPosition and currentKey, and
 * getMaxItemWidth measures every row so a caller can size the list's container.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.core.ui.chapter.ChapterListItem;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.dossier.model.Chapter;
import com.ralrerix.android.dossier.model.Page;
import com.ralrerix.android.dossier.ui.fragment.cache.ResourceTypes;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.utils.StyleUtils;

import java.util.ArrayList;

/**
 * Lists the chapters of a dossier and, for chapters with more than one page, their pages.
 */
public class ChapterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Chapter and Page objects in display order. Row positions index this list, while getItemKey
     * indexes the chapters array instead.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private Chapter[] chapters;
    /**
     * Key that rows are matched against to be drawn as selected. setChapters sets it to the
     * current key cut at its first '-'.
     */
    private String selectedKey;
    private ChapterSelectionListener selectionListener;
    private boolean restricted;
    /**
     * Last non-empty key handed to setChapters. A row whose full page key equals it stays usable
     * even when the network is unreachable.
     */
    private String lastKey;
    private int selectedPosition;
    private String currentKey;
    /**
     * Read by onBindViewHolder through ResourceTypes.checkEntry, so callers set these two public
     * fields before rows are bound.
     */
    public Project projectInfo;
    public String dossierId;
    private ChapterClickListener clickListener;

    public ChapterListAdapter(Context context, Chapter[] chapters, String currentKey, boolean restricted) {
        this.context = context;
        this.restricted = restricted;
        setChapters(chapters, currentKey);
    }

    /**
     * Resolves a row to what a tap acts on. A chapter row with pages yields its first page, and a
     * page row yields itself. Any other object, or an out-of-range position, yields null.
     */
    private Object getChapterOrPage(int position) {
        Object obj = getItem(position);
        if (obj == null) {
            return null;
        }
        if (obj instanceof Chapter) {
            Chapter chapter = (Chapter)obj;
            Page[] pages = chapter.getPages();
            if (pages != null && pages.length > 0) {
                obj = pages[0];
            }
        } else if (!(obj instanceof Page)) {
            obj = null;
        }
        return obj;
    }

    /**
     * Pixel width a row needs: the title's text width plus the chapter icon glyph's width, both
     * measured at the popup body text size, plus the horizontal padding less 8dp, counted once per
     * side.
     */
    private int measureItemWidth(int position) {

        Paint textPaint = new Paint();
        textPaint.setTextSize(context.getResources().getDimensionPixelSize(DimenRes.pop_over_menu_content_text_body_2));
        int textWidth = (int) textPaint.measureText(getItemTitle(position));

        Paint iconPaint = new Paint();
        iconPaint.setTextSize(context.getResources().getDimensionPixelSize(DimenRes.pop_over_menu_content_text_body_2));

        int iconWidth = (int) iconPaint.measureText(context.getString(StringResourceIds.icon_chapter_text));
        int paddingWidth = context.getResources().getDimensionPixelSize(ScreenUtils.isTablet(context) ? DimenRes.pop_over_menu_content_padding_horizontal_tablet : DimenRes.pop_over_menu_content_padding_horizontal_phone) - StyleUtils.dpToPx(context, 8);
        return textWidth + iconWidth + paddingWidth * 2;

    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setClickListener(ChapterClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ChapterListItem.ViewType.CHAPTER_TYPE.ordinal()) {
            return new ChapterViewHolder(LayoutInflater.from(context).inflate(LayoutRes.chapterlist_chapter_item, parent, false));
        } else if (viewType == ChapterListItem.ViewType.PAGE_TYPE.ordinal()) {
            return new ChapterViewHolder2(LayoutInflater.from(context).inflate(LayoutRes.chapterlist_page_item, parent, false));
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    /**
     * Returns the widest row as measured by measureItemWidth, or 0 when the list is empty.
     */
    public int getMaxItemWidth() {

        int width = 0;
        for (int tmp = 0; tmp < getItemCount(); tmp++) {
            int itemWidth = measureItemWidth(tmp);
            if (itemWidth > width) {
                width = itemWidth;
            }
        }

        return width;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Chapter, including the null returned for an out-of-range
        // position, gets the page row type.
        return getItem(position) instanceof Chapter ? ChapterListItem.ViewType.CHAPTER_TYPE.ordinal() : ChapterListItem.ViewType.PAGE_TYPE.ordinal();
    }

    public Object getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public String getItemTitle(int position) {
        String ret = null;
        Object obj = getItem(position);
        if (obj != null) {
            if (obj instanceof Chapter) {
                Chapter chapter = (Chapter)obj;
                ret = chapter.getChapterName();
            } else if (obj instanceof Page) {
                ret = ((Page)obj).getPageName();
            }
        }
        return ret;
    }

    /**
     * Here the position is an index into the chapters array, not a row position. Indexes out of
     * range give null.
     */
    public String getItemKey(int position) {
        String ret = null;
        int chapterCount = (chapters != null) ? chapters.length : 0;
        if ((chapterCount >= 1) && (position >= 0) && (position <= chapterCount - 1)) {
            Chapter chapter = chapters[position];
            ret = chapter.getChapterKey();
        }
        return ret;
    }

    public void setSelectionListener(ChapterSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Does nothing when either argument is null, which leaves the previous rows and selection in
     * place. This method does not notify the RecyclerView of the change.
     */
    public void setChapters(Chapter[] chapters, String currentKey) {
        if (chapters == null || currentKey == null) {
            return;
        }

        this.selectedPosition = -1;
        this.selectedKey = currentKey;
        this.currentKey = currentKey;
        if (!TextUtils.isEmpty(this.currentKey)) {
            this.lastKey = this.currentKey;
        }
        int pos = -1;
        if (currentKey != null) {
            // A key such as "K7-2" selects "K7": only the part before the first '-' is matched
            // against chapter and page keys.
            pos = currentKey.indexOf('-');
        }
        if (pos >= 0) {
            this.selectedKey = currentKey.substring(0, pos);
        }
        this.chapters = chapters;


        this.items.clear();

        if (this.chapters != null) {
            // Example: chapters A (pages a1, a2) and B (page b1) give the rows [A, a1, a2, B].
            for (int tmp = 0; tmp < this.chapters.length; tmp++) {
                Chapter chapter = this.chapters[tmp];
                this.items.add(chapter);
                if (chapter.getChapterKey().equals(this.selectedKey)) {
                    this.selectedPosition = this.items.size() - 1;
                }
                Page[] pages = chapter.getPages();
                if (pages != null) {
                    for (int page_tmp = 0; page_tmp < pages.length; page_tmp++) {
                        Page page = pages[page_tmp];
                        // A lone page is not listed as a row but is still matched below. So in the
                        // example, a selected key "b1" selects B's row at position 3, because
                        // items.size() - 1 still points at the chapter.
                        if (pages.length > 1) {
                            this.items.add(page);
                        }
                        if (page.getPageKey().equals(this.selectedKey)) {
                            this.selectedPosition = this.items.size() - 1;
                        }
                    }
                }
            }

            // When no key matches, selection falls back to the first page row (position 1) if the
            // first chapter has more than one page, and otherwise to the first chapter row.
            if (this.selectedPosition == -1 && !this.items.isEmpty()) {
                Chapter c = (Chapter)this.items.get(0);
                if (c.getPages() != null && c.getPages().length > 1) {
                    this.selectedPosition = 1;
                } else {
                    this.selectedPosition = 0;
                }
            }
        }


    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // A chapter row's label is its first page's key when it has pages, so this compares the
        // same keys that setChapters matched. Binding a matching row also moves selectedPosition
        // to it.
        boolean selected = false;
        String current_key = getItemLabel(position, false);
        //全key
        String full_key = getItemLabel(position, true);

        // selectedKey must already have been set by a setChapters call with non-null arguments.
        if (this.selectedKey.equals(current_key)) {
            this.selectedPosition = position;
            selected = true;
        }
        // A row is usable when the network is reachable, when its full key is the last current
        // key, or when a ResourceTypes entry exists for its full key.
        boolean isFunction = (MstrApplication.getInstance().isNetworkReachable() || full_key.equals(this.lastKey) || ResourceTypes.checkEntry(this.projectInfo, this.dossierId, full_key));

        if (holder instanceof ChapterViewHolder) {
            ChapterViewHolder chapterViewHolder = (ChapterViewHolder)holder;
            String keyContext = null;
            // The current page key comes only from a DocumentViewerActivity host. With any other
            // host, null is passed on to the layout cache check.
            if (context instanceof DocumentViewerActivity) {
                DocumentViewerActivity act = (DocumentViewerActivity)context;
                keyContext = act.getCurrentPageKey();

            }

            // A chapter row is also usable when isItemAccessible finds that chapter's layout
            // cached.
            isFunction = (isItemAccessible(keyContext, position) || isFunction);

            // An unusable row stays visible at half opacity and disabled, rather than being
            // hidden.
            chapterViewHolder.titleView.setAlpha(!isFunction ? 0.5f : 1f);

            chapterViewHolder.titleView.setText(getItemTitle(position));
            chapterViewHolder.titleView.setTextColor(this.context.getResources().getColor(selected ? ColorRes.color_primary_theme : ColorRes.color_primary_text));
            chapterViewHolder.setSelectedIconVisible(selected, context);
            chapterViewHolder.itemLayout.setEnabled(isFunction);
            chapterViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v, position);
                }
            });
        } else if (holder instanceof ChapterViewHolder2) {
            ChapterViewHolder2 chapterViewHolder2 = (ChapterViewHolder2)holder;
            chapterViewHolder2.title.setAlpha(!isFunction ? 0.5f : 1f);
            chapterViewHolder2.title.setText(this.getItemTitle(position));
            chapterViewHolder2.title.setTextColor(this.context.getResources().getColor(selected ? ColorRes.color_primary_theme : ColorRes.color_primary_text));
            chapterViewHolder2.container.setClickable(isFunction);
            chapterViewHolder2.container.setEnabled(isFunction);
            chapterViewHolder2.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v, position);
                }
            });
        }

    }

    /**
     * When the network is reachable the item is accessible. Otherwise a restricted adapter refuses
     * it, and an unrestricted one asks RequestHelper whether the layout for this key context and
     * this chapter's key is cached. The row must be a chapter row because the item is cast to
     * Chapter, and onBindViewHolder calls this only for chapter holders.
     */
    private boolean isItemAccessible(String paramKey, int position) {
        boolean isFunction = MstrApplication.getInstance().isNetworkReachable();
        if (isFunction) {
            return true;
        }
        if (this.restricted) {
            isFunction = false;
        } else {
            isFunction = RequestHelper.isLayoutCached(paramKey, getItemKey(indexOfChapter((Chapter) getItem(position))));
        }
        return isFunction;
    }

    /**
     * The selection listener hears every tap, even one on the item already selected. The click
     * listener hears only taps that change the selection.
     */
    public void onItemClick(View v, int position) {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(v);
        }

        // A chapter with pages resolves to its first page, so tapping it reports onPageClick
        // rather than onChapterClick.
        Object item = getChapterOrPage(position);
        boolean isChapter = item instanceof Chapter;
        String key = isChapter ? ((Chapter)item).getChapterKey() : ((Page)item).getPageKey();
        if (this.selectedKey.equals(key)) {
            return;
        }

        this.selectedPosition = items.indexOf(item);
        // Here the whole clicked key is stored, not cut at '-' as setChapters does.
        this.selectedKey = key;
        this.currentKey = isChapter ? ((Chapter)item).getChapterKey() : ((Page)item).getPageKey();

        if (isChapter) {
            if (clickListener != null) {
                Chapter chapter = ((Chapter)item);
                // Passes the zero-based index among chapters, not the row position.
                clickListener.onChapterClick(v, chapter, indexOfChapter(chapter));
            }
        } else {
            if (clickListener != null) {
                Page page = (Page)item;
                clickListener.onPageClick(v, page);
            }
        }
    }

    /**
     * Counts chapter rows up to and including the given chapter, so in the rows [A, a1, a2, B], B
     * gives 1. A null chapter gives -1.
     */
    private int indexOfChapter(Chapter chapter) {
        int ret = -1;
        if (chapter == null) {
            return ret;
        }
        for (int tmp = 0; tmp < this.items.size(); tmp++) {
            Object obj = this.items.get(tmp);
            if (obj instanceof Chapter) {
                ret++;
            }
            if (obj == chapter) {
                break;
            }
        }
        return ret;
    }

    /**
     * When full is set, page keys come from getFullPageKey. A chapter without pages uses its
     * chapter key in both cases.
     */
    public String getItemLabel(int position, boolean full) {
        String ret = null;
        Object obj = getItem(position);
        if (obj != null) {
            if (obj instanceof Chapter) {
                Chapter chapter = (Chapter)obj;
                Page[] pages = chapter.getPages();
                if (pages != null && pages.length != 0) {
                    Page page = pages[0];
                    ret = full ? page.getFullPageKey() : page.getPageKey();
                } else {
                    ret = chapter.getChapterKey();
                }
            } else if (obj instanceof Page) {
                Page page = (Page)obj;
                ret = full ? page.getFullPageKey() : page.getPageKey();
            }
        }
        return ret;
    }

    public static interface ChapterSelectionListener {
        public void onSelectionChanged(View v);
    }

    /**
     * Receives only taps that change the selection, split by whether the tap resolved to a chapter
     * or to a page.
     */
    public static interface ChapterClickListener {
        public void onChapterClick(View v, Chapter clickedChapter, int clickedChapterIndex);

        public void onPageClick(View v, Page clickedPage);
    }

}
