/*
 * A ConstraintLayout that inflates a product header into itself and fills its icon and its name
 * and two description texts from XML attributes. Only the two-argument constructor, used when
 * inflating from XML, does this setup; the other constructors leave every child-view field null.
 */
package com.melsavex.beartsumego.view

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.melsavex.beartsumego.R

class ProductHeaderLayout : ConstraintLayout {
    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Passing this as root attaches the inflated children to this layout, so lookups on the
        // returned view find them.
        val myView = LayoutInflater.from(context).inflate(R.layout.product_header, this)

        iconImageView = myView.findViewById(R.id.iconImageView) as ImageView
        nameTextView = myView.findViewById(R.id.nameTextView) as TextView
        desc1TextView = myView.findViewById(R.id.desc1TextView) as TextView
        desc2TextView = myView.findViewById(R.id.desc2TextView) as TextView
        sampleButton = myView.findViewById(R.id.sampleButton) as Button

        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.ProductHeaderLayout, 0, 0)
        val icon = typedArray.getString(R.styleable.ProductHeaderLayout_icon)
        val name = typedArray.getString(R.styleable.ProductHeaderLayout_name)
        val desc1 = typedArray.getString(R.styleable.ProductHeaderLayout_desc1)
        val desc2 = typedArray.getString(R.styleable.ProductHeaderLayout_desc2)
        typedArray.recycle()

        // The icon attribute holds a drawable name that is resolved at runtime; an unmatched name
        // yields 0.
        val drawableResourceId: Int = context.resources.getIdentifier(icon, "drawable", context.packageName)
        iconImageView!!.setImageResource(drawableResourceId)

        nameTextView!!.text = name
        desc1TextView!!.text = desc1
        desc2TextView!!.text = desc2
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * These initializers run before any secondary constructor body, so the views assigned there
     * are not reset to null.
     */
    private var iconImageView: ImageView? = null
    private var nameTextView: TextView? = null
    private var desc1TextView: TextView? = null
    private var desc2TextView: TextView? = null
    private var sampleButton: Button? = null
}
