/*
 * Provides a ViewPager that discards its saved state on restore, so after recreation it stays on
 * whatever page it shows instead of returning to the saved one.
 */
package com.ralrerix.android.dossier.ui.view.librarySearch;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class LibrarySearchResultPager extends ViewPager {

    public LibrarySearchResultPager(Context context) {
        super(context);

    }

    public LibrarySearchResultPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibrarySearchResultPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        // Setting the page already shown keeps the pager in place. ViewPager treats a state that
        // is not its SavedState as plain View state, so null skips restoring the position.
        int currPage = getCurrentItem();
        setCurrentItem(currPage);
        super.onRestoreInstanceState(null); // 用null代替原来的state
    }
}
