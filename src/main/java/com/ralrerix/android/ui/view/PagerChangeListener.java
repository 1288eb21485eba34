package com.ralrerix.android.ui.view;

import androidx.viewpager.widget.ViewPager;

/**
 * Adds no members of its own to ViewPager.j.
 */
public interface PagerChangeListener extends ViewPager.j
{
}
