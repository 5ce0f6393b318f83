/*
 * Shows one month as a seven-column date grid and, when a date is tapped, a detail panel that sums
 * up that day's exercise records. onCreate reads the year and zero-based month from the arguments,
 * loads that month's records and sorts them into one list per day. onCreateView binds the views,
 * builds the grid adapter over those per-day lists and hides the panel. The adapter's click
 * override maps the tapped date to its day list and calls setDetails, which counts the tsumego
 * records and fills the panel. tweetCalendar captures the screen and posts it with a month
 * message.
 */
package com.melsavex.beartsumego.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.adapter.DateGridAdapter
import com.melsavex.beartsumego.constant.Difficulty
import com.melsavex.beartsumego.constant.ExerciseType
import com.melsavex.beartsumego.helper.DateManager
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.helper.TwitterUtility
import com.melsavex.beartsumego.helper.ViewUtility
import com.melsavex.beartsumego.model.Record

import java.util.Calendar
import java.util.Date

class CalendarComponentFragment : Fragment() {

    private var dayOfWeekTextView: TextView? = null
    /**
     * Detail panel for a tapped date: onCreateView makes it invisible, a date click shows it and
     * the close button hides it again.
     */
    var dayDetailLayout: LinearLayout? = null
    private var detailCloseButton: Button? = null
    private var selfTrainingLayout: ConstraintLayout? = null
    private var dayTextView: TextView? = null
    private var monthTextView: TextView? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Correct and total counts for the day's "today's challenge" records, shown as "n" and "/ m"
     * in the panel.
     */
    private var tCorrectNumTextView: TextView? = null
    private var tChallengeNumTextView: TextView? = null

    /**
     * Set from the "year" and "month" arguments; month is zero-based as Calendar expects. If there
     * are no arguments or a key is missing, the value stays 0.
     */
    private var year = 0
    private var month = 0

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one (Sunday is 1), so "sun" comes first; setDetails
     * adds "_brace" to the entry to look up a string resource.
     */
    private val DAY_OF_WEEKS = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")

    /**
     * Parallel lists filled in a fixed order by onCreateView. Indices 0 to 2 of the first two
     * lists are the three today's-challenge rows. Indices 0 to 2 of the last two lists hold
     * difficulty raw values 1 to 3.
     */
    private val exNameTextViews = mutableListOf<TextView>()
    private val answerImageViews = mutableListOf<ImageView>()
    private val sCorrectNumTextViews = mutableListOf<TextView>()
    private val sChallengeNumTextViews = mutableListOf<TextView>()

    private var records: List<Record> = listOf()
    /**
     * One inner list per day of the month, where the index is the day minus one, so a 30-day month
     * has 30 lists. The adapter receives this same list object.
     */
    private var recordsByDay: MutableList<MutableList<Record>> = mutableListOf()


    companion object {
        // Height in dp given to the self-training block when the day has any self-training
        // records.
        const val SELF_TRAINING_LAYOUT_HEIGHT = 64
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            year = it.getInt("year")
            month = it.getInt("month")
        }

        // Loaded here rather than in onCreateView, so the per-day lists exist before the adapter
        // is built and are filled once per fragment instance, not again each time a view is
        // created.
        getRecords()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The layout is inflated with a null parent, so the layout_ attributes on the XML root are
        // not applied.
        val view = inflater.inflate(R.layout.fragment_calendar_component, null)
        view?.let {
            // A view made again for this fragment (a pager page shown anew) replaces the old views.
            exNameTextViews.clear()
            answerImageViews.clear()
            sCorrectNumTextViews.clear()
            sChallengeNumTextViews.clear()
            recyclerView = it.findViewById(R.id.dateRecyclerView)

            dayDetailLayout = it.findViewById(R.id.dayDetailLayout)
            monthTextView = it.findViewById(R.id.monthTextView)
            dayTextView = it.findViewById(R.id.dayTextView)
            dayOfWeekTextView = it.findViewById(R.id.dayOfWeekTextView)
            detailCloseButton = it.findViewById(R.id.detailCloseButton)

            exNameTextViews.add(it.findViewById(R.id.exNameTextView1))
            exNameTextViews.add(it.findViewById(R.id.exNameTextView2))
            exNameTextViews.add(it.findViewById(R.id.exNameTextView3))
            answerImageViews.add(it.findViewById(R.id.answerImageView1))
            answerImageViews.add(it.findViewById(R.id.answerImageView2))
            answerImageViews.add(it.findViewById(R.id.answerImageView3))

            tCorrectNumTextView = it.findViewById(R.id.tCorrectNumTextView)
            tChallengeNumTextView = it.findViewById(R.id.tChallengeNumTextView)
            selfTrainingLayout = it.findViewById(R.id.selfTrainingLayout)

            sCorrectNumTextViews.add(it.findViewById(R.id.sG1CorrectNumTextView))
            sCorrectNumTextViews.add(it.findViewById(R.id.sG2CorrectNumTextView))
            sCorrectNumTextViews.add(it.findViewById(R.id.sG3CorrectNumTextView))
            sChallengeNumTextViews.add(it.findViewById(R.id.sG1ChallengeNumTextView))
            sChallengeNumTextViews.add(it.findViewById(R.id.sG2ChallengeNumTextView))
            sChallengeNumTextViews.add(it.findViewById(R.id.sG3ChallengeNumTextView))
        }

