/*
 * Holds X and Y bounds, each kept both as a String and as an Int.
 */
package com.melsavex.beartsumego.model

data class MinMaxXY(
    var minX: String = "",
    var maxX: String = "",
    var minY: String = "",
    var maxY: String = "",
    var minXInt: Int = 0,
    var maxXInt: Int = 0,
    var minYInt: Int = 0,
    var maxYInt: Int = 0
)
