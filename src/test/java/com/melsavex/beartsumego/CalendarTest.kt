package com.melsavex.beartsumego

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melsavex.beartsumego.adapter.CalendarPagerAdapter
import com.melsavex.beartsumego.constant.Constants
import com.melsavex.beartsumego.fragment.CalendarFragment
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.model.Record
import com.melsavex.beartsumego.model.StampRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The calendar tab: month pages, stamps for the days of today's problems, day details, review request. */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {

    private val perfect = Constants.StampImageNamePerfect
    private val good = Constants.StampImageNameGood
    private val cheerup = Constants.StampImageNameCheerup

    // The calendar's layout listener sets the title on every pass, so the looper never idles there.
    private fun step() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(500) { if (!looper.isIdle) looper.runOneTask() }
    }

    private fun openTab(app: MainActivity, itemId: Int) {
        app.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = itemId
        step()
    }

    /** The page of [date]'s month. */
    private fun page(app: MainActivity, date: Date): View {
        val cal = Calendar.getInstance().apply { time = date }
        val calendar = app.supportFragmentManager.findFragmentById(R.id.fragment_container) as CalendarFragment
        return calendar.childFragmentManager.fragments.first {
            it.arguments!!.getInt("year") == cal.get(Calendar.YEAR) && it.arguments!!.getInt("month") == cal.get(Calendar.MONTH)
        }.view!!
    }

    /** The cells of the page of [date]'s month, by grid position. */
    private fun cells(app: MainActivity, date: Date): List<View> {
        val grid = page(app, date).findViewById<RecyclerView>(R.id.dateRecyclerView)
        return (0 until grid.adapter!!.itemCount).map { grid.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun text(cell: View) = cell.findViewById<TextView>(R.id.dateTextView).text.toString()

    private fun cell(app: MainActivity, date: Date): View {
        val day = Calendar.getInstance().apply { time = date }.get(Calendar.DAY_OF_MONTH).toString()
        return cells(app, date).single { text(it) == day }
    }

    private fun stampShown(cell: View): String =
        cell.resources.getResourceEntryName(shadowOf(cell.findViewById<ImageView>(R.id.stampImageView).drawable).createdFromResId)

    private fun date(year: Int, month: Int, day: Int = 1): Date = Calendar.getInstance().apply { set(year, month, day) }.time

    private fun daysAgo(days: Int): Date = Calendar.getInstance().apply {
        add(Calendar.DATE, -days)
        if (days > 0) set(Calendar.HOUR_OF_DAY, 12)
    }.time

    /** Today's problems solved on [date], the first [correct] of them right at the first try. */
    private fun solveTodays(app: MainActivity, date: Date, total: Int, correct: Int) {
        val exercises = RealmHelper.getTodaysExercise(app)
        for (i in 0 until total) {
            RealmHelper.addRecord(Record(id = Record.incrementID(), date = date, exercise = exercises[i],
                correctFirst = i < correct, correctFinally = true, isTodays = true))
        }
    }

    private fun storeStamp(date: Date, image: String, correctNum: Int) = RealmHelper.addStampRecord(
        StampRecord(id = StampRecord.incrementID(), date = date, image = image, correctNumTodays = correctNum))

    @Test
    fun calendarStampsTodayShowsDetailsAndAsksForReviewOnce() {
        val app = TestSupport.launchApp()
        for (day in 1..6) storeStamp(date(2019, 0, day), perfect[0], 3)
        solveTodays(app, Date(), 3, 2)

        openTab(app, R.id.navigation_calendar)
        assertEquals(SimpleDateFormat("yyyy MMMM", Locale.US).format(Date()), app.title.toString())
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        val today = cell(app, Date())
        assertEquals(View.VISIBLE, today.findViewById<View>(R.id.todayMarkImageView).visibility)
        val stamp = RealmHelper.getStampRecord(Date())!!
        assertEquals(2, stamp.correctNumTodays)
        assertEquals(stamp.image, stampShown(today))

        today.performClick()
        val page = page(app, Date())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.dayDetailLayout).visibility)
        assertEquals(text(today), page.findViewById<TextView>(R.id.dayTextView).text.toString())
        assertEquals("2", page.findViewById<TextView>(R.id.tCorrectNumTextView).text.toString())
        assertEquals("/ 3", page.findViewById<TextView>(R.id.tChallengeNumTextView).text.toString())

        // The seventh stamp is there now: the next visit asks for a review, later visits do not.
        openTab(app, R.id.navigation_misc)
        openTab(app, R.id.navigation_calendar)
        val review = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.cldvc_review_alert_rate), review.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DidRequestReview", false))
        review.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        openTab(app, R.id.navigation_misc)
        openTab(app, R.id.navigation_calendar)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun stampFollowsTheScoreAndOnlyTheLatestIsRewritten() {
        val app = TestSupport.launchApp()
        // Seasonal stamps all shown already, so that score stamps are the usual choice.
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.all.keys.filter { Regex("DidShow.*_20\\d{4}").matches(it) }.forEach { prefs.edit().putBoolean(it, true).apply() }
        solveTodays(app, daysAgo(5), 3, 3)
        solveTodays(app, daysAgo(4), 3, 2)
        solveTodays(app, daysAgo(3), 1, 0)
        // Stamps saved before today's results changed: one older than the last two, then the last two.
        solveTodays(app, daysAgo(2), 3, 3)
        storeStamp(daysAgo(2), cheerup[0], 1)
        solveTodays(app, daysAgo(1), 3, 2)
        storeStamp(daysAgo(1), good[1], 2)
        solveTodays(app, Date(), 2, 2)
        storeStamp(Date(), cheerup[1], 1)

        openTab(app, R.id.navigation_calendar)

        // New stamps by the number right at the first try: 3 perfect, 2 good, fewer cheer-up
        // (or a seasonal stamp, never another score's).
        for ((days, correct, wrong) in listOf(Triple(5, 3, good + cheerup), Triple(4, 2, perfect + cheerup), Triple(3, 0, perfect + good))) {
            val stamp = RealmHelper.getStampRecord(daysAgo(days))!!
            assertEquals(correct, stamp.correctNumTodays)
            assertFalse(stamp.image, stamp.image in wrong)
            assertEquals(stamp.image, stampShown(cell(app, daysAgo(days))))
        }
        // Today's result changed from 1 to 2: its stamp is chosen again.
        val today = RealmHelper.getStampRecord(Date())!!
        assertEquals(2, today.correctNumTodays)
        assertFalse(today.image, today.image in perfect + cheerup)
        assertEquals(today.image, stampShown(cell(app, Date())))
        // Yesterday's result is unchanged and the older stamp is not among the last two: both kept.
        assertEquals(good[1], RealmHelper.getStampRecord(daysAgo(1))!!.image)
        val older = RealmHelper.getStampRecord(daysAgo(2))!!
        assertEquals(cheerup[0] to 1, older.image to older.correctNumTodays)
        assertEquals(cheerup[0], stampShown(cell(app, daysAgo(2))))
    }

    @Test
    fun monthPagesHoldWholeWeeksWithBlankOutsideDays() {
        val app = TestSupport.launchApp()
        openTab(app, R.id.navigation_calendar)
        val pager = app.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.view as ViewPager
        val months = (0 until pager.adapter!!.count).map { (pager.adapter as CalendarPagerAdapter).getItem(it).arguments!! }
        // Left and come back to (paused and resumed): the title still follows the page.
        TestSupport.pauseAndResume(app)

        // February 2026 fills four weeks exactly; November 2025 starts on a Saturday and needs six.
        for ((first, leading, trailing) in listOf(Triple(date(2026, 1), 0, 0), Triple(date(2025, 10), 6, 6))) {
            val month = Calendar.getInstance().apply { time = first }
            pager.setCurrentItem(months.indexOfFirst { it.getInt("year") == month.get(Calendar.YEAR) && it.getInt("month") == month.get(Calendar.MONTH) }, false)
            step()
            assertEquals(SimpleDateFormat("yyyy MMMM", Locale.US).format(first), app.title.toString())
            val days = (1..month.getActualMaximum(Calendar.DAY_OF_MONTH)).map { it.toString() }
            val cells = cells(app, first)
            assertEquals(List(leading) { "" } + days + List(trailing) { "" }, cells.map { text(it) })
            // A blank cell is no day of this month: tapping it shows no details.
            cells.filter { text(it).isEmpty() }.forEach { it.performClick() }
            assertEquals(View.INVISIBLE, page(app, first).findViewById<View>(R.id.dayDetailLayout).visibility)
        }
        // February's page was dropped two pages away; shown anew, a tapped day's details fill its views.
        pager.setCurrentItem(pager.currentItem + 3, false)
        step()
        cell(app, date(2026, 1, 2)).performClick()
        assertEquals("0", page(app, date(2026, 1)).findViewById<TextView>(R.id.sG1CorrectNumTextView).text.toString())
    }
}
