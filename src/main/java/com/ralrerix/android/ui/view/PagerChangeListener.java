package com.ralrerix.android.ui.view;

import androidx.viewpager.widget.ViewPager;

/**
 * Adds no members of its own to ViewPager.OnPageChangeListener.
 */
public interface PagerChangeListener extends ViewPager.OnPageChangeListener
{
}
