/*
 * Turns timestamps into localized relative-time text. string2Mills parses with the DateFormat it
 * is given and returns -1 on failure, and timeAgo turns -1 into an empty string, so a failed parse
 * shows as blank text. timeAgo checks the elapsed milliseconds against thresholds in order,
 * treating a month as 30 days and a year as 360.
 */
package com.ralrerix.android.share

import com.ralrerix.android.MstrApplication
import com.ralrerix.android.R
import java.text.DateFormat
import java.text.ParseException
import java.util.concurrent.TimeUnit

fun currentTime(): Long {
    return System.currentTimeMillis()
}

fun String.string2Mills(format: DateFormat): Long {
    return try {
        // A null parse result also gives -1.
        format.parse(this)?.time ?: -1
    } catch (e: ParseException) {
        e.printStackTrace()
        return -1
    }
}

fun timeAgo(timeInMillis: Long): String {
    // A timestamp in the future gives a negative difference, which falls into the just-now branch.
    val diff = currentTime() - timeInMillis
    val context = MstrApplication.getInstance().appContext
    val timeString: String = if (timeInMillis == -1L) {
        ""
    } else if (diff <= TimeUnit.SECONDS.toMillis(1)) {
        context.getString(R.string.JUST_NOW)
    } else if (diff <= TimeUnit.MINUTES.toMillis(1)) {
        // For example, 45000 ms divided by 1000 gives 45 seconds.
        context.getString(R.string.SECOND_AGO, diff / TimeUnit.SECONDS.toMillis(1))
    } else if (diff <= TimeUnit.HOURS.toMillis(1)) {
        val minutes = diff / TimeUnit.MINUTES.toMillis(1)
        context.getString(if (minutes == 1L) R.string.MINUTE_AGO else R.string.MINUTES_AGO, minutes)
    } else if (diff <= TimeUnit.DAYS.toMillis(1)) {
        val hours = diff / TimeUnit.HOURS.toMillis(1)
        context.getString(if (hours == 1L) R.string.HOUR_AGO else R.string.HOURS_AGO, hours)
    } else if (diff in TimeUnit.DAYS.toMillis(1)..TimeUnit.DAYS.toMillis(1) * 2) {
        context.getString(R.string.YESTERDAY)
    } else if (diff <= TimeUnit.DAYS.toMillis(1) * 30) {
        val days = diff / TimeUnit.DAYS.toMillis(1)
        context.getString(if (days == 1L) R.string.DAY_AGO else R.string.DAYS_AGO, days)
    } else if (diff <= TimeUnit.DAYS.toMillis(1) * 30 * 12) {
        // Integer division by 30 days, so 75 days gives 2 months.
        val months = diff / (TimeUnit.DAYS.toMillis(1) * 30)
        context.getString(if (months == 1L) R.string.MONTH_AGO else R.string.MONTHS_AGO, months)
    } else if (diff <= TimeUnit.DAYS.toMillis(1) * 30 * 12 * 3) {
        // Covers more than 360 and up to 1080 days, always with the YEAR_AGO text. For example,
        // 500 days divided by 360 gives 1.
        context.getString(R.string.YEAR_AGO, diff / (TimeUnit.DAYS.toMillis(1) * 30 * 12))
    } else {
        // Anything older than 1080 days is shown with a fixed count of 3.
        context.getString(R.string.YEAR_AGO, 3)
    }
    return timeString
}
