/*
 * Purchase outcome keyed by integer; fromInt maps unknown integers to OK, not to an error.
 */
package com.melsavex.beartsumego.constant

enum class PurchaseState(val rawValue: Int) {

    OK(0),
    Cancel(1),
    Refund(2);

    companion object {
        fun fromInt(raw: Int): PurchaseState {
            return PurchaseState.values().firstOrNull{ it.rawValue == raw } ?: PurchaseState.OK
        }
    }

}
