/*
 * Builds the home screen: today's exercises drawn as small boards, with a check mark for each one
 * solved today, and a list of books with unlocked exercises, each of which opens its exercise
 * list. onCreate loads books, today's exercises and today's records into fields before
 * onCreateView builds the views from them. Every resume after the first rebuilds both from the
 * database through updateViews. After the first layout pass, missing data-update flags start
 * DBUpdateLoader behind a full-screen updating popup, and a one-time tutorial popup follows,
 * either directly or when the loader finishes.
 */
package com.melsavex.beartsumego.fragment

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.preference.PreferenceManager
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.activity.AdditionalPurchaseActivity
import com.melsavex.beartsumego.activity.ExerciseActivity
import com.melsavex.beartsumego.activity.ExerciseListActivity
import com.melsavex.beartsumego.adapter.BookListAdapter
import com.melsavex.beartsumego.constant.Color
import com.melsavex.beartsumego.constant.GobanViewType
import com.melsavex.beartsumego.helper.DBUpdateLoader
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.helper.ViewUtility
import com.melsavex.beartsumego.helper.random
import com.melsavex.beartsumego.model.Book
import com.melsavex.beartsumego.model.Exercise
import com.melsavex.beartsumego.model.Record
import com.melsavex.beartsumego.view.AdditionalExLayout
import com.melsavex.beartsumego.view.GobanLayout
import java.util.Date

class CategoriesFragment : Fragment() {
    internal lateinit var bookListView: ListView

    private var additionalExLayout: AdditionalExLayout? = null
    private var mReceiver: BroadcastReceiver? = null
    private var rotationSetting = false
    private var didOnResumeCall = false

    private var prevDate: Date? = null

    /**
     * Today's exercises in display order; entry i goes to gobanList[i] and checkImageViews[i], so
     * the list must hold no more than three entries.
     */
    private var todays: List<Exercise> = emptyList()
    private var allBooks: List<Book> = emptyList()
    /**
     * checkAvailableBooks replaces this with a new list, so the adapter only sees a change once
     * refreshBooks is called with it.
     */
    internal var availableBooks: ArrayList<Book> = arrayListOf()
    private var todaysRecords: List<Record> = emptyList()

    /**
     * Filled once in onCreateView with three boards, in the same order as checkImageViews.
     */
    private var gobanList: MutableList<GobanLayout> = arrayListOf()
    private var checkImageViews: MutableList<ImageView> = arrayListOf()

    val LOADER_ID = 1
    /**
     * Preference flags for the tutorial popup and for the one-time book list rebuild after the
     * update loader.
     */
    internal val KEY_DID_SHOW_TUTORIAL_1_2_10 = "DidShowTutorial1_2_10"
    internal val KEY_DID_REFRESH_1_2_12 = "DidRefresh1_2_12"
    /**
     * Runs the database update; the String result is never read, only its completion matters.
     */
    internal val mCallback = object : LoaderManager.LoaderCallbacks<String> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<String> {
            return DBUpdateLoader(this@CategoriesFragment.activity!!)
        }

