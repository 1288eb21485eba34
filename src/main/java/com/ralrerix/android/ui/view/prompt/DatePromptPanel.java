/*
 * Shows a year-paged date picker: a ViewPager holds one CalendarDayPicker per year from the
 * delegate's min year to its max year, under a banner with the year, a short month name and arrows
 * that step one year. The fields pageIndex, selectedYear and selectedMonth are shared by the
 * listeners: updatePage sets them when a page is shown, and each picker's date listener updates
 * the month text while its week list scrolls. The starting year is taken from a date chosen among
 * the model's stored dates, or from today held inside the delegate's range. When selection is
 * enabled, a switch swaps the pager for a container of selected days and disables the arrows.
 */
package com.ralrerix.android.ui.view.prompt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.AnswerControl;
import com.ralrerix.android.dossier.ui.view.IconFontTextView;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.LayoutRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.controller.ItemList;
import com.ralrerix.android.ui.model.DataItem;
import com.ralrerix.android.ui.view.CalendarDayPicker;
import com.ralrerix.android.ui.view.CalendarDayPicker.CalendarUtils;
import com.ralrerix.android.ui.view.PromptPanelManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class DatePromptPanel extends FrameLayout {
	Context context;
	FrameLayout rootView;
	TextView monthText;
	TextView yearText;
	IconFontTextView leftArrow;
	IconFontTextView rightArrow;
	ViewPager viewPager;
	YearPagerAdapter yearAdapter;
	TextView clearAllButton;
	CalendarDayPicker.CalendarDelegate rangeProvider;
	CalendarDayPicker.TimeChangeListener timeChangeListener;
	Switch toggleSwitch;
	AnswerBase model;
	ViewGroup titleBanner;
	ViewGroup monthInfoLayout;
	ViewGroup dayPickerView;
	TextView switchText;

	/**
	 * Gates the selected-day UI; toggleSwitch is looked up only when this is true.
	 */
	boolean selectionEnabled = false;
	ListView listView;

	/**
	 * Fields are assigned before initViews because it reads selectionEnabled, rangeProvider and
	 * model.
	 */
	public DatePromptPanel(Context context, CalendarDayPicker.CalendarDelegate rangeProvider, AnswerBase model,  boolean selectionEnabled) {
		super(context);
		this.context = context;
		this.rangeProvider = rangeProvider;
		this.model = model;
		this.selectionEnabled = selectionEnabled;
		initViews();
	}

	/**
	 * The first page gets a disabled left arrow and the last page a disabled right arrow; with a
	 * single year both arrows get the disabled color.
	 */
	private void updateArrowColors(int position) {
		leftArrow.setTextColor(context.getResources().getColor(position == 0 ?
				ColorRes.prompt_calendar_year_left_or_right_arrow_disable_color : ColorRes.prompt_calendar_year_left_or_right_arrow_enable_color));
		rightArrow.setTextColor(context.getResources().getColor(position == yearAdapter.getCount() - 1 ?
				ColorRes.prompt_calendar_year_left_or_right_arrow_disable_color : ColorRes.prompt_calendar_year_left_or_right_arrow_enable_color));
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns the root passed in, so rootView is this panel
		// itself.
		rootView = (FrameLayout) inflater.inflate(LayoutRes.prompt_sub_panel_date_picker_view, this, true);

		final View selectedButtonLayout = rootView.findViewById(ViewIds.selected_button_layout);
		selectedButtonLayout.setVisibility(selectionEnabled ? VISIBLE : GONE);
		titleBanner = (ViewGroup) rootView.findViewById(ViewIds.date_pick_sub_panel_title_banner);
		monthInfoLayout = (ViewGroup) rootView.findViewById(ViewIds.date_pick_sub_panel_title_month_info_layout);
		switchText = (TextView) rootView.findViewById(ViewIds.prompt_ae_panel_switch__text);
		if (selectionEnabled) {
			toggleSwitch = (Switch) rootView.findViewById(ViewIds.prompt_sub_panel_Calendar_togglebutton);
			toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked shows the selected-days container in place of the year pager, and
					// the year arrows are disabled while it is shown.
					viewPager.setVisibility(isChecked ? View.GONE : View.VISIBLE);
					dayPickerView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					setEnableYearArrowIcon(!isChecked);
					// listView comes from setListView; notifying its adapter lets the rows redraw
					// for the new switch state.
					if (listView != null) {
						BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
						adapter.notifyDataSetChanged();
					}
				}
			});
		}

		// The switch listener reads dayPickerView only when the switch changes, so assigning it
		// after the listener is registered works.
		dayPickerView = (ViewGroup) rootView.findViewById(ViewIds.calendar_day_picker_selected_container);

		monthText = (TextView) rootView.findViewById(ViewIds.date_pick_sub_panel_month_text);
		yearText = (TextView) rootView.findViewById(ViewIds.date_pick_sub_panel_year_text);

		viewPager = (ViewPager) rootView.findViewById(ViewIds.date_pick_sub_panel_month_date_container);
		yearAdapter = new YearPagerAdapter();
		viewPager.setAdapter(yearAdapter);
		final Calendar defaultDate = getDefaultDate();
		// The page index is the year's offset from the min year, e.g. min year Y and default year
		// Y+3 give page 3.
		int initialPosition = defaultDate != null ? defaultDate.get(Calendar.YEAR) - rangeProvider.getMinYear() : 0;
		// The page is set before the listener is added, so onPageSelected does not fire for it;
		// the first onPageScrolled calls handleInitialPage instead.
		viewPager.setCurrentItem(initialPosition);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				handleInitialPage(position);
			}

			@Override
			public void onPageSelected(int position) {
				// A null date keeps the previous month, clamped to the range on the first and last
				// pages.
				updatePage(position, null);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		clearAllButton = (TextView) rootView.findViewById(ViewIds.prompt_ae_panel_clearall);

		clearAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rangeProvider.clearSelection();
				toggleSwitch.setChecked(false);
			}
		});

		leftArrow = (IconFontTextView) rootView.findViewById(ViewIds.date_pick_sub_panel_title_month_left_arrow);
		leftArrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// pageIndex is the position that updatePage last recorded, so the arrows step
				// relative to the page the banner shows.
				if (pageIndex == 0)
					return;
				viewPager.setCurrentItem(pageIndex - 1);
			}
		});
		rightArrow = (IconFontTextView) rootView.findViewById(ViewIds.date_pick_sub_panel_title_month_right_arrow);
		rightArrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (pageIndex >= yearAdapter.getCount() - 1)
					return;
				viewPager.setCurrentItem(pageIndex + 1);
			}
		});
		// pageIndex is still 0 here; updatePage sets the arrow colors again once the first page is
		// handled.
		updateArrowColors(pageIndex);
		addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// The title is laid out again only when the bounds actually change.
				boolean isSizeChanged = left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom;
				if (!isSizeChanged) {
					return;
				}
				adjustTitleLayout();
			}
		});
	}

	/**
	 * Passing the default date to updatePage makes the month come from that date instead of the
	 * previous month.
	 */
	private void resetToDefaultDate() {
		Calendar defaultDate = getDefaultDate();
		int initialPosition = defaultDate == null ? 0 : defaultDate.get(Calendar.YEAR) - rangeProvider.getMinYear();
		viewPager.setCurrentItem(initialPosition);
		updatePage(initialPosition, defaultDate);
	}

	/**
	 * If the controller has items, they are parsed as date strings with the model's formatter,
	 * converted from millis to Calendars and reduced by CalendarUtils.nearestCalendar; otherwise
	 * today is returned, clamped to the delegate's min and max dates.
	 */
	private Calendar getDefaultDate() {
		ItemList<?> itemList = ((DataItem)model).getController();
		Calendar date = Calendar.getInstance();
		// A null or empty item list counts as having no dates.
		boolean containsDates = !(itemList.getItems() == null || itemList.getItems().size() < 1);
		if (containsDates) {
			final boolean isAnswerControl = model instanceof AnswerControl ? true : false;
			List<Long> timesList = CalendarDayPicker.CalendarUtils.parseDates((List<String>) itemList.getItems(), CalendarDayPicker.CalendarUtils.formatterFor(model, this.getContext()), isAnswerControl);
			final List<Calendar> dates = new ArrayList<Calendar>();
			for (int i = 0; i < timesList.size(); i++) {
				dates.add(CalendarUtils.fromMillis(timesList.get(i)));
			}
			Collections.sort(timesList);
			return CalendarUtils.nearestCalendar(dates);
		} else {
			// For example, if the min date is later than today, the min date is returned.
			if (rangeProvider.getMinDate().after(date)) {
				return rangeProvider.getMinDate();
			} else if (rangeProvider.getMaxDate().before(date)) {
				return rangeProvider.getMaxDate();
			}
		}
		return date;
	}

	private void setEnableYearArrowIcon(boolean isEnabled) {
		leftArrow.setEnabled(isEnabled);
		rightArrow.setEnabled(isEnabled);
	}

	/**
	 * Waits for a pre-draw so the banner widths are measured, then lays out the switch text once.
	 */
	public void adjustTitleLayout() {
		ViewTreeObserver observer = titleBanner.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				PromptPanelManager.layoutSelectedText(context, titleBanner.getWidth(), monthInfoLayout.getMeasuredWidth(), switchText, toggleSwitch, (int) context.getResources().getDimension(DimenRes.ae_prompt_content_horizontal_padding));

				// Removing the listener makes it run once; returning false cancels that frame so
				// the next draw uses the new layout.
				titleBanner.getViewTreeObserver().removeOnPreDrawListener(this);
				return false;
			}
		});
	}

	/**
	 * Pickers are tagged with an Integer year in instantiateItem, and the autoboxed year matches
	 * it; the result is null when the pager has not instantiated that year's page.
	 */
	public CalendarDayPicker getCalendarDayPickerView() {
		int calendarYear = rangeProvider.getMinYear() + pageIndex;
		return (CalendarDayPicker) viewPager.findViewWithTag(calendarYear);
	}

	public View getViewPager() {
		return viewPager;
	}


	public void setOnTimeChangeListener(CalendarDayPicker.TimeChangeListener timeChangeListener) {
		this.timeChangeListener = timeChangeListener;
	}

	private class YearPagerAdapter extends PagerAdapter {
		public YearPagerAdapter() {
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// For example, min year Y and max year Y+2 give 3 pages.
			return rangeProvider.getMaxYear() - rangeProvider.getMinYear() + 1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int calendarYear = rangeProvider.getMinYear() + position;
			CalendarDayPicker pickerView = createDayPickerView(calendarYear);
			// A view can have only one parent, so it is detached before addView.
			if (pickerView.getParent() != null) {
				((ViewGroup) pickerView.getParent()).removeView(pickerView);
			}
			pickerView.setTag(Integer.valueOf(calendarYear));
			container.addView(pickerView);
			return pickerView;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the picker view itself, so identity is enough.
			return view == object;
		}
	}

	/**
	 * -1 marks a month not chosen yet; updatePage then uses the min date's month on the first year
	 * and January on the others.
	 */
	int selectedYear = -1;
	int selectedMonth = -1;
	int pageIndex = 0;
	boolean initialPageHandled = false;


	/**
	 * Applies the default date only on the first scroll callback; later scrolls are ignored.
	 */
	private void handleInitialPage(int position) {
		if (initialPageHandled)
			return;
		updatePage(position, getDefaultDate());
		initialPageHandled = true;
	}

	/**
	 * The reset runs again after the picker refreshes so the scroll to the default month applies
	 * to the refreshed week list.
	 */
	public void clearSelection() {
		rangeProvider.refreshModel();

		resetToDefaultDate();
		CalendarDayPicker pickerView = getCalendarDayPickerView();
		if (pickerView != null) {
			pickerView.refreshViews();
			resetToDefaultDate();
		}
		if (selectionEnabled)
			toggleSwitch.setChecked(false);
	}

	private void scrollToSelectedDay(int calendarYear, int calendarMonth) {
		CalendarDayPicker pickerView = (CalendarDayPicker) viewPager.findViewWithTag(calendarYear);
		if (pickerView == null)
			return;
		// weekIndexInMonth maps the year and month, relative to the delegate's min date, to a row
		// in the picker's week list.
		int weekerIndex = CalendarUtils.weekIndexInMonth(rangeProvider.getMinDate(), calendarYear, calendarMonth);
		ListView weekListView = pickerView.getWeekListView();
		weekListView.setSelection(weekerIndex);
	}

	/**
	 * notifyDataSetChanged makes the pager reread getCount after the year range changes.
	 */
	public void refresh() {
		if (yearAdapter != null) {
			yearAdapter.notifyDataSetChanged();
		}
		resetToDefaultDate();
	}

	/**
	 * Records the page, sets the year, picks the month, updates the banner and then scrolls that
	 * year's picker to the month.
	 */
	private void updatePage(int position, Calendar initialValue) {
		pageIndex = position;
		selectedYear = rangeProvider.getMinYear() + position;
		yearText.setText(String.valueOf(selectedYear));

		if (initialValue != null) {
			selectedMonth = initialValue.get(Calendar.MONTH);
		} else {
			if (selectedMonth == -1) {
				int calendarMonth = selectedYear == rangeProvider.getMinYear() ? rangeProvider.getMinDate().get(Calendar.MONTH) : 0;
				selectedMonth = calendarMonth;
			}
			// For example, on the first page with a min-date month of 4 and a previous month of 1,
			// the month becomes 4; on the last page it is capped at the max date's month.
			if (pageIndex == 0) {
				selectedMonth = Math.max(rangeProvider.getMinDate().get(Calendar.MONTH), selectedMonth);
			} else if (pageIndex == yearAdapter.getCount() - 1) {
				selectedMonth = Math.min(rangeProvider.getMaxDate().get(Calendar.MONTH), selectedMonth);
			}
		}
		monthText.setText(formatMonthName(selectedYear, selectedMonth));
		leftArrow.setTextColor(context.getResources().getColor(position == 0 ? ColorRes.prompt_calendar_year_left_or_right_arrow_disable_color : ColorRes.prompt_calendar_year_left_or_right_arrow_enable_color));
		rightArrow.setTextColor(context.getResources().getColor(position == yearAdapter.getCount() - 1 ? ColorRes.prompt_calendar_year_left_or_right_arrow_disable_color : ColorRes.prompt_calendar_year_left_or_right_arrow_enable_color));
		updateArrowColors(position);
		scrollToSelectedDay(selectedYear, selectedMonth);
	}

	public void uncheckToggle() {
		toggleSwitch.setChecked(false);
	}

	public void setListView(ListView listView) {
		if (listView == null)  {
			return;
		}
		this.listView = listView;
	}

	/**
	 * Each page gets a new picker whose listeners capture its year.
	 */
	private CalendarDayPicker createDayPickerView(final int pickerYear) {
		CalendarDayPicker pickerView = new CalendarDayPicker(getContext(), rangeProvider);
		pickerView.addDateChangeListener(new CalendarDayPicker.DateChangeListener() {
			@Override
			public void onDateChanged(int calendarYear, int calendarMonth, int calendarDay) {
				// The pager keeps neighbouring pages alive, so date events from pickers that are
				// not on the current page are dropped, e.g. a picker at offset 2 while pageIndex
				// is 1.
				int currentPosition = pickerYear - rangeProvider.getMinYear();
				if (currentPosition != pageIndex)
					return;
				boolean yearOrMonthChanged = selectedYear != calendarYear || selectedMonth != calendarMonth;
				if (yearOrMonthChanged) {
					selectedYear = calendarYear;
					selectedMonth = calendarMonth;
					yearText.setText(String.valueOf(calendarYear));
					monthText.setText(formatMonthName(selectedYear, selectedMonth));
				}
			}
		});
		pickerView.setOnTimeChangeListener(new CalendarDayPicker.TimeChangeListener() {
			@Override
			public void onTimeChanged(int hour, int minute) {
				// The outer listener is read when the event fires, so setOnTimeChangeListener
				// works for pickers created earlier.
				if (timeChangeListener != null)
					timeChangeListener.onTimeChanged(hour, minute);
			}
		});

		return pickerView;
	}

	private String formatMonthName(int calendarYear, int calendarMonth) {
		// Uses day 1 so that any month is valid; calendarMonth is zero-based as in Calendar, and
		// the name is the short form in the configured locale.
		Calendar calendar = CalendarUtils.createDate(calendarYear, calendarMonth, 1);
		return calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, getContext().getResources().getConfiguration().locale);
	}

}
