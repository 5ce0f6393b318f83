/*
 * Builds one CalendarComponentFragment per (year, month) pair, passing the pair as arguments under
 * YEAR_KEY and MONTH_KEY; the page count is the pair count.
 */
package com.melsavex.beartsumego.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.melsavex.beartsumego.fragment.CalendarComponentFragment

const val YEAR_KEY = "year"
const val MONTH_KEY = "month"

class CalendarPagerAdapter(fm: FragmentManager, private val monthList: List<Pair<Int, Int>>): FragmentPagerAdapter(fm) {
    /**
     * The first element of the pair is stored as the year and the second as the month.
     */
    override fun getItem(position: Int): Fragment {
        val fragment = CalendarComponentFragment()
        val argument = Bundle()
        argument.putInt(YEAR_KEY, monthList[position].first)
        argument.putInt(MONTH_KEY, monthList[position].second)
        fragment.arguments = argument

        return fragment
    }

    override fun getCount(): Int {
        return monthList.size
    }
}
