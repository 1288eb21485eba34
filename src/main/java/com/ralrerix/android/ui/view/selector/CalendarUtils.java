/*
 * Keeps static, lazily built helpers shared by the calendar views: short month names, a reusable
 * calendar for month lengths, and a locale-aware month-year formatter. The caches live until reset
 * clears them (the dialog calls it on dismiss), so the next use rebuilds them with the locale
 * current at that time. Two stateless helpers place a popup under a view and count the days
 * between two calendars.
 */
package com.ralrerix.android.ui.view.selector;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Singleton utilities for objects shared by calendar components so
 * that they don't need to reconstruct them every time.
 *
 * This class must be reset each time the calendar dialog closes to
 * release all those objects.
 */
public class CalendarUtils
{
    private static List<String> monthNames;
    private static Calendar monthCalendar;
    private static DateFormat monthFormat;
    /**
     * Once set by a formatter failure, every call uses the fallback format until reset.
     */
    private static boolean useFallbackFormat;

    public static void reset()
    {
        monthNames = null;
        monthCalendar = null;
        monthFormat = null;
        useFallbackFormat = false;
    }

    public static List<String> getMonthNames()
    {
        if(monthNames == null)
        {
            monthNames = new ArrayList<>(12);

            Calendar cal = Calendar.getInstance();
            // Day 1 keeps lenient month changes from rolling over; on day 31, for instance,
            // setting a short month would move the calendar into the next month.
            cal.set(cal.DAY_OF_MONTH, 1);

            for (int i = 0; i < 12; i++)
            {
                cal.set(cal.MONTH, i);
                monthNames.add(cal.getDisplayName(cal.MONTH, cal.SHORT, Locale.getDefault()));
            }
        }

        return monthNames;
    }

    public static int getDaysInMonth(int year, int month)
    {
        if(month < 0 || month >= 12)
        {
            throw new RuntimeException("month index out of bounds");
        }

        if(monthCalendar == null)
        {
            monthCalendar = Calendar.getInstance();
            // The day is fixed at 1 for the same rollover reason, because this calendar is reused
            // across calls.
            monthCalendar.set(Calendar.DATE, 1);
        }

        monthCalendar.set(monthCalendar.YEAR, year);
        monthCalendar.set(monthCalendar.MONTH, month);

        // For month index 1 in a leap year this returns 29.
        return monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static String formatMonthYear(int year, int month)
    {
        if(useFallbackFormat)
        {
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, 1);

            return cal.getDisplayName(cal.MONTH, cal.SHORT, Locale.getDefault()) + " " + year;
        }

        if(monthFormat == null)
        {
            try
            {
                // Asks the platform for the locale's preferred arrangement of a four-digit year
                // and a short month name.
                String formatString = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMM");
                monthFormat = new SimpleDateFormat(formatString);
            }
            catch(Exception e)
            {
                // Fall back to the explicit formatting.
                useFallbackFormat = true;
                // Recurses once; with the flag now set, the call returns through the fallback
                // branch.
                return formatMonthYear(year, month);
            }
        }

        Calendar cal = Calendar.getInstance();
        cal.set(year, month, 1);

        return monthFormat.format(cal.getTime());
    }

    public static void showPopupAtView(PopupWindow popup, View view)
    {
        if(popup != null && view != null && view.isAttachedToWindow())
        {
            int[] loc = new int[2];
            view.getLocationInWindow(loc);
            // Puts the popup's top-left corner at the view's bottom-left corner, using window
            // coordinates.
            popup.showAtLocation(view, Gravity.TOP | Gravity.START, loc[0], loc[1] + view.getHeight());
        }
    }

    /**
     * Returns the number of days between two time points, or 0 if either input is null.
     */
    public static int daysBetween(Calendar startDate, Calendar endDate)
    {
        if(startDate == null || endDate == null)
        {
            return 0;
        }

        int startYear = startDate.get(Calendar.YEAR);
        int endYear = endDate.get(Calendar.YEAR);

        // The result is start minus end. An earlier start year is handled by swapping the
        // arguments and negating the result.
        if (startYear < endYear)
        {
            return -daysBetween(endDate, startDate);
        }

        // Day-of-year difference, which is positive when the start is later in the same year.
        int numDaysFromStartDateToFirstDayOfEndYear = startDate.get(Calendar.DAY_OF_YEAR) - endDate.get(Calendar.DAY_OF_YEAR);
        if (startYear == endYear)
        {
            return numDaysFromStartDateToFirstDayOfEndYear;
        }

        Calendar cal = Calendar.getInstance();

        int numDaysFromEndYearToStartYear = 0;
        // Adds each year's length, read from the day of year of December 31. Example: end on day
        // 360 of a 365-day year and start on day 5 of the next year gives 5 − 360 + 365 = 10.
        for (int i = endYear; i < startYear; ++i)
        {
            cal.set(i, Calendar.DECEMBER, 31);
            numDaysFromEndYearToStartYear += cal.get(Calendar.DAY_OF_YEAR);
        }
        return numDaysFromStartDateToFirstDayOfEndYear + numDaysFromEndYearToStartYear;
    }
}
