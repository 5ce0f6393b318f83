/*
 * Three play modes, Normal, Answer and Inquest, with no attached data.
 */
package com.melsavex.beartsumego.constant

enum class PlayMode {
    Normal,
    Answer,
    Inquest
}
