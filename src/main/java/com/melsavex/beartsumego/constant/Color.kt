package com.melsavex.beartsumego.constant

/**
 * Stone colour identified by an integer raw value, Black 1, White 2.
 */
enum class Color(val rawValue: Int) {
    Black(1),
    White(2),
    ;

    companion object {
        // Unknown raw values fall back to Black
        fun fromInt(raw: Int): Color {
            Color.values().firstOrNull { it.rawValue == raw}?.let {
                return it
            }
            return Black
        }
    }
}
