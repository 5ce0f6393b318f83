/*
 * Runs a session of Go problem exercises on one screen. The launching intent supplies exercise ids
 * with a rotation and inversion for each, and these are loaded through RealmHelper into a list;
 * setup() renders the one at exIndex onto a GobanLayout. The board calls back into showAnswer,
 * fail, updateUndoButtons and hideAnswer, while the button handlers step through the list, undo
 * moves or toggle answer mode. The first result for each exercise is saved as a Record together
 * with the time from a per-second timer, which stops in onPause and restarts in onResume. In exam
 * mode, backward navigation is off, Next waits for a record, quitting asks for confirmation, and
 * leaving the last exercise opens the exam result screen.
 */
package com.melsavex.beartsumego.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.constant.Color
import com.melsavex.beartsumego.constant.GobanViewType
import com.melsavex.beartsumego.constant.PlayMode
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.helper.SgfConverter
import com.melsavex.beartsumego.model.Exam
import com.melsavex.beartsumego.model.Exercise
import com.melsavex.beartsumego.model.Record
import com.melsavex.beartsumego.view.GobanLayout
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

class ExerciseActivity : AppCompatActivity() {
    /**
     * Exercises in the order of the intent's id list; exIndex selects the one currently shown.
     */
    private var exercises = ArrayList<Exercise>()
    private var exIndex = 0
    private var exercise: Exercise? = null
    /**
     * Result saved for the current exercise. It stays null until the first answer, failure or
     * answer reveal, and setup() resets it. Its presence blocks further saves and enables Next in
     * exam mode.
     */
    private var record: Record? = null
    private var didToday = false
    /**
     * Record fetched before the current attempt saves anything, so it describes the previous
     * attempt.
     */
    private var lastRecord: Record? = null

    var isTodays = false
    var firstTodays = false
    var isExam = false
    /**
     * Matched in onActivityResult to recognise the return from the exam result screen.
     */
    private val REQUEST_CODE_EXAM_RESULT = 1

    var exam: Exam? = null

    private var timer: Timer? = null
    private val handler = Handler()
    /**
     * Elapsed time on the current exercise, advanced only by updateTime on the main thread.
     */
    private var minutes = 0
    private var seconds = 0

