/*
 * Gives each coordinate state an integer code; fromInt maps unmatched codes to Space.
 */
package com.melsavex.beartsumego.constant

enum class CoordStatus(val rawValue: Int) {
    Space(0),
    Black(1),
    White(2),
    Out(3),
    ;

    companion object {
        fun fromInt(raw: Int): CoordStatus = entries.firstOrNull { it.rawValue == raw } ?: Space
    }
}
