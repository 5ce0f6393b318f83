/*
 * Shows a question and its answer. The intent extras carry string resource names rather than text,
 * and each name is resolved by looking it up as a string resource of this package.
 */
package com.melsavex.beartsumego.activity

import android.os.Bundle
import android.text.util.Linkify
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.melsavex.beartsumego.R

class AnswerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_answer)

        val extras = intent.extras
        val question = extras?.getString("question")
        val answer = extras?.getString("answer")

        //問題文
        val questionTextView = findViewById<TextView>(R.id.questionTextView)
        // getIdentifier returns 0 for an unknown or null name, and getString then throws, so the
        // extras must name existing string resources.
        questionTextView.text = "Q. " + getString(resources.getIdentifier(question, "string", packageName))

        //答え
        val answerTextView = findViewById<TextView>(R.id.answerTextView)
        answerTextView.text = getString(resources.getIdentifier(answer, "string", packageName))
        // Converts web addresses, email addresses and phone numbers in the answer into tappable
        // links.
        Linkify.addLinks(answerTextView, Linkify.ALL)
    }
}
