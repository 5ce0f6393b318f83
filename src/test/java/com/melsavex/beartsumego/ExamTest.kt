package com.melsavex.beartsumego

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melsavex.beartsumego.activity.ExamResultActivity
import com.melsavex.beartsumego.activity.ExerciseActivity
import com.melsavex.beartsumego.activity.ExerciseListActivity
import com.melsavex.beartsumego.adapter.ExamResultGridAdapter
import com.melsavex.beartsumego.constant.NodeCorrectType
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.model.Node
import com.melsavex.beartsumego.view.GobanLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import java.util.Calendar

/** An exam of a book, its result screen, and sharing a result with a Twitter app. */
@RunWith(RobolectricTestRunner::class)
class ExamTest {

    @Test
    fun examOfTenProblemsEndsOnItsResultScreen() {
        val main = TestSupport.launchApp()
        val list = TestSupport.openBook(main)
        val ex = startExam(list)
        // Ten distinct problems of the book's twelve.
        val exIds = ex.intent.getIntegerArrayListExtra("exIds")!!
        assertEquals(10, exIds.toSet().size)
        assertTrue((1..3).flatMap { RealmHelper.getUnlockedExercises(RealmHelper.getBook(1)!!, it) }.map { it.id }.containsAll(exIds))
        assertFalse(ex.requireViewById<ImageButton>(R.id.prevButton).isEnabled)
        // The quit menu asks first; Cancel keeps the exam going.
        shadowOf(ex).clickMenuItem(R.id.quitButton)
        assertEquals(ex.getString(R.string.exvc_exam_quit_alert_msg), answerDialog(DialogInterface.BUTTON_NEGATIVE))
        assertFalse(ex.isFinishing)

        // Nine solved and one answer shown: the result has nine circles and the "great" image.
        val result = answerAll(ex, 9)
        assertEquals("Exam result (Beginner)", result.requireViewById<TextView>(R.id.titleTextView).text)
        assertEquals("great_job", resultCells(result, 9))
        result.didTapClose(View(result))
        assertTrue(result.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(result).resultCode)
        shadowOf(ex).receiveResult(result.intent, Activity.RESULT_OK, null)
        assertTrue(ex.isFinishing)

        // Five right gives "good", four "work hard" (the others wrong or shown).
        assertEquals("good_job", resultCells(answerAll(startExam(list), 5), 5))
        assertEquals("work_hard", resultCells(answerAll(startExam(list), 4), 4))

        // The back key asks too; Quit ends the exam.
        val quit = startExam(list)
        quit.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(quit.getString(R.string.exvc_exam_quit_alert_msg), answerDialog(DialogInterface.BUTTON_POSITIVE))
        assertTrue(quit.isFinishing)
    }

    @Test
    fun examStartsInTheIntermediateBookAndInAPackWithOneLevelBought() {
        val main = TestSupport.launchAppWithBasicLevel2Bought()
        for ((row, bookId, category) in listOf(Triple(1, 2, R.string.intermediate_tsumego_abbr), Triple(3, 7, R.string.basic_shikatsu_abbr))) {
            val ex = startExam(TestSupport.openBook(main, row))
            // Book 2 holds ten problems; the pack's one bought level holds ten.
            val unlocked = (1..3).flatMap { RealmHelper.getUnlockedExercises(RealmHelper.getBook(bookId)!!, it) }.map { it.id }
            assertEquals(unlocked.toSet(), ex.intent.getIntegerArrayListExtra("exIds")!!.toSet())
            val result = answerAll(ex, 10)
            assertEquals("Exam result (${main.getString(category)})", result.requireViewById<TextView>(R.id.titleTextView).text)
            assertEquals("great_job", resultCells(result, 10))
        }
    }

    @Test
    fun examResultIsSharedWithTwitterAfterStoragePermission() {
        val main = TestSupport.launchApp()
        installShareApps(main)
        val result = answerAll(startExam(TestSupport.openBook(main)), 0)

        result.didTapTweet(View(result))
        answerPermission(result, false)
        assertEquals(main.getString(R.string.quit_tweet_alert_msg), answerDialog(DialogInterface.BUTTON_POSITIVE))
        assertNull(shadowOf(result).nextStartedActivity)

        result.didTapTweet(View(result))
        answerPermission(result, true)
        checkChooser(result, "Exam result(Beginner) #BearTsumego")

        // A file in the picture folder's place: the capture cannot be written, so an alert and no share.
        Environment.getExternalStorageDirectory().resolve("Pictures/BearTsumego").run { deleteRecursively(); writeText("") }
        result.didTapTweet(View(result))
        assertEquals(main.getString(R.string.cant_save_on_external_storage_alert_msg), answerDialog(DialogInterface.BUTTON_POSITIVE))
        assertNull(shadowOf(result).nextStartedActivity)
    }

