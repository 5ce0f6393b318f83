/*
 * Pairs levels with codes 0–3; fromInt maps any other code, such as 9, to Undefined.
 */
package com.melsavex.beartsumego.constant

enum class Difficulty(val rawValue: Int) {
    Undefined(0),
    Dif1(1),
    Dif2(2),
    Dif3(3);

    companion object {
        fun fromInt(raw: Int): Difficulty =
            Difficulty.entries.firstOrNull { it.rawValue == raw } ?: Undefined
    }
}
