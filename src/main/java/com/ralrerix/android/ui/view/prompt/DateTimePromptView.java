/*
 * A date-and-time prompt view that embeds a DatePromptPanel and acts as its CalendarDelegate,
 * answering its questions about bounds, selectable days, day states and touches. Touching a day
 * only stores that day in tempDate, and a later time change copies that day plus the hour and
 * minute into selectedDate, which is the reported value. After each change, validateDate checks
 * selectedDate against minCalendar/maxCalendar, shows or dismisses an error dialog and informs the
 * validation listener. notifyCallback then passes the formatted value, or null, to the select
 * callback. A year of -1 in selectedDate means that no day is chosen.
 */
package com.ralrerix.android.ui.view.prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.ralrerix.android.answers.AnswerBase;
import com.ralrerix.android.answers.ValueHolder;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.view.CalendarDayPicker;
import com.ralrerix.android.ui.view.PromptPanelManager;
import com.ralrerix.android.ui.view.selector.CalendarSelectionDialog;
import com.ralrerix.android.utils.DateTimeParser;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Depends on the bound fields set up by BaseCalendarView; ensureBounds runs in the constructor so
 * that the delegate methods never see null bounds.
 */
public class DateTimePromptView extends BaseCalendarView
    implements CalendarDayPicker.CalendarDelegate
{
    private static String DATE_FORMAT = "M/d/yyyy";
    private static String TIME_FORMAT = "h:mm:ss aa";
    private static String DATE_TIME_FORMAT = "M/d/yyyy h:mm:ss aa";
    /**
     * The committed value; null, or a year of -1, means nothing is selected.
     */
    private SelectedDate selectedDate;
    /**
     * Holds the most recently touched day until a time change commits it. It starts as the current
     * date, so a time change made before any day touch commits today.
     */
    private SelectedDate tempDate;
    private OnDateTimeSelectCallBack onDateTimeSelectCallBack;
    private Activity activity;
    private AlertDialog errorDialog;
    private AnswerBase prompt;
    private org.apache.commons.lang3.time.FastDateFormat dateTimeFormatter;
    private org.apache.commons.lang3.time.FastDateFormat dateFormatter;
    private org.apache.commons.lang3.time.FastDateFormat timeFormatter;
    /**
     * Display strings shown in the range error message; they do not take part in the numeric range
     * check.
     */
    private String lowerLimit, upperLimit;
    private CalendarDayPicker.DayTouchListener onTouchDayListener;
    private String selectDateText;
    private AnswerBase.ValueChangeListener promptValidationListener;
    private CalendarDayPicker calendarDayPickerView;
    private String actionBarTitleToken;

    public DateTimePromptView(final Activity hostActivity, AnswerBase prompt) {
        super(hostActivity);

        this.dateTimeFormatter = org.apache.commons.lang3.time.FastDateFormat.getInstance(DATE_TIME_FORMAT);
        this.dateFormatter = org.apache.commons.lang3.time.FastDateFormat.getInstance(DATE_FORMAT);
        this.timeFormatter = org.apache.commons.lang3.time.FastDateFormat.getInstance(TIME_FORMAT);
        // Default to now so that the time listener always has a day to copy, even before any
        // touch.
        this.tempDate = new SelectedDate(Calendar.getInstance());
        this.activity = hostActivity;
        this.prompt = prompt;
        // The prompt must be a ValueHolder, or this cast throws ClassCastException.
        ValueHolder vh = (ValueHolder)prompt;
        this.setLimits(vh.getMin(), vh.getMax());
        this.selectDateText = activity.getString(StringResourceIds.SELECT_DATE);
        // setRange has not run yet, so this copies the default absolute range into
        // minCalendar/maxCalendar, which validateDate and isDateSelectable read without null
        // checks.
        ensureBounds();

        createPickerView(hostActivity.getLayoutInflater(), this, true);

        // report the initial state to the callback and the validation listener
        notifyCallback();
        // selectedDate is still null at this point, so validateDate counts the state as valid.
        validateDate(selectedDate);

        this.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {
                // register a token to allow it to update the title when appropriate
                actionBarTitleToken = PromptPanelManager.buildLabel(hostActivity, getActionBarTitle());
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // unregister a title update request
                PromptPanelManager.showToast(hostActivity, actionBarTitleToken);
            }
            
        });
    }

    private DatePromptPanel createPickerView(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        pickerView = new DatePromptPanel(activity, this, prompt, !attachToParent);

        //add the pickerView to the root layout
        this.addView(pickerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        calendarDayPickerView = pickerView.getCalendarDayPickerView();

        // Commits the pending day from tempDate together with the new hour and minute. Example:
        // touch 5 Mar 2024, then pick 14:30, and selectedDate becomes year 2024, month 2, day 5,
        // 14:30.
        pickerView.setOnTimeChangeListener(new CalendarDayPicker.TimeChangeListener() {
            @Override
            public void onTimeChanged(int hour,
                                           int minute) {
                // confirm the date/time is set
                if (selectedDate == null) {
                    selectedDate = new SelectedDate(Calendar.getInstance());
                }
                selectedDate.year = tempDate.year;
                selectedDate.month = tempDate.month;
                selectedDate.day = tempDate.day;
                selectedDate.hour = hour;
                selectedDate.minute = minute;

                if(pickerView.getCalendarDayPickerView() != null) {
                    pickerView.getCalendarDayPickerView().setSelectedTime(hour, minute);
                }

                ((BaseAdapter) pickerView.getCalendarDayPickerView().getWeekListView().getAdapter()).notifyDataSetChanged();

                // Validation runs before the callback, so the listener learns about validity
                // before the value is reported.
                validateDate(selectedDate);
                notifyCallback();
            }
        });

        return pickerView;
    }

    /**
     * Reports null while no day is chosen; otherwise it formats with dateTimeFormatter, which by
     * default gives text such as "3/5/2024 2:30:00 PM". It expects selectedDate to be non-null
     * whenever a callback is set.
     */
    private void notifyCallback() {
        if (onDateTimeSelectCallBack != null) {
            if(selectedDate.year == -1){
                onDateTimeSelectCallBack.onDateTimeSelected(null);
            } else {
                onDateTimeSelectCallBack.onDateTimeSelected(dateTimeFormatter.format(selectedDate.toCalendar().getTime()));
            }
        }
    }

    public void resetPicker() {
        pickerView.clearSelection();
    }

    private String getToggleToDateString(){
        if(selectedDate.year == -1) {
            return selectDateText;
        }else {
            return dateFormatter.format(selectedDate.toCalendar().getTime());
        }
    }

    /**
     * With no day chosen, only hour and minute are meaningful, so they are placed on today's date
     * just for formatting.
     */
    private String getToggleToTimeString(){
        if(selectedDate.year == -1) {
            Calendar dummyCalendar = CalendarDayPicker.CalendarUtils.fromMillis(System.currentTimeMillis());
          //the hour and minute is stored in selected date
            dummyCalendar.set(Calendar.HOUR_OF_DAY, selectedDate.hour);
            dummyCalendar.set(Calendar.MINUTE, selectedDate.minute);
            return timeFormatter.format(dummyCalendar.getTime());
        }else {
            return timeFormatter.format(selectedDate.toCalendar().getTime());
        }
    }

    private void ensureBounds() {
        if (minCalendar == null) {
            minCalendar = (Calendar) absoluteMinCalendar.clone();
        }
        if (maxCalendar == null) {
            maxCalendar = (Calendar) absoluteMaxCalendar.clone();
        }
    }

    /**
     * Any non-zero integer in the "ShowTime" property turns the time picker on; a value that is
     * not numeric throws NumberFormatException.
     */
    @Override
    public boolean isTimeEnabled() {
        if (!(getPrompt() instanceof ValueHolder)) {
            return false;
        }
        String showTime = ((ValueHolder) getPrompt()).getPropertyValue("ShowTime");
        return showTime != null && Integer.parseInt(showTime) != 0;
    }

    @Override
    public boolean isTwelveHourClock() {
        return true;
    }

    /**
     * Parses the prompt's stored string into milliseconds and routes it through setSelectTime, so
     * a null parse result clears the selection.
     */
    @Override
    public void refreshModel() {
        this.setSelectTime(CalendarDayPicker.CalendarUtils.formatterFor(prompt, getContext())
                .parseMillis((String) ((ValueHolder) prompt).getValue(), DateTimeParser.InputType.INPUT_DATE_TIME));
    }

    public AnswerBase getPrompt() {
        return prompt;
    }

    /**
     * Returns null both when nothing is selected and when the day fields are -1, because
     * toCalendar gives null in that case.
     */
    @Override
    public Date getSelectedDateTime() {
        if (selectedDate == null) {
            return null;
        }
        Date toReturn = null;
        Calendar selected = selectedDate.toCalendar();
        if(selected != null) {
            toReturn = new Date();
            toReturn.setTime(selected.getTimeInMillis());
        }
        return toReturn;
    }

    @Override
    public Calendar getMaxDate() {
        return maxCalendar;
    }

    @Override
    public Calendar getMinDate() {
        return minCalendar;
    }

    @Override
    public int getMinYear() {
        if(minCalendar != null) {
            return minCalendar.get(Calendar.YEAR);
        }else {
            return -1;
        }
    }

    @Override
    public int getMaxYear() {
        if(maxCalendar != null) {
            return maxCalendar.get(Calendar.YEAR);
        }else {
            return -1;
        }
    }

    /**
     * Returns 3 only for the day that matches selectedDate, and 0 for every other day.
     */
    @Override
    public int getDayState(int year, int month, int day) {
        if(isSelectedDay(year, month, day)) {
            return 3;
        }else {
            return 0;
        }
    }

    private boolean isSelectedDay(int year, int month, int day){
        return selectedDate != null && ((selectedDate.year == year) && (selectedDate.month == month) && (selectedDate.day == day));
    }

    /**
     * Days for which createDate returns null are never selectable.
     */
    @Override
    public boolean isDateSelectable(int year, int month, int day) {
        Calendar checking = CalendarDayPicker.CalendarUtils.createDate(year, month, day);
        if (checking != null) {
            // Clears hour, minute and second on a copy of the minimum (milliseconds are left as
            // they are), so the minimum's own day is not rejected just because the minimum has a
            // later time of day. The maximum is compared as it stands.
            Calendar tempMinCalendar = (Calendar)minCalendar.clone();
            tempMinCalendar.set(Calendar.HOUR_OF_DAY, 0);
            tempMinCalendar.set(Calendar.MINUTE, 0);
            tempMinCalendar.set(Calendar.SECOND, 0);

            return !(checking.before(tempMinCalendar) || checking.after(maxCalendar));
        }

        return false;
    }

    @Override
    public boolean isDateMarked(int year, int month, int day) {
        return false;
    }

    @Override
    public boolean isRangeMode() {
        return false;
    }


    /**
     * Gives the committed date-time as the only time for the matching day, and null for every
     * other day.
     */
    @Override
    public List<Calendar> getTimesForDate(
            Calendar date, boolean endOfRange) {
        if(selectedDate != null && CalendarSelectionDialog.compareDateWithYmd(date, selectedDate.year, selectedDate.month, selectedDate.day) == 0) {
            return Collections.singletonList(selectedDate.toCalendar());
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation, this);
    }

    private void applyOrientation(int orientation, View parentView) {
        setOrientation(orientation);
    }

    // the layout does not depend on the orientation
    private void setOrientation(int orientation) {
    }

    /**
     * Only drops the committed value: tempDate keeps its day, and there is no redraw, validation
     * or callback.
     */
    @Override
    public void clearSelection() {
        selectedDate = null;
    }

    public void setPromptValidationListener(
            AnswerBase.ValueChangeListener promptValidationListener) {
        this.promptValidationListener = promptValidationListener;
    }

    /**
     * A null pattern falls back to the locale's medium date or time style, or to the default
     * FastDateFormat for the combined format.
     */
    public void setDateFormats(String df, String tf, String dtf) {
        dateFormatter = ((df == null) ? org.apache.commons.lang3.time.FastDateFormat.getDateInstance(DateFormat.MEDIUM) : org.apache.commons.lang3.time.FastDateFormat.getInstance(df));
        timeFormatter = ((tf == null) ? org.apache.commons.lang3.time.FastDateFormat.getTimeInstance(DateFormat.MEDIUM): org.apache.commons.lang3.time.FastDateFormat.getInstance(tf));
        dateTimeFormatter = ((dtf == null) ? org.apache.commons.lang3.time.FastDateFormat.getInstance() : org.apache.commons.lang3.time.FastDateFormat.getInstance(dtf));
    }

    public void setLimits(String lower, String upper) {
        this.lowerLimit = lower;
        this.upperLimit = upper;
    }

    /**
     * Returns true when s is null or has no day; otherwise it checks that the instant lies inside
     * [minCalendar, maxCalendar], with both ends included.
     */
    public boolean validateDate(SelectedDate s) {
        boolean valid = true;
        if (s != null && s.year != -1) {
            long timeToCheck = s.toCalendar().getTimeInMillis();
            valid = timeToCheck >= minCalendar.getTimeInMillis() && timeToCheck <= maxCalendar.getTimeInMillis();
        }

        // A dialog appears only when at least one limit string is set; an out-of-range value with
        // no limit text is reported to the listener alone.
        if (!valid && (lowerLimit != null || upperLimit != null)) {
            String message = "Error: ";

            if (lowerLimit != null && upperLimit != null) {
                message += getResources().getString(StringResourceIds.PROMPT_BETWEEN_VALUES, lowerLimit, upperLimit);
            } else if (lowerLimit == null && upperLimit != null) {
                message += getResources().getString(StringResourceIds.PROMPT_NO_MORE_THAN_VALUE, upperLimit);
            } else if (lowerLimit != null && upperLimit == null) {
                message += getResources().getString(StringResourceIds.PROMPT_NO_LESS_THAN_VALUE, lowerLimit);
            }

            // The dialog is built once and reused: later failures update its message and show it
            // again if it was closed.
            if (this.errorDialog == null) {
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setMessage(message);
                b.setTitle(getResources().getString(StringResourceIds.ERROR_DIALOG_TITLE));
                b.setPositiveButton("OK", null);
                this.errorDialog = b.show();
            } else {
                this.errorDialog.setMessage(message);
                if (!this.errorDialog.isShowing()) {
                    this.errorDialog.show();
                }
            }
        } else if (valid) {
            // A valid value dismisses any open error dialog.
            if (this.errorDialog != null && this.errorDialog.isShowing()) {
                this.errorDialog.dismiss();
            }
        }

        // The listener is told the outcome in every case, valid or not.
        if (promptValidationListener != null) {
            promptValidationListener.onValueChanged(this, valid);
        }

        return valid;
    }

    public int getSelectedYear() {
        return selectedDate != null ? selectedDate.year : -1;
    }

    public int getSelectedMonth() {
        return selectedDate != null ? selectedDate.month : -1;
    }

    public int getSelectedDay() {
        return selectedDate != null ? selectedDate.day : -1;
    }

    /**
     * Does nothing until both bounds exist. It does not validate or notify; callers such as
     * refreshModel rely only on the redraw.
     */
    public void setSelectTime(Long dt) {

        if (minCalendar == null || maxCalendar == null) {
            // bounds are not initialized yet
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setLenient(false);
        if (dt != null) {
            cal.setTimeInMillis(dt);
            // Both copies get the same day, so a later time change keeps this day rather than an
            // older touch.
            selectedDate = new SelectedDate(cal);
            tempDate = new SelectedDate(cal);
        }else {
            // tempDate is left alone, so its last day survives a cleared selection.
            selectedDate = null;
        }

        // refresh the calendar days
        if(calendarDayPickerView != null) {
            ((BaseAdapter) pickerView.getCalendarDayPickerView().getWeekListView().getAdapter()).notifyDataSetChanged();
        }
    }

    public void setOnDateTimeSelectCallBack(
            OnDateTimeSelectCallBack onDateTimeSelectCallBack) {
        this.onDateTimeSelectCallBack = onDateTimeSelectCallBack;
    }

    public interface OnDateTimeSelectCallBack {
        void onDateTimeSelected(String dateTimeStr);
    }

    /**
     * The listener is created once and then reused. Touching the selected day clears it and
     * returns 1. Touching any other day only records it in tempDate and returns 2, which leaves
     * selectedDate, and so the reported value, unchanged until a time is picked.
     */
    @Override
    public CalendarDayPicker.DayTouchListener getOnTouchDayListner() {
        if(onTouchDayListener == null) {
            onTouchDayListener = new CalendarDayPicker.DayTouchListener() {
                @Override
                public int onDayTouched(int year, int month, int day) {
                    // Created with no day chosen, keeping the current hour and minute.
                    if(selectedDate == null){
                        // A placeholder that keeps the current hour and minute but marks the day
                        // as unset, so toCalendar gives null and getToggleToTimeString can still
                        // show the held time.
                        selectedDate = new SelectedDate(Calendar.getInstance());
                        selectedDate.year = -1;
                        selectedDate.month = -1;
                        selectedDate.day = -1;
                    }
                    int state ;
                    if(selectedDate.year == year && selectedDate.month == month && selectedDate.day == day) {
                      //the same day is clicked.
                      //remove the selection
                      selectedDate.day = -1;
                      selectedDate.month = -1;
                      selectedDate.year = -1;
                      state = 1;
                    }else {
                        // remember the day until a time is chosen
                        tempDate.year = year;
                        tempDate.month = month;
                        tempDate.day = day;
                        state = 2;
                    }

                    // refresh the display icon for dates
                    ((BaseAdapter) pickerView.getCalendarDayPickerView().getWeekListView().getAdapter()).notifyDataSetChanged();

                    validateDate(selectedDate);

                    notifyCallback();

                    return state;
                }
            };
        }
        return onTouchDayListener;
    }

    @Override
    public CalendarDayPicker.MultipleSelectionListener getMultipleSelectionListener() {
        return null;
    }

    public String getActionBarTitle() {
        return prompt == null ? "" : prompt.getTitle();
    }

    /**
     * A mutable holder for a date and time. Month is zero-based as in Calendar.MONTH, hour is 0–23
     * from HOUR_OF_DAY, and -1 in the day fields means unset.
     */
    private static class SelectedDate {

        public SelectedDate(Calendar c) {
            if (c == null) throw new IllegalArgumentException();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        /**
         * Rebuilds a calendar only when year, month and day are all set, then applies the stored
         * hour and minute; otherwise, or if createDate gives null, it returns null.
         */
        public Calendar toCalendar() {
            if (year != -1 && month != -1 && day != -1) {
                Calendar c = CalendarDayPicker.CalendarUtils.createDate(year, month, day);
                if (c != null){
                    c.set(Calendar.HOUR_OF_DAY, hour);
                    c.set(Calendar.MINUTE, minute);
                }

                return c;
            } else {
                return null;
            }
        }

        int year;
        int month;
        int day;
        int hour;
        int minute;
    }
}
