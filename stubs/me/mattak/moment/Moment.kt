/*
 * A small stand-in for the Moment date library (me.mattak.moment), which no registry here serves,
 * written for this project from its callers: the parts of a date in a time zone.
 */
package me.mattak.moment

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Moment(date: Date = Date(), timeZone: TimeZone = TimeZone.getDefault(), locale: Locale = Locale.getDefault()) {

    private val calendar = Calendar.getInstance(timeZone, locale).apply { time = date }

    val year: Int get() = calendar.get(Calendar.YEAR)

    /** 1 = January ... 12 = December. */
    val month: Int get() = calendar.get(Calendar.MONTH) + 1

    val day: Int get() = calendar.get(Calendar.DAY_OF_MONTH)

    /** 1 = Sunday ... 7 = Saturday. */
    val weekday: Int get() = calendar.get(Calendar.DAY_OF_WEEK)
}