        recyclerView?.let {
            it.setHasFixedSize(true)
            // Seven columns, one per weekday. The context comes from parentFragment, so this
            // fragment must be nested in a parent fragment that is attached to an activity, or the
            // !! throws.
            val layoutManager = GridLayoutManager(parentFragment!!.activity!!, 7)
            it.layoutManager = layoutManager

            val calendar = Calendar.getInstance()
            // First day of the month at midnight; DateManager builds the grid's date list from
            // this start date.
            calendar.set(year, month, 1, 0, 0, 0)
            val startDate = calendar.time

            val dateManager = DateManager(startDate)
            val dateList = dateManager.days

            val adapter = object : DateGridAdapter(dateList, dateManager, recordsByDay, parentFragment!!.activity!!) {
                override fun onDateClicked(dateList: List<Date>, dateIndex: Int, recordsByDay: List<List<Record>>) {
                    super.onDateClicked(dateList, dateIndex, recordsByDay)

                    val date = dateList[dateIndex]

                    // Reuses the calendar captured above; after a click it holds the clicked date.
                    // The day of month minus one picks the day's list, so a click on the 15th
                    // reads recordsByDay[14].
                    calendar.time = date
                    val dayIndex = calendar.get(Calendar.DAY_OF_MONTH) - 1
                    val recordsOfClickedDay = recordsByDay[dayIndex]

                    setDetails(date, recordsOfClickedDay)

                    // The panel is made visible only after setDetails has filled it, so it never
                    // shows with half-set views.
                    dayDetailLayout!!.visibility = View.VISIBLE
                }

            }

            it.adapter = adapter
        }


        dayDetailLayout?.let {
            // The panel starts hidden each time a view is created, even if it was open on the old
            // view.
            it.visibility = View.INVISIBLE
        }
        detailCloseButton?.let {
            it.setOnClickListener {
                dayDetailLayout?.visibility = View.INVISIBLE
            }
        }

