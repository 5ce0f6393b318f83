/*
 * Exercises the in-app purchase path with no billing store. Purchases are built from JSON carrying
 * the app's package name plus a given signature. They are fed to
 * AdditionalPurchaseActivity.onPurchasesUpdated or to IKTBillingHelper.check. Purchase histories
 * are stored with TestSupport.storeHistory, and IKTBillingHelper.unlockExercises turns them into
 * unlocked exercises and a TodaysScope preference. Results are read back from RealmHelper, shared
 * preferences and the screens' list rows.
 */
package com.melsavex.beartsumego

import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.melsavex.beartsumego.activity.AdditionalPurchaseActivity
import com.melsavex.beartsumego.activity.ProductSampleActivity
import com.melsavex.beartsumego.constant.PID_BasSet
import com.melsavex.beartsumego.constant.PID_BegSet_1
import com.melsavex.beartsumego.constant.PID_IntLv2_1
import com.melsavex.beartsumego.constant.PID_IntSet_1
import com.melsavex.beartsumego.constant.PurchaseState
import com.melsavex.beartsumego.fragment.CategoriesFragment
import com.melsavex.beartsumego.helper.IKTBillingHelper
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.view.AdditionalExLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import kotlin.random.Random

/** The purchase screen and its samples, the receipt check, and the refusal of a bad signature. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    /**
     * The package name is the running app's and the product id is chosen by the caller, so between
     * otherwise valid purchases the signature is what differs.
     */
    private fun purchase(productId: String, signature: String) = Purchase(
        """{"orderId":"GPA.1","packageName":"${RuntimeEnvironment.getApplication().packageName}","productId":"$productId",""" +
            """"purchaseTime":1700000000000,"purchaseState":0,"purchaseToken":"token","acknowledged":true}""", signature)

    /**
     * The cast fails unless the container holds the home fragment, so callers must be on the
     * exercises tab.
     */
    private fun home(main: MainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.fragment_container) as CategoriesFragment

    /**
     * Unlocked exercises summed over levels 1 to 3 of the book; 0 means no level has any unlocked
     * exercise.
     */
    private fun unlocked(bookId: Int) = (1..3).sumOf { RealmHelper.getUnlockedExercises(RealmHelper.getBook(bookId)!!, it).size }

    @Test
    fun purchaseScreenShowsOwnedProductsStaysUnpaidAndOpensSamples() {
        val main = TestSupport.launchApp()
        // Both histories are stored before the purchase screen opens, so its lists can show them
        // as owned.
        TestSupport.storeHistory(PID_BegSet_1, "o1")
        TestSupport.storeHistory(PID_IntLv2_1, "o2")
        home(main).requireView().findViewById<AdditionalExLayout>(R.id.additionalExLayout).button.performClick()
        val screen = TestSupport.startNext(main, AdditionalPurchaseActivity::class.java)

        // For each list, the row indices expected to show as purchased with the two stored
        // histories. A list whose set is empty must show every row unowned.
        val owned = mapOf(R.id.basListView to setOf(), R.id.begListView to setOf(0, 1, 2, 3),
            R.id.intListView to setOf(1), R.id.advListView to setOf(), R.id.int2ListView to setOf<Int>())
        fun checkLists() = owned.forEach { (listId, rows) ->
            val list = screen.findViewById<ListView>(listId)
            for (i in 0 until list.adapter.count) {
                // A null convertView makes each row build fresh, so every adapter row is checked,
                // not only the rows laid out on screen.
                val row = list.adapter.getView(i, null, list)
                val buy = row.findViewById<Button>(R.id.purchaseButton)
                val bought = row.findViewById<TextView>(R.id.purchasedTextView).visibility == View.VISIBLE
                assertEquals("list $listId row $i", i in rows, bought)
                // With no store there are no prices: an unowned product cannot be bought.
                if (!bought) assertTrue(buy.visibility == View.VISIBLE && !buy.isEnabled)
            }
        }
        checkLists()

        // A purchase whose signature does not verify is refused: alert, nothing stored or unlocked.
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // 256 random bytes encoded as base64 give a well-formed signature that does not verify.
        screen.onPurchasesUpdated(ok, mutableListOf(purchase(PID_BasSet, Base64.encodeToString(Random.nextBytes(256), Base64.NO_WRAP))))
        TestSupport.idle()
        val alert = ShadowDialog.getLatestDialog()
        assertTrue(alert.isShowing)
        assertEquals(screen.getString(R.string.invalid_receipt_alert_msg), alert.findViewById<TextView>(android.R.id.message).text.toString())
        // Still only the two stored histories, and book 7 gains no unlocked exercise.
        assertEquals(2, RealmHelper.getPurchaseHistories().size)
        assertEquals(0, unlocked(7))
        // After the refusal, every row must read exactly as before.
        checkLists()

        screen.findViewById<View>(R.id.begHeader).findViewById<Button>(R.id.sampleButton).performClick()
        val sample = TestSupport.startNext(screen, ProductSampleActivity::class.java)
        assertEquals("Beginner Pack 1 samples", sample.title.toString())
        // Each of the three grids must hold 10 samples; the index is unused.
        listOf(R.id.exGridView1, R.id.exGridView2, R.id.exGridView3).forEachIndexed { i, id ->
            assertEquals(10, sample.findViewById<RecyclerView>(id).adapter!!.itemCount)
        }
    }

    @Test
    fun receiptCheckUnlocksOnlyForAnAcceptedHistory() {
        val main = TestSupport.launchApp()
        val prefs = PreferenceManager.getDefaultSharedPreferences(main)
        // No store: the check never succeeds, nothing is recorded or unlocked.
        assertEquals(0L, prefs.getLong("ReceiptCheckDate", -1))
        assertTrue(RealmHelper.getPurchaseHistories().isEmpty())
        listOf(4, 5, 7, 8, 9).forEach { assertEquals("book $it", 0, unlocked(it)) }

        // The scope is set before unlocking so the appended book can be seen: "1,2" must become
        // "1,2,5".
        prefs.edit().putString("TodaysScope", "1,2").apply()
        TestSupport.storeHistory(PID_IntSet_1, "o5")
        IKTBillingHelper.unlockExercises(main)
        // Every exercise id of book 5 across levels 1..3. When its size equals the unlocked count,
        // each of them is unlocked.
        val book5 = (1..3).flatMap { RealmHelper.getExercises(RealmHelper.getBook(5)!!, it) }.map { it.id }
        assertEquals(book5.size, unlocked(5))
        assertEquals("1,2,5", prefs.getString("TodaysScope", ""))
        val pool = RealmHelper.getTodaysExPool()!!
        // Today's and remaining lists are joined into one id list. It must hold all of book 5 and
        // only exercises from books 1, 2 and 5.
        val poolIds = (pool.todaysList + "," + pool.remainingList).split(",").map { it.toInt() }
        assertTrue(poolIds.containsAll(book5))
        assertTrue(poolIds.all { RealmHelper.getExercise(it)!!.book!!.id in listOf(1, 2, 5) })
        // Leaving the tab and coming back rebuilds the home fragment, so availableBooks is read
        // fresh.
        main.findViewById<View>(R.id.navigation_misc).performClick()
        TestSupport.idle()
        main.findViewById<View>(R.id.navigation_exercises).performClick()
        TestSupport.idle()
        assertEquals(listOf(1, 2, 3, 5), home(main).availableBooks.map { it.id })

        // A refunded purchase locks the book again and takes it out of today's scope.
        RealmHelper.setPurchaseHistoryState(RealmHelper.getPurchaseHistory("o5")!!, PurchaseState.Refund)
        // The same call, run after the refund, must undo both the unlock and the scope change.
        IKTBillingHelper.unlockExercises(main)
        assertEquals(0, unlocked(5))
        assertEquals("1,2", prefs.getString("TodaysScope", ""))
    }

    @Test
    fun purchaseWithBadSignatureIsRefused() {
        val context = RuntimeEnvironment.getApplication()
        // Package and product are valid, so only the signature can refuse these.
        val wrong = Base64.encodeToString(Random.nextBytes(256), Base64.NO_WRAP)
        // Each signature must be refused, whether it decodes as base64 or not; the signature is
        // the assertion message.
        for (signature in listOf(wrong, "not base64 !", "")) {
            assertFalse(signature, IKTBillingHelper.check(purchase(PID_BegSet_1, signature), context))
        }
    }
}
