/*
 * Defines twenty purchasable items: ten single levels and five three-level sets across five
 * series, each with a stable integer, a store product id string, a section and a book. productId()
 * and fromProductId() are inverses over the PID constants, so a new entry needs a constant and a
 * branch in both. expand(), level(), section() and book() all rely on the same grouping of four
 * entries per series, with the set last.
 */
package com.melsavex.beartsumego.constant

import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.model.Book

/**
 * Store product ids; each is used once in productId() and once in fromProductId(), so changing one
 * here changes both directions of the mapping.
 */
const val PID_BegLv1_1 = "beartsumego_beginner_lv1_1"
const val PID_BegLv2_1 = "beartsumego_beginner_lv2_1"
const val PID_BegLv3_1 = "beartsumego_beginner_lv3_1"
const val PID_BegSet_1 = "beartsumego_beginner_set_1"
const val PID_IntLv1_1 = "beartsumego_intermediate_lv1_1"
const val PID_IntLv2_1 = "beartsumego_intermediate_lv2_1"
const val PID_IntLv3_1 = "beartsumego_intermediate_lv3_1"
const val PID_IntSet_1 = "beartsumego_intermediate_set_1"
const val PID_BasLv1 = "beartsumego_basic_lv1_1"
const val PID_BasLv2 = "beartsumego_basic_lv2_1"
const val PID_BasLv3 = "beartsumego_basic_lv3_1"
const val PID_BasSet = "beartsumego_basic_set_1"
const val PID_AdvLv1_1 = "beartsumego_advanced_lv1_1"
const val PID_AdvLv2_1 = "beartsumego_advanced_lv2_1"
const val PID_AdvLv3_1 = "beartsumego_advanced_lv3_1"
const val PID_AdvSet_1 = "beartsumego_advanced_set_1"
const val PID_IntLv1_2 = "beartsumego_intermediate_lv1_2"
const val PID_IntLv2_2 = "beartsumego_intermediate_lv2_2"
const val PID_IntLv3_2 = "beartsumego_intermediate_lv3_2"
const val PID_IntSet_2 = "beartsumego_intermediate_set_2"

/**
 * rawValue runs 1 to 20 in blocks of four per series, the fourth being the set; level() depends on
 * this numbering rather than on the entry names.
 */
enum class Product(val rawValue: Int) {

    BegLv1_1(1),
    BegLv2_1(2),
    BegLv3_1(3),
    BegSet_1(4),
    IntLv1_1(5),
    IntLv2_1(6),
    IntLv3_1(7),
    IntSet_1(8),
    BasLv1(9),
    BasLv2(10),
    BasLv3(11),
    BasSet(12),
    AdvLv1_1(13),
    AdvLv2_1(14),
    AdvLv3_1(15),
    AdvSet_1(16),
    IntLv1_2(17),
    IntLv2_2(18),
    IntLv3_2(19),
    IntSet_2(20);

    /**
     * Exhaustive when over the enum, so adding an entry without a branch here fails to compile.
     */
    fun productId(): String {
        return when (this) {
            BegLv1_1 -> PID_BegLv1_1
            BegLv2_1 -> PID_BegLv2_1
            BegLv3_1 -> PID_BegLv3_1
            BegSet_1 -> PID_BegSet_1
            IntLv1_1 -> PID_IntLv1_1
            IntLv2_1 -> PID_IntLv2_1
            IntLv3_1 -> PID_IntLv3_1
            IntSet_1 -> PID_IntSet_1
            BasLv1 -> PID_BasLv1
            BasLv2 -> PID_BasLv2
            BasLv3 -> PID_BasLv3
            BasSet -> PID_BasSet
            AdvLv1_1 -> PID_AdvLv1_1
            AdvLv2_1 -> PID_AdvLv2_1
            AdvLv3_1 -> PID_AdvLv3_1
            AdvSet_1 -> PID_AdvSet_1
            IntLv1_2 -> PID_IntLv1_2
            IntLv2_2 -> PID_IntLv2_2
            IntLv3_2 -> PID_IntLv3_2
            IntSet_2 -> PID_IntSet_2
        }
    }

    /**
     * Book ids match ProductSection.book(), so this gives the same lookup as section().book() for
     * every entry; the result is nullable.
     */
    fun book(): Book? {
        return when (this) {
            BegLv1_1, BegLv2_1, BegLv3_1, BegSet_1 -> RealmHelper.getBook(4)
            IntLv1_1, IntLv2_1, IntLv3_1, IntSet_1 -> RealmHelper.getBook(5)
            AdvLv1_1, AdvLv2_1, AdvLv3_1, AdvSet_1 -> RealmHelper.getBook(8)
            BasLv1, BasLv2, BasLv3, BasSet -> RealmHelper.getBook(7)
            IntLv1_2, IntLv2_2, IntLv3_2, IntSet_2 -> RealmHelper.getBook(9)
        }
    }

