package com.melsavex.beartsumego

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.melsavex.beartsumego.activity.ExerciseActivity
import com.melsavex.beartsumego.constant.Color
import com.melsavex.beartsumego.constant.PlayMode
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.model.Exercise
import com.melsavex.beartsumego.view.GobanLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Solving today's problems in ExerciseActivity, opened from the home tab. The board is
 * touched as a user touches it: MotionEvents at the pixel where GobanView draws the crossing.
 */
@RunWith(RobolectricTestRunner::class)
class ExerciseTest {

    // The shipped problems of today's pool (books 1..3, in src/main/assets): file,
    // correct line B W B, wrong first move
    private val answers = """
        2-18 re,rf,se rf|2-16 ra,rb,sa rb|2-5 sf,se,sg se|2-10 ra,sa,sc sa|2-90 rf,re,sf re
        2-92 qa,pa,qb pa|2-97 se,re,sd re|2-85 pb,pa,qb pa|2-136 pb,pa,qb pa|2-133 la,ma,ob ma
        2-122 qa,pa,ra pa|2-137 ra,rb,sa rb|12-5 qa,pa,ra pa|19-45 re,rd,rf rd|5-5 sc,sa,sd sd
        1-14 sb,ra,sc sc|1-10 sf,sd,sg sg|5-28 pa,ob,qa qa|5-d-14 sd,rc,rd rd|5-d-27 rh,rf,sg ri
        5-d-12 rb,rc,sb rc|8-2-2k sf,rf,sg rf|21-104-2k re,rf,se rd|8-47-2k re,rd,se rd
        5-g-15 sf,rf,se rf|8-9-1k qb,pb,qa pb|8-6-1k rb,qb,sb qb|8-7-d sb,qa,ra rb
        21-007-d rf,sf,se re|8-27-d qb,qa,pa pb|5-b-9 sf,sg,sd sg|5-g-2 oa,ob,nb ob""".trim().split(Regex("[|\n]"))
        .map { it.trim().split(" ") }.associate { it[0] to Pair(it[1].split(","), it[2]) }

    private lateinit var activity: ExerciseActivity
    private lateinit var board: GobanLayout

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A touch at an SGF point ("re"). */
    private fun touch(point: String, wait: Long = 400) = TestSupport.touch(board, point[0] - 'a' + 1, point[1] - 'a' + 1, wait)

    // Played stones as SGF point and colour, "reB"
    private fun played() = board.moveWizViews.map { it.move!! }
        .map { "${'a' + it.x - 1}${'a' + it.y - 1}${it.color.name[0]}" }

