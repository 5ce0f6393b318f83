/*
 * Compound header that inflates its own layout and sets the label to the localized level string, a
 * space, and the level XML attribute. Only the two-argument constructor inflates and sets the
 * label. The other two leave the view empty.
 */
package com.melsavex.beartsumego.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.melsavex.beartsumego.R

class LevelHeaderLayout : ConstraintLayout {
    private var noTextView: TextView? = null
    /**
     * Built this way, nothing is inflated and noTextView stays null.
     */
    constructor(context: Context) : super(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val mInflater = LayoutInflater.from(context)
        val mTableLayout = mInflater.inflate(R.layout.level_header, this)
        noTextView = mTableLayout.findViewById<TextView>(R.id.levelTextView)
        val levelHeaderLayoutAttr = context.obtainStyledAttributes(attrs,R.styleable.LevelHeaderLayout,0,0)
        // When the level attribute is absent, no is null and the label shows "null".
        val no = levelHeaderLayoutAttr.getString(R.styleable.LevelHeaderLayout_level)
        // The typed array is recycled once the value is read, and it must not be touched after
        // that.
        levelHeaderLayoutAttr.recycle()
        // With level set to "3", the label is the level string followed by " 3".
        noTextView!!.text = context.getString(R.string.level) + " " + no
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
