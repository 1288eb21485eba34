/*
 * Gives each thread its own SimpleDateFormat, because one SimpleDateFormat instance must not be
 * shared across threads. Each thread lazily gets an instance through initialValue, using a pattern
 * with milliseconds and a numeric zone offset in the US locale.
 */
package com.ralrerix.android.share

import java.text.SimpleDateFormat
import java.util.Locale

object DateFormats {
    val threadFormats: ThreadLocal<SimpleDateFormat>

    init {
        var dateFormat = ThreadLocal<SimpleDateFormat>()
        dateFormat.set(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US))

        dateFormat = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat =
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        }
        // set only affects the thread running this initializer. Every other thread gets its
        // instance from initialValue.
        dateFormat.set(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US))
        threadFormats = dateFormat
    }
}
