/*
 * Hosts the app's bottom navigation and swaps a new fragment into fragment_container for each tab
 * selected. On launch, onCreate runs one-time setup steps keyed by boolean preferences: copying
 * the Realm database, adding a book, and resetting seasonal notice flags. If the device is online,
 * it then connects a BillingClient to check purchases and stores when that check succeeded. It
 * also puts a badge on the third tab, which is removed the first time that tab is chosen.
 */
package com.melsavex.beartsumego

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melsavex.beartsumego.fragment.CalendarFragment
import com.melsavex.beartsumego.fragment.CategoriesFragment
import com.melsavex.beartsumego.fragment.SettingsFragment
import com.melsavex.beartsumego.helper.IKTBillingHelper
import com.melsavex.beartsumego.helper.NetworkUtility
import com.melsavex.beartsumego.helper.RealmHelper
import io.realm.Realm
import me.mattak.moment.Moment
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Registered as the billing client's PurchasesUpdatedListener in checkReceipt, so purchase updates
 * from that client arrive in onPurchasesUpdated.
 */
class MainActivity : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Non-null only while the badge is attached to the third navigation item; it is set back to
     * null after removal so that removal happens only once.
     */
    private var badgeView: View? = null
    /**
     * Assigned only in checkReceipt, which runs only when the network is connected, so
     * startServiceConnection must not run before checkReceipt.
     */
    private lateinit var billingClient: BillingClient

    private var currentFragment: Fragment? = null
    /**
     * Preference keys that mark finished one-time setup steps; both are also written elsewhere in
     * onCreate.
     */
    private val KEY_DID_COPY_REALM           = "DidCopyRealm"
    private val KEY_DID_ADD_BOOK_1_1         = "DidAddBook1_1"

    /**
     * Each selection builds a fresh fragment instance rather than reusing the old one. The lambda
     * returns loadFragment's result, and true lets the item show as selected. For an unmatched id,
     * currentFragment keeps its previous instance, which is replaced into the container again.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_calendar -> {
                currentFragment = CalendarFragment()
            }
            R.id.navigation_exercises -> {
                currentFragment = CategoriesFragment()
            }
            R.id.navigation_misc -> {
                currentFragment = SettingsFragment()
                if (badgeView != null) {
                    // Child 0 of the BottomNavigationView is its menu view, and its child at index
                    // 2 is the third item, the same lookup onCreate used to add the badge.
                    val menuView = findViewById<BottomNavigationView>(R.id.navigation).getChildAt(0) as BottomNavigationMenuView?
                    val itemView = menuView?.getChildAt(2) as BottomNavigationItemView?
                    itemView?.removeView(badgeView)
                    badgeView = null

                }
            }
        }
        loadFragment(currentFragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Realm must be initialized before RealmHelper touches the database in the steps below.
        Realm.init(this)
        setContentView(R.layout.activity_main)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        //Realmファイルを設定
        val didCopyRealm = prefs.getBoolean(KEY_DID_COPY_REALM, false)
        // On a first run the database file is copied, and the later setup flags are also set to
        // true, so the book-adding step below is skipped for a freshly copied file.
        if (!didCopyRealm) {
            RealmHelper.copyDbFile(this)
            prefs.edit().putBoolean(KEY_DID_COPY_REALM, true).apply()
            prefs.edit().putBoolean(KEY_DID_ADD_BOOK_1_1, true).apply()
            prefs.edit().putBoolean("DidUpdate1_1", true).apply()
            prefs.edit().putBoolean("DidModifyStamp1_1", true).apply()
            prefs.edit().putBoolean("DidUpdate1_2", true).apply()
        }

        //９路盤の詰碁本追加
        val didAddBook9 = prefs.getBoolean(KEY_DID_ADD_BOOK_1_1, false)
        // Runs only for installs whose database was copied before this flag was written.
        if (!didAddBook9) {
            RealmHelper.addBook9()
            prefs.edit().putBoolean(KEY_DID_ADD_BOOK_1_1, true).apply()
        }

        //課金状況チェックの設定
        val didUpdate1_2_3= prefs.getBoolean("DidUpdate1_2_3", false)
        if (!didUpdate1_2_3) {
            // Zero is the value checkReceipt treats as never checked.
            prefs.edit().putLong("ReceiptCheckDate", 0).apply()
        }

        //季節の変わり目のお知らせ設定
        val didRefreshStampFlag_2020 = prefs.getBoolean("DidRefreshStampFlag_2020", false) && prefs.getBoolean("DidRefreshStampFlag_2021", false) && prefs.getBoolean("DidRefreshStampFlag_2023", false)
        if (!didRefreshStampFlag_2020) {
            prefs.edit().putBoolean("DidShowAjisai_201906", false).apply()
            prefs.edit().putBoolean("DidShowRain_201906", false).apply()

            prefs.edit().putBoolean("DidShowSuika_201907", false).apply()
            prefs.edit().putBoolean("DidShowHimawari_201907", false).apply()

            prefs.edit().putBoolean("DidShowHanabi_201908", false).apply()
            prefs.edit().putBoolean("DidShowUkiwa_201908", false).apply()

            prefs.edit().putBoolean("DidShowCosmos_201909", false).apply()
            prefs.edit().putBoolean("DidShowGrape_201909", false).apply()

            prefs.edit().putBoolean("DidShowAutumnFruits_201910", false).apply()
            prefs.edit().putBoolean("DidShowEatAutumn_201910", false).apply()

            prefs.edit().putBoolean("DidShowMomiji_201911", false).apply()
            prefs.edit().putBoolean("DidShowYakiimo_201911", false).apply()

            prefs.edit().putBoolean("DidShowMuffler_201912", false).apply()
            prefs.edit().putBoolean("DidShowPoinsettia_201912", false).apply()

            prefs.edit().putBoolean("DidShowShishimai_202001", false).apply()
            prefs.edit().putBoolean("DidShowHanetsuki_202001", false).apply()

            prefs.edit().putBoolean("DidShowYukidaruma_202002", false).apply()
            prefs.edit().putBoolean("DidShowSki_202002", false).apply()

            prefs.edit().putBoolean("DidShowUme_202003", false).apply()
            prefs.edit().putBoolean("DidShow3shokuDango_202003", false).apply()

            prefs.edit().putBoolean("DidShowCherry_202004", false).apply()
            prefs.edit().putBoolean("DidShowSchoolbag_202004", false).apply()

            prefs.edit().putBoolean("DidShowKashiwamochi_202005", false).apply()
            prefs.edit().putBoolean("DidShowSuzuran_202005", false).apply()

            prefs.edit().putBoolean("DidRefreshStampFlag_2020", true).apply()
            prefs.edit().putBoolean("DidRefreshStampFlag_2021", true).apply()
            prefs.edit().putBoolean("DidRefreshStampFlag_2023", true).apply()
        }

        //購入情報復元
        if (NetworkUtility.isConnectedToNetwork(this)) {
            checkReceipt()
        }

        //その他タブのお知らせ
        val didShowMisc1_2 = prefs.getBoolean("DidShowMisc1_2", false) && prefs.getBoolean("DidShowMisc1_2_2", false)
        if (!didShowMisc1_2) {
            val menuView = findViewById<BottomNavigationView>(R.id.navigation).getChildAt(0) as BottomNavigationMenuView?
            val itemView = menuView?.getChildAt(2) as BottomNavigationItemView?  // 3番目のメニューアイコンのView
            if (itemView != null) {
                val inflater = LayoutInflater.from(this)
                // Inflating with menuView as the parent but attachToRoot set to false gives the
                // badge its layout params; it is then added to the item view.
                badgeView = inflater.inflate(R.layout.notification_badge, menuView, false)
                itemView.addView(badgeView!!)
            }
        }

        // The fragment is loaded and the selection set before the listener is registered, so
        // setting selectedItemId does not fire the listener and create a second fragment.
        currentFragment = CategoriesFragment()
        loadFragment(currentFragment)
        findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_exercises
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Returns true only when a non-null fragment was committed; a null fragment does nothing.
     */
    private fun loadFragment(fragment: Fragment?): Boolean {
        if (fragment != null) {
            // Replace removes whatever fragment the container held, and commit applies the change
            // asynchronously.
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
            return true
        }
        return false
    }

    /**
     * レシート情報をチェックする
     */
    private fun checkReceipt() {
        val context = this
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        //レシートチェックをするかを判断（前回チェックから1日以上かつ日付変わって）
        val receiptDate = prefs.getLong("ReceiptCheckDate", 0)
        var shouldExecuteCheck = true
        // A stored zero means never checked. Otherwise a check happens only on a different
        // calendar day, so a stored check at 23:50 followed by a launch at 00:10 qualifies even
        // though only twenty minutes have passed.
        if (receiptDate != 0L) {
            val prevDate = Moment(Date(receiptDate), TimeZone.getDefault(), Locale.getDefault())
            val currDate = Moment()
            if ((prevDate.year == currDate.year) &&
                (prevDate.month == currDate.month) &&
                (prevDate.day == currDate.day)) {
                shouldExecuteCheck = false
            }
        }

        // Each call builds a new client with pending purchases enabled and this activity as its
        // purchase listener.
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        startServiceConnection()
    }

    /**
     * サービス接続
     */
    private fun startServiceConnection() {
        // Avoids starting a second connection on a client that is already connected.
        if (billingClient.isReady) return

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only a successful setup checks purchases and stamps ReceiptCheckDate; any other
                // response leaves the stored date unchanged.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    IKTBillingHelper.checkPurchases(billingClient, this@MainActivity)
                    val prefs = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                    prefs.edit().putLong("ReceiptCheckDate", Date().time).apply()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
            }
            else -> {
            }
        }
    }
}
