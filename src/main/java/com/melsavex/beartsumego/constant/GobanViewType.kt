/*
 * Two board view kinds keyed by integer; unknown integers fall back to Exercise.
 */
package com.melsavex.beartsumego.constant

enum class GobanViewType(val rawValue: Int) {

    Exercise(0), List(1);

    companion object {
        fun fromInt(raw: Int): GobanViewType {
            return values().firstOrNull{ it.rawValue == raw } ?: Exercise
        }
    }

}
