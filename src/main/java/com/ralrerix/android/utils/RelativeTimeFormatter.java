/*
 * Turns a time difference in milliseconds into localized text from string resources, picking a
 * bucket by fixed thresholds. formatRelativeWithPrefix counts up from just now through minutes,
 * hours, days, months and years. formatRelativeDate stops counting after two hours and shows
 * today, yesterday or a medium date instead. Both append to an optional leading string and return
 * an empty string for a zero difference or a null context. now and elapsedSince give wall-clock
 * milliseconds for callers that time work.
 */
package com.ralrerix.android.utils;

import android.content.Context;

import com.ralrerix.android.resources.StringResourceIds;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 *
 * Formats times relative to now, such as "just now" or a number of minutes, hours or days ago
 *
 */
public class RelativeTimeFormatter {

    /**
     * Bucket limits in milliseconds: a month is taken as 30 days (2592000000 / 86400000) and a
     * year as 365 days.
     */
    public static final Long MINUTE_MILLIS = 60000L;
    public static final Long HOUR_MILLIS = 3600000L;
    public static final Long DAY_MILLIS = 86400000L;
    public static final Long MONTH_MILLIS = 2592000000L;
    public static final Long YEAR_MILLIS = 31536000000L;

    /**
     * Short time style in the default locale, fixed when the class loads and shared by every call.
     */
    private static final DateFormat timeFormat;

    static {
        Calendar.getInstance();
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    public static long now() {
        return new Date().getTime();
    }

    private static String formatTime(Date time, Context context) {
        return time != null ? timeFormat.format(time) : "";
    }

    /**
     * Milliseconds from start until now, meant for a start value taken from now.
     */
    public static long elapsedSince(long start) {
        return now() - start;
    }


    public static String formatRelativeTime(Date time, Context context) {
        return formatRelativeDate("", System.currentTimeMillis() - time.getTime(), context, time);
    }

    public static String formatRelativeWithPrefix(String leading, Long difference, Context context) {

        if (difference == 0 || context == null) {
            return "";
        }

        StringBuffer timeFormated;
        if (leading != null) {
            timeFormated = new StringBuffer(leading);
        } else {
            timeFormated = new StringBuffer("");
        }

        // Negative differences also fall into this first bucket.
        if (difference < MINUTE_MILLIS) {
            timeFormated.append(context.getString(StringResourceIds.JUST_NOW));
        } else if (difference < HOUR_MILLIS) {
            // Counts are rounded, not truncated: 90000 ms is 1.5 minutes, rounds to 2 and picks
            // the plural string, and 3599999 ms rounds to 60 minutes.
            int minutes = Math.round(difference / (float) MINUTE_MILLIS);
            timeFormated.append(String.format(context.getString(minutes == 1 ? StringResourceIds.MINUTE_AGO : StringResourceIds.MINUTES_AGO), minutes));
        } else if (difference < DAY_MILLIS) {
            int hours = Math.round(difference / (float) HOUR_MILLIS);
            timeFormated.append(String.format(context.getString(hours == 1 ? StringResourceIds.HOUR_AGO : StringResourceIds.HOURS_AGO), hours));
        } else if (difference < MONTH_MILLIS) {
            int days = Math.round(difference / (float) DAY_MILLIS);
            timeFormated.append(String.format(context.getString(days == 1 ? StringResourceIds.DAY_AGO : StringResourceIds.DAYS_AGO), days));
        } else if (difference < YEAR_MILLIS) {
            int months = Math.round(difference / (float) MONTH_MILLIS);
            timeFormated.append(String.format(context.getString(months == 1 ? StringResourceIds.MONTH_AGO : StringResourceIds.MONTHS_AGO), months));
        } else {
            int years = Math.round(difference / (float) YEAR_MILLIS);
            timeFormated.append(String.format(context.getString(StringResourceIds.YEAR_AGO), years));
        }

        return timeFormated.toString();
    }

    /**
     * time must be the moment the difference was measured from, because the today and yesterday
     * checks read it; formatRelativeTime derives both from the same Date.
     */
    public static String formatRelativeDate(String leading, Long difference, Context context, Date time) {
        if (difference == 0 || context == null) {
            return "";
        }
        StringBuffer timeFormated;

        if (leading != null) {
            timeFormated = new StringBuffer(leading);
        } else {
            timeFormated = new StringBuffer("");
        }

        if (difference < MINUTE_MILLIS) {
            timeFormated.append(context.getString(StringResourceIds.JUST_NOW));
        } else if (difference < HOUR_MILLIS) {
            int minutes = Math.round(difference / (float) MINUTE_MILLIS);
            timeFormated.append(String.format(context.getString(minutes == 1 ? StringResourceIds.MINUTE_AGO : StringResourceIds.MINUTES_AGO), minutes));
        } else if (difference < HOUR_MILLIS * 2) {
            // Only differences from one to two hours reach here, so hours rounds to 1 or 2;
            // 5400000 ms is 1.5 hours and rounds to 2.
            int hours = Math.round(difference / (float) HOUR_MILLIS);
            timeFormated.append(String.format(context.getString(hours == 1 ? StringResourceIds.HOUR_AGO : StringResourceIds.HOURS_AGO), hours));
        } else {
            // Today is compared by day of month only (Date.getDate), not by full date. A time from
            // 2 to 24 hours ago on today's day of month shows as today with its time.
            int cToday = Calendar.getInstance().getTime().getDate();
            int cDate = time.getDate();

            if ((difference < DAY_MILLIS) && (cToday == cDate)) {
                timeFormated.append(String.format(context.getResources().getString(StringResourceIds.TODAY_TIMESTAMP), formatTime(time, context)));
            } else if ((difference < DAY_MILLIS * 2) && isYesterday(time)) {
                timeFormated.append(String.format(context.getResources().getString(StringResourceIds.YESTERDAY_TIMESTAMP), formatTime(time, context)));
            } else {
                // Times that are 48 hours or more old, or further back than yesterday, fall
                // through to the medium date style of the default locale.
                timeFormated.append(formatDate(time));
            }
        }

        return timeFormated.toString();
    }

    /**
     * Comparing both year and day of year lets the check work across a year boundary, such as 1
     * January against 31 December.
     */
    private static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        return yesterday.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    private static String formatDate(Date date) {
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return dateFormat.format(date);
    }
}
