/*
 * Supplies pages to a ViewPager by building an InfoWindowFragment for each position, and remembers
 * every fragment the pager attaches so other code can reach a live page through getCachedFragment.
 * The FragmentManager is asked first, so getItem runs only for a position that has no fragment
 * yet. Page-selection events can be fanned out through the single PageListenerList returned by
 * getPageListeners, to listeners that callers add.
 */
package com.ralrerix.android.ui.adapter;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.ui.fragment.InfoWindowFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
  private final String TAG = FragmentTabPagerAdapter.class.getCanonicalName();

  private int currentPosition;
  private PageListenerList pageListeners = new PageListenerList();
  private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

  public FragmentTabPagerAdapter(ViewPager ibPager, FragmentManager fm) {
    super(fm);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Log.i(TAG, "instantiateItem = " + position);
    // The superclass either reattaches a fragment the FragmentManager already holds or calls
    // getItem. Recording the result here, rather than in getItem, also captures restored
    // fragments. Entries are only replaced, never removed.
    Fragment f = (Fragment) super.instantiateItem(container, position);
    fragments.put(position, f);
    return f;
  }

  @Override
  public Fragment getItem(int position) {
    Log.i(TAG, "current pos = " + position);
    return InfoWindowFragment.newInstance(position);
  }

  public Fragment getCachedFragment(int position) {
    Log.i(TAG, "requested fragment = " + position);
    // Returns null for a position that has not been instantiated yet.
    return fragments.get(position);
  }

  @Override
  public int getCount() {
    return currentPosition;
  }

  public PageListenerList getPageListeners() {
    return pageListeners;
  }

  public static class PageListenerList {
    List<PageListener> listeners = new ArrayList<PageListener>();

    public void addListener(PageListener listener) {
      listeners.add(listener);
    }

    /**
     * Listeners run in the order they were added, and a listener added twice is called twice.
     */
    public void notifyPageSelected(int position) {
      for (PageListener listener : listeners) {
        listener.onPageSelected(position);
      }
    }
  }

  public interface PageListener {
    public void onPageSelected(int position);
  }

  @Override
  public boolean isViewFromObject(View view, Object fragmentObject) {
    Fragment fragment = (Fragment) fragmentObject;
    // Matches only when view is the same instance that fragment.getView() returns, not an equal one.
    return view == fragment.getView();
  }
}
