/*
 * Adapts a private copy of a list to an AdapterView. getView reuses or inflates one layout per
 * row, then hands the row, item and position to bindView. By default bindView forwards them to the
 * ViewBinder given at construction. Subclasses can override bindView to bind rows themselves.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple list adapter which binds items with a view for a list item.
 */
public class GenericListAdapter<E> extends BaseAdapter {

  protected List<E> items;
  protected int itemLayoutRes;
  protected LayoutInflater inflater;
  private ViewBinder<E> binder;
  private Context context;

  public GenericListAdapter(Context context, List<E> data, int itemLayoutRes, ViewBinder<E> binder) {
    // The list is copied, so later changes to the caller's list are not seen; a null list throws
    // NullPointerException.
    items = new ArrayList<>(data);
    this.itemLayoutRes = itemLayoutRes;
    inflater = LayoutInflater.from(context);
    this.binder = binder;
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public E getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      // attachToRoot is false because the list view adds the row itself.
      convertView = inflater.inflate(itemLayoutRes, parent, false);
    }
    bindView(convertView, getItem(position), position, parent);
    return convertView;
  }

  public void insertItem(int position, E item) {
    // position may range from 0 to getCount(), else IndexOutOfBoundsException is thrown; the
    // notify call makes the list redraw with the new item.
    items.add(position, item);
    notifyDataSetChanged();
  }

  protected void bindView(View view, E item, int position, ViewGroup parent) {
    binder.bind(view, item, position, parent);
  }

  public interface ViewBinder<E> {
    public void bind(View view, E item, int position, ViewGroup parent);
  }
}
