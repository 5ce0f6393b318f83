/*
 * Stores one purchase record as a Realm object keyed by an integer id, with creation and update
 * dates, product and transaction identifiers, purchase dates, token, signature and a state code.
 * The companion object names the key field and supplies the next key by reading the largest id
 * already stored.
 */
package com.melsavex.beartsumego.model

import com.melsavex.beartsumego.constant.PurchaseState
import com.melsavex.beartsumego.helper.RealmHelper

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

import java.util.Date

/**
 * Declared open and extending RealmObject so Realm can manage it; purchaseState holds the raw
 * value of PurchaseState.OK by default.
 */
open class PurchaseHistory(
        @PrimaryKey
        open var id: Int = 0,
        @Required
        var createdDate: Date = Date(),
        var updatedDate: Date = Date(),
        var productId: String = "",
        var transactionId: String = "",
        var originalTransactionId: String = "",
        var purchaseDate: Date? = null,
        var originalPurchaseDate: Date? = null,
        var purchaseToken: String = "",
        var signature: String = "",
        var purchaseState: Int = PurchaseState.OK.rawValue,
        var isValidPurchase: Boolean = true

        ) : RealmObject() {

    companion object {
        fun primaryKey(): String = "id"

        // Next primary key: one past the current maximum id, or 1 when the table is empty
        fun incrementID(): Int {
            val realm: Realm = RealmHelper.getRealm()
            // max returns a Number, or null when no rows exist; a stored maximum of 7 yields 8.
            val deviceID = realm.where(PurchaseHistory::class.java).max("id")

            if (deviceID != null) {
                val convertedID = deviceID.toInt() + 1
                return convertedID
            } else {
                return 1
            }
        }
    }
}
