/*
 * Checks Google Play in-app purchases against an RSA public key, records them in the purchase
 * history through RealmHelper, and locks or unlocks exercises to match that history.
 * checkPurchases queries INAPP purchases and validates each one with check, which tests the
 * package name, the first product id and the signature. It acknowledges unacknowledged purchases.
 * Only when every purchase passes does it store them with registerHistory and then call
 * unlockExercises. The signature path is checkSignature, then verifyValidSignature, then
 * verifyPurchase to rebuild the key, then verify for the SHA1withRSA check. unlockExercises also
 * rewrites the "TodaysScope" preference, a comma-separated list of book ids, and rebuilds today's
 * exercise pools.
 */
package com.melsavex.beartsumego.helper

import android.content.Context
import android.util.Base64
import android.util.Log

import androidx.preference.PreferenceManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.melsavex.beartsumego.constant.Product
import com.melsavex.beartsumego.constant.PurchaseState
import com.melsavex.beartsumego.model.Book
import com.melsavex.beartsumego.model.PurchaseHistory

import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no mutable state of its own; everything it changes lives in RealmHelper storage or the
 * default shared preferences.
 */
object IKTBillingHelper {
    private const val TAG = "IKTBillingHelper"
    private const val KEY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"
    /**
     * Base64 fragments of the public key, declared out of key order; samKagi joins them in its own
     * order, so editing any fragment or that order makes every signature check fail.
     */
    private const val KAGI1 = "EFAAOCAQ8AMIIBCgKCAQEA"
    private const val KAGI2 = "xLmybl4gtS60f0TU5mMQa32yUYy"
    private const val KAGI3 = "bHi7mHTYnLAlSOXB/W0F"
    private const val KAGI4 = "zy2yjZeqERrJnRPf0KNigwIDAQAB"
    private const val KAGI5 = "bgtwPlXCw5h8iFxTowHr6TID6Rc44"
    private const val KAGI6 = "b/YTQT2j7Gbt1Tj8"
    private const val KAGI7 = "9hwwVocbnIoqwnBjgClKvNdDiE5v4rCvrP6N1"
    private const val KAGI8 = "MIIBIjANBgkqhkiG9w0BAQ"
    private const val KAGI9 = "aluNGegg7z+bjqGykjhO"
    private const val KAGI10 = "iTIYs0lIGhh8PzcztyVzy4qacZP"
    private const val KAGI11 = "yUeNSpRTCH/eKaGHuTuxRV+NustQn"
    private const val KAGI12 = "IUvGc0B7grO10ngVwBqq9DKI72or9oDb"
    private const val KAGI13 = "QxnPEIhf7EqQ4Nd3f0yWGV9ga3"
    private const val KAGI14 = "pTq2fqPKfXx/kImpIQJLU1+sqYBmVQYnqlzjgc8953kD"
    private const val KAGI15 = "IU8achWdZHqUn"