    @Test
    fun calendarIsSharedWithTwitterAfterStoragePermission() {
        val main = TestSupport.launchApp()
        installShareApps(main)
        // The calendar lays out on every frame (its layout listener sets the title each pass): frames wait for the clock, which is stepped.
        ShadowChoreographer.setPaused(true)
        main.requireViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_calendar
        val today = Calendar.getInstance()
        val month = main.getString(main.resources.getIdentifier("month${today.get(Calendar.MONTH) + 1}", "string", main.packageName))
        step { main.title == "${today.get(Calendar.YEAR)} $month" }

        shadowOf(main).clickMenuItem(R.id.twitterButton)
        answerPermission(main, false)
        assertEquals(main.getString(R.string.quit_tweet_alert_msg), answerDialog(DialogInterface.BUTTON_POSITIVE))
        assertNull(shadowOf(main).nextStartedActivity)

        shadowOf(main).clickMenuItem(R.id.twitterButton)
        answerPermission(main, true)
        checkChooser(main, main.getString(R.string.cldvc_tweet_msg, month) + " #BearTsumego")
    }

    private fun startExam(list: ExerciseListActivity): ExerciseActivity {
        list.didTapExam(View(list))
        assertEquals(list.getString(R.string.exlistvc_exam_alert_msg, list.title), answerDialog(DialogInterface.BUTTON_POSITIVE))
        val ex = TestSupport.startNext(list, ExerciseActivity::class.java)
        assertTrue(ex.intent.getBooleanExtra("isExam", false))
        return ex
    }

    /** Answers the ten problems: [correct] solved, then alternately a wrong move and the answer shown. */
    private fun answerAll(ex: ExerciseActivity, correct: Int): ExamResultActivity {
        val next = ex.requireViewById<ImageButton>(R.id.nextButton)
        val goban = ex.requireViewById<GobanLayout>(R.id.goban_layout)
        for (i in 0 until 10) {
            assertEquals(ex.getString(R.string.exvc_title_test, i + 1, 10), ex.title)
            assertFalse(next.isEnabled)
            var moves: List<Node> = goban.sgf!!.nodes
            when {
                i < correct -> while (moves.isNotEmpty()) {
                    val move = moves.first { it.correctType != NodeCorrectType.Incorrect }
                    TestSupport.touch(goban, move.coord.first, move.coord.second)
                    moves = move.children.firstOrNull()?.children ?: emptyList()
                }
                i % 2 == 0 -> moves.first { it.correctType == NodeCorrectType.Incorrect }.let { TestSupport.touch(goban, it.coord.first, it.coord.second) }
                else -> ex.didTapAnswer(next)
            }
            assertTrue(next.isEnabled)
            next.performClick()
            TestSupport.idle()
        }
        return TestSupport.startNext(ex, ExamResultActivity::class.java)
    }

    /** Checks the ten cells against the number right and returns the score image's name. */
    private fun resultCells(result: ExamResultActivity, correct: Int): String {
        val grid = result.requireViewById<RecyclerView>(R.id.resultGridView)
        assertEquals(10, grid.adapter!!.itemCount)
        val cells = (0 until 10).map {
            val image = (grid.findViewHolderForAdapterPosition(it) as ExamResultGridAdapter.ExamResultViewHolder).resultImageView
            result.resources.getResourceEntryName(shadowOf(image.drawable).createdFromResId)
        }
        assertEquals(listOf(correct, 10 - correct), listOf(cells.count { it == "circle_red" }, cells.count { it == "x_mark" }))
        val bitmap = (result.requireViewById<ImageView>(R.id.commentImageView).drawable as BitmapDrawable).bitmap
        // One of two pictures (_b or _w) is picked at random.
        return result.resources.getResourceEntryName(shadowOf(bitmap).createdFromResId).removeSuffix("_b").removeSuffix("_w")
    }

    /** A Twitter app and a mail app that take JPEG shares; storage is mounted. */
    private fun installShareApps(main: MainActivity) {
        // Mounted, with Pictures inside the external storage directory as on a device; FileProvider
        // keeps the roots it read in a static cache, but every test has a new directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        val pm = shadowOf(main.packageManager)
        for (app in listOf(ComponentName("com.twitter.android", "Composer"), ComponentName("com.example.mail", "Compose"))) {
            pm.addActivityIfNotPresent(app)
            pm.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_SEND).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("image/jpeg")
            })
        }
    }

    /** Accepts the explanation, then the system's permission screen answers as the user chose. */
    private fun answerPermission(activity: Activity, granted: Boolean) {
        assertEquals(activity.getString(R.string.needs_external_storage_alert_msg), answerDialog(DialogInterface.BUTTON_POSITIVE))
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
        val permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissions.toList())
        if (granted) shadowOf(activity.application).grantPermissions(*permissions)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
    }

    /** The chooser offers the Twitter app only, with the text and the written capture. */
    private fun checkChooser(activity: Activity, text: String) {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.size)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("com.twitter.android", share.`package`)
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT))
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.melsavex.beartsumego.provider/capture/capture.jpg", uri.toString())
        // The file the URI names (external-path Pictures/BearTsumego/ in res/xml/file_paths.xml).
        assertTrue(Environment.getExternalStorageDirectory().resolve("Pictures/BearTsumego/capture.jpg").length() > 0)
    }

    /** Clicks a button of the latest dialog and returns the dialog's message. */
    private fun answerDialog(button: Int): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.requireViewById<TextView>(android.R.id.message).text.toString()
        dialog.getButton(button).performClick()
        step { !dialog.isShowing }
        return message
    }

    /** Runs the main looper a frame at a time until [done] (the calendar never lets it idle). */
    private fun step(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
        }
        assertTrue(done())
    }
}
