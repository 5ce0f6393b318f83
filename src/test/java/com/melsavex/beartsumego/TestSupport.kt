package com.melsavex.beartsumego

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import androidx.loader.app.LoaderManager
import androidx.preference.PreferenceManager
import com.melsavex.beartsumego.activity.ExerciseListActivity
import com.melsavex.beartsumego.constant.PID_BasLv2
import com.melsavex.beartsumego.helper.IKTBillingHelper
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.model.PurchaseHistory
import com.melsavex.beartsumego.view.GobanLayout
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Date
import java.util.WeakHashMap

/**
 * Shared steps of the tests: the app is started as the launcher starts it (MainActivity on a fresh
 * install), and the screens it opens are started from the intents it sends.
 */
object TestSupport {

    // The controllers of the activities started here, for pauseAndResume.
    private val controllers = WeakHashMap<Activity, ActivityController<*>>()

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

    /** MainActivity on a fresh install, after the pending data updates have finished and delivered. */
    fun launchApp(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers[it.get()] = it }.get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // The last step's flag is set before the loader delivers; CategoriesFragment destroys it then.
        waitUntil { prefs.getBoolean("DidUpdate1_2_34", false) && LoaderManager.getInstance(activity).getLoader<String>(1) == null }
        return activity
    }

    /** The user leaves [activity] (another screen covers it, or the screen goes off) and comes back. */
    fun pauseAndResume(activity: Activity) {
        controllers.getValue(activity).pause().resume()
    }

    /**
     * The app after level 2 of the basic pack (book 7) was bought. The home tab lists the pack
     * once it is shown anew: books 1, 2, 3, then 7.
     */
    fun launchAppWithBasicLevel2Bought(): MainActivity {
        val main = launchApp()
        storeHistory(PID_BasLv2, "o1")
        IKTBillingHelper.unlockExercises(main)
        main.findViewById<View>(R.id.navigation_misc).performClick()
        idle()
        main.findViewById<View>(R.id.navigation_exercises).performClick()
        idle()
        return main
    }

    /** Starts the activity that [from] has just asked for, with the intent it sent. */
    fun <T : Activity> startNext(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity ?: error("no activity started")
        check(intent.component?.className == type.name) { "started ${intent.component?.className}" }
        val activity = Robolectric.buildActivity(type, intent).setup().also { controllers[it.get()] = it }.get()
        // Robolectric gives a new window no focus; ExerciseActivity draws its board when it gets it.
        activity.onWindowFocusChanged(true)
        idle()
        return activity
    }

    /** The book at [row] of the home tab's book list (row 0 is book 1). */
    fun openBook(main: MainActivity, row: Int = 0): ExerciseListActivity {
        val books = main.requireViewById<ListView>(R.id.bookListView)
        books.performItemClick(books.getChildAt(row), row, row.toLong())
        return startNext(main, ExerciseListActivity::class.java)
    }

    /** What the app stores after a verified purchase (test code only). */
    fun storeHistory(productId: String, order: String) = RealmHelper.addPurchaseHistory(
        PurchaseHistory(id = PurchaseHistory.incrementID(), productId = productId, transactionId = order, purchaseDate = Date()))

    /** A finger down and up at board point (x, y), then [wait] ms (400 lets the opponent's delayed reply land). */
    fun touch(goban: GobanLayout, x: Int, y: Int, wait: Long = 400) {
        val board = goban.gobanView!!
        val px = board.vertLinePoints[x - board.xVisibleRange.first]
        val py = board.horizLinePoints[y - board.yVisibleRange.first]
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(0L, 0L, action, px, py, 0)
            goban.dispatchTouchEvent(event)
            event.recycle()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait))
    }
}
