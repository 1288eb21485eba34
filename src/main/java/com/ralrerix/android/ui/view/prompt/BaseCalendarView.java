/*
 * Keeps the date range a calendar prompt may offer, as two pairs of calendars: the absolute
 * bounds, which setRange rewrites in place, and the minCalendar/maxCalendar copies that subclasses
 * read. setRange takes optional millisecond limits and an optional focus time, and it treats
 * DateTimeParser.INVALID_TIME as "not given". If only one limit is given, the other bound is
 * pushed out so the span covers at least 200 years. A focus time within 10 years of an unset bound
 * moves that bound 10 years past the focus year. Once the copies are made, pickerView is refreshed
 * if one is set.
 */
package com.ralrerix.android.ui.view.prompt;

import android.content.Context;
import android.widget.FrameLayout;

import com.ralrerix.android.utils.DateTimeParser;

import java.util.Calendar;

public class BaseCalendarView extends FrameLayout{
    protected Calendar minCalendar,maxCalendar;
    /**
     * Default bounds, used until setRange supplies limits; setRange changes these same instances
     * instead of replacing them.
     */
    protected Calendar absoluteMinCalendar = com.ralrerix.android.ui.view.CalendarDayPicker.CalendarUtils.createDate(1900, 0, 1);
    protected Calendar absoluteMaxCalendar = com.ralrerix.android.ui.view.CalendarDayPicker.CalendarUtils.createDate(2100, 11, 31);
    protected DatePromptPanel pickerView;

    public BaseCalendarView(Context context) {
        super(context);
    }

    public void setRange(long rangeMinMillis, long rangeMaxMillis, long focusedTimeMillis) {

        if (rangeMinMillis != DateTimeParser.INVALID_TIME && rangeMaxMillis != DateTimeParser.INVALID_TIME) {
            // set them both
            if (rangeMinMillis > rangeMaxMillis) {
                long tmp = rangeMinMillis;
                rangeMinMillis = rangeMaxMillis;
                rangeMaxMillis = tmp;
            }
            absoluteMinCalendar.setTimeInMillis(rangeMinMillis);
            absoluteMaxCalendar.setTimeInMillis(rangeMaxMillis);

        } else if (rangeMinMillis != DateTimeParser.INVALID_TIME) {
            // set the min only
            absoluteMinCalendar.setTimeInMillis(rangeMinMillis);
            int minYear = absoluteMinCalendar.get(Calendar.YEAR);
            // Example: a min in 2000 against the default max year 2100 gives a gap of 100, which
            // is under 200, so max becomes 31 Dec 2200.
            if (absoluteMaxCalendar.get(Calendar.YEAR) - minYear < 200) {
                absoluteMaxCalendar.set(minYear + 200, 11, 31);
            }
        } else if (rangeMaxMillis != DateTimeParser.INVALID_TIME) {
            // set the max only
            absoluteMaxCalendar.setTimeInMillis(rangeMaxMillis);
            int maxYear = absoluteMaxCalendar.get(Calendar.YEAR);
            // Example: a max in 2050 against the default min year 1900 gives a gap of 150, so min
            // becomes 1 Jan 1850.
            if (maxYear - absoluteMinCalendar.get(Calendar.YEAR) < 200) {
                absoluteMinCalendar.set(maxYear - 200, 0, 1);
            }
        }

        // finally adjust the bound if focusedTime is out side

        if (focusedTimeMillis != DateTimeParser.INVALID_TIME) {
            Calendar focusedDateCalendar = Calendar.getInstance();
            focusedDateCalendar.setTimeInMillis(focusedTimeMillis);
            int year = focusedDateCalendar.get(Calendar.YEAR);

            // Example: with no min given and a focus year of 1905, 1905 < 1900 + 10, so min is
            // moved to 1 Jan 1895.
            if (year < absoluteMinCalendar.get(Calendar.YEAR) + 10 && rangeMinMillis == DateTimeParser.INVALID_TIME) {
                // update the min if the input min is not set
                absoluteMinCalendar.setTimeInMillis(focusedTimeMillis);
                absoluteMinCalendar.set(absoluteMinCalendar.get(Calendar.YEAR) - 10, 0, 1);
            }

            if (year > absoluteMaxCalendar.get(Calendar.YEAR) - 10 && rangeMaxMillis == DateTimeParser.INVALID_TIME) {
                // update the max if the input max is not set
                absoluteMaxCalendar.setTimeInMillis(focusedTimeMillis);
                absoluteMaxCalendar.set(absoluteMaxCalendar.get(Calendar.YEAR) + 10, 11, 31);
            }
        }

        // These are clones, so later in-place edits of the absolute calendars do not change
        // calendars already handed to the picker.
        minCalendar = (Calendar) absoluteMinCalendar.clone();
        maxCalendar = (Calendar) absoluteMaxCalendar.clone();
        if (pickerView != null) pickerView.refresh();

    }

    /**
     * Latest date the prompt supports
     */
    public Calendar getSupportMaxCalendar() {
        // Returns a copy, so callers cannot shift the stored bound.
        return (Calendar) absoluteMaxCalendar.clone();
    }

    public Calendar getSupportMinCalendar() {
        return (Calendar) absoluteMinCalendar.clone();
    }
}
