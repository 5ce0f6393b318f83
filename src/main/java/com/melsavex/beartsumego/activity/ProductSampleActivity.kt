/*
 * Shows sample exercises of one book in three stacked grids, one per level from 1 to 3. The book
 * comes from the "bookId" extra, and its display name is a string resource whose name is stored on
 * the book. Every grid is sized to its full content height, and its flings are passed to the
 * parent so the outer view does the scrolling. Book 7 shows every exercise and hides the three
 * footers, while the other books show at most the first 12 exercises per level.
 */
package com.melsavex.beartsumego.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.adapter.ExGridAdapter
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.helper.ViewUtility
import com.melsavex.beartsumego.model.Book
import com.melsavex.beartsumego.model.Exercise

/**
 * プロダクトサンプル画面（レベルごとの問題を縦に並べて表示する）
 *
 */
class ProductSampleActivity: AppCompatActivity() {

    private lateinit var book: Book

    private val exLists: MutableList<List<Exercise>> = mutableListOf()
    private val recyclerViews: MutableList<RecyclerView> = mutableListOf()
    private val exGridAdapters: MutableList<ExGridAdapter> = mutableListOf()

    // 画面が表示された時に呼ばれる
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_sample)

        val bundle = intent.extras
        val bookId = bundle!!.getInt("bookId")
        // Throws if there is no extras bundle or no book for the id.
        book = RealmHelper.getBook(bookId)!!
        // book.name is used as a resource name; if getIdentifier finds nothing it returns 0, and
        // getString then throws.
        val name = getString(resources.getIdentifier(book.name, "string", packageName))
        title = getString(R.string.psvc_navbar_title, name)

        findViewById<TextView>(R.id.headerTextView).text = getString(R.string.psvc_desc, name)
        // The list built for level n goes to the nth grid view, so this order must match the order
        // in which the grid views are added.
        for (levelId in 1..3){ // レベルを回して各問題数分の問題を作成
            val exercises = RealmHelper.getExercises(book, levelId)
            // take(12) returns fewer items when the level has fewer than 12.
            if (book.id != 7){ // 先頭12問のみ表示
                exLists.add(exercises.take(12))
            } else { // すべて表示
                exLists.add(exercises)
            }
        }

        // コレクションビューの設定
        recyclerViews.add(findViewById(R.id.exGridView1)); recyclerViews.add(findViewById(R.id.exGridView2)); recyclerViews.add(findViewById(R.id.exGridView3))
        // 1行分の高さ
        val cellHeight = ViewUtility.convertDpToPx(this, 153)
        for ((i, recyclerView) in recyclerViews.withIndex()){
            recyclerView.setHasFixedSize(true) // リスト内の要素のサイズは固定
            val layoutManager = GridLayoutManager(this, 3)
            recyclerView.layoutManager = layoutManager // 背景セルとレイアウトを関連づけ
            // This is a rounding-up division by the three columns: 13 exercises give 4+1=5 rows,
            // 12 give 4, and 0 gives a zero height.
            val lines = if(exLists[i].size%3 == 0) exLists[i].size/3 else (exLists[i].size/3)+1
            // Giving the grid its full content height means it never needs to scroll itself inside
            // the parent.
            recyclerView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, lines*cellHeight)
            // The anonymous subclass overrides nothing, so it behaves like ExGridAdapter with its
            // default arguments.
            val adapter = object :ExGridAdapter(exLists[i], this){
            }
            recyclerView.adapter = adapter // アダプタをビューへ関連づけ
            exGridAdapters.add(adapter) // アダプタを残しておく

            // コレクションビューをスクロールさせた時に親のビューにスクロール処理させる
            recyclerView.onFlingListener = object :RecyclerView.OnFlingListener() {
                // Offers the fling to the nested-scrolling parent as not consumed, and returning
                // false lets the RecyclerView still handle it normally.
                override fun onFling(velocityX: Int, velocityY: Int): Boolean {
                    recyclerView.dispatchNestedFling(velocityX.toFloat(), velocityY.toFloat(), false)
                    return false
                }
            }
        }

        // ID 7 の本ではフッターを非表示
        if (book.id == 7){
            findViewById<TextView>(R.id.footer1TextView).visibility = View.GONE
            findViewById<TextView>(R.id.footer2TextView).visibility = View.GONE
            findViewById<TextView>(R.id.footer3TextView).visibility = View.GONE
        }
    }
}
