/*
 * Builds a month grid for startDate's month and tells whether a date lies in that month. Each read
 * of days makes a new Calendar and a new list, and isCurrentMonth matches year and month only, so
 * grid days outside the month give false.
 */
package com.melsavex.beartsumego.helper

import java.util.Calendar
import java.util.Date

/**
 * The days of startDate's month in whole weeks, from the Sunday on or before the 1st to the
 * Saturday on or after the last day.
 */
class DateManager(private val startDate: Date) {

    val days: List<Date>
        get() {
            val calendar = Calendar.getInstance()
            calendar.time = startDate
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            val lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
            // SUNDAY is 1, so a month starting on Saturday (7) gets 6 leading days; November 2025
            // gets 6 + 30 + 6 = 42.
            val leading = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY
            calendar.set(Calendar.DAY_OF_MONTH, lastDay)
            val trailing = Calendar.SATURDAY - calendar.get(Calendar.DAY_OF_WEEK)
            // The calendar sits on the last day after the trailing count, so it must go back to
            // the 1st before stepping back by leading.
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.add(Calendar.DATE, -leading)
            val days = mutableListOf<Date>()
            for (i in 0 until leading + lastDay + trailing) {
                days.add(calendar.time)
                calendar.add(Calendar.DATE, 1)
            }
            return days
        }

    fun isCurrentMonth(date: Date): Boolean {
        val start = Calendar.getInstance()
        start.time = startDate
        val target = Calendar.getInstance()
        target.time = date
        return start.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
                start.get(Calendar.MONTH) == target.get(Calendar.MONTH)
    }
}
