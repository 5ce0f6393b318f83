/*
 * Builds an email intent addressed to the support mailbox and hands it to whichever app handles it
 * when the send button is tapped. Its subject comes from resources, and its body holds a nickname
 * line, a separator, the app name and the installed version read from the package manager.
 */
package com.melsavex.beartsumego.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.melsavex.beartsumego.R

/**
 * 問い合わせVC
 *
 */
class InquiryActivity: AppCompatActivity() {

    // 画面が表示された時に呼ばれる
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inquiry)
    }

    // 送信ボタンがタップされた
    @Suppress("DEPRECATION")
    fun didTapInquiryButton(view: View) {

        // 新しいメールを作成するIntentを立てる
        val intent = Intent()
        intent.action = Intent.ACTION_SENDTO
        intent.type = "text/plain"
        intent.data = Uri.parse("mailto: support@mail.example")

        val subject = resources.getString(R.string.inqvc_mail_subject)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)

        // 本文に埋め込む文字列
        val appName = resources.getString(R.string.app_name) // アプリ名
        val nickname = resources.getString(R.string.inqvc_nickname) // ニックネーム
        val appVersionLabel = resources.getString(R.string.inqvc_version) // バージョン

        val pInfo = packageManager.getPackageInfo(packageName, 0)
        // The leading empty string makes this String concatenation, so a versionName of "1.2" with
        // versionCode 5 yields "1.2(5)".
        val appVersion = "" + pInfo.versionName + "(" + pInfo.versionCode + ")"
        // The blank lines put space above the dashed separator, and the app and version details go
        // below it.
        val sign = "\n\n\n\n----------\n"

        // 本文を組み立てる
        val bodyText = nickname + sign + appName + "\n" + appVersionLabel + appVersion
        intent.putExtra(Intent.EXTRA_TEXT, bodyText)
        startActivity(intent)
    }
}
