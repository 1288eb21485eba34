/*
 * Holds a generic list of items together with a selected index and a page-size value, and answers
 * count, lookup and membership queries over that list. Subclasses supply display text through
 * getItemText; the base version yields null, so formatItem returns null unless getItemText is
 * overridden. When the selected index is 14, formatItem parses the text as a date and formats it
 * again with the formats loaded for the page-size value, keeping the raw text if either step gives
 * nothing. The search hooks report that no search is pending or performed.
 */
package com.ralrerix.android.ui.controller;

import android.app.Activity;
import android.content.Context;

import com.ralrerix.android.ui.adapter.SearchListAdapter;
import com.ralrerix.android.utils.DateTimeParser;
import com.ralrerix.android.utils.LocaleFormatConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class ItemList<T> {

	public interface ItemListener<T> {
		public void onItemChosen(T item, int position, boolean lastSelected);

		public void onClearSelection();

		public void onLoadFinished();

	}

	/**
	 * Starts at -1, which matches no branch in formatItem, so no date re-formatting happens until
	 * setSelectedIndex sets 14.
	 */
	private int selectedIndex = -1;
	/**
	 * Its only use here is as the argument to LocaleFormatConfig.loadFormats in formatItem, and it
	 * starts at LocaleFormatConfig.defaultLcid.
	 */
	private int pageSize = LocaleFormatConfig.defaultLcid;
	private List<T> items = new ArrayList<T>();

	public ItemList() {
	}

	public boolean isSearchPending() {
		return false;
	}

	public boolean containsItem(T element) {
		// A null element is reported as absent, and null entries in the list are skipped, so
		// equals is only called on non-null items.
		if (element == null)
			return false;

		for (T item : items) {
			if(item == null)
				continue;
			if (item.equals(element))
				return true;
		}

		return false;
	}

	public String formatItem(T item, Context context) {
		String itemString = null;

		// getItemText is called twice; this first call only guards against a null result before
		// the text is used.
		if (item == null || context == null || getItemText(item) == null) {
			return null;
		} else {
			itemString = getItemText(item);
		}

		// for index 14 the text is re-formatted with the locale's input date format
		if (selectedIndex == 14) {
			LocaleFormatConfig config = LocaleFormatConfig.getInstance();

			config.loadFormats(getPageSize(), context);
			DateTimeParser formatter = config.getDateTimeFormats();
			// Parse then format: text that parses to a valid time comes back in the configured
			// input-date format, while INVALID_TIME or a null format result leaves the original
			// text.
			long time = formatter.parseMillis(itemString, DateTimeParser.InputType.INPUT_DATE);

			String _itemString = null;
			if (time != DateTimeParser.INVALID_TIME) {
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(time);
				_itemString = formatter.formatCalendar(date, DateTimeParser.InputType.INPUT_DATE);
			}
			if (_itemString != null) {
				itemString = _itemString;
			}
		}
		return itemString;
	}

	public int getCount() {
		return (this.items == null) ? 0 : this.items.size();
	}

	public T getItem(int index) {
		// An index at or past the size yields null instead of an exception; for example, with 3
		// items, index 3 returns null.
		if (this.items != null && this.items.size() > index) {
			return this.items.get(index);
		} else {
			return null;
		}
	}

	public int getItemCount() {
		return (this.items == null) ? 0 : this.items.size();
	}

	protected String getItemText(T item) {
		return null;
	}

	public List<T> getItems() {
		return this.items;
	}

	public int getPageSize() {
		return this.pageSize;
	}

	public boolean isSearchPerformed() {
		return false;
	}

	public void onPrepare(Activity activity, int selectedIndex) {
	}

	public SearchListAdapter.SearchType search(Activity activity, String keyword) {
		return SearchListAdapter.SearchType.SEARCH_NOT_PERFORMED;
	}

	public void setItems(Collection<? extends T> collection) {
		// A null collection leaves the current items untouched; otherwise the existing list is
		// cleared and refilled in place, so a List obtained earlier from getItems sees the new
		// contents.
		if (collection == null) {
			return;
		}
		if (this.items != null) {
			this.items.clear();
		}
		if (this.items == null) {
			this.items = new ArrayList<T>();
		}
		this.items.addAll(collection);
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
}
