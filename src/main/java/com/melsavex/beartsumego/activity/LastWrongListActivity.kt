/*
 * Shows the exercises that the most recent training session of one book got wrong, laid out in a
 * three-column grid. The book id arrives as an intent extra, and RealmHelper supplies both the
 * book and its wrong exercises. When the random-rotate preference is on, each exercise gets a
 * random rotation and inversion before the adapter is built. Tapping a board sends
 * ExerciseActivity the ids, rotations and inversions of the tapped list, plus the tapped position.
 */
package com.melsavex.beartsumego.activity

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.adapter.ExGridAdapter
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.helper.random
import com.melsavex.beartsumego.model.Book
import com.melsavex.beartsumego.model.Exercise

/**
 * 直近トレーニングの不正解リストVC
 *
 */
class LastWrongListActivity: AppCompatActivity() {

    private var book: Book? = null
    private var exercises: List<Exercise> = emptyList()
    private var recyclerView: RecyclerView? = null

    // 画面が表示された時に呼ばれる
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_last_wrong_list)

        val bundle = intent.extras
        // The caller must supply extras, or the !! throws; a missing "bookId" key makes getInt
        // return 0.
        val bookId = bundle!!.getInt("bookId")
        book = RealmHelper.getBook(bookId)
        // Throws if RealmHelper.getBook returned null for this id.
        exercises = RealmHelper.getLastWrongExercises(book!!)
        // The count of wrong exercises is formatted into the title string.
        title = getString(R.string.wrlistvc_navbar_title, exercises.size)

        // ランダムローテートがオンならランダム回転情報を作成する
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val rotateIsOn = pref.getBoolean("RandomExerciseRotate", false)
        // Rotation draws from 0 until 4 and inversion from 0 until 2. They are written onto the
        // exercise objects themselves, before the adapter receives the list.
        if (rotateIsOn) {
            for (data in exercises) {
                data.rotation = (0 until 4).random()
                data.inversion = (0 until 2).random()
            }
        }

        // コレクションビューの設定
        recyclerView = findViewById(R.id.exGridView)
        // Stops setup if the layout has no grid view, leaving the screen empty.
        val rv = recyclerView ?: return
        rv.setHasFixedSize(true) // リスト内の要素のサイズは固定
        val layoutManager = GridLayoutManager(this, 3)
        rv.layoutManager = layoutManager // 背景セルとレイアウトを関連づけ
        val adapter = object :ExGridAdapter(exercises, this, true){
            override fun onGobanClicked(exList: List<Exercise>, exIndex: Int){
                super.onGobanClicked(exList, exIndex)

                // チャプター内の問題にアクセスすべく、exIds、回転情報、反転情報を作る
                val exIds: ArrayList<Int> = arrayListOf()
                val rotations: ArrayList<Int> = arrayListOf() // 回転情報
                val inversions: ArrayList<Int> = arrayListOf() // 反転情報
                // The three lists are filled in the same order, so index k in each describes the
                // same exercise, and exIndex points into that order.
                for (data in exList) {
                    exIds.add(data.id)
                    rotations.add(data.rotation)
                    inversions.add(data.inversion)
                }

                // 問題VCへ遷移
                val intent = Intent(applicationContext, ExerciseActivity::class.java)
                // ArrayList<Int> is Serializable, so these go through the Serializable overload of
                // putExtra.
                intent.putExtra("exIds", exIds)
                intent.putExtra("rotations", rotations)
                intent.putExtra("inversions", inversions)
                intent.putExtra("exIndex", exIndex)
                startActivity(intent)
            }
        }

        rv.adapter = adapter // アダプタをビューへ関連づけ
    }
}
