/*
 * Drives the settings tab's information screens under Robolectric. Each test launches the app,
 * switches the bottom navigation to the misc item, clicks a button and takes the activity it
 * started from TestSupport.startNext. Dialogs are reached only through the latest shown dialog, so
 * each one is read right after the click that opened it. One test checks the clear-checkmark
 * preference on cancel and on confirm; the other follows about, Q&A to its answer, and the inquiry
 * mail intent.
 */
package com.melsavex.beartsumego

import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melsavex.beartsumego.activity.AboutActivity
import com.melsavex.beartsumego.activity.AnswerActivity
import com.melsavex.beartsumego.activity.ClearCheckmarkActivity
import com.melsavex.beartsumego.activity.InquiryActivity
import com.melsavex.beartsumego.activity.QAListActivity
import org.junit.Assert.assertEquals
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

/** The settings screens that show or send information: clear check marks, about, Q&A, inquiry. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {

    /** The app on its Settings tab. */
    private fun settings(): MainActivity {
        val app = TestSupport.launchApp()
        // Setting selectedItemId goes through the navigation listener like a tap. The idle lets
        // the fragment switch finish before callers look up the Settings buttons.
        app.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_misc
        TestSupport.idle()
        return app
    }

    /**
     * Only the most recently shown dialog is returned, so call this after the click that opens the
     * wanted dialog and before any other dialog appears.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun clearCheckmarksStoresTheDateAfterConfirmation() {
        val app = settings()
        app.findViewById<Button>(R.id.clearCheckButton).performClick()
        val screen = TestSupport.startNext(app, ClearCheckmarkActivity::class.java)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)

        screen.findViewById<Button>(R.id.clearButton).performClick()
        // Cancelling comes first: the negative button must leave ClearCheckmarkDate absent, so the
        // null default is what comes back.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSupport.idle()
        assertNull(prefs.getString("ClearCheckmarkDate", null))

        screen.findViewById<Button>(R.id.clearButton).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        // Parsing throws if the stored text does not follow this pattern. The elapsed time must
        // fall in 0..60,000 ms, so a date written more than a minute ago, or one in the future,
        // fails.
        val stored = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(prefs.getString("ClearCheckmarkDate", null)!!)!!
        assertTrue(Date().time - stored.time in 0..60_000)
        assertTrue(dialog().isShowing)
    }

    @Test
    fun aboutShowsVersionQaOpensAnswerInquiryMailCarriesSubjectAndVersion() {
        val app = settings()
        val version = app.packageManager.getPackageInfo(app.packageName, 0)

        app.findViewById<Button>(R.id.aboutAppButton).performClick()
        val about = TestSupport.startNext(app, AboutActivity::class.java)
        // Only the suffix is checked: a space followed by the package's versionName, whatever
        // label comes before it.
        assertTrue(about.findViewById<TextView>(R.id.versionTextView).text.endsWith(" ${version.versionName}"))

        app.findViewById<Button>(R.id.qaButton).performClick()
        val qa = TestSupport.startNext(app, QAListActivity::class.java)
        val list = qa.findViewById<ListView>(R.id.qaListView)
        // getChildAt(1) is the second laid-out row. The click with position 1 and id 1 must open
        // the answer for that same question.
        assertEquals(app.getString(R.string.q_find_mistake), list.getChildAt(1).findViewById<TextView>(R.id.questionTextView).text)
        list.performItemClick(list.getChildAt(1), 1, 1)
        val answer = TestSupport.startNext(qa, AnswerActivity::class.java)
        // getText returns a CharSequence, which may be styled, so it is turned into a String
        // before comparing.
        assertEquals("Q. " + app.getString(R.string.q_find_mistake), answer.findViewById<TextView>(R.id.questionTextView).text.toString())
        assertEquals(app.getString(R.string.a_find_mistake), answer.findViewById<TextView>(R.id.answerTextView).text.toString())

        app.findViewById<Button>(R.id.inquiryButton).performClick()
        val inquiry = TestSupport.startNext(app, InquiryActivity::class.java)
        // The inquiry layout root is taken from the content frame, and single() demands exactly
        // one Button among its direct children.
        val content = inquiry.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<Button>().single().performClick()
        val mail = shadowOf(inquiry).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals(app.getString(R.string.inqvc_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The body must end with versionName and then longVersionCode in parentheses; a name 2.0
        // with code 20 gives "2.0(20)".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("${version.versionName}(${version.longVersionCode})"))
    }
}
