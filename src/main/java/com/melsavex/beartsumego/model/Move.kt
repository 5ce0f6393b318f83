/*
 * Describes one stone placement: its color, board coordinates, flags, order index, and the stones
 * it captured.
 */
package com.melsavex.beartsumego.model

import com.melsavex.beartsumego.constant.Color

data class Move(var color: Color = Color.Black, var x: Int = 0, var y: Int = 0, var isDefault: Boolean = false, var isCpu: Boolean = false, var moveIndex: Int = 0, var captured: MutableList<MoveWizView> = arrayListOf())
