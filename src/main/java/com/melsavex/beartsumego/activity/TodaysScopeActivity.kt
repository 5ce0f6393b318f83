/*
 * Lets the user pick which books feed today's exercise pool. On creation it loads every book,
 * keeps those with at least one unlocked exercise, and restores the chosen ids from the
 * "TodaysScope" preference, which holds a comma-separated id list. The list starts in View mode.
 * The single button moves between didTapChange and didTapSave: the first enters Edit mode, where
 * tapping rows adds or removes ids. The second stores the ids and rebuilds today's pool through
 * RealmHelper.
 */
package com.melsavex.beartsumego.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.adapter.ScopeListAdapter
import com.melsavex.beartsumego.constant.ScopeMode
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.helper.ViewUtility
import com.melsavex.beartsumego.model.Book
import com.melsavex.beartsumego.model.Exercise

class TodaysScopeActivity : AppCompatActivity() {

    private lateinit var adapter: ScopeListAdapter
    /**
     * Replaced wholesale by checkAvailableBooks, so the adapter must be built only after that call
     * has run.
     */
    private var availableBooks = ArrayList<Book>()
    /**
     * Ids of the books in scope, kept ascending when added by a tap; this is the list that gets
     * saved.
     */
    private val scopeBookIds = mutableListOf<Int>()
    private var allBooks = listOf<Book>()
    private var mode = ScopeMode.View
    private lateinit var changeButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_todays_scope)

        allBooks = RealmHelper.getAllBooks()

        // Also fills each book's exerciseArray as a side effect.
        checkAvailableBooks()

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val ids = prefs.getString("TodaysScope", "")!!
        Log.d(this.javaClass.name, ids)
        // With nothing saved, every available book is in scope; for example, available ids 1, 2
        // and 7 give [1, 2, 7].
        if(ids.isEmpty()){
            for(book in availableBooks){
                scopeBookIds.add(book.id)
            }
        }else{
            // "3,8" becomes [3, 8]; a part that is not a number makes toInt throw.
            val listIds = ids.split(",")
            for(id in listIds){
                scopeBookIds.add(id.toInt())
            }
        }

        val listView: ListView = findViewById(R.id.bookListView)
        adapter = ScopeListAdapter(this, R.layout.todays_scope_list_item, availableBooks, scopeBookIds, mode)
        listView.adapter = adapter

        // Taps are ignored unless the screen is in Edit mode.
        listView.setOnItemClickListener{ _, view, position, _ ->

            if(mode == ScopeMode.Edit){
                val tappedBook = availableBooks[position]
                // The row view is cast to CheckBox, so the item layout's root must be one; its
                // state after the tap decides whether the id is added or removed.
                val isChecked = (view as CheckBox).isChecked

                if(isChecked){
                    // The contains check prevents duplicates, and sorting keeps the saved string
                    // in ascending order.
                    if(!scopeBookIds.contains(tappedBook.id)){
                        scopeBookIds.add(tappedBook.id)
                        scopeBookIds.sort()
                    }
                }else{
                    scopeBookIds.remove(tappedBook.id)
                }

                adapter.refreshScopeBookIds(scopeBookIds)
                adapter.notifyDataSetChanged()
            }
        }

        // Runs after the adapter is attached so the rows can be measured.
        ViewUtility.setListViewHeightBasedOnChildren(listView)

        changeButton = findViewById(R.id.changeButton)
        // Each handler replaces this listener, so the button alternates between change and save.
        changeButton.setOnClickListener{ didTapChange(it) }
    }


    fun didTapChange(view: View){
        mode = ScopeMode.Edit
        adapter.refreshMode(mode)
        adapter.notifyDataSetChanged()

        val newText = getString(R.string.tsvc_save_btn)
        changeButton.text = newText
        changeButton.setOnClickListener{ didTapSave(it) }
    }

    fun didTapSave(view: View){
        // An empty selection is refused. The mode stays Edit and nothing is stored.
        if(scopeBookIds.size == 0){
            AlertDialog.Builder(this)
                .setMessage(R.string.tsvc_alert_no_selection_msg)
                .setPositiveButton("OK", { di, _ ->
                    di.dismiss()
                })
                .show()

        }else{
            // For example, [1, 4, 8] becomes "1,4,8", the format that onCreate splits.
            val scopeStr = scopeBookIds.joinToString (","){ str -> str.toString() }

            PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString("TodaysScope", scopeStr)
                .apply()

            // With no records today, every pool is removed and one is created with true.
            // Otherwise, only the second of exactly two pools is removed before creating with
            // false.
            val todaysRecords = RealmHelper.getTodaysRecords()
            if(todaysRecords.isEmpty()){
                RealmHelper.removeTodaysExPool(null)
                RealmHelper.createTodaysExPool(this, true)
            }else{
                val todaysPool = RealmHelper.getAllTodaysExPool()
                if(todaysPool.size == 2){
                    RealmHelper.removeTodaysExPool(todaysPool[1])
                }

                RealmHelper.createTodaysExPool(this, false)
            }

            // View mode is restored only after a successful save.
            mode = ScopeMode.View
            adapter.refreshMode(mode)
            adapter.notifyDataSetChanged()

            changeButton.text = getString(R.string.tsvc_change_btn)
            changeButton.setOnClickListener{ didTapChange(it) }
        }
    }

    /**
     * Rebuilds availableBooks from allBooks, storing on every book its unlocked exercises for the
     * values 1 to 3. A book is kept if any of those lists is non-empty.
     */
    private fun checkAvailableBooks(){
        availableBooks = ArrayList()

        for(book in allBooks){
            val exArray = mutableListOf<List<Exercise>>()
            var hasAvailableEx = false

            for(i in 1..3){
                val list = RealmHelper.getUnlockedExercises(book, i)
                exArray.add(list)
                if(list.isNotEmpty()){
                    hasAvailableEx = true
                }
            }

            book.exerciseArray = exArray

            if(hasAvailableEx){
                availableBooks.add(book)
            }
        }

        // Move book 8 to the position of book 7
        var classical20 : Book? = null
        var classical20Index = 0
        var classical30Index = 0
        // Records where books 8 and 7 sit in the filtered list.
        for((index, book) in availableBooks.withIndex()){
            if(book.id == 8){
                classical20 = book
                classical20Index = index
            }else if(book.id == 7){
                classical30Index = index
            }
        }

        // The move is skipped if book 8 is absent, or if book 7 is absent or first. For example,
        // ids [1,7,3,8] give [1,7,3] after removal, then [1,8,7,3] after insertion.
        if(classical20 != null && classical30Index != 0){
            availableBooks.removeAt(classical20Index)
            availableBooks.add(classical30Index, classical20)
        }
    }
}
