/*
 * Drives the misc tab of a freshly launched app. On the first visit both "new" badges show, the
 * two switches write their preferences, and each button starts its screen or a view intent for a
 * URL. Switching to the exercises tab and back builds the fragment again, which must then hide the
 * badges and show the stored switch states.
 */
package com.melsavex.beartsumego

import android.content.Intent
import android.view.View
import android.widget.Switch
import androidx.preference.PreferenceManager
import com.melsavex.beartsumego.activity.AboutActivity
import com.melsavex.beartsumego.activity.AdditionalPurchaseActivity
import com.melsavex.beartsumego.activity.ClearCheckmarkActivity
import com.melsavex.beartsumego.activity.InquiryActivity
import com.melsavex.beartsumego.activity.QAListActivity
import com.melsavex.beartsumego.activity.TodaysScopeActivity
import com.melsavex.beartsumego.fragment.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings (misc) tab. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Selects the misc tab and idles the main looper so the fragment transaction runs; the cast
     * fails the test if fragment_container holds anything but SettingsFragment.
     */
    private fun openSettings(main: MainActivity): View {
        main.findViewById<View>(R.id.navigation_misc).performClick()
        TestSupport.idle()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
        return fragment.requireView()
    }

    @Test
    fun switchesStoreButtonsOpenScreensNewBadgesOnlyFirstTime() {
        val main = TestSupport.launchApp()
        val prefs = PreferenceManager.getDefaultSharedPreferences(main)
        var view = openSettings(main)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.newImageView1).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.newImageView2).visibility)

        val rotate = view.findViewById<Switch>(R.id.rotateSwitch)
        val timer = view.findViewById<Switch>(R.id.timerSwitch)
        // The defaults on a fresh install are rotate off and timer on.
        assertFalse(rotate.isChecked)
        assertTrue(timer.isChecked)
        rotate.performClick()
        timer.performClick()
        // Each getBoolean default is the opposite of the expected value, so these pass only if the
        // clicks wrote the preferences: RandomExerciseRotate read with default false must come
        // back true.
        assertTrue(prefs.getBoolean("RandomExerciseRotate", false))
        assertFalse(prefs.getBoolean("ShowTimer", true))

        val screens = mapOf(
            R.id.additionalPackButton to AdditionalPurchaseActivity::class.java,
            R.id.todaysScopeButton to TodaysScopeActivity::class.java,
            R.id.clearCheckButton to ClearCheckmarkActivity::class.java,
            R.id.aboutAppButton to AboutActivity::class.java,
            R.id.qaButton to QAListActivity::class.java,
            R.id.inquiryButton to InquiryActivity::class.java)
        for ((id, type) in screens) {
            view.findViewById<View>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each click is matched against
            // its own intent; a click that starts nothing gives null and fails the test.
            assertEquals(type.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        // The terms and privacy buttons must send an ACTION_VIEW intent whose data is the matching
        // URL string resource.
        for ((id, url) in mapOf(R.id.termsButton to R.string.terms_url, R.id.privacyButton to R.string.privacy_url)) {
            view.findViewById<View>(id).performClick()
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(main.getString(url), intent.dataString)
        }

        // A later visit builds the screen again: the "new" badges are gone and the switches keep their state.
        main.findViewById<View>(R.id.navigation_exercises).performClick()
        TestSupport.idle()
        view = openSettings(main)
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.newImageView1).visibility)
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.newImageView2).visibility)
        assertTrue(view.findViewById<Switch>(R.id.rotateSwitch).isChecked)
        assertFalse(view.findViewById<Switch>(R.id.timerSwitch).isChecked)
    }
}
