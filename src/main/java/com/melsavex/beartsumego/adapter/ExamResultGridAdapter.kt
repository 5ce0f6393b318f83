/*
 * Shows exam results in a RecyclerView, one cell per record, each with a numbered title and an
 * image marking whether the first move was correct. The records list is fixed at construction.
 */
package com.melsavex.beartsumego.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.model.Record

class ExamResultGridAdapter(private val records: List<Record>, private val context: Context): RecyclerView.Adapter<ExamResultGridAdapter.ExamResultViewHolder>() {

    class ExamResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var noTextView: TextView = view.findViewById(R.id.resultNoTextView)
        var resultImageView: ImageView = view.findViewById(R.id.resultImageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamResultViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.exam_result_list_item, parent, false)

        return ExamResultViewHolder(view)
    }

    override fun onBindViewHolder(holder: ExamResultViewHolder, position: Int) {

        // The title is a formatted string resource filled with the 1-based index, so position 0 is
        // passed as 1.
        holder.noTextView.text = context.getString(R.string.resultvc_extitle_label,position+1)
        // Only correctFirst decides the image: a red circle when true and an x mark otherwise, so
        // a later correct answer still shows the x.
        if (records[position].correctFirst) {
            holder.resultImageView.setImageResource(R.drawable.circle_red)
        }
        else {
            holder.resultImageView.setImageResource(R.drawable.x_mark)
        }
    }

    override fun getItemCount(): Int {
        return records.size
    }
}
