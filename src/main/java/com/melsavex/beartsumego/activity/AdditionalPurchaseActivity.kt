/*
 * Sells the app's extra problem books through Google Play Billing: it shows five product lists,
 * loads their prices from Play, runs the purchase flow and records verified purchases. onCreate
 * builds the billing client and starts connecting, then builds one ProductListAdapter per section.
 * A successful connection leads to retrievePaidItems, whose result is pushed into every adapter.
 * Tapping a row calls startBillingFlow, and Play answers through onPurchasesUpdated, which
 * verifies and stores the purchase, then recomputes ownedProducts. The adapters keep their own
 * copies of skuDetailsList, ownedProducts and transactionInProgress, so each change must be
 * followed by the matching refreshList… call.
 */
package com.melsavex.beartsumego.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.material.snackbar.Snackbar
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.adapter.ProductListAdapter
import com.melsavex.beartsumego.constant.Product
import com.melsavex.beartsumego.constant.ProductSection
import com.melsavex.beartsumego.helper.IKTBillingHelper
import com.melsavex.beartsumego.helper.NetworkUtility
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.helper.ViewUtility
import com.melsavex.beartsumego.model.PurchaseHistory
import com.melsavex.beartsumego.view.ProductHeaderLayout

class AdditionalPurchaseActivity : AppCompatActivity(), PurchasesUpdatedListener {

    private lateinit var billingClient: BillingClient
    /**
     * Stays null until the first successful SKU query in retrievePaidItems, and it is replaced
     * wholesale on each later success.
     */
    private var skuDetailsList: List<SkuDetails>? = null
    /**
     * Set in startBillingFlow and cleared in onPurchasesUpdated, so only one purchase flow can be
     * started at a time; the adapters show it through refreshListInProgress.
     */
    private var transactionInProgress = false

    private var histories = listOf<PurchaseHistory>()
    /**
     * Rebuilt from scratch by checkDidPurchase, so the adapters only see the new list after
     * refreshListOwned hands it to them.
     */
    private var ownedProducts = mutableListOf<Product>()

    private lateinit var basAdapter: ProductListAdapter
    private lateinit var begAdapter: ProductListAdapter
    private lateinit var intAdapter: ProductListAdapter
    private lateinit var int2Adapter: ProductListAdapter
    private lateinit var advAdapter: ProductListAdapter

    /**
     * All twenty ids go to Play in a single SkuDetails request; the trailing comments only number
     * the entries.
     */
    private val pidList = listOf(
        "beartsumego_beginner_lv1_1",       //   0
        "beartsumego_beginner_lv2_1",       //   1
        "beartsumego_beginner_lv3_1",       //   2
        "beartsumego_beginner_set_1",       //   3
        "beartsumego_intermediate_lv1_1",   //   4
        "beartsumego_intermediate_lv2_1",   //   5
        "beartsumego_intermediate_lv3_1",   //   6
        "beartsumego_intermediate_set_1",   //   7
        "beartsumego_advanced_lv1_1",       //   8
        "beartsumego_advanced_lv2_1",       //   9
        "beartsumego_advanced_lv3_1",       //  10
        "beartsumego_advanced_set_1",       //  11
        "beartsumego_basic_lv1_1",          //  12
        "beartsumego_basic_lv2_1",          //  13
        "beartsumego_basic_lv3_1",          //  14
        "beartsumego_basic_set_1",          //  15
        "beartsumego_intermediate_lv1_2",   //  16
        "beartsumego_intermediate_lv2_2",   //  17
        "beartsumego_intermediate_lv3_2",   //  18
        "beartsumego_intermediate_set_2"    //  19
    )

