package com.ralrerix.android.core.ui.chapter;

/**
 * A row of the chapter list: a chapter, or one of its pages.
 */
public class ChapterListItem {

    /** The row kinds; their ordinals are the list adapter's view types. */
    public enum ViewType {
        CHAPTER_TYPE,
        PAGE_TYPE
    }
}