    private fun showing(e: Exercise) = activity.title.endsWith(" Lv${e.level}-${e.noInBook}")

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun button(text: String): Button {
        fun find(v: View): Button? = if (v is Button && v.text == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    private fun mark(): Int? = view<ImageView>(R.id.answerImageView)
        .takeIf { it.visibility == View.VISIBLE }?.let { shadowOf(it.drawable).createdFromResId }

    @Test
    fun solveTodaysProblems() {
        val main = TestSupport.launchApp()
        main.findViewById<View>(R.id.goban_layout1).performClick()
        activity = TestSupport.startNext(main, ExerciseActivity::class.java)
        board = view(R.id.goban_layout)
        val exercises = activity.intent.getIntegerArrayListExtra("exIds")!!.map { RealmHelper.getExercise(it)!! }
        val (a, b, c) = exercises.map { answers.getValue(it.fileName) }
        assertTrue(showing(exercises[0]))
        assertEquals(activity.getString(R.string.black_to_play), view<TextView>(R.id.commentTextView).text)

        // An occupied point is refused
        val children = board.childCount
        touch(exercises[0].sgf!!.abStr.split(",")[0])
        assertEquals(emptyList<String>(), played())
        assertEquals(children, board.childCount)
        assertFalse(view<View>(R.id.undoButton).isEnabled)

        // A wrong first move: white answers from the problem tree, the wrong mark, a record and
        // a last wrong answer
        val wrong = a.second
        touch(wrong)
        val reply = exercises[0].sgf!!.nodesStr.substringAfter(";B[$wrong];W[").take(2)
        assertEquals(listOf(wrong + "B", reply + "W"), played())
        assertTrue(board.moveWizViews[1].move!!.isCpu)
        assertEquals(R.drawable.x_mark, mark())
        RealmHelper.getLastRecord(exercises[0])!!.let {
            assertFalse(it.correctFirst)
            assertTrue(it.isTodays)
        }
        assertTrue(RealmHelper.getExercise(exercises[0].id)!!.solved)
        assertNotNull(RealmHelper.getLastWrongAnswer(exercises[0]))

        // Undo takes back white's reply and the move, and hides the mark
        view<View>(R.id.undoButton).performClick()
        assertEquals(emptyList<String>(), played())
        assertNull(mark())
        assertFalse(view<View>(R.id.undoButton).isEnabled)

        // The correct line after the wrong try: correct mark and comment, solved finally
        val (b1, w1, b2) = a.first
        touch(b1)
        assertEquals(listOf(b1 + "B", w1 + "W"), played())
        touch(b2)
        assertEquals(listOf(b1 + "B", w1 + "W", b2 + "B"), played())
        assertEquals(R.drawable.circle_red, mark())
        assertEquals(activity.getString(R.string.correct), view<TextView>(R.id.commentTextView).text)
        assertTrue(RealmHelper.getLastRecord(exercises[0])!!.correctFinally)

        // Rewind: the starting position, black to move, every played stone hidden
        val stones = board.moveWizViews.map { it.imageView!! }
        view<View>(R.id.rewindButton).performClick()
        assertEquals(emptyList<String>(), played())
        assertEquals(Color.Black, board.goban.turn)
        assertTrue(stones.all { it.visibility == View.INVISIBLE })
        assertTrue(board.defMoveWizViews.all { it.imageView!!.visibility == View.VISIBLE })
        assertNull(mark())

        // While white's reply is on its way, touches and undo wait; then the reply is played.
        touch(b1, wait = 0)
        touch(b2, wait = 0)
        assertEquals(listOf(b1 + "B"), played())
        assertFalse(view<View>(R.id.undoButton).isEnabled)
        idle(400)
        assertEquals(listOf(b1 + "B", w1 + "W"), played())
        assertTrue(view<View>(R.id.undoButton).isEnabled)

        // Next, with a reply still on its way, drops it: solved at the first try
        view<View>(R.id.rewindButton).performClick()
        touch(b1, wait = 0)
        view<View>(R.id.nextButton).performClick()
        idle(400)
        assertEquals(emptyList<String>(), played())
        assertTrue(showing(exercises[1]))
        assertTrue(view<View>(R.id.prevButton).isEnabled)
        b.first.forEach { touch(it) }
        assertEquals(R.drawable.circle_red, mark())
        RealmHelper.getLastRecord(exercises[1])!!.let {
            assertTrue(it.correctFirst)
            assertTrue(it.correctFinally)
            assertTrue(it.isTodays)
        }
        assertTrue(RealmHelper.getExercise(exercises[1].id)!!.solved)
        assertNull(RealmHelper.getLastWrongAnswer(exercises[1]))

        // The last problem: Next is off; show answer records that the answer was seen and marks
        // the correct first move
        view<View>(R.id.nextButton).performClick()
        assertFalse(view<View>(R.id.nextButton).isEnabled)
        button("Answer").performClick()
        assertEquals(PlayMode.Answer, board.mode)
        RealmHelper.getLastRecord(exercises[2])!!.let {
            assertTrue(it.seeAnswer)
            assertFalse(it.correctFirst)
        }
        val circle = (0 until board.childCount).map { board.getChildAt(it) }.filterIsInstance<ImageView>()
            .single { it.drawable != null && shadowOf(it.drawable).createdFromResId == R.drawable.circle_red_new }
        val gv = board.gobanView!!
        assertEquals(gv.vertLinePoints[c.first[0][0] - 'a' + 1 - gv.xVisibleRange.first],
            circle.translationX + circle.layoutParams.width / 2f, 1f)

        // Previous goes back
        view<View>(R.id.prevButton).performClick()
        assertTrue(showing(exercises[1]))

        // Hide the timer
        button("Hide timer").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        assertEquals(View.INVISIBLE, view<View>(R.id.timerLayout).visibility)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ShowTimer", true))
    }
}
