package com.melsavex.beartsumego

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.widget.ListView
import androidx.loader.app.LoaderManager
import androidx.preference.PreferenceManager
import com.melsavex.beartsumego.activity.ExerciseListActivity
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.model.PurchaseHistory
import com.melsavex.beartsumego.view.GobanLayout
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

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

    /** MainActivity on a fresh install, after the pending data updates have finished and delivered. */
    fun launchApp(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // The last step's flag is set before the loader delivers; CategoriesFragment destroys it then.
        waitUntil { prefs.getBoolean("DidUpdate1_2_34", false) && LoaderManager.getInstance(activity).getLoader<String>(1) == null }
        return activity
    }

    /** Starts the activity that [from] has just asked for, with the intent it sent. */
    fun <T : Activity> startNext(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity ?: error("no activity started")
        check(intent.component?.className == type.name) { "started ${intent.component?.className}" }
        val activity = Robolectric.buildActivity(type, intent).setup().get()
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

    /** A finger down and up at board point (x, y), then 400 ms for the opponent's delayed reply. */
    fun touch(goban: GobanLayout, x: Int, y: Int) {
        val board = goban.gobanView!!
        val px = board.vertLinePoints[x - board.xVisibleRange.first]
        val py = board.horizLinePoints[y - board.yVisibleRange.first]
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(0L, 0L, action, px, py, 0)
            goban.dispatchTouchEvent(event)
            event.recycle()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }
}