    /**
     * Results arrive asynchronously in the callback, so storage and unlocking happen after this
     * method returns; a non-OK response does nothing at all.
     */
    fun checkPurchases(billingClient: BillingClient, context: Context) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // One failing purchase keeps every purchase in this batch, valid ones included,
                // from being registered or unlocked.
                var isAllPurchasesValid = true
                for (purchase: Purchase in purchases) {
                    if (!check(purchase, context))
                        isAllPurchasesValid = false

                    // Acknowledgement runs per purchase regardless of the check result above.
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams = AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) {
                            result ->
                            result.responseCode
                        }
                    }
                }
                // With an empty purchase list the flag stays true, so unlockExercises still runs
                // and re-syncs locks from previously stored history.
                if (isAllPurchasesValid) {
                    for (purchase: Purchase in purchases) {
                        registerHistory(purchase)
                    }
                    unlockExercises(context)
                }
            }
        }
    }

    /**
     * Only the first sku is checked, and an empty sku list would throw. Package name and product
     * id are computed before the signature check, but all three must hold.
     */
    fun check(purchase: Purchase, context: Context): Boolean {
        val verifyPackgeName = context.packageName == purchase.packageName
        val verifyProductId = Product.fromProductId(purchase.skus[0]) != null
        return checkSignature(purchase.originalJson, purchase.signature) &&
                verifyPackgeName && verifyProductId
    }

    /**
     * Package name and sku come from the raw JSON; a missing key makes JSONObject.get throw
     * JSONException rather than return false.
     */
    @Throws(JSONException::class)
    fun checkPurchaseHistoryRecord(purchaseHistoryRecord: PurchaseHistoryRecord, context: Context): Boolean {
        val purchaseInfo = JSONObject(purchaseHistoryRecord.originalJson)
        val verifyPackgeName = context.packageName ==
                purchaseInfo["packageName"].toString()
        val verifyProductId =
            Product.fromProductId(purchaseInfo["sku"].toString()) != null
        return checkSignature(purchaseHistoryRecord.originalJson, purchaseHistoryRecord.signature) &&
                verifyPackgeName && verifyProductId
    }

    /**
     * Upserts by orderId. An existing record only has its state updated when it differs, and its
     * other fields are kept. purchaseState is read as text and parsed, e.g. "purchaseState":0
     * gives PurchaseState.fromInt(0).
     */
    fun registerHistory(purchase: Purchase) {
        val purchaseInfo = JSONObject(purchase.originalJson)
        val purchaseState =
            PurchaseState.fromInt(purchaseInfo["purchaseState"].toString().toInt())

        RealmHelper.getPurchaseHistory(purchase.orderId)?.let {
            if (it.purchaseState != purchaseState.rawValue) {
                RealmHelper.setPurchaseHistoryState(it, purchaseState)
            }
        } ?: run {
            val newHistory = PurchaseHistory()
            newHistory.id = PurchaseHistory.incrementID()
            newHistory.productId = purchase.skus[0]
            newHistory.transactionId = purchase.orderId
            // purchaseTime is milliseconds since the epoch.
            newHistory.purchaseDate = Date(purchase.purchaseTime)
            newHistory.purchaseToken = purchase.purchaseToken
            newHistory.signature = purchase.signature
            newHistory.purchaseState = purchaseState.rawValue
            RealmHelper.addPurchaseHistory(newHistory)
        }
    }

    /**
     * Same upsert as registerHistory, but the transaction id is read from the "orderId" key of the
     * raw JSON; a missing key throws JSONException.
     */
    @Throws(JSONException::class)
    fun registerPurchaseHistoryRecord(purchase: PurchaseHistoryRecord) {
        val purchaseInfo = JSONObject(purchase.originalJson)
        val transactionId = purchaseInfo["orderId"].toString()
        val purchaseState =
            PurchaseState.fromInt(purchaseInfo["purchaseState"].toString().toInt())

        RealmHelper.getPurchaseHistory(transactionId)?.let {
            if (it.purchaseState != purchaseState.rawValue) {
                RealmHelper.setPurchaseHistoryState(it, purchaseState)
            }
        } ?: run {
            val newHistory = PurchaseHistory()
            newHistory.id = PurchaseHistory.incrementID()
            newHistory.productId = purchase.skus[0]
            newHistory.transactionId = transactionId
            newHistory.purchaseDate = Date(purchase.purchaseTime)
            newHistory.purchaseToken = purchase.purchaseToken
            newHistory.signature = purchase.signature
            newHistory.purchaseState = purchaseState.rawValue
            RealmHelper.addPurchaseHistory(newHistory)
        }
    }

    /**
     * Walks every stored history. Unknown product ids are skipped, an OK state unlocks the book's
     * locked exercises at each of the product's levels, and any other state locks its unlocked
     * ones. When several records name the same product, the last one processed decides the final
     * lock state.
     */
    fun unlockExercises(context: Context) {
        val purchaseHistories = RealmHelper.getPurchaseHistories()
        val isBookUnlockOnTheMap = emptyList<Book>()
        val isBookLockOnTheMap = emptyList<Book>()
        purchaseHistories.forEach {
            val product = Product.fromProductId(it.productId)
            product?.let { definiteProduct ->
                val levels = definiteProduct.level()
                if (PurchaseState.fromInt(it.purchaseState) == PurchaseState.OK) {
                    // A product without a book skips only this history entry, not the whole loop.
                    val book = definiteProduct.book() ?: return@let
                    // Set only when some exercise actually changed, so rerunning on already-synced
                    // data leaves the scope and pools untouched.
                    var isModefy = false
                    levels.forEach {
                        val exercises = RealmHelper.getLockedExercises(book, it)
                        if (exercises.isNotEmpty()) {
                            isModefy = true
                            RealmHelper.unlockExercises(exercises)
                        }
                    }
                    if (isModefy) {
                        addBookToTodaysScope(book, context)
                        // 今日の記録がなければプールを作り直す
                        if (RealmHelper.getTodaysRecords().isEmpty()) {
                            RealmHelper.removeTodaysExPool(null)
                            RealmHelper.createTodaysExPool(context, true)
                        } else {
                            // Keeps the first pool, drops the second only when exactly two exist,
                            // then creates a pool with false instead of rebuilding from scratch.
                            val todaysExPools = RealmHelper.getAllTodaysExPool()
                            if (todaysExPools.size == 2)
                                RealmHelper.removeTodaysExPool(todaysExPools[1])
                            RealmHelper.createTodaysExPool(context, false)
                        }
                    }
                } else {
                    val book = definiteProduct.book() ?: return@let
                    var isModefy = false
                    levels.forEach {
                        val exercises = RealmHelper.getUnlockedExercises(book, it)
                        if (exercises.isNotEmpty()) {
                            isModefy = true
                            RealmHelper.lockExercises(exercises)
                        }
                    }
                    // Locking mirrors unlocking: the book leaves today's scope and the pools are
                    // removed with a null argument, as in the no-records branch above.
                    if (isModefy) {
                        removeBookFromTodaysScope(book, context)
                        RealmHelper.removeTodaysExPool(null)
                    }
                }
            }
        }
    }

    // 分割した公開鍵を連結する
    private fun samKagi(): String {
        // The order here, not the numeric suffixes, defines the key text passed to verifyWithKey.
        return KAGI8 + KAGI1 + KAGI10 + KAGI6 + KAGI13 + KAGI3 + KAGI2  + KAGI11 +
                KAGI12 + KAGI9 + KAGI7 + KAGI15 + KAGI5 + KAGI14 + KAGI4
    }

    private fun checkSignature(signedData: String, _data: String): Boolean {
        return verifyValidSignature(signedData, _data)
    }

    /**
     * Only IOException, raised by verifyPurchase for an invalid key spec, becomes false;
     * RuntimeException for a missing algorithm propagates to the caller.
     */
    private fun verifyValidSignature(signedData: String, _data: String): Boolean {
        return try {
            verifyWithKey(samKagi(), signedData, _data)
        } catch (ex: IOException) {
            Log.e(TAG, "購入の認証チェックでエラーが発生しました: $ex")
            false
        }
    }

    private fun verifyWithKey(base64PublicKey: String, signedData: String, signature: String): Boolean {
        return verifyPurchase(base64PublicKey, signedData, signature);
    }

    /**
     * Any empty argument returns false before decoding. Base64.decode throws
     * IllegalArgumentException on malformed key text, and this is not caught here.
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            Log.w(TAG, "パラメータ不正")
            return false
        }
        // KEYの復元
        var key: PublicKey? = null
        try {
            val decodeKey = Base64.decode(base64PublicKey, Base64.DEFAULT)
            key = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodeKey))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            Log.w(TAG, "不正なキーです: $e")
            throw IOException("不正なキーです: $e")
        }
        // Safe to unwrap because every catch above throws, so reaching here means generatePublic
        // assigned the key.
        return verifySignature(key!!, signedData, signature)
    }

    private fun verifySignature(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        return verify(publicKey, signedData, signature)
    }

    private fun verify(publicKey: PublicKey,
               signedData: String, signature: String): Boolean {

        // 署名データをBase64デコード
        val sign: ByteArray
        try {
            // A malformed signature string is treated as a failed check instead of an error.
            sign = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Base64のデコードに失敗")
            return false
        }

        // 署名の比較
        return try {
            val si = Signature.getInstance(SIGNATURE_ALGORITHM)
            si.initVerify(publicKey)
            // Kotlin's toByteArray encodes as UTF-8; the bytes must match the originally signed
            // JSON exactly, so any re-serialization of the JSON would fail verification.
            si.update(signedData.toByteArray())

            if (!si.verify(sign)) {
                Log.w(TAG, "シグネチャー認証に失敗")
                return false
            }

            true
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            Log.w(TAG, "不正なキーです")
            false
        } catch (e: SignatureException) {
            Log.w(TAG, "SignatureException occurred.")
            false
        }
    }

    /**
     * Only an already non-empty scope is updated; an empty preference stays empty. Example: "3,1"
     * plus book 2 gives [3,1,2], sorted to [1,2,3], saved as "1,2,3". A non-numeric entry throws
     * NumberFormatException.
     */
    private fun addBookToTodaysScope(addBook: Book, context: Context) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val todaysScope = sharedPref.getString("TodaysScope", "")!!
        var bookIds = mutableListOf<Int>()
        if (todaysScope.isNotEmpty()) {
            val ids = todaysScope.split(",")
            ids.forEach {
                bookIds.add(it.toInt())
            }
            if (!bookIds.contains(addBook.id)) {
                bookIds.add(addBook.id)
            }
            bookIds = bookIds.sorted().toMutableList()
            val ids2 = mutableListOf<String>()
            bookIds.forEach {
                ids2.add(it.toString())
            }
            val todaysScope2 = ids2.joinToString(",")
            sharedPref.edit().putString("TodaysScope", todaysScope2).apply()
        }
    }

    /**
     * Unlike addBookToTodaysScope, this always writes back. Example: "1,2,3" minus book 2 saves
     * "1,3", and removing the last id saves "".
     */
    private fun removeBookFromTodaysScope(removeBook: Book, context: Context) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val todaysScope = sharedPref.getString("TodaysScope", "")!!
        val bookIds = mutableListOf<Int>()
        if (todaysScope.isNotEmpty()) {
            val ids = todaysScope.split(",")
            ids.forEach {
                bookIds.add(it.toInt())
            }
        }
        if (bookIds.contains(removeBook.id)) {
            bookIds.remove(removeBook.id)
        }
        val ids2 = mutableListOf<String>()
        bookIds.forEach {
            ids2.add(it.toString())
        }
        val todaysScope2 = ids2.joinToString(",")
        sharedPref.edit().putString("TodaysScope", todaysScope2).apply()
    }
}
