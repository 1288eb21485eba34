/*
 * Shows strings through ArrayAdapter's row views while keeping its own copy in items, which
 * getCount, getItem, clear and setItems all use. ArrayAdapter's getView fetches the row text
 * through the overridden getItem, so rows reflect this copy. getChoiceMode depends on the show-all
 * flag of the selection listener.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.ralrerix.android.filter.model.MessageNode;

import java.util.ArrayList;
import java.util.List;

public class StringListAdapter extends ArrayAdapter<String> {
	protected List<String> items;

	/**
	 * A null array gives an empty list; elements are copied in order, nulls included.
	 */
	public static List<String> toList(String[] items) {
		List<String> list = new ArrayList<String>();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				list.add(items[i]);
			}
		}
		return list;
	}

	public MessageNode selectionListener;

	public void setSelectionListener(MessageNode sizeSelectionListener) {
		this.selectionListener = sizeSelectionListener;
	}

	public Context context;

	public StringListAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, StringListAdapter.toList(objects));
		setItems(objects);
		this.context = context;

	}

	public StringListAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		// items holds a copy, so later changes to the caller's list reach the superclass's list
		// but not getCount or getItem.
		setItems(objects.toArray(new String[0]));
	}

	@Override
	public void clear() {
		// Only this adapter's copy is emptied, and no change is notified here.
		if (items != null) {
			items.clear();
		}
	}

	@Override
	public int getCount() {
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		return view;
	}

	public void setItems(String[] entries) {
		if (items == null) {
			items = new ArrayList<String>();
		}
		items.clear();
		if (entries != null) {
			int count = entries.length;
			items.addAll(StringListAdapter.toList(entries));
		}
	}

	@Override
	public String getItem(int pos) {
		// There is no bounds check, so a position outside items throws IndexOutOfBoundsException.
		return items.get(pos);
	}

	protected int getChoiceMode() {
		// selectionListener must be set through setSelectionListener first, or this throws
		// NullPointerException.
		if (selectionListener.isShowAll()) {
			return AbsListView.CHOICE_MODE_NONE;
		} else {
			return -1;
		}
	}

	public void setChoiceMode(int choiceMode) {
	}

}
