/*
 * Lists question and answer topics, and opening one starts AnswerActivity with that topic's
 * question and answer string names. Japanese locales get a longer list with two introductory
 * topics placed first. The same locale test picks the list for both the adapter and the click
 * handler, so a tapped position maps to the pair shown at that row.
 */
package com.melsavex.beartsumego.activity

import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.adapter.QAListAdapter

import java.util.Locale

/**
 * Each pair holds the resource names of a question and its answer, not the text itself.
 */
val QAs: List<Pair<String, String>> = listOf(
        Pair("q_several_answer", "a_several_answer"),
        Pair("q_find_mistake", "a_find_mistake"),
        Pair("q_checkmark_meaning", "a_checkmark_meaning")
)

/**
 * This matches QAs, with the go-rule and life-and-death topics added in front.
 */
val QAsForJa: List<Pair<String, String>> = listOf(
        Pair("q_go_rule", "a_go_rule"),
        Pair("q_life_death", "a_life_death"),
        Pair("q_several_answer", "a_several_answer"),
        Pair("q_find_mistake", "a_find_mistake"),
        Pair("q_checkmark_meaning", "a_checkmark_meaning")
)

// QAリストVC
class QAListActivity: AppCompatActivity() {

    var qaListView: ListView? = null

    // 画面が表示された時に呼ばれる
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qa_list)

        // リストビューの設定
        qaListView = findViewById(R.id.qaListView)
        qaListView?.run {
            // The locale is read once here and once more at each click; both reads must choose the
            // same list for the positions to match.
            adapter = if (Locale.getDefault().language == "ja") {
                QAListAdapter(this@QAListActivity, R.layout.qa_list_item, QAsForJa)
            } else {
                QAListAdapter(this@QAListActivity, R.layout.qa_list_item, QAs)
            }
            onItemClickListener = AdapterView.OnItemClickListener { parent, itemView, position, id ->
                val intent = Intent(applicationContext, AnswerActivity::class.java)
                if (Locale.getDefault().language == "ja") {
                    // The extras carry resource names, so the receiver must resolve them into
                    // text.
                    intent.putExtra("question", QAsForJa[position].first)
                    intent.putExtra("answer", QAsForJa[position].second)
                } else {
                    intent.putExtra("question", QAs[position].first)
                    intent.putExtra("answer", QAs[position].second)
                }
                startActivity(intent)
            }
        }
    }
}
