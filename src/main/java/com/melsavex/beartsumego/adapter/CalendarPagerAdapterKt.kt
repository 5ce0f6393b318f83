@file:JvmName("CalendarPagerAdapterKt")

package com.melsavex.beartsumego.adapter

/**
 * Bundle keys under which CalendarPagerAdapter stores each page's year and month.
 */
const val YEAR_KEY = "year"
const val MONTH_KEY = "month"
