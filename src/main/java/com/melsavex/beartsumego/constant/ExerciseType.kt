/*
 * Pairs exercise kinds with codes 0–4; fromInt returns Undefined for any unmatched code, e.g. -1.
 */
package com.melsavex.beartsumego.constant

enum class ExerciseType(val rawValue: Int) {
    Undefined(0),
    Tsumego(1),
    Tesuji(2),
    Huseki(3),
    Joseki(4);

    companion object {
        fun fromInt(raw: Int): ExerciseType =
            ExerciseType.entries.firstOrNull { it.rawValue == raw } ?: Undefined
    }
}
