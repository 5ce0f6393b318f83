package com.melsavex.beartsumego.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout

import com.melsavex.beartsumego.R

class AdditionalExLayout : ConstraintLayout {
    lateinit var button: Button

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val mInflater = LayoutInflater.from(context)
        val mTableLayout = mInflater.inflate(R.layout.additional_ex_layout, this)
        // button is assigned only by this constructor and the one-argument one that calls it.
        // Reading it after the three-argument one throws UninitializedPropertyAccessException.
        button = mTableLayout.findViewById(R.id.addButton) as Button
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