        return view
    }

    private fun getRecords() {
        val calendar = Calendar.getInstance()
        // Only year, month and day are set, so the time of day stays at the current clock time
        // when the date is passed to RealmHelper.
        calendar.set(year, month, 1)
        val date = calendar.time

        records = RealmHelper.getRecordForMonth(date)

        // Moving to the first of the next month and back one day gives that month's last day. For
        // a 30-day month this yields 30, so 30 empty lists are added.
        calendar.add(Calendar.MONTH, 1)
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        val lastDay = calendar.get(Calendar.DAY_OF_MONTH)

        recordsByDay = mutableListOf()
        for (i in 1..lastDay) {
            recordsByDay.add(mutableListOf())
        }

        // Each record is placed by its day of month alone, so all records must fall within this
        // month for the index to name the right day.
        for (record: Record in records) {
            calendar.time = record.date
            val dayIndex = calendar.get(Calendar.DAY_OF_MONTH) - 1

            recordsByDay[dayIndex].add(record)
        }
    }


    /**
     * Fills the detail panel for one day. Only records whose category has the Tsumego exercise
     * type are counted, and the others are ignored. A null exercise, category or book on such a
     * record makes the !! throw.
     */
    internal fun setDetails(date: Date, dayRecords: List<Record>) {
        val calendar = Calendar.getInstance()

        calendar.time = date

        monthTextView?.let {
            // The name comes from a "month1" to "month12" string resource and is built from the
            // fragment's month field, not from the date. This local value shadows that field.
            val month = "month" + (month + 1).toString()
            val monthId = resources.getIdentifier(month, "string", parentFragment!!.activity!!.packageName)
            val monthString = getString(monthId)
            it.text = monthString
        }
        dayTextView?.let {
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            it.text = day.toString()
        }
        dayOfWeekTextView?.let {
            // For example, a Wednesday has DAY_OF_WEEK 4, which gives index 3 and the resource
            // name "wed_brace".
            val dayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1
            val day = DAY_OF_WEEKS[dayIndex] + "_brace"
            val dayId = resources.getIdentifier(day, "string", parentFragment!!.activity!!.packageName)
            val dayString = getString(dayId)
            it.text = dayString
        }

        // today's challenge counts (at most three are shown)
        var countTodaysTotal = 0
        var countTodaysCorrect = 0
        // self-training counts per difficulty
        var countSelfTTotal = mutableListOf(0,0,0)
        var countSelfTCorrect = mutableListOf(0,0,0)

        for (record: Record in dayRecords) {
            if (record.exercise!!.category!!.exerciseType == ExerciseType.Tsumego.rawValue) {
                val difficultyRaw = record.exercise!!.category!!.difficulty
                val difficulty = Difficulty.fromInt(difficultyRaw)

                // The resource key is the book name plus "_day_detail". If no such string exists,
                // getIdentifier returns 0 and getString throws Resources.NotFoundException.
                val bookNameString = record.exercise!!.book!!.name + "_day_detail"
                val bookNameId = resources.getIdentifier(bookNameString, "string", parentFragment!!.activity!!.packageName)
                val bookName = getString(bookNameId)

                if (record.isTodays) {
                    // Only the first three today's-challenge records, in dayRecords order, are
                    // counted and shown. Because the count is raised before use, the first record
                    // fills row 0 and the third fills row 2.
                    if (countTodaysTotal < 3) {
                        countTodaysTotal++

                        if (record.correctFirst) {
                            countTodaysCorrect++
                        }

                        exNameTextViews[countTodaysTotal - 1].text = bookName + "  " + record.exercise!!.level + "-" + record.exercise!!.noInBook
                        if (record.correctFirst) {
                            answerImageViews[countTodaysTotal - 1].setImageResource(R.drawable.circle_red)
                        } else {
                            answerImageViews[countTodaysTotal - 1].setImageResource(R.drawable.x_mark)
                        }
                    }
                } else {
                    // Difficulty raw values 1 to 3 go to counter indices 0 to 2. A raw value of 0
                    // is logged and not counted.
                    if (difficulty.rawValue != 0) {
                        countSelfTTotal[difficulty.rawValue - 1] += 1
                        if (record.correctFirst) {
                            countSelfTCorrect[difficulty.rawValue - 1] += 1
                        }
                    } else {
                        Log.d(this.javaClass.name, "Error: Difficulty is not defined.")
                    }
                }
            }
        }

        // set day's todays challenge record
        if (countTodaysTotal != 0) {
            // When at least one record exists, the counts are drawn in dark gray. Otherwise the
            // else branch shows "0" and "/ 0" in light gray.
            tCorrectNumTextView?.let {
                it.text = countTodaysCorrect.toString()
                it.setTextColor(ContextCompat.getColor(parentFragment!!.activity!!, R.color.darkGray))
            }

            tChallengeNumTextView?.let {
                it.text = "/ $countTodaysTotal"
                it.setTextColor(ContextCompat.getColor(parentFragment!!.activity!!, R.color.darkGray))
            }
        } else {
            tCorrectNumTextView?.let {
                it.text = "0"
                it.setTextColor(ContextCompat.getColor(parentFragment!!.activity!!, R.color.lightGray))
            }

            tChallengeNumTextView?.let {
                it.text = "/ 0"
                it.setTextColor(ContextCompat.getColor(parentFragment!!.activity!!, R.color.lightGray))
            }
        }

        // set day's self-training record per difficulty
        for (i in 0..2) {
            // Each difficulty is handled like the today's-challenge counts: dark gray with real
            // counts, or "0" and "/ 0" in light gray when that difficulty has no records.
            if (countSelfTTotal[i] != 0) {
                sCorrectNumTextViews[i].text = countSelfTCorrect[i].toString()
                sCorrectNumTextViews[i].setTextColor(ContextCompat.getColor(parentFragment!!.activity!!, R.color.darkGray))
                sChallengeNumTextViews[i].text = "/ " + countSelfTTotal[i].toString()
                sChallengeNumTextViews[i].setTextColor(ContextCompat.getColor(parentFragment!!.activity!!, R.color.darkGray))
            } else {
                sCorrectNumTextViews[i].text = "0"
                sCorrectNumTextViews[i].setTextColor(ContextCompat.getColor(parentFragment!!.activity!!, R.color.lightGray))
                sChallengeNumTextViews[i].text = "/ 0"
                sChallengeNumTextViews[i].setTextColor(ContextCompat.getColor(parentFragment!!.activity!!, R.color.lightGray))
            }
        }

        // Rows keep the text from an earlier click, so hiding every row past the count is what
        // removes stale entries. countTodaysTotal is always between 0 and 3, so these four
        // branches cover every case.
        when (countTodaysTotal) {
            0 -> {
                exNameTextViews[0].visibility = View.INVISIBLE
                exNameTextViews[1].visibility = View.INVISIBLE
                exNameTextViews[2].visibility = View.INVISIBLE
                answerImageViews[0].visibility = View.INVISIBLE
                answerImageViews[1].visibility = View.INVISIBLE
                answerImageViews[2].visibility = View.INVISIBLE
            }
            1 -> {
                exNameTextViews[0].visibility = View.VISIBLE
                exNameTextViews[1].visibility = View.INVISIBLE
                exNameTextViews[2].visibility = View.INVISIBLE
                answerImageViews[0].visibility = View.VISIBLE
                answerImageViews[1].visibility = View.INVISIBLE
                answerImageViews[2].visibility = View.INVISIBLE
            }
            2 -> {
                exNameTextViews[0].visibility = View.VISIBLE
                exNameTextViews[1].visibility = View.VISIBLE
                exNameTextViews[2].visibility = View.INVISIBLE
                answerImageViews[0].visibility = View.VISIBLE
                answerImageViews[1].visibility = View.VISIBLE
                answerImageViews[2].visibility = View.INVISIBLE
            }
            3 -> {
                exNameTextViews[0].visibility = View.VISIBLE
                exNameTextViews[1].visibility = View.VISIBLE
                exNameTextViews[2].visibility = View.VISIBLE
                answerImageViews[0].visibility = View.VISIBLE
                answerImageViews[1].visibility = View.VISIBLE
                answerImageViews[2].visibility = View.VISIBLE
            }
        }

        selfTrainingLayout?.let {
            // INVISIBLE alone would keep the block's space, so its height is also set to 0 to
            // shrink the panel. New LinearLayout.LayoutParams are set, which fits only a
            // LinearLayout parent.
            if (countSelfTTotal[0] == 0 && countSelfTTotal[1] == 0 && countSelfTTotal[2] == 0) {
                it.visibility = View.INVISIBLE
                it.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0
                )
            } else {
                it.visibility = View.VISIBLE

                // Converts the 64 dp height to pixels for the device's density.
                val height = ViewUtility.convertDpToPx(parentFragment!!.activity!!, SELF_TRAINING_LAYOUT_HEIGHT)
                it.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    height
                )
            }
        }
    }

    /**
     * Public entry point that needs a created view, because recyclerView!! throws before
     * onCreateView has run. If saveCapture returns null, nothing is posted and nothing is
     * reported.
     */
    fun tweetCalendar() {
        val month = "month" + (month + 1).toString()
        val monthId = resources.getIdentifier(month, "string", parentFragment!!.activity!!.packageName)
        val monthString = getString(monthId)

        // The message is the format string filled with the month name, followed by a hashtag of
        // the app name without spaces.
        val tweetMessage = getString(R.string.cldvc_tweet_msg, monthString) + " #" + getString(R.string.app_name_no_space)
        // rootView is the top of the whole view hierarchy, so the capture shows the full screen
        // and not only the date grid.
        val capture = ViewUtility.saveCapture(recyclerView!!.rootView, parentFragment!!.activity!!)
        if (capture != null) {
            TwitterUtility.tweet(tweetMessage, capture, parentFragment!!.activity!!)
        }
    }
}
