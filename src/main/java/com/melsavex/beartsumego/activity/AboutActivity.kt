/*
 * Shows the app's version name after the label already in the layout, and opens two links from
 * string resources in an external viewer through ACTION_VIEW intents.
 */
package com.melsavex.beartsumego.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.melsavex.beartsumego.R

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        //バージョン名を表示させる
        val textView = findViewById<TextView>(R.id.versionTextView)
        // Flags of 0 ask for basic package info only. The version name is appended after the
        // existing label text, separated by a space.
        val pi = packageManager.getPackageInfo(packageName, 0)
        val versionNameText = textView.text
        textView.text = "$versionNameText ${pi.versionName}"
    }

    /**
     * The unused View parameter fits the signature a view click handler requires.
     */
    fun didTapTwitter(@Suppress("UNUSED_PARAMETER") view: View) {
        val uri = Uri.parse(getString(R.string.twitter_url))
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    fun didTapBlog(@Suppress("UNUSED_PARAMETER") view: View) {
        val uri = Uri.parse(getString(R.string.blog_url))
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }
}
