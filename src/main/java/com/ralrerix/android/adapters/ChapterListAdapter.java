/*
 * Flattens a controller's chapters and their pages into one list, with each chapter row followed
 * by its page rows. Three parallel lists hold, for each adapter position, the label, whether it is
 * a chapter row, and for page rows a page number counted across all chapters. Binding highlights
 * the row whose page number equals currentPage and stores that row's position in selectedIndex.
 * Clicks call selectPage, which sets currentPage at once and, 300 ms later, tells the listener and
 * the controller. The delayed task uses pageSelectionListener without a null check, so the
 * listener must be set before any row is clicked.
 */
package com.ralrerix.android.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrerix.android.R;
import com.ralrerix.android.cache.DossierController;
import com.ralrerix.android.dossier.model.Chapter;
import com.ralrerix.android.dossier.model.Page;

import java.util.ArrayList;

public class ChapterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Entry i of labels, isChapterFlags and chapterIndexes all describe adapter position i, so the
     * three lists must always grow together.
     */
    private ArrayList<String> labels = new ArrayList<>();
    private ArrayList<Boolean> isChapterFlags = new ArrayList<>();
    /**
     * Holds a zero-based page number counted across chapters for page rows, and null for chapter
     * rows. For example, chapters with 2 and 3 pages give null,0,1,null,2,3,4.
     */
    private ArrayList<Integer> chapterIndexes = new ArrayList<>();
    private DossierController chapterData;
    private DossierController.PageChangeListener pageSelectionListener;

    /**
     * This is an adapter position, not a page number, and it is only written while a highlighted
     * row is bound.
     */
    private int selectedIndex; //index of the current page selected
    private int pendingPage;
    /**
     * Holds a page number taken from chapterIndexes, not an adapter position.
     */
    private int currentPage;
    public enum ViewType {
        CHAPTER_TYPE,
        PAGE_TYPE,
    }

    public ChapterListAdapter(Context context, DossierController controller) {
        // With no controller or model, the three lists stay empty, so getItemCount reports 0.
        if(controller == null || controller.getModel() == null) {
            return;
        }
        this.selectedIndex = 0;
        chapterData = controller;
        // When there is no resolvable current page, page 0 is treated as current.
        currentPage = (controller.getModel().resolveCurrentPage() == null) ? 0 : controller.getModel().resolveCurrentPage().getIndex();
        pendingPage = currentPage;
        this.context = context;
        Chapter[] chapters = controller.getModel().getChapters();
        if (chapters != null) {
            // The counter runs across chapters, so page numbers continue from chapter to chapter
            // instead of restarting at 0.
            int numberOfPages = 0;
            for (Chapter chapter : chapters) {
                labels.add(chapter.getChapterName());
                isChapterFlags.add(true);
                // Chapter rows get null to keep the lists aligned; a chapter's click handler reads
                // the entry that follows it.
                chapterIndexes.add(null);
                if (chapter.getPages() != null) {
                    Page[] pages = chapter.getPages();
                    for (Page page : pages) {
                        labels.add(page.getPageName());
                        isChapterFlags.add(false);
                        chapterIndexes.add(numberOfPages++);
                    }
                }
            }
        }
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    @Override
    public int getItemCount() {
        if (labels == null)
            return 0;
        else
            return labels.size();
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is the view type id that onCreateViewHolder matches.
        ViewType chapterViewType = isChapterFlags.get(position).equals(true) ? ViewType.CHAPTER_TYPE : ViewType.PAGE_TYPE;
        return chapterViewType.ordinal();
    }

    public void selectPage(final int page) {

        // No notify call happens here, so the highlight only moves when rows are next bound.
        currentPage = page;
        // notify the listener and select the page after a short delay
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // new Handler() uses the calling thread's looper, which is the UI thread when
                // called from the click handlers.
                pageSelectionListener.onPageChanged(chapterData.getModel().getPage(page), page);
                chapterData.selectPage(page);
            }

        }, 300);
    }

    public void setCurrentPage(int page){
        this.currentPage = page;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ViewType.CHAPTER_TYPE.ordinal()) {
            View view = LayoutInflater.from(context).inflate(R.layout.chapterlist_chapter_item, parent, false);
            return new ChapterViewHolder(view);
        } else if (viewType == ViewType.PAGE_TYPE.ordinal()) {
            View view = LayoutInflater.from(context).inflate(R.layout.chapterlist_page_item, parent, false);
            return new ChapterItemHolder(view);
        }
        // This is reached only for ids that getItemViewType never produces.
        return null;
    }

    public void setPageSelectionListener(final DossierController.PageChangeListener listener) {
        this.pageSelectionListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ChapterViewHolder) {
            ChapterViewHolder chapterViewHolder = (ChapterViewHolder) holder;
            chapterViewHolder.chapterText.setText(labels.get(position));

            chapterViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // jump to the first page of the clicked chapter unless it is already current
                    if (position + 1 >= chapterIndexes.size() || chapterIndexes.get(position + 1) == null ||
                            chapterIndexes.get(position + 1) == currentPage) {
                        return;
                    }
                    pendingPage = chapterIndexes.get(position + 1);
                    selectPage(pendingPage);
                }
            });
        } else if (holder instanceof  ChapterItemHolder) {
            final ChapterItemHolder pageViewHolder = (ChapterItemHolder) holder;
            pageViewHolder.pageTitle.setText(labels.get(position));
            // Page rows always hold a non-null page number, so unboxing here is sound.
            if (currentPage == chapterIndexes.get(position)) {
                pageViewHolder.pageTitle.setTextColor(context.getResources().getColor(R.color.page_selected));
                this.selectedIndex = position;
            } else {                                                      //other pages use the regular item color
                pageViewHolder.pageTitle.setTextColor(context.getResources().getColor(R.color.chapter_list_page_item));
            }

            pageViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the page that is already current does nothing.
                    pendingPage = chapterIndexes.get(position);
                    if (pendingPage == currentPage)
                        return;

                    selectPage(pendingPage);
                }
            });
        }
    }
}
