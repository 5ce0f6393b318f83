/*
 * Draws one row per book: an icon chosen by id, a title and description looked up as string
 * resources named by the book's fields, and the percentage of its exercises solved. Inflated rows
 * carry a ViewHolder in their tag, so recycled rows skip the view lookups. refreshBooks swaps the
 * list and redraws.
 */
package com.melsavex.beartsumego.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.model.Book

class BookListAdapter(context: Context, private val layoutId: Int, private var books: List<Book>): ArrayAdapter<Book>(context, layoutId) {

    /**
     * The count comes from books rather than ArrayAdapter's own storage, which is given no items,
     * so reassigning books is what changes the row count.
     */
    override fun getCount(): Int {
        return books.size
    }

    companion object {
        private class ViewHolder{
            var iconView: ImageView? = null
            var titleTextView: TextView? = null
            var descTextView: TextView? = null
            var achievementTextView: TextView? = null
            var progressBar: ProgressBar? = null
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: ViewHolder

        // A new row is inflated only when nothing is recycled; a recycled row reuses the holder
        // stored in its tag.
        if(convertView == null){
            view = LayoutInflater.from(context).inflate(layoutId, null)
            holder = ViewHolder()
            holder.iconView = view.findViewById(R.id.iconImageView)
            holder.titleTextView = view.findViewById(R.id.titleTextView)
            holder.descTextView = view.findViewById(R.id.descTextView)
            holder.achievementTextView = view.findViewById(R.id.achievementTextView)
            holder.progressBar = view.findViewById(R.id.achievementProgressBar)
            view.tag = holder
        }else{
            holder = convertView.tag as ViewHolder
        }

        val book = books[position]


        // Ids with no case, such as 6, leave whatever image the view already had.
        when(book.id){
            1 -> holder.iconView?.setImageResource(R.drawable.ctg_star1_pink)
            2 -> holder.iconView?.setImageResource(R.drawable.ctg_star2_pink)
            3 -> holder.iconView?.setImageResource(R.drawable.ctg_star3_pink)
            4 -> holder.iconView?.setImageResource(R.drawable.ctg_star1_green)
            5 -> holder.iconView?.setImageResource(R.drawable.ctg_star2_green)
            7 -> holder.iconView?.setImageResource(R.drawable.ctg_star1_gold)
            8 -> holder.iconView?.setImageResource(R.drawable.ctg_star3_green)
            9 -> holder.iconView?.setImageResource(R.drawable.ctg_star2_orange)
            else -> {}
        }

        // book.name is a resource name resolved at runtime; getIdentifier returns 0 when none
        // matches, and getString then throws.
        val titleResId = context.resources.getIdentifier(book.name, "string", context.packageName)
        holder.titleTextView?.text = context.getString(titleResId)

        // An empty description hides the field instead of looking it up.
        if(book.desc.isNotEmpty()) {
            val descResId = context.resources.getIdentifier(book.desc, "string", context.packageName)
            holder.descTextView?.text = context.getString(descResId)
            holder.descTextView?.visibility = View.VISIBLE
        }else{
            holder.descTextView?.visibility = View.GONE
        }

        // The total is the sum of the sizes of all of the book's exercise lists.
        var totalNum = 0
        for(list in book.exerciseArray){
            totalNum += list.size
        }

        var solvedNum = 0
        for(i in book.solvedExerciseNum){
            solvedNum += i
        }

        // For example, 3 solved out of 12 gives 25.0, shown as "25%". Zero solved short-circuits
        // to 0, avoiding 0/0.
        val achievement = (if(solvedNum != 0) solvedNum.toFloat() / totalNum else 0f) * 100
        holder.achievementTextView?.text = achievement.toInt().toString() + "%"
        holder.progressBar?.progress = achievement.toInt()

        return view!!
    }

    /**
     * Replaces the list and redraws the rows.
     */
    fun refreshBooks(list: List<Book>){
        this.books = list
        notifyDataSetChanged()
    }
}
