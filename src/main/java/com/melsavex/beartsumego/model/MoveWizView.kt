/*
 * Pairs a move with the ImageView that draws it; either may be null.
 */
package com.melsavex.beartsumego.model

import android.widget.ImageView

data class MoveWizView(var move: Move? = null, var imageView: ImageView? = null)
