/*
 * Five product sections, each keyed by an integer and tied to one book fetched through RealmHelper
 * by a fixed id. fromInt returns Beginner for any integer it does not recognise.
 */
package com.melsavex.beartsumego.constant

import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.model.Book

enum class ProductSection(val rawValue: Int) {

    Beginner(1),
    Intermediate(2),
    Basic(3),
    Advanced(4),
    Intermediate2(5);

    /**
     * Uses the same ids as Product.book(), so a product and its section resolve the same book.
     */
    fun book(): Book? {
        return when (this) {
            Beginner -> RealmHelper.getBook(4)
            Intermediate -> RealmHelper.getBook(5)
            Basic -> RealmHelper.getBook(7)
            Advanced -> RealmHelper.getBook(8)
            Intermediate2 -> RealmHelper.getBook(9)
        }
    }

    companion object {
        fun fromInt(raw: Int): ProductSection {
            return values().firstOrNull{ it.rawValue == raw } ?: Beginner
        }
    }

}