        override fun onLoadFinished(loader: Loader<String>, data: String) {
            // Destroying the loader by id lets a later initLoader with the same id create a new
            // loader instead of reusing this one.
            LoaderManager.getInstance(this@CategoriesFragment.activity!!).destroyLoader(loader.id)
            mUpdatingWindow?.dismiss()

            val pref = PreferenceManager.getDefaultSharedPreferences(this@CategoriesFragment.activity)

            // If the tutorial has not been seen, only the tutorial is shown and the refresh flag
            // stays unset. Otherwise the book list is rebuilt once from the updated data and the
            // flag is set, so later loads skip this step.
            if(!pref.getBoolean(KEY_DID_SHOW_TUTORIAL_1_2_10, false)) {
                showTutorial1_2_10(view!!)
            } else if(!pref.getBoolean(KEY_DID_REFRESH_1_2_12, false)) {
                checkAvailableBooks()
                val adapter = bookListView.adapter as BookListAdapter
                adapter.refreshBooks(availableBooks)
                ViewUtility.setListViewHeightBasedOnChildren(bookListView)

                pref.edit().putBoolean(KEY_DID_REFRESH_1_2_12, true).apply()
            }
        }
        override fun onLoaderReset(loader: Loader<String>) {
        }
    }

    private var mPopupWindow: PopupWindow? = null
    internal var mUpdatingWindow: PopupWindow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.activity?.setTitle(getString(R.string.app_name))

        // Order matters: allBooks must be loaded before checkAvailableBooks filters it, and
        // rotationSetting must be read before rotateTodays uses it.
        allBooks = RealmHelper.getAllBooks()
        checkAvailableBooks()

        rotationSetting = PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("RandomExerciseRotate", false)

        getTodaysExercises()
        rotateTodays()

        // Today's records decide which check marks showTodays makes visible.
        todaysRecords = RealmHelper.getTodaysRecords()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_categories, null)

        gobanList.add(view.findViewById(R.id.goban_layout1))
        gobanList.add(view.findViewById(R.id.goban_layout2))
        gobanList.add(view.findViewById(R.id.goban_layout3))

        checkImageViews.add(view.findViewById(R.id.checkImageView1))
        checkImageViews.add(view.findViewById(R.id.checkImageView2))
        checkImageViews.add(view.findViewById(R.id.checkImageView3))

        // showTodays needs gobanList and checkImageViews filled, so it runs after the six lookups
        // above.
        showTodays()

        bookListView = view.findViewById(R.id.bookListView)
        var adapter = BookListAdapter(this.activity!!, R.layout.book_list_item, availableBooks)
        bookListView.adapter = adapter
        ViewUtility.setListViewHeightBasedOnChildren(bookListView)
        bookListView.setOnItemClickListener { parent, view, position, id ->
            val intent = Intent(activity!!.applicationContext, ExerciseListActivity::class.java)

            // The field is read at click time, so after checkAvailableBooks and refreshBooks the
            // position indexes the same list the adapter shows.
            intent.putExtra("bookId", availableBooks[position].id)

            startActivity(intent)
        }

        additionalExLayout = view.findViewById(R.id.additionalExLayout)
        additionalExLayout!!.button.setOnClickListener {
            startActivity(Intent(activity!!.applicationContext, AdditionalPurchaseActivity::class.java))
        }

        // This is deferred until the list has a nonzero size, so the popups are anchored to a view
        // that has been laid out.
        bookListView.afterMeasured {
            val pref = PreferenceManager.getDefaultSharedPreferences(this@CategoriesFragment.activity)
            // Every data update step must have been applied; otherwise run the DB update loader
            val didUpdateNecessary = arrayOf(
                    "DidUpdate1_1", "DidModifyStamp1_1", "DidUpdate1_2", "DidUpdate1_2_1", "DidUpdate1_2_2",
                    "DidUpdate1_2_3", "DidUpdate1_2_4", "DidUpdate1_2_5", "DidUpdate1_2_6",
                    "DidUpdate1_2_7", "DidUpdate1_2_8", "DidUpdate1_2_10", "DidUpdate1_2_12",
                    "DidUpdate1_2_14", "DidUpdate1_2_15", "DidUpdate1_2_16",
                    "DidUpdate1_2_18", "DidUpdate1_2_19", "DidUpdate1_2_20", "DidUpdate1_2_21", "DidUpdate1_2_22",
                    "DidUpdate1_2_23", "DidUpdate1_2_25", "DidUpdate1_2_27", "DidUpdate1_2_28", "DidUpdate1_2_29", "DidUpdate1_2_30", "DidUpdate1_2_31", "DidUpdate1_2_33",
                    "DidUpdate1_2_34")
            // Missing keys read as false, so on a fresh install every flag fails and the loader
            // runs; the tutorial check then happens in onLoadFinished.
            val didUpdateAll = didUpdateNecessary.all { pref.getBoolean(it, false) }
            if(didUpdateAll) {
                if(!pref.getBoolean(KEY_DID_SHOW_TUTORIAL_1_2_10, false)) {
                    showTutorial1_2_10(view)
                }
            } else {
                showUpdatingView(view)
                LoaderManager.getInstance(this@CategoriesFragment.activity!!).initLoader(LOADER_ID, null, mCallback)
            }
        }

        return view
    }

    /**
     * Runs f once, on the first global layout in which the receiver has nonzero width and height.
     * The listener is removed before f is called so later layouts don't repeat it, and below Jelly
     * Bean the older removal method is used.
     */
    fun <T: View> T.afterMeasured(f: T.() -> Unit) {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (measuredWidth > 0 && measuredHeight > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    } else {
                        viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                    f()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // The first resume follows onCreate and onCreateView, which already loaded everything, so
        // only later resumes reload, such as returning from an exercise or book screen.
        if(didOnResumeCall) updateViews()
        didOnResumeCall = true
    }

    override fun onDestroy() {
        // Dismissing here stops the tutorial and updating popups from outliving the fragment.
        mUpdatingWindow?.dismiss()
        val pWindow = mPopupWindow

        if(pWindow != null && pWindow.isShowing) {
            pWindow.dismiss()
        }

        super.onDestroy()
    }

    private fun getTodaysExercises() {
        prevDate = Date()
        todays = RealmHelper.getTodaysExercise(activity!!)
    }

    /**
     * For each book, queries levels 1 to 3 for unlocked and solved exercises and stores both per
     * level on the book. The book is kept only if at least one level has an unlocked exercise.
     */
    internal fun checkAvailableBooks() {
        availableBooks = arrayListOf()
        for (book in allBooks) {
            var didExist = false
            val exerciseArray: MutableList<List<Exercise>> = mutableListOf()
            val solvedArray: MutableList<Int> = mutableListOf()

            for (i in 1..3) {
                val exercises: List<Exercise> = RealmHelper.getUnlockedExercises(book, i)
                exerciseArray.add(exercises)

                if(exercises.isNotEmpty()) didExist = true

                val solved: List<Exercise> = RealmHelper.getSolvedExercises(book, i)
                solvedArray.add(solved.size)
            }

            book.exerciseArray = exerciseArray
            book.solvedExerciseNum = solvedArray

            if(didExist) availableBooks.add(book)
        }

        // Move book 8 to the position of book 7
        var meiji: Book? = null
        var index = 0
        var oteaiIndex = 0
        var meijiIndex = 0
        for (book in availableBooks) {
            if(book.id == 7) oteaiIndex = index
            if(book.id == 8) {
                meijiIndex = index
                meiji = book
            }
            index += 1
        }

        // The move happens only when book 8 is present and book 7 is not at index 0. For example,
        // ids [1, 7, 3, 8] give oteaiIndex 1 and meijiIndex 3; removing index 3 and then inserting
        // at 1 yields [1, 8, 7, 3].
        if(meiji != null && oteaiIndex != 0) {
            availableBooks.removeAt(meijiIndex)
            availableBooks.add(oteaiIndex, meiji)
        }
    }

    /**
     * Sets each exercise's rotation and inversion in memory. These values reach both
     * GobanLayout.setup and ExerciseActivity's extras, so the thumbnail and the solving screen
     * share one orientation.
     */
    private fun rotateTodays() {
        if(rotationSetting) {
            for (todaysExercise in todays) {
                // Draws from 0 until 4 and from 0 until 2 through the imported random helper.
                todaysExercise.rotation = (0 until 4).random()
                todaysExercise.inversion = (0 until 2).random()

                Log.d(javaClass.name, "rotation=${todaysExercise.rotation}, inversion=${todaysExercise.inversion}")
            }
        } else {
            for (todaysExercise in todays) {
                todaysExercise.rotation = 0
                todaysExercise.inversion = 0
            }
        }
    }

    /**
     * Refreshes the book list, then reloads today's exercises. The current list and its
     * orientations are kept unless the ids changed or the rotation setting was toggled, so
     * orientations stay steady across resumes.
     */
    private fun updateViews() {
        checkAvailableBooks()
        val adapter = bookListView.adapter as BookListAdapter
        adapter.refreshBooks(availableBooks)
        ViewUtility.setListViewHeightBasedOnChildren(bookListView)

        val pref = PreferenceManager.getDefaultSharedPreferences(this@CategoriesFragment.activity)

        val updatedTodays = RealmHelper.getTodaysExercise(activity!!)
        val newTodaysIds: MutableList<Int> = arrayListOf()
        val oldTodaysIds: MutableList<Int> = arrayListOf()
        updatedTodays.map { newTodaysIds.add(it.id) }
        // Sorting makes the comparison ignore order. For example, old [9, 3, 5] and new [3, 5, 10]
        // sort to [3, 5, 9] and [3, 5, 10]; index 2 differs, so the list is replaced and its
        // orientations drawn again.
        newTodaysIds.sort()
        todays.map { oldTodaysIds.add(it.id) }
        oldTodaysIds.sort()

        // A list of another length is a change too.
        var didTodaysChange = newTodaysIds.size != oldTodaysIds.size
        for ((index, newId) in newTodaysIds.withIndex()) {
            if(newId != oldTodaysIds.getOrNull(index)) {
                didTodaysChange = true
                break
            }
        }
        if(didTodaysChange) {
            todays = updatedTodays
            rotateTodays()
        } else {
            // When the exercises are the same, orientations are redrawn only if the setting
            // changed since it was last read.
            val newRotate = pref.getBoolean("RandomExerciseRotate", false)
            if(rotationSetting != newRotate) {
                rotationSetting = newRotate
                rotateTodays()
            }
        }

        // Reloaded on every refresh so that exercises solved in the meantime gain their check
        // mark.
        todaysRecords = RealmHelper.getTodaysRecords()
        showTodays()
    }

    /**
     * Each call sets up the boards, click listeners and check marks for the current todays. It
     * then queues a one-shot layout listener per board that hands over the measured size and draws
     * the board.
     */
    private fun showTodays() {
        for ((index, todaysExercise) in todays.withIndex()) {
            val turn: Color
            // Any turn value other than Black's raw value is treated as White.
            if(todaysExercise.turn == Color.Black.rawValue) {
                turn = Color.Black
            } else {
                turn = Color.White
            }

            // prepareToRefresh runs before setup on every pass, because updateViews reuses the
            // same GobanLayout instances.
            gobanList[index].prepareToRefresh()
            gobanList[index].setup(todaysExercise.sgf!!, turn, GobanViewType.List, todaysExercise.rotation, todaysExercise.inversion)
            // The listener reads todays when clicked, so it always passes the current list and
            // rotations.
            gobanList[index].setOnClickListener {
                // The three lists are built in todays order, so exIndex selects the tapped
                // exercise in each of them.
                var ids = arrayListOf<Int>()
                var rotations = arrayListOf<Int>()
                var inversions = arrayListOf<Int>()

                todays.map {
                    ids.add(it.id)
                    rotations.add(it.rotation)
                    inversions.add(it.inversion)
                }

                val intent = Intent(activity!!.applicationContext, ExerciseActivity::class.java)
                intent.putExtra("exIds", ids)
                intent.putExtra("rotations", rotations)
                intent.putExtra("inversions", inversions)
                intent.putExtra("exIndex", index)
                intent.putExtra("isTodays", true)
                intent.putExtra("firstTodays", true)
                startActivity(intent)
            }

            // Hidden first so that a refresh clears a mark left from the previous list; the mark
            // becomes visible when any of today's records points at this exercise.
            checkImageViews[index].visibility = View.INVISIBLE
            for (record in todaysRecords) {
                if(todaysExercise.id == record.exercise!!.id) {
                    checkImageViews[index].visibility = View.VISIBLE
                    break
                }
            }
        }

        // Listeners are added for all three boards, including any beyond the size of todays.
        for (gobanLayout in gobanList) {
            gobanLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (gobanLayout.measuredWidth > 0 && gobanLayout.measuredHeight > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            gobanLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        } else {
                            gobanLayout.viewTreeObserver.removeGlobalOnLayoutListener(this)
                        }

                        // Width and height are only valid after layout, which is why drawing waits
                        // for this callback.
                        gobanLayout.viewWidth = gobanLayout.width.toFloat()
                        gobanLayout.viewHeight = gobanLayout.height.toFloat()
                        gobanLayout.drawGoban()
                    }
                }
            })
        }
    }

    /**
     * Shows the tutorial popup full screen. The seen flag is saved only when the close button
     * dismisses a showing popup, so a popup dismissed by onDestroy appears again on the next
     * visit.
     */
    internal fun showTutorial1_2_10(parentView: View) {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.popup1_2_10, null)

        view.findViewById<Button>(R.id.closeButton).setOnClickListener {
            mPopupWindow?.run {
                if(this.isShowing) {
                    this.dismiss()
                    PreferenceManager.getDefaultSharedPreferences(this@CategoriesFragment.activity).edit().putBoolean(KEY_DID_SHOW_TUTORIAL_1_2_10, true).apply()
                }
            }
        }

        mPopupWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mPopupWindow!!.animationStyle = R.style.AlphaAnimation

        // Posting defers showAtLocation until the parent view can supply the window token the
        // popup needs to attach.
        parentView.post {
            mPopupWindow!!.showAtLocation(parentView, Gravity.CENTER, 0, 0)
        }
    }

    internal fun showUpdatingView(parentView: View) {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.popup_update, null)

        // Kept in a field so that onLoadFinished and onDestroy can dismiss it.
        mUpdatingWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mUpdatingWindow!!.animationStyle = R.style.AlphaAnimation

        parentView.post {
            mUpdatingWindow!!.showAtLocation(parentView, Gravity.CENTER, 0, 0)
        }
    }
}