    // Level numbers covered by this product; a set covers all three levels
    fun level(): List<Int> {
        // Example: AdvLv2_1 has raw 14, in the second group, giving listOf(2); IntSet_1 has raw 8,
        // giving listOf(1, 2, 3). All raw values 1 to 20 are covered, so only an entry with some
        // other raw value reaches the throw.
        return when (this.rawValue) {
            1, 5, 9, 13, 17 -> listOf(1)
            2, 6, 10, 14, 18 -> listOf(2)
            3, 7, 11, 15, 19 -> listOf(3)
            4, 8, 12, 16, 20 -> listOf(1, 2, 3)
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Sets expand to the three single-level products of their own series, in level order, matching
     * the order level() returns; single levels expand to themselves.
     */
    fun expand(): List<Product> {
        return when (this) {
            BegLv1_1 -> listOf(BegLv1_1)
            BegLv2_1 -> listOf(BegLv2_1)
            BegLv3_1 -> listOf(BegLv3_1)
            BegSet_1 -> listOf(BegLv1_1, BegLv2_1, BegLv3_1)
            IntLv1_1 -> listOf(IntLv1_1)
            IntLv2_1 -> listOf(IntLv2_1)
            IntLv3_1 -> listOf(IntLv3_1)
            IntSet_1 -> listOf(IntLv1_1, IntLv2_1, IntLv3_1)
            AdvLv1_1 -> listOf(AdvLv1_1)
            AdvLv2_1 -> listOf(AdvLv2_1)
            AdvLv3_1 -> listOf(AdvLv3_1)
            AdvSet_1 -> listOf(AdvLv1_1, AdvLv2_1, AdvLv3_1)
            BasLv1 -> listOf(BasLv1)
            BasLv2 -> listOf(BasLv2)
            BasLv3 -> listOf(BasLv3)
            BasSet -> listOf(BasLv1, BasLv2, BasLv3)
            IntLv1_2 -> listOf(IntLv1_2)
            IntLv2_2 -> listOf(IntLv2_2)
            IntLv3_2 -> listOf(IntLv3_2)
            IntSet_2 -> listOf(IntLv1_2, IntLv2_2, IntLv3_2)
        }
    }

    /**
     * Same four-per-series grouping as book() and expand().
     */
    fun section(): ProductSection {
        return when (this) {
            BegLv1_1, BegLv2_1, BegLv3_1, BegSet_1 -> ProductSection.Beginner
            IntLv1_1, IntLv2_1, IntLv3_1, IntSet_1 -> ProductSection.Intermediate
            AdvLv1_1, AdvLv2_1, AdvLv3_1, AdvSet_1 -> ProductSection.Advanced
            BasLv1, BasLv2, BasLv3, BasSet -> ProductSection.Basic
            IntLv1_2, IntLv2_2, IntLv3_2, IntSet_2 -> ProductSection.Intermediate2
        }
    }

    companion object {
        /**
         * Unknown integers become BegLv1_1 rather than failing, so callers cannot tell a bad value
         * from a real BegLv1_1.
         */
        fun fromInt(raw: Int): Product {
            return values().firstOrNull{ it.rawValue == raw } ?: BegLv1_1
        }

        /**
         * Reverse of productId(); any string not among the twenty constants returns null, so
         * callers must handle unrecognised ids.
         */
        fun fromProductId(pid: String): Product? {
            return when (pid) {
                PID_BegLv1_1 -> BegLv1_1
                PID_BegLv2_1 -> BegLv2_1
                PID_BegLv3_1 -> BegLv3_1
                PID_BegSet_1 -> BegSet_1
                PID_IntLv1_1 -> IntLv1_1
                PID_IntLv2_1 -> IntLv2_1
                PID_IntLv3_1 -> IntLv3_1
                PID_IntSet_1 -> IntSet_1
                PID_AdvLv1_1 -> AdvLv1_1
                PID_AdvLv2_1 -> AdvLv2_1
                PID_AdvLv3_1 -> AdvLv3_1
                PID_AdvSet_1 -> AdvSet_1
                PID_BasLv1 -> BasLv1
                PID_BasLv2 -> BasLv2
                PID_BasLv3 -> BasLv3
                PID_BasSet -> BasSet
                PID_IntLv1_2 -> IntLv1_2
                PID_IntLv2_2 -> IntLv2_2
                PID_IntLv3_2 -> IntLv3_2
                PID_IntSet_2 -> IntSet_2
                else -> null
            }

        }
    }

}
