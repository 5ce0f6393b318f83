/*
 * Lists questions in a ListView. Each Pair's first value is a string resource name that is
 * resolved at runtime, and rows are reused through a holder stored in the view tag.
 */
package com.melsavex.beartsumego.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.melsavex.beartsumego.R

/**
 * The ArrayAdapter superclass holds no items; getCount reports the size of qas instead.
 */
class QAListAdapter(context: Context, private val layoutId: Int, private val qas: List<Pair<String,String>>): ArrayAdapter<Pair<String,String>>(context, layoutId) {

    companion object {
        private class ViewHolder {
            var questionTextView: TextView? = null
        }
    }

    override fun getCount(): Int {
        return qas.count()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val v: View = convertView ?: LayoutInflater.from(context).inflate(layoutId, null)
        val vHolder: ViewHolder
        if (null == convertView) {
            vHolder = ViewHolder()
            vHolder.questionTextView = v.findViewById(R.id.questionTextView)
            v.tag = vHolder
        }
        else {
            vHolder = v.tag as ViewHolder
        }

        val qa = qas[position]

        // getIdentifier returns 0 when no string has that name, and getString(0) then throws
        // Resources.NotFoundException.
        val questionRes = context.resources.getIdentifier(qa.first, "string", context.packageName)

        vHolder.questionTextView?.text = context.getString(questionRes)

        return v
    }
}