    private var gobanLayout: GobanLayout? = null
    private var timerLayout: ConstraintLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exercise)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Extras and all three lists must be present and aligned by index; a missing list or an
        // unknown exercise id throws here.
        val extras = intent.extras!!

        val exIds = extras.getIntegerArrayList("exIds")!!
        val rotations = extras.getIntegerArrayList("rotations")!!
        val inversions = extras.getIntegerArrayList("inversions")!!
        exIds.forEachIndexed { i, id ->
            val ex = RealmHelper.getExercise(id)!!
            ex.rotation = rotations[i]
            ex.inversion = inversions[i]
            exercises.add(ex)
        }
        exIndex = extras.getInt("exIndex", 0)
        isTodays = extras.getBoolean("isTodays", false)
        firstTodays = extras.getBoolean("firstTodays", false)
        isExam = extras.getBoolean("isExam", false)
        // -1 means no exam was passed, so exam stays null.
        val examId = extras.getInt("examId", -1)
        if (examId != -1) {
            exam = RealmHelper.getExam(examId)!!
        }
        gobanLayout = findViewById(R.id.goban_layout)
        timerLayout = findViewById(R.id.timerLayout)

        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        if (settings.getBoolean("ShowTimer", true)) {
            timerLayout?.visibility = View.VISIBLE
        } else {
            timerLayout?.visibility = View.INVISIBLE
        }

        // The board may not have a size yet; setup() draws only when it does, and
        // onWindowFocusChanged draws otherwise.
        setup()

        // Translucent stone follows the finger while it stays inside the board
        var touchStoneRect = Rect(0, 0, 0, 0)
        gobanLayout!!.setOnTouchListener { v, motionEvent ->
            when(motionEvent?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Board bounds are captured in parent coordinates at touch-down. Event
                    // coordinates are relative to the view, so move checks add v.left and v.top:
                    // with left 20 and x 30, the point 50 is tested.
                    touchStoneRect = Rect(v.left, v.top, v.right, v.bottom)
                    gobanLayout!!.showTranslucentStone(Pair(motionEvent.x, motionEvent.y))
                }
                MotionEvent.ACTION_MOVE -> {
                    if (touchStoneRect.contains(v.left + motionEvent.x.roundToInt(), v.top + motionEvent.y.roundToInt())) {
                        gobanLayout!!.moveTranslucentStone(Pair(motionEvent.x, motionEvent.y))
                    } else {
                        gobanLayout!!.removeTranslucentStone()
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    gobanLayout!!.removeTranslucentStone()
                }
                MotionEvent.ACTION_UP -> {
                    v.performClick()
                    gobanLayout!!.makeStoneOpaque()
                }
            }
            // Consuming every event keeps the following move and up events coming to this
            // listener.
            true
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only exams get the quit menu item; other sessions get an empty menu.
        if (isExam) {
            menuInflater.inflate(R.menu.menu_quit, menu)
        }
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.quitButton) {
            AlertDialog.Builder(this)
                .setTitle(R.string.exvc_exam_quit_alert_title)
                .setMessage(R.string.exvc_exam_quit_alert_msg)
                .setPositiveButton(getString(R.string.exvc_exam_quit_alert_quit)) { _, _ -> this.finish() }
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                .show()
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK && isExam) {
            AlertDialog.Builder(this)
                .setTitle(R.string.exvc_exam_quit_alert_title)
                .setMessage(R.string.exvc_exam_quit_alert_msg)
                .setPositiveButton(getString(R.string.exvc_exam_quit_alert_quit)) { _, _ -> this.finish()}
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss()}
                .show()
            // The back key is not passed to super, so the activity stays open until the dialog's
            // Quit button finishes it.
            false
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_EXAM_RESULT) {
            // Only an OK result from the result screen closes this screen too; any other result
            // leaves the user on the last exercise.
            if (resultCode == Activity.RESULT_OK) {
                this@ExerciseActivity.finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumeTimer()
    }

    override fun onPause() {
        super.onPause()
        stopTimer()
    }

    /**
     * The board's size is known only after layout, so it is stored and the board is redrawn
     * whenever focus changes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        gobanLayout?.let {
            it.viewWidth = it.width.toFloat()
            it.viewHeight = it.height.toFloat()
            it.drawGoban()
        }
    }

    private fun setup() {
        exercise = exercises[exIndex]

        if (isExam) {
            // Position is shown 1-based: exIndex 2 of 10 exercises gives 3 and 10.
            title =  getString(R.string.exvc_title_test, exIndex + 1, exercises.size)
        } else {
            val book = exercise!!.book!!
            // The book name is used as a string resource name, and level and number are appended,
            // for example "Lv3-12".
            title = getString(resources.getIdentifier(book.name, "string", this.packageName)) +
                    " Lv" + exercise!!.level + "-" + exercise!!.noInBook
        }

        // Any turn value other than black's raw value is treated as white.
        val turn = if (exercise!!.turn == Color.Black.rawValue) Color.Black else Color.White
        val sgf = SgfConverter.construeNodes(exercise!!.sgf!!, exercise!!.rotation, exercise!!.inversion)
        // prepareToRefresh runs before setup so that the board is reset before the next exercise
        // is loaded.
        gobanLayout!!.prepareToRefresh()
        gobanLayout!!.setup(sgf, turn, GobanViewType.Exercise, this.exercise!!.rotation, this.exercise!!.inversion)
        if (gobanLayout!!.viewWidth != 0.0f && gobanLayout!!.viewHeight != 0.0f) {
            gobanLayout!!.drawGoban()
        }

        // Clearing the record lets the first result for this exercise be saved.
        record = null
        checkDidToday()
        lastRecord = RealmHelper.getLastRecord(exercise!!)
        showLastRecord()
        hideAnswer()
        showAdvComment()

        updateUndoButtons()
        updatePrevNextButton()

        // Stopping first makes startTimer create a fresh timer from 00:00, since it does nothing
        // while a timer exists.
        stopTimer()
        startTimer()
    }

    fun updateUndoButtons() {
        val undoButton = findViewById<ImageButton>(R.id.undoButton)
        val rewindButton = findViewById<ImageButton>(R.id.rewindButton)

        // Both wait while the opponent's reply is still to be shown.
        if (gobanLayout!!.moveWizViews.isEmpty() || !gobanLayout!!.isUserInteractionEnabled) {
            undoButton.isEnabled = false
            rewindButton.isEnabled = false
        } else {
            undoButton.isEnabled = true
            rewindButton.isEnabled = true
        }
    }

    private fun updatePrevNextButton() {
        val prevButton = findViewById<ImageButton>(R.id.prevButton)
        val nextButton = findViewById<ImageButton>(R.id.nextButton)

        // Prev is off on the first exercise and throughout an exam. In an exam, Next turns on once
        // a record exists; otherwise it is off only on the last exercise.
        prevButton.isEnabled = !(exIndex == 0 || isExam)
        if (isExam) {
            nextButton.isEnabled = record != null
        } else {
            nextButton.isEnabled = exIndex != exercises.size - 1
        }
    }

    fun didTapUndo(view: View) {
        // In any other mode the tap only refreshes the buttons.
        if (gobanLayout!!.mode == PlayMode.Normal) {
            gobanLayout!!.undoToMyTurn()
        } else if (gobanLayout!!.mode == PlayMode.Answer) {
            gobanLayout!!.undo()
        }
        updateUndoButtons()
    }

    fun didTapRewind(view: View) {
        gobanLayout!!.undoToFirst()
        updateUndoButtons()
    }

    fun didTapMove2Prev(view: View) {
        // Guards against a tap that arrives before the button state was refreshed.
        if (exIndex == 0) {
            updatePrevNextButton()
            return
        }
        exIndex -= 1
        setup()
    }

    fun didTapMove2Next(view: View) {
        // On the last exam exercise, Next opens the result screen without changing exIndex.
        if (exIndex == exercises.size - 1) {
            if (!isExam) {
                updatePrevNextButton()
                return
            }
            val intent = Intent(applicationContext, ExamResultActivity::class.java)
            intent.putExtra("examId", exam!!.id)
            startActivityForResult(intent, REQUEST_CODE_EXAM_RESULT)
        } else {
            exIndex += 1
            setup()
        }
    }

    fun didTapAnswer(view: View) {
        // Revealing the answer stops the clock for this exercise.
        stopTimer()

        if (record != null) {
            // An existing record is marked as answer-seen unless it was already solved or marked.
            // Without a record, an incorrect, answer-seen record is created.
            if (!record!!.correctFinally && !record!!.seeAnswer) {
                RealmHelper.setRecordSeeAnswer(record!!)
            }
        } else {
            saveNew(false, true)
        }

        // Each tap toggles between answer mode and normal play.
        if (gobanLayout!!.mode == PlayMode.Answer) {
            gobanLayout!!.mode = PlayMode.Normal
            gobanLayout!!.removeAnswerImages()
        } else {
            gobanLayout!!.mode = PlayMode.Answer
            gobanLayout!!.showAnswerMove()
        }
    }

    fun didTapTimerSetting(view: View) {
        AlertDialog.Builder(this)
            .setTitle(R.string.exvc_timer_alert_title)
            .setMessage(R.string.exvc_timer_alert_msg)
            .setPositiveButton(getString(R.string.exvc_timer_alert_yes))
            { dialog, _ ->
                timerLayout?.visibility = View.INVISIBLE
                // The setting is persisted and read in onCreate; the timer itself keeps running
                // while hidden.
                val settings = PreferenceManager.getDefaultSharedPreferences(this)
                settings.edit().putBoolean("ShowTimer", false).apply()
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.exvc_timer_alert_no)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    private fun startTimer() {
        // The counters are reset only when no timer is running.
        if (timer == null) {
            minutes = 0
            seconds = 0
            findViewById<TextView>(R.id.timerTextView).text = "00:00"
            timer = Timer()
            // TimerTask runs on a background thread, so the UI update is posted to the handler.
            // The first tick fires after a second, then one every second.
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    handler.post { updateTime() }
                }
            }, 1000, 1000)
        }
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    private fun resumeTimer() {
        if (timer == null) {
            // Unlike startTimer, this keeps the counters, so a pause does not reset the time.
            // Right after onCreate, setup() has already started a timer, so this does nothing.
            val secondsText = if (seconds > 9) seconds.toString() else "0$seconds"
            val minutesText = if (minutes > 9) minutes.toString() else "0$minutes"
            findViewById<TextView>(R.id.timerTextView).text = "$minutesText:$secondsText"
            timer = Timer()
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    handler.post { updateTime() }
                }
            }, 1000, 1000)
        }
    }

    fun updateTime() {
        seconds += 1
        // Seconds roll over into minutes: 0:59 becomes 1:00. Both are zero-padded to two digits,
        // and minutes above 99 simply grow wider.
        if (seconds == 60) {
            minutes += 1
            seconds = 0
        }
        val secondsText = if (seconds > 9) seconds.toString() else "0$seconds"
        val minutesText = if (minutes > 9) minutes.toString() else "0$minutes"
        findViewById<TextView>(R.id.timerTextView).text = "$minutesText:$secondsText"
    }

    /**
     * Called by the board after a move sequence ends. The comment view changes only for texts that
     * translateCommentToId recognises.
     */
    fun showAnswer(isCorrect: Boolean, comment: String?) {
        if (isCorrect) showCorrect() else showIncorrect()
        if (comment != null) {
            val commentTextView = findViewById<TextView>(R.id.commentTextView)
            val commentId = translateCommentToId(comment)
            if (commentId != -1) commentTextView.setText(commentId)
        }
        // Results count only in normal play and only if the answer was not revealed. For a correct
        // answer with an existing wrong record, the time is added to that record (2:05 gives 125),
        // and the following saveNew then does nothing.
        if (gobanLayout!!.mode == PlayMode.Normal && !(record != null && record!!.seeAnswer)) {
            if (isCorrect) {
                stopTimer()
                if (record != null) {
                    RealmHelper.setRecordCorrectFinally(record!!, minutes * 60 + seconds)
                }
            }
            saveNew(isCorrect)
        }
    }

    // Maps the SGF comment text to a localized string resource, -1 if unknown
    private fun translateCommentToId(comment: String): Int {
        // Matching is exact. Spellings that differ only in the separator map to the same resource,
        // and any other text gives -1.
        return when(comment) {
            "正解" -> R.string.correct
            "正解。" -> R.string.correct
            "コウなので不正解" -> R.string.incorrect_ko
            "正解 コウで最善" -> R.string.correct_ko
            "正解。コウで最善" -> R.string.correct_ko
            "正解\u3000コウで最善" -> R.string.correct_ko
            "セキで生きなので不正解" -> R.string.incorrect_seki
            "正解 セキで生き" -> R.string.correct_seki
            "正解。セキで生き" -> R.string.correct_seki
            "正解\u3000セキで生き" -> R.string.correct_seki
            "正解 最善ではない" -> R.string.correct_not_best
            "正解。最善ではない" -> R.string.correct_not_best
            "正解\u3000最善ではない" -> R.string.correct_not_best
            "黒先" -> R.string.black_to_play
            else -> -1
        }
    }

    private fun showCorrect() {
        val answerImageView = findViewById<ImageView>(R.id.answerImageView)
        answerImageView.setImageResource(R.drawable.circle_red)
        answerImageView.visibility = View.VISIBLE
    }

    private fun showIncorrect() {
        val answerImageView = findViewById<ImageView>(R.id.answerImageView)
        answerImageView.setImageResource(R.drawable.x_mark)
        answerImageView.visibility = View.VISIBLE
    }

    /**
     * Hides the mark and restores the exercise's opening comment.
     */
    fun hideAnswer() {
        val answerImageView = findViewById<ImageView>(R.id.answerImageView)
        answerImageView.visibility = View.INVISIBLE
        showAdvComment()
    }

    private fun showAdvComment() {
        val commentTextView = findViewById<TextView>(R.id.commentTextView)
        val commentId = translateCommentToId(exercise!!.sgf!!.advComment)
        if (commentId != -1) commentTextView.setText(commentId)
    }

    fun isAnswerHidden(): Boolean {
        // isShown is also false when an ancestor view is hidden.
        return !findViewById<ImageView>(R.id.answerImageView).isShown
    }

    fun fail() {
        saveNew(false)
    }

    // Only the first result for the current exercise is recorded
    private fun saveNew(isCorrect: Boolean, seeAnswer: Boolean = false) {
        if (record == null) {
            // The exercise is marked solved on its first result, whether or not that result is
            // correct.
            if (!exercise!!.solved) RealmHelper.setExerciseSolved(exercise!!)
            registerRecord(isCorrect, seeAnswer)
            updatePrevNextButton()

            // The stored wrong answer is always cleared, and it is set again only for an incorrect
            // result.
            RealmHelper.removeLastWrongAnswer(exercise!!)
            if (!isCorrect) RealmHelper.registerLastWrongAnswer(exercise!!)
        }
    }

    private fun registerRecord(isCorrect: Boolean = false, seeAnswer: Boolean = false) {
        record = Record()
        record!!.id = Record.incrementID()
        record!!.date = Date()
        record!!.exercise = exercise
        record!!.isTodays = isTodays
        record!!.correctFirst = isCorrect
        if (isCorrect) {
            // Time is stored only for a first-try correct answer; later successes add it through
            // setRecordCorrectFinally.
            record!!.correctFinally = true
            record!!.seconds = minutes * 60 + seconds
        }
        if (seeAnswer) record!!.seeAnswer = true
        // Records in an exam are linked to that exam.
        if (isExam) record!!.exam = exam
        RealmHelper.addRecord(record!!)
    }

    private fun checkDidToday() {
        // Any today's-exercise record dated today for this exercise clears firstTodays. It is
        // never set to true here.
        for (record in RealmHelper.getRecords(Date(), exercise!!)) {
            if (record.isTodays) {
                firstTodays = false
                break
            }
        }
    }

    private fun showLastRecord() {
        val textView2 = findViewById<TextView>(R.id.prevTextView2)
        val textView3 = findViewById<TextView>(R.id.prevTextView3)

        if (lastRecord != null) {
            val c = Calendar.getInstance()
            c.time = lastRecord!!.date

            textView2.text = DateFormat.format("yyyy/MM/dd", c)

            var text = ""
            // Correct on the first try takes precedence over correct eventually, and anything else
            // shows as incorrect.
            if (lastRecord!!.correctFirst) {
                text += getString(R.string.exvc_correct_first)
            } else if (lastRecord!!.correctFinally) {
                text += getString(R.string.exvc_correct_finally)
            } else {
                text += getString(R.string.exvc_incorrect)
            }
            // Seconds are shown as unpadded minutes and padded seconds, so 125 gives " (2:05)".
            if (lastRecord!!.seconds >= 0) {
                val record = lastRecord!!
                val sec = record.seconds % 60
                text += " (" + record.seconds / 60 + ":" + (if (sec > 9) sec.toString() else "0$sec") + ")"
            }

            textView3.text = text
        } else {
            // Without a previous record, the date shows the "none" string and the result is blank.
            textView2.text = getString(R.string.none)
            textView3.text = ""
        }
    }
}