    /**
     * Read once in onCreate and passed to the adapters when they are built; it is never updated,
     * and startBillingFlow checks the network again on its own.
     */
    private var connectNetwork = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_additional_purchase)

        connectNetwork = NetworkUtility.isConnectedToNetwork(this)

        // Setup purchases
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
            .setListener(this).build()
        // There is nothing to run yet; what matters is that a successful setup calls
        // retrievePaidItems, which loads the prices.
        startServiceConnection(null)
        // Histories are loaded and turned into ownedProducts before the adapters below are
        // created, so every list starts out knowing which products are owned.
        histories = RealmHelper.getPurchaseHistories()
        checkDidPurchase()

        // Setup basics list
        findViewById<ProductHeaderLayout>(R.id.basicHeader).apply {
            // Each header holds its own sampleButton, so this lookup is scoped to the header and
            // not to the whole activity.
            findViewById<Button>(R.id.sampleButton).setOnClickListener {
                showSample(ProductSection.Basic)
            }
        }
        findViewById<ListView>(R.id.basListView).apply {
            val list = listOf(Product.BasLv1, Product.BasLv2, Product.BasLv3, Product.BasSet)
            // The adapter gets the current values: skuDetailsList is normally still null here and
            // transactionInProgress is false. Later changes arrive through the refreshList…
            // methods.
            basAdapter = ProductListAdapter(this@AdditionalPurchaseActivity, R.layout.product_list_item, list, ownedProducts, skuDetailsList, connectNetwork, transactionInProgress)
            this.adapter = basAdapter
            // The row position indexes the same four-item list the adapter shows, so position 3
            // buys the set product of this section.
            setOnItemClickListener { _, _, i, _ -> startBillingFlow(list[i].productId()) }
            ViewUtility.setListViewHeightBasedOnChildren(this)
        }

        // Setup beginner list
        findViewById<ProductHeaderLayout>(R.id.begHeader).apply {
            findViewById<Button>(R.id.sampleButton).setOnClickListener {
                showSample(ProductSection.Beginner)
            }
        }
        findViewById<ListView>(R.id.begListView).apply {
            val list = listOf(Product.BegLv1_1, Product.BegLv2_1, Product.BegLv3_1, Product.BegSet_1)
            begAdapter = ProductListAdapter(this@AdditionalPurchaseActivity, R.layout.product_list_item, list, ownedProducts, skuDetailsList, connectNetwork, transactionInProgress)
            this.adapter = begAdapter
            setOnItemClickListener { _, _, i, _ -> startBillingFlow(list[i].productId()) }
            ViewUtility.setListViewHeightBasedOnChildren(this)
        }

        // Setup intermediate list
        findViewById<ProductHeaderLayout>(R.id.intHeader).apply {
            findViewById<Button>(R.id.sampleButton).setOnClickListener {
                showSample(ProductSection.Intermediate)
            }
        }
        findViewById<ListView>(R.id.intListView).apply {
            val list = listOf(Product.IntLv1_1, Product.IntLv2_1, Product.IntLv3_1, Product.IntSet_1)
            intAdapter = ProductListAdapter(this@AdditionalPurchaseActivity, R.layout.product_list_item, list, ownedProducts, skuDetailsList, connectNetwork, transactionInProgress)
            this.adapter = intAdapter
            setOnItemClickListener { _, _, i, _ -> startBillingFlow(list[i].productId()) }
            ViewUtility.setListViewHeightBasedOnChildren(this)
        }

        // Setup advanced list
        findViewById<ProductHeaderLayout>(R.id.advHeader).apply {
            findViewById<Button>(R.id.sampleButton).setOnClickListener {
                showSample(ProductSection.Advanced)
            }
        }
        findViewById<ListView>(R.id.advListView).apply {
            val list = listOf(Product.AdvLv1_1, Product.AdvLv2_1, Product.AdvLv3_1, Product.AdvSet_1)
            advAdapter = ProductListAdapter(this@AdditionalPurchaseActivity, R.layout.product_list_item, list, ownedProducts, skuDetailsList, connectNetwork, transactionInProgress)
            this.adapter = advAdapter
            setOnItemClickListener { _, _, i, _ -> startBillingFlow(list[i].productId()) }
            ViewUtility.setListViewHeightBasedOnChildren(this)
        }

        // Setup intermediate 2 list
        findViewById<ProductHeaderLayout>(R.id.int2Header).apply {
            findViewById<Button>(R.id.sampleButton).setOnClickListener {
                showSample(ProductSection.Intermediate2)
            }
        }
        findViewById<ListView>(R.id.int2ListView).apply {
            val list = listOf(Product.IntLv1_2, Product.IntLv2_2, Product.IntLv3_2, Product.IntSet_2)
            int2Adapter = ProductListAdapter(this@AdditionalPurchaseActivity, R.layout.product_list_item, list, ownedProducts, skuDetailsList, connectNetwork, transactionInProgress)
            this.adapter = int2Adapter
            setOnItemClickListener { _, _, i, _ -> startBillingFlow(list[i].productId()) }
            ViewUtility.setListViewHeightBasedOnChildren(this)
        }
    }

    override fun onDestroy() {
        // Releases the Play Billing connection when the activity goes away.
        billingClient.endConnection()

        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Any back press reports RESULT_OK to the caller, whether or not something was bought.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK)
        }
        return super.onKeyDown(keyCode, event)
    }

    /*
     * Billing Process
     */
    private fun startServiceConnection(executeOnSuccess: Runnable?) {
        // Runs the task at once if the client is connected. Otherwise it connects first and runs
        // the task only on an OK setup; on any other code the task is dropped without notice. The
        // empty disconnect handler means nothing reconnects by itself, but the next call will see
        // isReady false and connect again.
        if (billingClient.isReady) {
            executeOnSuccess?.run()
        } else {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        executeOnSuccess?.run()
                        // Every successful setup also reloads the SKU list. So a retrievePaidItems
                        // call made while disconnected runs its query and then queries once more
                        // through this line.
                        retrievePaidItems()
                    }
                }
                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

    // Retrieves available items from Google Play
    internal fun retrievePaidItems() {
        startServiceConnection(Runnable {
            // INAPP asks only for one-time products, not subscriptions.
            val params = SkuDetailsParams.newBuilder().setSkusList(pidList).setType(BillingClient.SkuType.INAPP)
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    this.skuDetailsList = skuDetailsList
                    // Pushes the new details into all five adapters, so they must already exist
                    // when the query result arrives.
                    refreshListSkuDetails()
                } else {
                    // Any non-OK query result only shows an alert; the previous skuDetailsList is
                    // kept.
                    showAlert(R.string.cant_get_product_alert_title, R.string.cant_get_product_alert_msg)
                }
            }
        })
    }

    // Start billing flow for the product
    private fun startBillingFlow(sku: String) {
        // Ignores taps while a flow is already running.
        if (transactionInProgress) {
            return
        }

        // Checks the network now instead of trusting the connectNetwork value captured in
        // onCreate.
        val isConnected = NetworkUtility.isConnectedToNetwork(this)
        if (isConnected) {
            // The flag is set and shown before the flow is launched, so every list shows the
            // in-progress state during the Play dialog.
            transactionInProgress = true
            refreshListInProgress()
            // Looks for the first entry whose sku equals the tapped product id and launches only
            // that one.
            loop@ for (skuDetail in skuDetailsList!!) {
                if (sku == skuDetail.sku) {
                    // Launch the billing flow for the item
                    startServiceConnection(Runnable {
                        val purchaseParam = BillingFlowParams.newBuilder().setSkuDetails(skuDetail)
                        purchaseParam.setVrPurchaseFlow(false)
                        billingClient.launchBillingFlow(this, purchaseParam.build())
                    })
                    break@loop
                }
            }
        } else {
            showAlert(R.string.no_network_alert_title, R.string.no_network_alert_msg)
        }
    }

    /*
     * Google Billing PurchasesUpdatedListener
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Cleared on every outcome, including cancel and failure, so the lists become tappable
        // again.
        transactionInProgress = false
        refreshListInProgress()
        // Reset the receipt check date
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("ReceiptCheckDate", 0L).apply()
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // successfully purchased the item
                if (purchases.isNullOrEmpty()) return
                // All or nothing: checking stops at the first purchase that fails. With two
                // purchases where the second fails, neither is registered and the invalid-receipt
                // alert is shown.
                var ok = true
                for (p in purchases) {
                    ok = IKTBillingHelper.check(p, this)
                    if (!ok) {
                        break
                    }
                }
                if (ok) {
                    for (p in purchases) {
                        // The steps must run in this order. Histories are registered, then
                        // exercises are unlocked, then histories are read back from Realm, because
                        // the field holds a snapshot. Only then are ownedProducts recomputed and
                        // pushed to the adapters.
                        IKTBillingHelper.registerHistory(p)
                    }
                    IKTBillingHelper.unlockExercises(this)
                    histories = RealmHelper.getPurchaseHistories()
                    checkDidPurchase()
                    refreshListOwned()
                    showSnackbar(R.string.adpvc_thank_you)
                } else {
                    showAlert(R.string.invalid_receipt_alert_title, R.string.invalid_receipt_alert_msg)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // user canceled the transaction
                showSnackbar(R.string.adpvc_cancel_purchase)
            }
            // An already-owned result shows nothing and leaves the lists as they are.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // already purchased
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                // feature not supported
                showAlert(R.string.feature_not_supported_alert_title, R.string.feature_not_supported_alert_msg)
            }
            else -> {
                // failure
                showAlert(R.string.failed_purchase_alert_title, R.string.failed_purchase_alert_msg)
            }
        }
    }

    /*
     * お買い物履歴をチェックし list をセットしなおす
     */
    private fun checkDidPurchase() {
        // Reads the histories field, so callers must reload it from Realm first to see new
        // purchases.
        val array = histories
        val purchasedIds1 = mutableListOf<Product>()
        val purchasedIds2 = mutableListOf<Product>()
        array.forEach {
            // Histories whose productId matches no Product give null and are skipped.
            val p = Product.fromProductId(it.productId)
            if (p != null) purchasedIds1.add(p)
        }

        // Each matched product is replaced by the results of its expand(), and duplicates are
        // kept. ownedProducts therefore holds the expanded entries, not the raw history products.
        purchasedIds1.forEach { l -> l.expand().forEach { purchasedIds2.add(it) } }
        ownedProducts = purchasedIds2
    }

    /*
     * Display message
     */
    // アラートを表示
    private fun showAlert(alerttitleId: Int, alertmsgId: Int) {
        // A single OK button that only closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(alerttitleId)
            .setMessage(alertmsgId)
            .setPositiveButton("OK") { di: DialogInterface, _: Int ->
                di.dismiss()
            }.show()
    }

    // Snackbarを表示
    private fun showSnackbar(msgId: Int) {
        // The snackbar is anchored to the activity's root content view, and its text is recoloured
        // to white before it is shown.
        val mSnackbar = Snackbar.make(findViewById(android.R.id.content), getString(msgId), Snackbar.LENGTH_SHORT)
        val snackBarView = mSnackbar.view
        // テキストの色を変更
        val tv = snackBarView.findViewById<TextView>(R.id.snackbar_text)
        tv.setTextColor(Color.WHITE)
        mSnackbar.show()
    }

    /*
     * Refresh list
     */
    // Refresh the product list view when SkuDetails list updated
    private fun refreshListSkuDetails() {
        // Each adapter first gets the new list and then is told to redraw; skipping
        // notifyDataSetChanged would leave old prices on screen.
        basAdapter.refreshSkuDetailsList(skuDetailsList)
        basAdapter.notifyDataSetChanged()
        begAdapter.refreshSkuDetailsList(skuDetailsList)
        begAdapter.notifyDataSetChanged()
        intAdapter.refreshSkuDetailsList(skuDetailsList)
        intAdapter.notifyDataSetChanged()
        advAdapter.refreshSkuDetailsList(skuDetailsList)
        advAdapter.notifyDataSetChanged()
        int2Adapter.refreshSkuDetailsList(skuDetailsList)
        int2Adapter.notifyDataSetChanged()
    }

    // Refresh the product list view when owned list updated
    private fun refreshListOwned() {
        // Same pattern as refreshListSkuDetails, but for owned state, so bought rows update
        // without rebuilding the adapters.
        basAdapter.refreshOwnedProducts(ownedProducts)
        basAdapter.notifyDataSetChanged()
        begAdapter.refreshOwnedProducts(ownedProducts)
        begAdapter.notifyDataSetChanged()
        intAdapter.refreshOwnedProducts(ownedProducts)
        intAdapter.notifyDataSetChanged()
        advAdapter.refreshOwnedProducts(ownedProducts)
        advAdapter.notifyDataSetChanged()
        int2Adapter.refreshOwnedProducts(ownedProducts)
        int2Adapter.notifyDataSetChanged()
    }

    // Refresh the product list view when `in progress` status changed
    private fun refreshListInProgress() {
        // Same pattern for the in-progress flag; it is called both when a flow starts and when
        // Play reports back.
        basAdapter.refreshIsInProgress(transactionInProgress)
        basAdapter.notifyDataSetChanged()
        begAdapter.refreshIsInProgress(transactionInProgress)
        begAdapter.notifyDataSetChanged()
        intAdapter.refreshIsInProgress(transactionInProgress)
        intAdapter.notifyDataSetChanged()
        advAdapter.refreshIsInProgress(transactionInProgress)
        advAdapter.notifyDataSetChanged()
        int2Adapter.refreshIsInProgress(transactionInProgress)
        int2Adapter.notifyDataSetChanged()
    }

    /*
     * Sample
     */
    private fun showSample(section: ProductSection) {
        val intent = Intent(applicationContext, ProductSampleActivity::class.java)
        // If the section has no book, nothing opens and the intent built above is thrown away.
        val book = section.book() ?: return
        // Only the book id is passed, under the key "bookId".
        intent.putExtra("bookId", book.id)
        startActivity(intent)
    }
}
