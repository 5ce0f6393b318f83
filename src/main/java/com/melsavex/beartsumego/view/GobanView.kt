/*
 * Custom view that draws grid lines and filled dots on a board from geometry that callers put in
 * its public fields. onDraw only reads those fields, and setting them does not redraw, so a caller
 * must set them before the next draw. Dots are placed by mapping board coordinates through the
 * visible ranges onto the line position lists.
 */
package com.melsavex.beartsumego.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import java.util.ArrayList

class GobanView : View {
    private var paint: Paint? = null
    var viewHeight: Float = 0.0f
    var viewWidth: Float = 0.0f
    var cellHeight: Float = 0.0f
    var cellWidth: Float = 0.0f
    var lineWidth: Float = 0.0f

    var vertStartY: Float = 0.0f
    var vertEndY: Float = 0.0f
    /**
     * Entry i is the x position of the vertical line for board column xVisibleRange.first + i.
     */
    var vertLinePoints: List<Float> = ArrayList<Float>()

    var horizStartX: Float = 0.0f
    var horizEndX: Float = 0.0f
    var horizLinePoints: List<Float> = ArrayList<Float>()

    var starCoord: List<Pair<Int, Int>> = listOf()

    /**
     * Both ranges are inclusive bounds in board coordinates.
     */
    var xVisibleRange: Pair<Int, Int> = Pair(0, 0)
    var yVisibleRange: Pair<Int, Int> = Pair(0, 0)


    constructor(context: Context) : super(context, null) {
        paint = Paint()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        paint = Paint()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        paint = Paint()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint?.let { paint ->
            paint.color = Color.argb(255, 0, 0, 0)
            paint.strokeWidth = lineWidth
            paint.style = Paint.Style.STROKE
            vertLinePoints.forEach {
                canvas.drawLine(it, vertStartY, it, vertEndY, paint)
            }
            horizLinePoints.forEach {
                canvas.drawLine(horizStartX, it, horizEndX, it, paint)
            }

            paint.style = Paint.Style.FILL
            // The dot radius is a tenth of cellWidth; for example, a cellWidth of 50 gives a
            // radius of 5.
            val diameter: Float = cellWidth/5f
            // Star points are drawn only when they lie inside the visible part of the board.
            starCoord.forEach {
                    val x = it.first
                    val y = it.second
                    if ((xVisibleRange.first <= x && x <= xVisibleRange.second) && (yVisibleRange.first <= y && y <= yVisibleRange.second) ) {
                        // The subtraction turns a board column into a list index. With
                        // xVisibleRange (3, 8), column 3 reads index 0, so each list needs one
                        // entry per visible line or get throws.
                        val drawX: Float = vertLinePoints.get(x-xVisibleRange.first)
                        val drawY: Float = horizLinePoints.get(y-yVisibleRange.first)
                        canvas.drawCircle( drawX, drawY, diameter/2f, paint)
                    }
            }
        }
    }
}
