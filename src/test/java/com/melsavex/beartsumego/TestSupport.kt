package com.melsavex.beartsumego

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Shared steps of the tests: the app is started as the launcher starts it (MainActivity on a fresh
 * install), and the screens it opens are started from the intents it sends.
 */
object TestSupport {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds; background work (the update loader) runs meanwhile. */
    fun waitUntil(done: () -> Boolean) {
        repeat(600) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** MainActivity on a fresh install, after the pending data updates have finished. */
    fun launchApp(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        waitUntil { prefs.getBoolean("DidUpdate1_2_34", false) }
        idle()
        return activity
    }

    /** Starts the activity that [from] has just asked for, with the intent it sent. */
    fun <T : Activity> startNext(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity ?: error("no activity started")
        check(intent.component?.className == type.name) { "started ${intent.component?.className}" }
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }
}
