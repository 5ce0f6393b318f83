/*
 * Four corners, ordered clockwise starting from the top right.
 */
package com.melsavex.beartsumego.constant

enum class BaseAngle {
    TopRight,
    BottomRight,
    BottomLeft,
    TopLeft,
    ;
}
