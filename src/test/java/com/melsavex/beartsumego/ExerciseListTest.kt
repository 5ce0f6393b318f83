package com.melsavex.beartsumego

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.melsavex.beartsumego.activity.AdditionalPurchaseActivity
import com.melsavex.beartsumego.activity.ExerciseActivity
import com.melsavex.beartsumego.activity.ExerciseListActivity
import com.melsavex.beartsumego.activity.LastWrongListActivity
import com.melsavex.beartsumego.adapter.ExGridAdapter
import com.melsavex.beartsumego.constant.PID_BasLv1
import com.melsavex.beartsumego.helper.IKTBillingHelper
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.model.Record
import com.melsavex.beartsumego.view.AdditionalExLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** A book's problem list opened from the home tab, and the review of wrong answers. */
@RunWith(RobolectricTestRunner::class)
class ExerciseListTest {

    @Test
    fun bookListMarksLastResultsScrollsToUnsolvedAndOpensAProblem() {
        val main = TestSupport.launchApp()
        val ids = levelIds(1)
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        // The clear date as ClearCheckmarkActivity stores it, an hour ago.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("ClearCheckmarkDate",
                SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(Date(now - hour))).apply()
        record(ids[0][0], now, correct = true)
        record(ids[0][1], now, correct = false, finallyCorrect = true)
        record(ids[0][2], now - hour / 2, correct = true)
        record(ids[0][2], now, correct = false)
        record(ids[0][3], now - 2 * hour, correct = true)

