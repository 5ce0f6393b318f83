/*
 * Tests today's scope and the daily exercise pool: editing the scope on TodaysScopeActivity, the
 * home tab reading today's list again on resume, and the pool rolling over as days pass. The pool
 * keeps comma-separated id strings, which ids() splits, and bookExerciseIds() gives the expected
 * ids as strings so the two compare directly.
 */
package com.melsavex.beartsumego

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melsavex.beartsumego.activity.TodaysScopeActivity
import com.melsavex.beartsumego.helper.RealmHelper
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Today's scope (which books today's three problems come from) and the daily pool behind it. */
@RunWith(RobolectricTestRunner::class)
class TodaysScopeTest {

    /**
     * Collects the ids of the unlocked exercises RealmHelper returns for the book with 1, 2 and 3
     * as the second argument.
     */
    private fun bookExerciseIds(bookId: Int) =
        (1..3).flatMap { RealmHelper.getUnlockedExercises(RealmHelper.getBook(bookId)!!, it) }.map { it.id.toString() }

    private fun tap(view: View) {
        view.performClick()
        TestSupport.idle()
    }

    /**
     * An empty string must give no ids, because "".split(",") yields [""], one blank id; "4,9"
     * gives ["4", "9"].
     */
    private fun ids(list: String) = if (list.isEmpty()) emptyList() else list.split(",")

    @Test
    fun savedScopeStoresBookIdsAndRebuildsThePool() {
        val app = TestSupport.launchApp()
        app.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_misc
        TestSupport.idle()
        app.findViewById<Button>(R.id.todaysScopeButton).performClick()
        val scope = TestSupport.startNext(app, TodaysScopeActivity::class.java)
        val list = scope.findViewById<ListView>(R.id.bookListView)
        val change = scope.findViewById<Button>(R.id.changeButton)
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
        fun checkBox(row: Int) = rows()[row].findViewById<CheckBox>(R.id.checkbox)

        // Books 1..3 are unlocked and, with no saved scope, all in it.
        assertEquals(3, list.adapter.count)
        assertTrue(rows().all { it.findViewById<View>(R.id.checkImageView).visibility == View.VISIBLE })

        // The first tap enters edit mode and turns the button into Save; unchecking rows 1 and 2
        // then leaves only book 1 before saving.
        tap(change)
        assertEquals(scope.getString(R.string.tsvc_save_btn), change.text)
        tap(checkBox(1))
        tap(checkBox(2))
        tap(change)

        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("TodaysScope", null))
        assertEquals(scope.getString(R.string.tsvc_change_btn), change.text)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), rows().map { it.findViewById<View>(R.id.checkImageView).visibility })
        val pool = RealmHelper.getAllTodaysExPool().single()
        assertEquals(3, ids(pool.todaysList).size)
        // Sorted, so order is ignored: today's three plus the remaining list must be exactly book
        // 1's exercises, with none lost or repeated.
        assertEquals(bookExerciseIds(1).sorted(), (ids(pool.todaysList) + ids(pool.remainingList)).sorted())
        val day = SimpleDateFormat("yyyyMMdd", Locale.US)
        assertEquals(day.format(Date()), day.format(pool.date))

        // With nothing selected, saving alerts and stores nothing.
        tap(change)
        // Edit again and uncheck book 1, the only checked row, so the save finds nothing selected.
        tap(checkBox(0))
        tap(change)
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(scope.getString(R.string.tsvc_alert_no_selection_msg), alert.findViewById<TextView>(android.R.id.message)!!.text)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the alert is dismissed, the stored scope is still "1" and the screen stays in edit
        // mode.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("TodaysScope", null))
        assertEquals(scope.getString(R.string.tsvc_save_btn), change.text)
    }

    @Test
    fun homeTabShowsTodaysListAgainWhenItGrows() {
        val app = TestSupport.launchApp()
        val pool = RealmHelper.getTodaysExPool()!!
        // The next step drops the numerically largest id; compared as strings, "9" would beat
        // "10".
        val three = ids(pool.todaysList)
        // The home tab is made while today's list holds two (the highest id had gone from the
        // data), and is shown again when it holds three.
        RealmHelper.getRealm().executeTransaction { pool.todaysList = (three - three.maxBy { it.toInt() }).joinToString(",") }
        // Leaving and returning to the home tab builds it while the list holds two.
        tap(app.findViewById(R.id.navigation_misc))
        tap(app.findViewById(R.id.navigation_exercises))
        RealmHelper.getRealm().executeTransaction { pool.todaysList = three.joinToString(",") }
        // Only a pause and resume follows the restore to three, so exIds holding all three in
        // stored order shows the tab read the list again.
        TestSupport.pauseAndResume(app)
        TestSupport.idle()
        app.findViewById<View>(R.id.goban_layout3).performClick()
        assertEquals(three, shadowOf(app).nextStartedActivity.getIntegerArrayListExtra("exIds")!!.map { it.toString() })
    }

    /**
     * Uses the application context and RealmHelper directly, without launching an activity, with
     * the scope set to book 2.
     */
    @Test
    fun dailyPoolRollsOverOncePerDay() {
        val context = RuntimeEnvironment.getApplication()
        Realm.init(context)
        RealmHelper.copyDbFile(context)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TodaysScope", "2").apply()
        val book2 = bookExerciseIds(2)
        // With ten exercises the trace is: day 1 takes 3 and leaves 7, day 2 takes 3 and leaves 4,
        // day 3 takes 3 and leaves 1, and day 4 finds fewer than three and reshuffles all ten.
        assertEquals(10, book2.size)
        fun todays() = RealmHelper.getTodaysExercise(context).map { it.id.toString() }

        // Same day: the same three.
        val day1 = todays()
        assertEquals(3, day1.size)
        assertEquals(day1, todays())
        val remaining1 = ids(RealmHelper.getTodaysExPool()!!.remainingList)
        assertEquals(book2.sorted(), (day1 + remaining1).sorted())

        // A new day moves today's three to used and takes the next three.
        RealmHelper.testModifyPoolsDate()
        val day2 = todays()
        assertEquals(remaining1.take(3), day2)
        var pool = RealmHelper.getTodaysExPool()!!
        // Yesterday's three move to the used list, and remaining loses the three just taken.
        assertEquals(day1, ids(pool.usedList))
        assertEquals(remaining1.drop(3), ids(pool.remainingList))
        RealmHelper.testModifyPoolsDate()
        assertEquals(remaining1.drop(3).take(3), todays())

        // Fewer than three left: everything is shuffled again and used starts over.
        RealmHelper.testModifyPoolsDate()
        val day4 = todays()
        pool = RealmHelper.getTodaysExPool()!!
        // After the reshuffle the used list is empty, and today's three plus remaining again cover
        // all ten.
        assertEquals("", pool.usedList)
        assertEquals(book2.sorted(), (day4 + ids(pool.remainingList)).sorted())

        // A pool for tomorrow (a scope saved after today's problems were started) waits a day,
        // then replaces the older pool.
        RealmHelper.createTodaysExPool(context, false)
        val tomorrow = ids(RealmHelper.getAllTodaysExPool()[1].todaysList)
        assertEquals(day4, todays())
        RealmHelper.testModifyPoolsDate()
        // After a day passes, the new pool's list is served and it is the only pool left.
        assertEquals(tomorrow, todays())
        assertEquals(1, RealmHelper.getAllTodaysExPool().size)
    }
}
