/*
 * Implements a date-only calendar prompt: the view builds a DatePromptPanel, drives its
 * CalendarDayPicker through the CalendarDelegate callbacks, and keeps the chosen days as formatted
 * strings in a TreeSet ordered by their parsed time. Day taps and range drags go through addDate
 * and removeDate, which fire the OnDateSelectListener. After that the week list is redrawn, the
 * count is checked against the prompt's minimum and maximum, and a countdown is restarted. The
 * same dateFormat both writes and parses every stored string, so changing it with setOutputPattern
 * changes how existing entries compare and match. The countdown starts when the view is attached
 * and is cancelled when it is detached.
 */
package com.ralrerix.android.ui.view.prompt;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.AnswerControl;
import com.ralrerix.android.resources.ColorRes;
import com.ralrerix.android.resources.DimenRes;
import com.ralrerix.android.resources.ViewIds;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.ui.adapter.PromptItemAdapter;
import com.ralrerix.android.ui.controller.ItemList;
import com.ralrerix.android.ui.model.DataItem;
import com.ralrerix.android.ui.view.CalendarDayPicker;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.utils.DateTimeParser;
import com.ralrerix.android.utils.logging.MstrLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class DatePromptView extends BaseCalendarView implements CalendarDayPicker.CalendarDelegate {
    /**
     * Month/day/year without zero padding; used until setOutputPattern replaces dateFormat.
     */
    private static String defaultPattern = "M/d/yyyy";
    private Activity activity;
    private CalendarDayPicker calendarDayPickerView;
    private Comparator<String> comparator;
    /**
     * Public and replaceable; every string in selectedDates is produced and parsed with whatever
     * format this holds at the time.
     */
    public org.apache.commons.lang3.time.FastDateFormat dateFormat = org.apache.commons.lang3.time.FastDateFormat.getInstance(defaultPattern);
    private OnDateSelectListener dateSelectListener;
    /**
     * Built during field setup, after dateFormat is assigned; the comparator reads dateFormat on
     * each compare, not when it is created.
     */
    private SortedSet<String> selectedDates = new TreeSet(getComparator());
    /**
     * Null when no countdown is pending; the countdown's onFinish sets it back to null.
     */
    private ScreenUtils.CountdownTimer selectionTimer;
    private boolean multipleSelection = false;
    private CalendarDayPicker.MultipleSelectionListener multipleSelectionListener;
    private AnswerBase prompt;
    private AnswerBase.ValueChangeListener promptValidationListener;
    private String savedTitle;
    private CalendarDayPicker.DayTouchListener touchDayListener;

    public interface OnDateSelectListener {
        void onDatesSelected(SortedSet<String> sortedSet, org.apache.commons.lang3.time.FastDateFormat timeFormat);
    }

    /**
     * Lazily builds a comparator that orders strings by the epoch time dateFormat parses from
     * them. With M/d/yyyy, a 9/30 entry sorts before a 10/1 entry of the same year, although text
     * order would put "10" first. If either side fails to parse, the pair compares as equal, so
     * the set treats such a string as already present.
     */
    private Comparator<String> getComparator() {
        if (this.comparator == null) {
            this.comparator = new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    int result = 0;
                    try {
                        long lhsMili = DatePromptView.this.dateFormat.parse(lhs).getTime();
                        long rhsMili = DatePromptView.this.dateFormat.parse(rhs).getTime();
                        if (lhsMili < rhsMili) {
                            result = -1;
                        } else if (lhsMili > rhsMili) {
                            result = 1;
                        }
                    } catch (ParseException e) {
                        MstrLog.ignoreThrowable(e);
                    }
                    return result;
                }
            };
        }
        return this.comparator;
    }

    /**
     * Returns the zero-based Calendar month of the earliest selected day, which is the first entry
     * of the sorted set. Falls back to minCalendar's month when nothing is selected or that entry
     * fails to parse.
     */
    private int getDefaultMonth() {
        if (!this.selectedDates.isEmpty()) {
            Iterator<String> iterator = this.selectedDates.iterator();
            if (iterator.hasNext()) {
                Calendar date = parseDate(iterator.next());
                if (date != null) {
                    return date.get(Calendar.MONTH);
                }
            }
        }
        return this.minCalendar.get(Calendar.MONTH);
    }

    /**
     * Same lookup as getDefaultMonth but for the year; the fallback getMinYear gives -1 if
     * minCalendar is unset.
     */
    private int getDefaultYear() {
        if (!this.selectedDates.isEmpty()) {
            Iterator<String> iterator = this.selectedDates.iterator();
            if (iterator.hasNext()) {
                Calendar date = parseDate(iterator.next());
                if (date != null) {
                    return date.get(Calendar.YEAR);
                }
            }
        }
        return getMinYear();
    }

    public void setPromptValidationListener(AnswerBase.ValueChangeListener listener) {
        this.promptValidationListener = listener;
    }

    /**
     * A null pattern selects the locale's medium date style (style 2). Strings already in
     * selectedDates are not reformatted.
     */
    public void setOutputPattern(String pattern) {
        if (pattern != null) {
            this.dateFormat = org.apache.commons.lang3.time.FastDateFormat.getInstance(pattern);
        } else {
            this.dateFormat = org.apache.commons.lang3.time.FastDateFormat.getDateInstance(2);
        }
    }

    public void setOnDateSelectCallback(OnDateSelectListener listener) {
        this.dateSelectListener = listener;
    }

    /**
     * Hands the listener the live set and the current format together, so it can parse the strings
     * it receives.
     */
    private void notifySelectionChanged() {
        if (this.dateSelectListener != null) {
            this.dateSelectListener.onDatesSelected(this.selectedDates, this.dateFormat);
        }
    }

    /**
     * setPrompt must run before initCalendarView, because building the selected-dates list casts
     * the prompt to DataItem and reads its controller.
     */
    public DatePromptView(final Activity activity, boolean isMultipleSelection, AnswerBase prompt) {
        super(activity);
        this.activity = activity;
        setPrompt(prompt);
        Resources res = activity.getResources();
        res.getDimensionPixelOffset(DimenRes.date_date_time_year_marign_landscape_tablet);
        res.getDimensionPixelOffset(DimenRes.date_date_time_year_marign_portrait_tablet);
        res.getDimensionPixelOffset(DimenRes.date_time_day_picker_margin_landscape_phone);
        res.getDimensionPixelOffset(DimenRes.date_time_day_picker_margin_portrait_phone);
        res.getColor(ColorRes.color_primary_theme);
        this.multipleSelection = isMultipleSelection;
        initDateRange();
        initCalendarView();
        // Attaching starts a fresh countdown and captures the label built from the prompt's
        // placeholder; detaching cancels the countdown and shows that same label as a toast.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                DatePromptView.this.startHideTimer();
                DatePromptView.this.savedTitle = PromptPanelManager.buildLabel(activity, DatePromptView.this.getActionBarTitle());
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                DatePromptView.this.stopHideTimer();
                PromptPanelManager.showToast(activity, DatePromptView.this.savedTitle);
            }
        });
    }

    public AnswerBase getPrompt() {
        return this.prompt;
    }

    public void setPrompt(AnswerBase prompt) {
        this.prompt = prompt;
    }

    /**
     * Fills only the bounds that are still null, each at midnight on fixed default days; seconds
     * and milliseconds keep the values Calendar.getInstance gave them.
     */
    private void initDateRange() {
        if (this.minCalendar == null) {
            this.minCalendar = Calendar.getInstance();
            this.minCalendar.set(1990, 0, 1, 0, 0);
        }
        if (this.maxCalendar == null) {
            this.maxCalendar = Calendar.getInstance();
            this.maxCalendar.set(2100, 0, 1, 0, 0);
        }
    }

    /**
     * Also caches the panel's day picker in calendarDayPickerView, which setSelectDatesInMillis
     * checks before redrawing.
     */
    private View initCalendarView() {
        this.pickerView = new DatePromptPanel(this.activity, this, this.prompt, this.multipleSelection);
        addView(this.pickerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.calendarDayPickerView = this.pickerView.getCalendarDayPickerView();
        this.pickerView.setListView(getSelectListViewWhenEnableModalPrompt());
        return this.pickerView;
    }

    /**
     * Builds the panel's list of selected dates from the prompt's ItemList controller. The adapter
     * gets multipleSelection as its range flag but has multi-select turned off. Tapping a row
     * removes that date, unchecks the panel toggle once the set is empty, and redraws both the
     * list and the calendar weeks.
     */
    private ListView getSelectListViewWhenEnableModalPrompt() {
        ListView lv = (ListView) this.pickerView.findViewById(ViewIds.date_picker_view_selected_list_view);
        ItemList itemList = ((DataItem) this.prompt).getController();
        final PromptItemAdapter adapter = new PromptItemAdapter(getContext(), itemList, isRangeMode(), true);
        adapter.setMultiSelect(false);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
                // The row item is used directly as a date string, so it only removes something if
                // it matches dateFormat's output for a stored day.
                String date = (String) adapter.getItem(pos);
                DatePromptView.this.removeDate(date);
                if (DatePromptView.this.selectedDates.size() < 1) {
                    DatePromptView.this.pickerView.uncheckToggle();
                }
                adapter.notifyDataSetChanged();
                DatePromptView.this.refreshWeekList();
            }
        });
        lv.setAdapter(adapter);
        lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setDivider(null);
        return lv;
    }

    /**
     * Notifies and redraws, but does not run validateSelection or restart the countdown.
     */
    @Override
    public void clearSelection() {
        if (this.selectedDates != null) {
            this.selectedDates.clear();
            notifySelectionChanged();
            refreshWeekList();
        }
    }

    /**
     * Reloads the selection from the controller's item strings, parsed with the prompt's own
     * formatter rather than dateFormat, then stores them reformatted with dateFormat through
     * setSelectDatesInMillis.
     */
    @Override
    public void refreshModel() {
        List<Long> datesInMillis = CalendarDayPicker.CalendarUtils.parseDates((List<String>) ((DataItem) this.prompt).getController().getItems(), CalendarDayPicker.CalendarUtils.formatterFor(this.prompt, getContext()), true);
        setSelectDatesInMillis(datesInMillis);
    }

    private void removeDate(String date) {
        if (this.selectedDates != null) {
            this.selectedDates.remove(date);
            notifySelectionChanged();
        }
    }

    private void onOrientationChanged(int newConfigOrientation) {
        applyOrientation(newConfigOrientation);
    }

    @Override
    public boolean isRangeMode() {
        return this.multipleSelection;
    }

    /**
     * Restarts the pending countdown; once it has fired and cleared the field, this does nothing
     * until the view is attached again.
     */
    private void resetHideTimer() {
        if (this.selectionTimer != null) {
            this.selectionTimer.start();
        }
    }

    private void stopHideTimer() {
        if (this.selectionTimer != null) {
            this.selectionTimer.cancel();
        }
    }

    private void refreshWeekList() {
        ((BaseAdapter) this.pickerView.getCalendarDayPickerView().getWeekListView().getAdapter()).notifyDataSetChanged();
    }

    /**
     * For example, with a minimum of 1 and a maximum of 3, zero dates is invalid, two is valid and
     * four is invalid.
     */
    private void validateSelection() {
        notifyValidation(this.selectedDates.size() >= getMinAnswerCount() && this.selectedDates.size() <= getMaxAnswerCount());
    }

    private void notifyValidation(boolean isValid) {
        if (this.promptValidationListener != null) {
            this.promptValidationListener.onValueChanged(this.prompt, isValid);
        }
    }

    /**
     * In single-selection mode the set is cleared first, so it never holds more than one date.
     * Adding a date that is already present leaves the set unchanged but still notifies.
     */
    private void addDate(String date) {
        if (this.selectedDates == null) {
            this.selectedDates = new TreeSet(getComparator());
        }
        if (!this.multipleSelection) {
            this.selectedDates.clear();
        }
        this.selectedDates.add(date);
        notifySelectionChanged();
    }

    /**
     * Lazily creates one listener and returns the same instance on every later call.
     */
    @Override
    public CalendarDayPicker.DayTouchListener getOnTouchDayListner() {
        if (this.touchDayListener == null) {
            this.touchDayListener = new CalendarDayPicker.DayTouchListener() {
                // Returns 0 when nothing changed, 1 when the day was deselected, 2 when it was selected
                @Override
                public int onDayTouched(int year, int month, int dayOfMonth) {
                    int maxCount = DatePromptView.this.getMaxAnswerCount();
                    boolean showMax = false;
                    int touchDayState = 0;
                    String date = DatePromptView.this.formatDate(year, month, dayOfMonth);
                    // An unselected day is added unless multiple mode already holds maxCount
                    // dates; single mode skips the limit because addDate replaces the lone date.
                    // For example, with a maximum of 2 and two days selected, tapping a third
                    // shows the at-most message, returns 0 and skips the redraw.
                    if (!DatePromptView.this.selectedDates.contains(date)) {
                        if (!DatePromptView.this.multipleSelection || DatePromptView.this.selectedDates.size() < maxCount) {
                            DatePromptView.this.addDate(date);
                            touchDayState = 2;
                        } else {
                            showMax = true;
                        }
                    } else {
                        DatePromptView.this.removeDate(date);
                        touchDayState = 1;
                    }
                    // The limit message replaces the redraw, while validation and the countdown
                    // restart run in every case.
                    if (showMax) {
                        PromptPanelManager.showCanAddSomeAtMostMessage(DatePromptView.this.activity, DatePromptView.this.pickerView.getViewPager(), null, maxCount);
                    } else {
                        DatePromptView.this.refreshWeekList();
                        if (DatePromptView.this.multipleSelection) {
                            DatePromptView.this.onSelectionUpdated();
                        }
                    }
                    DatePromptView.this.validateSelection();
                    DatePromptView.this.resetHideTimer();
                    return touchDayState;
                }
            };
        }
        return this.touchDayListener;
    }

    private void onSelectionUpdated() {
    }

    /**
     * No upper limit, Integer.MAX_VALUE, unless the prompt is an AnswerControl; the instanceof
     * test also covers a null prompt.
     */
    public int getMaxAnswerCount() {
        if (this.prompt == null || !(this.prompt instanceof AnswerControl)) {
            return Integer.MAX_VALUE;
        }
        return ((AnswerControl) this.prompt).getMaxAnswerCount();
    }

    /**
     * A visible prompt requires at least one date. An answer count of 0 gives 1, and 3 gives 3. An
     * invisible prompt uses the raw count, and a null or non-AnswerControl prompt yields 0.
     */
    public int getMinAnswerCount() {
        int count = 0;
        if (this.prompt != null && (this.prompt instanceof AnswerControl)) {
            count = ((AnswerControl) this.prompt).getAnswerCount();
        }
        if (this.prompt != null && this.prompt.isVisible()) {
            count = Math.max(1, count);
        }
        return count;
    }

    @Override
    public CalendarDayPicker.MultipleSelectionListener getMultipleSelectionListener() {
        if (this.multipleSelectionListener == null) {
            // Lazily creates one range listener that adds every day from the start to the end
            // inclusive, up to the maximum.
            this.multipleSelectionListener = new CalendarDayPicker.MultipleSelectionListener() {
                @Override
                public void onRangeSelected(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
                    boolean changed = false;
                    Calendar startDate = CalendarDayPicker.CalendarUtils.createDate(startYear, startMonth, startDay);
                    Calendar endDate = CalendarDayPicker.CalendarUtils.createDate(endYear, endMonth, endDay);
                    // Whole-day distance by integer division of the millisecond gap: a start on
                    // the 3rd and an end on the 5th gives 2, so the range spans 3 days.
                    long days = ((((endDate.getTimeInMillis() - startDate.getTimeInMillis()) / 1000) / 60) / 60) / 24;
                    int maxCount = DatePromptView.this.getMaxAnswerCount();
                    // Every day in the range is counted as new. With a maximum of 4, two days
                    // selected and a 3-day range, 3 + 2 = 5 > 4, so the message appears and the
                    // loop then stops after adding days up to the limit.
                    if (days + 1 + ((long) DatePromptView.this.selectedDates.size()) > ((long) maxCount)) {
                        PromptPanelManager.showCanAddSomeAtMostMessage(DatePromptView.this.activity, DatePromptView.this.pickerView.getViewPager(), null, maxCount);
                    }
                    // Walks forward one day at a time, mutating startDate, and stops early once
                    // the set reaches maxCount.
                    while (startDate.compareTo(endDate) <= 0 && DatePromptView.this.selectedDates.size() < maxCount) {
                        DatePromptView.this.addDate(DatePromptView.this.dateFormat.format(startDate.getTime()));
                        startDate.add(Calendar.DATE, 1);
                        changed = true;
                    }
                    // changed becomes true whenever the loop runs at least once, even if every day
                    // in the range was already selected.
                    if (changed) {
                        DatePromptView.this.refreshWeekList();
                        DatePromptView.this.onSelectionUpdated();
                    }
                    DatePromptView.this.validateSelection();
                    DatePromptView.this.resetHideTimer();
                }
            };
        }
        return this.multipleSelectionListener;
    }

    private void applyOrientation(int orientation) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onOrientationChanged(newConfig.orientation);
    }

    /**
     * Returns null when CalendarUtils.isValidDate rejects the date. The time of day from
     * getInstance stays in the Calendar and only shows up if the pattern prints time.
     */
    private String formatDate(int year, int month, int dayOfMonth) {
        Calendar date = Calendar.getInstance();
        date.set(year, month, dayOfMonth);
        return CalendarDayPicker.CalendarUtils.isValidDate(date) ? this.dateFormat.format(date.getTime()) : null;
    }

    /**
     * Both bounds are inclusive: a day equal to minCalendar or maxCalendar is selectable, and a
     * day that createDate cannot build is not.
     */
    @Override
    public boolean isDateSelectable(int year, int month, int day) {
        Calendar date = CalendarDayPicker.CalendarUtils.createDate(year, month, day);
        return (date == null || date.before(this.minCalendar) || date.after(this.maxCalendar)) ? false : true;
    }

    @Override
    public List<Calendar> getTimesForDate(Calendar selectedDate, boolean isTwelveHourClock) {
        return null;
    }

    @Override
    public boolean isDateMarked(int year, int month, int day) {
        return false;
    }

    /**
     * Matches by formatted string, so the lookup only works while dateFormat is the format the
     * entries were stored with.
     */
    private boolean isDateSelected(int year, int month, int day) {
        Calendar date = CalendarDayPicker.CalendarUtils.createDate(year, month, day);
        if (date == null) {
            return false;
        }
        return this.selectedDates.contains(this.dateFormat.format(date.getTime()));
    }

    // 3 marks a selected day, 0 an unselected one
    @Override
    public int getDayState(int year, int month, int day) {
        if (isDateSelected(year, month, day)) {
            return 3;
        }
        return 0;
    }

    /**
     * Throws if either bound is missing, then rebuilds the set from a copy of the list. Each
     * millisecond value is formatted with dateFormat. Out-of-range dates only log a warning and
     * are still stored, duplicates are dropped, and single mode keeps just the first. A null list
     * clears everything. Listeners are not notified and validation is not run.
     */
    public void setSelectDatesInMillis(List<Long> newSelectedDatesInMillis) {
        if (this.minCalendar == null || this.maxCalendar == null) {
            throw new IllegalStateException("Cannot Select Time Before Set Time Range");
        }
        if (newSelectedDatesInMillis != null) {
            List<Long> selectedDates = new ArrayList(newSelectedDatesInMillis);
            this.selectedDates.clear();
            for (int i = 0; i < selectedDates.size(); i++) {
                Calendar date = CalendarDayPicker.CalendarUtils.fromMillis(selectedDates.get(i).longValue());
                if (date == null || date.getTimeInMillis() > this.maxCalendar.getTimeInMillis() || date.getTimeInMillis() < this.minCalendar.getTimeInMillis()) {
                    Log.w("DatePickerFragment", "Invalid Selected Time " + date.getTime());
                }
                String dateString = this.dateFormat.format(date.getTime());
                if (!this.selectedDates.contains(dateString) && (this.multipleSelection || this.selectedDates.size() < 1)) {
                    this.selectedDates.add(dateString);
                }
            }
        } else {
            this.selectedDates.clear();
        }
        // Warns only when the set is non-empty and isSelectionValid rejects it.
        if (!(this.selectedDates == null || this.selectedDates.size() < 1 || isSelectionValid())) {
            Log.w("DatePickerFragment", "Invalid Selected Dates");
        }
        if (this.calendarDayPickerView != null) {
            ((BaseAdapter) this.pickerView.getCalendarDayPickerView().getWeekListView().getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * A null string throws IllegalArgumentException; an unparseable one is logged through
     * ignoreThrowable and yields null.
     */
    private Calendar parseDate(String date) {
        if (date == null) {
            throw new IllegalArgumentException("NULLPOINT ERROR");
        }
        try {
            return CalendarDayPicker.CalendarUtils.fromMillis(this.dateFormat.parse(date).getTime());
        } catch (ParseException e) {
            MstrLog.ignoreThrowable(e);
            return null;
        }
    }

    @Override
    public int getMaxYear() {
        // -1 signals that no upper bound is set.
        return this.maxCalendar != null ? this.maxCalendar.get(Calendar.YEAR) : -1;
    }

    @Override
    public int getMinYear() {
        return this.minCalendar != null ? this.minCalendar.get(Calendar.YEAR) : -1;
    }

    @Override
    public Date getSelectedDateTime() {
        return null;
    }

    @Override
    public boolean isTwelveHourClock() {
        return false;
    }

    @Override
    public boolean isTimeEnabled() {
        return false;
    }

    @Override
    public Calendar getMinDate() {
        return this.minCalendar;
    }

    @Override
    public Calendar getMaxDate() {
        return this.maxCalendar;
    }

    @Override
    public void setRange(long min, long max, long selectDateInMillis) {
        // Strips the time of day from both bounds before the base class stores them; INVALID_TIME
        // passes through unchanged, and selectDateInMillis is not truncated.
        if (min != DateTimeParser.INVALID_TIME) {
            min = truncateToDay(min);
        }
        if (max != DateTimeParser.INVALID_TIME) {
            max = truncateToDay(max);
        }
        super.setRange(min, max, selectDateInMillis);
    }

    private boolean isSelectionEmpty() {
        return this.selectedDates == null || this.selectedDates.size() == 0;
    }

    /**
     * False when a bound is missing or nothing is selected; otherwise true only if every parseable
     * entry lies within the inclusive bounds, with unparseable entries skipped.
     */
    private boolean isSelectionValid() {
        if (this.minCalendar == null || this.maxCalendar == null || isSelectionEmpty()) {
            return false;
        }
        long startTime = this.minCalendar.getTimeInMillis();
        long endTime = this.maxCalendar.getTimeInMillis();
        Iterator iterator = this.selectedDates.iterator();
        while (iterator.hasNext()) {
            try {
                long time = this.dateFormat.parse((String) iterator.next()).getTime();
                if (time < startTime || time > endTime) {
                    return false;
                }
            } catch (ParseException e) {
                MstrLog.ignoreThrowable(e);
            }
        }
        return true;
    }

    public void resetCalendarView() {
        // Delegates to the panel's clearSelection, not to this view's own clearSelection.
        this.pickerView.clearSelection();
    }

    private void startHideTimer() {
        // When the 3000 countdown ends, it shows how many more dates are needed, for example a
        // minimum of 2 with one selected gives a "1 more" message. It then clears the field, so
        // resetHideTimer has nothing to restart.
        this.selectionTimer = new ScreenUtils.CountdownTimer(3000, new ScreenUtils.CountdownCallback() {
            @Override
            public void onFinish() {
                int remain = DatePromptView.this.getMinAnswerCount() - DatePromptView.this.selectedDates.size();
                if (remain > 0) {
                    PromptPanelManager.showSelectSomeMoreMessage(DatePromptView.this.activity, DatePromptView.this.pickerView.getViewPager(), null, remain);
                }
                DatePromptView.this.selectionTimer = null;
            }
        });
        this.selectionTimer.start();
    }

    public String getActionBarTitle() {
        // Empty string when no prompt is set.
        return this.prompt == null ? "" : this.prompt.getPlaceholder();
    }

    /**
     * Moves the instant to midnight in the default time zone, so 14:35:12.345 becomes 00:00:00.000
     * on the same day.
     */
    private long truncateToDay(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
