/*
 * Builds one list row per book, showing the book's display name, its total exercise count and a
 * selection marker whose form depends on the scope mode. Row views are reused through a holder
 * kept in each view's tag. The mode and the selected book ids can be replaced through the two
 * refresh methods; those only store the new values, and rows show them once getView runs again. In
 * Edit mode, a tap on a row's checkbox is passed to the ListView's item click handler, so that
 * handler handles the selection.
 */
package com.melsavex.beartsumego.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.constant.ScopeMode
import com.melsavex.beartsumego.model.Book

class ScopeListAdapter(
    context: Context,
    private val layoutId: Int,
    private var books: List<Book>,
    private var scopeBookIds: List<Int>,
    private var mode: ScopeMode
) : ArrayAdapter<Book>(context, layoutId) {
    private var isFirst = true
    /**
     * Row count comes from books, so an empty book list shows no rows.
     */
    override fun getCount(): Int {
        return books.size
    }

    companion object {
        private class ViewHolder {
            var bookNameTextView: TextView? = null
            var numTextView: TextView? = null
            var checkImageView: ImageView? = null
            var checkBox: CheckBox? = null
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: ViewHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutId, null)
            holder = ViewHolder()
            holder.bookNameTextView = view.findViewById(R.id.bookNameTextView)
            holder.numTextView = view.findViewById(R.id.numTextView)
            holder.checkImageView = view.findViewById(R.id.checkImageView)
            holder.checkBox = view.findViewById(R.id.checkbox)
            // Keeping the holder in the tag lets recycled rows skip the findViewById lookups.
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        val book = books[position]
        // The book name is the key of its display-name string resource
        var resId = context.resources.getIdentifier(book.name, "string", context.packageName)
        holder.bookNameTextView?.text = context.getString(resId)
        // The total is the sum of all exercise group sizes; for example, groups of 3 and 5 give 8.
        var num = 0
        for (ex in book.exerciseArray) {
            num += ex.size
        }
        val exUnit = context.getString(R.string.adpvc_ex_unit)
        holder.numTextView?.text = "${num}${exUnit}"

        when(mode) {
            ScopeMode.View -> {
                // INVISIBLE hides the marker but keeps its space, so rows stay aligned.
                when(book.id in scopeBookIds) {
                    true -> holder.checkImageView?.visibility = View.VISIBLE
                    false -> holder.checkImageView?.visibility = View.INVISIBLE
                }
                holder.checkBox?.visibility = View.INVISIBLE
            }
            ScopeMode.Edit -> {
                holder.checkImageView?.visibility = View.INVISIBLE
                holder.checkBox?.visibility = View.VISIBLE
                // The checked state is set on every bind because a recycled row still holds the
                // previous book's state.
                holder.checkBox?.isChecked = book.id in scopeBookIds
                // Forward checkbox taps to the list so its item click handler runs
                holder.checkBox!!.setOnClickListener {
                    (parent as ListView).performItemClick(it, position, 0)
                }
            }
        }
        return view
    }

    fun refreshMode(aMode: ScopeMode) {
        mode = aMode
    }

    fun refreshScopeBookIds(list: List<Int>) {
        scopeBookIds = list
    }
}