        val list = TestSupport.openBook(main)
        // The first visit shows the scroll tutorial until it is closed.
        val tutorial = shadowOf(main.application).latestPopupWindow
        assertTrue(tutorial.isShowing)
        tutorial.contentView.findViewById<View>(R.id.closeButton).performClick()
        assertFalse(tutorial.isShowing)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("DidShowTutorial1_2_2", false))
        val grids = grids(list)
        assertEquals(ids.map { it.size }, grids.map { it.adapter!!.itemCount })
        // Level 1: right first, right finally, wrong last, cleared; level 2 unsolved.
        assertEquals(listOf("check", "check_yellow", "check_red", null), (0 until 4).map { mark(grids[0], it) })
        assertEquals(listOf(null, null, null, null), (0 until 4).map { mark(grids[1], it) })

        // The first unsolved is level 1 No.4 (its record is older than the clear date): row 2 of grid 1.
        shadowOf(list).clickMenuItem(R.id.scrollButton)
        val y = ((60 + 20 + 153) * list.resources.displayMetrics.density).roundToInt()
        assertEquals(y, list.requireViewById<ScrollView>(R.id.exListScrollView).scrollY)

        holder(grids[1], 1).gobanLayout.performClick()
        val ex = TestSupport.startNext(list, ExerciseActivity::class.java)
        assertEquals(ids[1], ex.intent.getIntegerArrayListExtra("exIds"))
        assertEquals(1, ex.intent.getIntExtra("exIndex", -1))
        assertEquals(main.getString(R.string.beginner_tsumego) + " Lv2-2", ex.title)
    }

    @Test
    fun reviewListsWrongAnswersInLevelAndBookOrderOrAlertsWhenNone() {
        val main = TestSupport.launchApp()
        val list = TestSupport.openBook(main)
        list.didTapReview(View(list))
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.exlistvc_nomiss_alert_msg), alert.requireViewById<TextView>(android.R.id.message).text)
        assertNull(shadowOf(list).nextStartedActivity)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()

        // Registered out of order, with one of book 2 that is not listed.
        val ids = levelIds(1)
        for (id in listOf(ids[2][1], ids[0][3], levelIds(2)[0][0], ids[0][1], ids[1][0])) {
            RealmHelper.registerLastWrongAnswer(RealmHelper.getExercise(id)!!)
        }
        list.didTapReview(View(list))
        val review = TestSupport.startNext(list, LastWrongListActivity::class.java)
        assertEquals(main.getString(R.string.wrlistvc_navbar_title, 4), review.title)
        val grid = review.requireViewById<RecyclerView>(R.id.exGridView)
        assertEquals(listOf("Lv1-2", "Lv1-4", "Lv2-1", "Lv3-2"), (0 until 4).map { holder(grid, it).noTextView.text.toString() })

        holder(grid, 2).gobanLayout.performClick()
        val ex = TestSupport.startNext(review, ExerciseActivity::class.java)
        assertEquals(listOf(ids[0][1], ids[0][3], ids[1][0], ids[2][1]), ex.intent.getIntegerArrayListExtra("exIds"))
        assertEquals(main.getString(R.string.beginner_tsumego) + " Lv2-1", ex.title)
    }

    @Test
    fun levelBoughtFromTheListsPromptIsShownOnReturn() {
        val main = TestSupport.launchAppWithBasicLevel2Bought()
        // Book 7 with level 2 bought: levels 1 and 3 show the purchase prompt.
        val list = TestSupport.openBook(main, 3)
        val prompts = listOf(R.id.additionalExLayout1, R.id.additionalExLayout2, R.id.additionalExLayout3).map { list.requireViewById<AdditionalExLayout>(it) }
        assertEquals(listOf(0, 10, 0), grids(list).map { it.adapter!!.itemCount })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), prompts.map { it.visibility })
        // A prompt made in code has its button too.
        assertEquals(prompts[0].button.text, AdditionalExLayout(list).button.text)

        prompts[0].button.performClick()
        val purchase = shadowOf(list).nextStartedActivity
        assertEquals(AdditionalPurchaseActivity::class.java.name, purchase.component!!.className)
        // Level 1 is bought there; Back returns RESULT_OK and the list is shown again.
        TestSupport.storeHistory(PID_BasLv1, "o2")
        IKTBillingHelper.unlockExercises(list)
        shadowOf(list).receiveResult(purchase, Activity.RESULT_OK, null)
        TestSupport.pauseAndResume(list)
        TestSupport.idle()
        assertEquals(listOf(10, 10, 0), grids(list).map { it.adapter!!.itemCount })
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), prompts.map { it.visibility })
        // Four rows of 153 dp, and its cells show the new problems.
        assertEquals((4 * 153 * list.resources.displayMetrics.density).roundToInt(), grids(list)[0].height)
        assertEquals("No.10", holder(grids(list)[0], 9).noTextView.text)
    }

    private fun grids(list: ExerciseListActivity) =
            listOf(R.id.exGridView1, R.id.exGridView2, R.id.exGridView3).map { list.requireViewById<RecyclerView>(it) }

    /** The ids of a book's unlocked problems, per level, in book order. */
    private fun levelIds(bookId: Int) =
            (1..3).map { level -> RealmHelper.getUnlockedExercises(RealmHelper.getBook(bookId)!!, level).map { it.id } }

    /** Stores a record as ExerciseActivity does (solving after a wrong try marks it finally correct). */
    private fun record(exId: Int, time: Long, correct: Boolean, finallyCorrect: Boolean = correct) {
        val r = Record()
        r.id = Record.incrementID()
        r.date = Date(time)
        r.exercise = RealmHelper.getExercise(exId)
        r.correctFirst = correct
        r.correctFinally = correct
        RealmHelper.addRecord(r)
        if (finallyCorrect && !correct) RealmHelper.setRecordCorrectFinally(r, 20)
    }

    private fun holder(grid: RecyclerView, position: Int) =
            grid.findViewHolderForAdapterPosition(position) as ExGridAdapter.ExRecyclerViewHolder

    /** The drawable name of a cell's mark, null when hidden. */
    private fun mark(grid: RecyclerView, position: Int): String? {
        val image = holder(grid, position).checkImageView
        if (image.visibility != View.VISIBLE) return null
        return grid.resources.getResourceEntryName(shadowOf(image.drawable).createdFromResId)
    }
}
