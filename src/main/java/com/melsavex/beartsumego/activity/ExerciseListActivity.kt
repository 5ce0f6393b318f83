/*
 * Shows a book's unlocked exercises as three 3-column grids, one per level, and lets the user open
 * an exercise, take a random exam, review missed exercises or jump to the first unsolved one.
 * exLists, recyclerViews, adapters and additionalExLayouts are parallel lists indexed 0 to 2 for
 * levels 1 to 3, and every refresh relies on that shared indexing. Each Exercise carries its
 * rotation, inversion and last record in memory, and every launch of ExerciseActivity passes them
 * as parallel ArrayLists. After a successful purchase, onActivityResult empties exLists so that
 * the following onResume reloads from the database and rebuilds the grids.
 */
package com.melsavex.beartsumego.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.adapter.ExGridAdapter
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.helper.ViewUtility
import com.melsavex.beartsumego.helper.random
import com.melsavex.beartsumego.model.Book
import com.melsavex.beartsumego.model.Exam
import com.melsavex.beartsumego.model.Exercise
import com.melsavex.beartsumego.view.AdditionalExLayout
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class ExerciseListActivity : AppCompatActivity() {

    private lateinit var book: Book
    private lateinit var scrollView: ScrollView
    /**
     * Replaced wholesale by onActivityResult; an empty list is the signal for getExercisesIfEmpty
     * to reload.
     */
    private var exLists = mutableListOf<List<Exercise>>()
    private val recyclerViews = mutableListOf<RecyclerView>()
    private val adapters = mutableListOf<ExGridAdapter>()
    private val additionalExLayouts = mutableListOf<AdditionalExLayout>()
    private val REQUEST_CODE_ADDITIONAL_PURCHASE = 1
    /**
     * Records dated before this count as unsolved in didTapScroll, and the value is also handed to
     * each adapter. It stays null when no clear date is stored.
     */
    private var clearDate: Date? = null
    /**
     * False until the first onResume finishes, so the refresh there runs only when returning from
     * another screen.
     */
    private var didOnResumeCall = false

    // チュートリアル用のポップアップ
    private var mPopupWindow1_2_2: PopupWindow? = null
    /**
     * Set to true only when the tutorial's close button is pressed, so the popup keeps appearing
     * on each resume until then.
     */
    private val KEY_DID_SHOW_TUTORIAL_1_2_2 = "DidShowTutorial1_2_2"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exercise_list)

        val extras = intent.extras
        // bookId is required: missing extras throw here, and a book that getBook cannot find
        // throws on the next line.
        val id = extras!!.getInt("bookId")
        book = RealmHelper.getBook(id)!!
        // book.name is the name of a string resource, looked up at run time through getIdentifier.
        title = getString(resources.getIdentifier(book.name, "string", packageName))

        for (i in 1..3) {
            val exercises = RealmHelper.getUnlockedExercises(book, i)
            exLists.add(exercises)
        }

        // ランダムに回転/反転させる設定だった場合は、ここでセットする
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (prefs.getBoolean("RandomExerciseRotate", false)) {
            for (exList in exLists) {
                for (ex in exList) {
                    // Rotation is drawn from 0 until 4 and inversion from 0 until 2. They are set
                    // once and carried into every intent below, so a board keeps its orientation
                    // while this screen lives.
                    ex.rotation = (0 until 4).random()
                    ex.inversion = (0 until 2).random()
                }
            }
        }

        // Must run after the lists exist and before the adapters are built, since the grids and
        // didTapScroll read lastRecord.
        getRecords()

        val dateStr = prefs.getString("ClearCheckmarkDate", "")!!
        if(dateStr.isNotEmpty()) {
            val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)
            // The stored string must match this pattern; otherwise SimpleDateFormat.parse throws
            // ParseException.
            clearDate = sdf.parse(dateStr)
        }

        scrollView = findViewById(R.id.exListScrollView) as ScrollView
        recyclerViews.add(findViewById(R.id.exGridView1) as RecyclerView)
        recyclerViews.add(findViewById(R.id.exGridView2) as RecyclerView)
        recyclerViews.add(findViewById(R.id.exGridView3) as RecyclerView)
        additionalExLayouts.add(findViewById(R.id.additionalExLayout1) as AdditionalExLayout)
        additionalExLayouts.add(findViewById(R.id.additionalExLayout2) as AdditionalExLayout)
        additionalExLayouts.add(findViewById(R.id.additionalExLayout3) as AdditionalExLayout)

        val height = ViewUtility.convertDpToPx(this, 153)

        recyclerViews.forEachIndexed { idx, recyclerView ->
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = GridLayoutManager(this, 3)
            // Rounds up to whole rows of three. For example, 7 exercises give 3 rows and a height
            // of 3 * 153 dp, so the grid shows in full and the outer ScrollView does all the
            // scrolling.
            val h = if (exLists[idx].size % 3 == 0) exLists[idx].size / 3 else exLists[idx].size / 3 + 1
            recyclerView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h * height)
            // clearDate must already be parsed at this point, since its value is passed to the
            // adapter at construction.
            val adapter = object: ExGridAdapter(exLists[idx], this@ExerciseListActivity, false, clearDate) {
                override fun onGobanClicked(exList: List<Exercise>, exIndex: Int) {
                    super.onGobanClicked(exList, exIndex)

                    // ExerciseActivity receives the whole section as three lists of equal length
                    // plus the tapped index. This lets it step through the section in order with
                    // the orientations shown here.
                    val exIds = ArrayList<Int>()
                    val rotations = ArrayList<Int>()
                    val inversions = ArrayList<Int>()
                    for (ex in exList) {
                        exIds.add(ex.id)
                        rotations.add(ex.rotation)
                        inversions.add(ex.inversion)
                    }
                    val i = Intent(this@ExerciseListActivity.applicationContext, ExerciseActivity::class.java)
                    i.putExtra("exIds", exIds)
                    i.putExtra("rotations", rotations)
                    i.putExtra("inversions", inversions)
                    i.putExtra("exIndex", exIndex)
                    startActivity(i)
                }
            }
            recyclerView.adapter = adapter
            adapters.add(adapter)

            // フリングを親のスクロールビューに渡す
            recyclerView.setOnFlingListener(object: RecyclerView.OnFlingListener() {
                override fun onFling(velocityX: Int, velocityY: Int): Boolean {
                    recyclerView.dispatchNestedFling(
                            velocityX.toFloat(), velocityY.toFloat(), false)
                    // Returning false leaves the fling unconsumed, so the grid's own fling
                    // handling still runs after the parent has been offered it.
                    return false
                }
            })

            // An empty section means nothing is unlocked at that level, so the purchase prompt
            // takes its place.
            if (exLists[idx].isEmpty()) {
                additionalExLayouts[idx].setVisibility(View.VISIBLE)
                additionalExLayouts[idx].button.setOnClickListener {
                    val i = Intent(this@ExerciseListActivity.applicationContext,
                            AdditionalPurchaseActivity::class.java)
                    // The result comes back to onActivityResult under this request code.
                    startActivityForResult(i, REQUEST_CODE_ADDITIONAL_PURCHASE)
                }
            } else {
                additionalExLayouts[idx].setVisibility(View.GONE)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // アクティビティ生成直後ではなく、他の画面から戻って来た場合のみ、リストの中身を更新
        if (didOnResumeCall) {
            // Reloads only if onActivityResult emptied the lists. Otherwise the same Exercise
            // objects keep their orientations and only their records are refreshed.
            getExercisesIfEmpty()
            getRecords()
            // After a purchase the lists are new objects: the grids, their heights and the purchase
            // prompts are set from them again.
            adapters.forEachIndexed { idx, adapter ->
                adapter.exList = exLists[idx]
                // (size + 2) / 3 is the same round-up as in onCreate; for example, 4 exercises
                // give 2 rows.
                recyclerViews[idx].layoutParams.height = (exLists[idx].size + 2) / 3 * ViewUtility.convertDpToPx(this, 153)
                recyclerViews[idx].requestLayout()
                additionalExLayouts[idx].visibility = if (exLists[idx].isEmpty()) View.VISIBLE else View.GONE
                adapter.notifyDataSetChanged()
            }
        }

        // チュートリアル表示
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (!prefs.getBoolean(KEY_DID_SHOW_TUTORIAL_1_2_2, false) ) {
            showTutorial(scrollView)
        }

        // Set last so the first onResume after onCreate skips the refresh above.
        didOnResumeCall = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // onActivityResult runs before the onResume that follows, so emptying the lists here is
        // what makes that onResume reload them. A cancelled purchase leaves the lists untouched.
        if (requestCode == REQUEST_CODE_ADDITIONAL_PURCHASE && resultCode == Activity.RESULT_OK) {
            exLists = mutableListOf<List<Exercise>>()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_scroll, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.scrollButton) {
            didTapScroll()
        }
        return true
    }

    private fun getExercisesIfEmpty() {
        if (exLists.isEmpty()) {
            exLists.add(RealmHelper.getUnlockedExercises(book, 1))
            exLists.add(RealmHelper.getUnlockedExercises(book, 2))
            exLists.add(RealmHelper.getUnlockedExercises(book, 3))

            // ランダムに回転/反転させる設定だった場合は、ここでセットする
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            if (prefs.getBoolean("RandomExerciseRotate", false)) {
                for (exList in exLists) {
                    for (ex in exList) {
                        ex.rotation = (0 until 4).random()
                        ex.inversion = (0 until 2).random()
                    }
                }
            }
        }
    }

    private fun getRecords() {
        for (exList in exLists) {
            for (ex in exList) {
                ex.lastRecord = RealmHelper.getLastRecord(ex)
            }
        }
    }

    fun didTapReview(view: View) {
        // Used only to choose between the alert and LastWrongListActivity, which is given the book
        // id rather than this list.
        val exercises = RealmHelper.getLastWrongExercises(book)
        if (exercises.isEmpty()) {
            showNoMissAlert()
        } else {
            val i = Intent(applicationContext, LastWrongListActivity::class.java)
            i.putExtra("bookId", book.id)
            startActivity(i)
        }
    }

    private fun showNoMissAlert() {
        AlertDialog.Builder(this)
                .setTitle(R.string.exlistvc_nomiss_alert_title)
                .setMessage(R.string.exlistvc_nomiss_alert_msg)
                .setPositiveButton("OK", { di, _ -> di.dismiss() })
                .show()
    }

    /**
     * Asks for confirmation first; the exam is created and stored only when the start button is
     * pressed.
     */
    fun didTapExam(view: View) {
        val bookName = getString(resources.getIdentifier(book.name, "string", packageName))
        val ok = getString(R.string.exlistvc_exam_alert_start)
        val cancel = getString(R.string.cancel)

        AlertDialog.Builder(this)
                .setTitle(R.string.exlistvc_exam_alert_title)
                .setMessage(getString(R.string.exlistvc_exam_alert_msg, bookName))
                .setPositiveButton(ok, { _, _ -> startExam() })
                .setNegativeButton(cancel, { di, _ -> di.dismiss() })
                .show()
    }

    private fun startExam() {
        val exercises = mutableListOf<Exercise>()
        for (exList in exLists) {
            exercises.addAll(exList)
        }
        val chosenExercises = mutableListOf<Exercise>()
        // Each pick is drawn from the shrinking remainder. For example, 25 unlocked exercises give
        // 10 distinct picks, while 6 give all 6 in random order.
        for (i in 0 until minOf(10, exercises.size)) {
            // Removing each pick keeps the exam exercises distinct. With fewer than 10 unlocked
            // exercises across the three lists, the exam holds all of them.
            val rnd = (0 until exercises.size).random()
            chosenExercises.add(exercises[rnd])
            exercises.removeAt(rnd)
        }
        val exam = Exam()
        // The exam record is stored before ExerciseActivity starts, and that activity receives it
        // only through examId.
        exam.id = Exam.incrementID()
        exam.category = book.category
        exam.book = book
        RealmHelper.addExam(exam)

        val i = Intent(applicationContext, ExerciseActivity::class.java)
        val exIds = ArrayList<Int>()
        val rotations = ArrayList<Int>()
        val inversions = ArrayList<Int>()
        for (ex in chosenExercises) {
            exIds.add(ex.id)
            rotations.add(ex.rotation)
            inversions.add(ex.inversion)
        }
        i.putExtra("exIds", exIds)
        i.putExtra("rotations", rotations)
        i.putExtra("inversions", inversions)
        // An exam always starts at the first chosen exercise and is marked by isExam.
        i.putExtra("exIndex", 0)
        i.putExtra("isExam", true)
        i.putExtra("examId", exam.id)
        startActivity(i)
    }

    private fun didTapScroll() {
        // まだ解いていない(またはチェックマークのクリア後に解いていない)最初の問題を探す
        // その問題が属するセクションと行数をスクロール先とする
        var exListIdx = 0
        var exIdx = 0
        // Both counters are 1-based: exListIdx is the section number from 1 to 3, and exIdx is the
        // exercise's position within it. Both keep their values when the search returns early, and
        // exIdx restarts at 0 for each section.
        run search@{
            for (exList in exLists) {
                exListIdx++
                exIdx = 0
                for (ex in exList) {
                    exIdx++
                    if (ex.lastRecord == null) {
                        return@search
                    } else if (clearDate!=null && ex.lastRecord!!.date < clearDate!!) {
                        return@search
                    }
                }
            }
            // 該当する問題が見つからなかった
            exListIdx = -1
            exIdx = -1
        }
        if (exListIdx==-1 && exIdx==-1) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.exlistvc_scroll_alert_title)
                    .setMessage(R.string.exlistvc_scroll_alert_msg)
                    .setNegativeButton("OK", { di, _ -> di.dismiss() })
                    .show()
            return
        } else {
            // This is the target's row within its section, counted from 1; for example, exIdx 5
            // gives row 2.
            val rows = if (exIdx % 3 == 0) exIdx / 3 else exIdx / 3 + 1
            var additionalY = 0
            var additionalRows = 0
            // Each section above the target adds its full grid height in rows, or 65 dp when it is
            // empty and shows the purchase prompt instead.
            if (exListIdx >= 2) {
                // 初級の場合は、オプションメッセージによるY軸調整は不要
                val rows1 = exLists[0].size
                if (rows1 == 0) {
                    additionalY += 65
                } else {
                    additionalRows += if (rows1 % 3 == 0) rows1 / 3 else rows1 / 3 + 1
                }
            }
            if (exListIdx == 3) {
                val rows2 = exLists[1].size
                if (rows2 == 0) {
                    additionalY += 65
                } else {
                    additionalRows += if (rows2 % 3 == 0) rows2 / 3 else rows2 / 3 + 1
                }
            }

            // リストの高さ(dp)は目安(行数*153)
            val y = 60 + (exListIdx * 20 + additionalRows * 153 + (rows-1) * 153) + additionalY
            scrollView.scrollTo(0, ViewUtility.convertDpToPx(this, y))
        }
    }

    private fun showTutorial(parentView: View) {
        val layout = layoutInflater.inflate(R.layout.tutorial_scroll, null)
        val closeButton = layout.findViewById(R.id.closeButton) as Button
        closeButton.setOnClickListener {
            // Dismisses the popup and records the flag only while it is showing, so a repeated tap
            // does nothing.
            mPopupWindow1_2_2?.let {popupWindow ->
                if(popupWindow.isShowing) {
                    popupWindow.dismiss()
                    val prefs = PreferenceManager.getDefaultSharedPreferences(this@ExerciseListActivity)
                    prefs.edit().putBoolean(KEY_DID_SHOW_TUTORIAL_1_2_2, true).apply()
                }
            }
        }

        // A popup left showing from an earlier resume goes first: the close button reaches only the latest.
        mPopupWindow1_2_2?.dismiss()
        // Full-screen size, so the tutorial covers the list until it is closed.
        mPopupWindow1_2_2 = PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mPopupWindow1_2_2!!.animationStyle = R.style.AlphaAnimation
        // showAtLocation needs parentView attached to the activity window. post defers the call
        // until the view's queued work runs, after the resume that triggered it.
        parentView.post { mPopupWindow1_2_2!!.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0) }
    }
}
