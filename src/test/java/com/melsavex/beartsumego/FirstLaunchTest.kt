package com.melsavex.beartsumego

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melsavex.beartsumego.activity.ExerciseActivity
import com.melsavex.beartsumego.fragment.CalendarFragment
import com.melsavex.beartsumego.fragment.CategoriesFragment
import com.melsavex.beartsumego.fragment.SettingsFragment
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.view.GobanLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The first launch of a fresh install. */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {

    private fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun hasMiscBadge(main: MainActivity): Boolean {
        val menuView = main.findViewById<BottomNavigationView>(R.id.navigation).getChildAt(0) as ViewGroup
        val found = ArrayList<View>()
        menuView.getChildAt(2).findViewsWithText(found, "New", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return found.isNotEmpty()
    }

    @Test
    fun firstLaunchInstallsDataShowsTodayAndBooksAndOpensEachTab() {
        val main = TestSupport.launchApp()
        val prefs = PreferenceManager.getDefaultSharedPreferences(main)
        val steps = listOf("DidUpdate1_1", "DidModifyStamp1_1", "DidUpdate1_2") +
            listOf(1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 14, 15, 16, 18, 19, 20, 21, 22, 23, 25, 27, 28, 29, 30, 31, 33, 34)
                .map { "DidUpdate1_2_$it" }
        steps.forEach { assertTrue(it, prefs.getBoolean(it, false)) }

        val home = shown(main) as CategoriesFragment
        // The updating popup was shown and closes once the loader delivers.
        TestSupport.waitUntil { !home.mUpdatingWindow!!.isShowing }
        assertEquals(listOf(1, 2, 3), home.availableBooks.map { it.id })
        assertEquals(3, home.requireView().findViewById<ListView>(R.id.bookListView).adapter.count)

        // Today's three problems: unlocked problems of books 1..3, handed to the exercise screen.
        val todays = RealmHelper.getTodaysExPool()!!.todaysList.split(",").map { it.toInt() }
        assertEquals(3, todays.toSet().size)
        todays.forEach {
            val ex = RealmHelper.getExercise(it)!!
            assertTrue(ex.unlocked && ex.book!!.id in 1..3)
        }
        home.requireView().findViewById<GobanLayout>(R.id.goban_layout3).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ExerciseActivity::class.java.name, intent.component!!.className)
        assertEquals(todays, intent.getIntegerArrayListExtra("exIds"))
        assertEquals(2, intent.getIntExtra("exIndex", -1))

        // The misc tab's badge goes on its first visit and stays gone on the next start.
        assertTrue(hasMiscBadge(main))
        main.findViewById<View>(R.id.navigation_misc).performClick()
        TestSupport.idle()
        assertTrue(shown(main) is SettingsFragment)
        assertFalse(hasMiscBadge(main))
        main.findViewById<View>(R.id.navigation_exercises).performClick()
        TestSupport.idle()
        assertTrue(shown(main) is CategoriesFragment)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        assertFalse(hasMiscBadge(again))

        // The calendar tab re-lays itself out for ever: step the looper a bounded number of tasks.
        main.findViewById<View>(R.id.navigation_calendar).performClick()
        val looper = shadowOf(Looper.getMainLooper())
        repeat(500) { if (!looper.isIdle) looper.runOneTask() }
        assertTrue(shown(main) is CalendarFragment)
    }

    @Test
    fun anInstallFromBeforeVersion1_1GetsItsUpdateOnTheNextStart() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(TestSupport.launchApp())
        // As an install from before 1.1 stands: its data copied, the 1.1 update not yet run.
        prefs.edit().putBoolean("DidUpdate1_1", false).apply()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.waitUntil { prefs.getBoolean("DidUpdate1_1", false) }
        // The nine-line book's levels are cleared and filled again from their lists.
        assertEquals(listOf(90, 90, 90), (1..3).map { RealmHelper.getExercises(RealmHelper.getBook(9)!!, it).size })
    }
}
