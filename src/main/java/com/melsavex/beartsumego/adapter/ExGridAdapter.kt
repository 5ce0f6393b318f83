/*
 * Shows a list of exercises as a RecyclerView grid in which each cell has a label, a small
 * rendered board and a mark for the exercise's last record. onCreateViewHolder inflates a cell and
 * routes board taps to onGobanClicked, which does nothing here so that subclasses can override it.
 * onBindViewHolder chooses the label by isReview and sets or hides the mark from lastRecord and
 * clearDate. It then redraws the board by calling prepareToRefresh, setup, the size assignments
 * and drawGoban in that order. exList is a public var, so callers can swap the list it reads from.
 */
package com.melsavex.beartsumego.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.constant.Color
import com.melsavex.beartsumego.constant.GobanViewType
import com.melsavex.beartsumego.helper.ViewUtility
import com.melsavex.beartsumego.model.Exercise
import com.melsavex.beartsumego.view.GobanLayout
import java.util.Date

open class ExGridAdapter(var exList: List<Exercise>, private val context: Context, private val isReview: Boolean = false, private val clearDate: Date? = null): RecyclerView.Adapter<ExGridAdapter.ExRecyclerViewHolder>() {

    /**
     * Computed once at construction as a third of the screen width minus 10dp in pixels, so on a
     * 1080px-wide screen each board is 360px minus that margin.
     */
    private val gobanWidth: Int = context.resources.displayMetrics.widthPixels / 3 - ViewUtility.convertDpToPx(context, 10)

    class ExRecyclerViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var container: ConstraintLayout = view.findViewById(R.id.exListItemContainer)
        var gobanLayout: GobanLayout = view.findViewById(R.id.exlistGobanLayout)
        var noTextView: TextView = view.findViewById(R.id.noTextView)
        var checkImageView: ImageView = view.findViewById(R.id.checkImageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExRecyclerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.exercise_list_item, parent, false)

        val holder = ExRecyclerViewHolder(view)

        // The listener is attached once per holder and reads adapterPosition when the tap happens,
        // so a recycled holder reports its current row, which is RecyclerView.NO_POSITION (-1) if
        // the row is not laid out.
        holder.gobanLayout.setOnClickListener { onGobanClicked(exList, holder.adapterPosition) }

        return holder
    }

    override fun onBindViewHolder(holder: ExRecyclerViewHolder, position: Int) {

        val ex = exList[position]
        if (isReview) {
            // Review mode labels by level and number in the book; otherwise the label is the
            // 1-based row, so position 0 shows "No.1".
            holder.noTextView.text = "Lv${ex.level}-${ex.noInBook}"
        } else {
            holder.noTextView.text = "No.${position + 1}"
        }

        if (ex.lastRecord != null) {

            // A record older than clearDate counts as reset and hides the mark; when clearDate is
            // null every record shows.
            if (clearDate != null && ex.lastRecord!!.date < clearDate) {

                // リセットされているので非表示
                holder.checkImageView.visibility = View.INVISIBLE
            } else {

                // リセット前
                holder.checkImageView.visibility = View.VISIBLE

                // The mark is a plain check for a correct first move, yellow for correct only in
                // the end, and red otherwise.
                if (ex.lastRecord!!.correctFirst) {

                    // 1手目正解
                    holder.checkImageView.setImageResource(R.drawable.check)
                } else {

                    if (ex.lastRecord!!.correctFinally) {

                        // 1手目不正解、最終的に正解
                        holder.checkImageView.setImageResource(R.drawable.check_yellow)
                    } else {

                        // 最終的に不正解
                        holder.checkImageView.setImageResource(R.drawable.check_red)
                    }
                }
            }
        }

        // Holders are reused, so the mark must be hidden explicitly here or a previous row's mark
        // would stay visible on an exercise with no record.
        if (ex.lastRecord == null) {
            holder.checkImageView.visibility = View.INVISIBLE
        }

        // Any turn value other than Black's rawValue is drawn as White.
        val color = if (ex.turn == Color.Black.rawValue) Color.Black else Color.White
        holder.gobanLayout.prepareToRefresh()
        // sgf must be set, since !! throws on null.
        holder.gobanLayout.setup(ex.sgf!!, color, GobanViewType.List, ex.rotation, ex.inversion)
        // The size is set after setup and before drawGoban, with the height fixed at 120dp.
        holder.gobanLayout.viewWidth = gobanWidth.toFloat()
        holder.gobanLayout.viewHeight = ViewUtility.convertDpToPx(context, 120).toFloat()
        holder.gobanLayout.drawGoban()
    }

    override fun getItemCount(): Int {
        return exList.size
    }

    protected open fun onGobanClicked(exList: List<Exercise>, exIndex: Int) {
    }
}
