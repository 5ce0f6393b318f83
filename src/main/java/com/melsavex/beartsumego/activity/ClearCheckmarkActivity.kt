/*
 * Asks the user to confirm clearing checkmarks, then records the current time as a formatted
 * string under the ClearCheckmarkDate preference and shows a completion dialog. The checkmarks
 * themselves are not touched here; only the timestamp is written.
 */
package com.melsavex.beartsumego.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.melsavex.beartsumego.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClearCheckmarkActivity : AppCompatActivity() {

    private lateinit var clearBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clear_checkmark)

        //レイアウトへの参照
        clearBtn = findViewById(R.id.clearButton)

        //コンポーネントの設定変更と、ビューへのリスナの追加
        clearBtn.setOnClickListener { view -> didTapClear(view) }
    }

    /**
     * Only the positive button runs doClear; the negative button just dismisses the dialog, so
     * cancelling writes nothing.
     */
    fun didTapClear(@Suppress("UNUSED_PARAMETER") view: View) {
        val confirmText = getString(R.string.ccvc_confirm_alert_ok)
        val cancelText = getString(R.string.cancel)
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.ccvc_confirm_alert_title)
            .setPositiveButton(confirmText) { _, _ -> doClear() }
            .setNegativeButton(cancelText) {dialog,_-> dialog.dismiss()}
        builder.show()
    }

    fun doClear() {
        // Locale.US keeps the digits ASCII whatever the device language is, and HH gives a 24-hour
        // clock, so the stored string always has the same shape.
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)
        val date = format.format(Date())
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // A later clear overwrites the earlier timestamp, so only the most recent one is kept.
        prefs.edit().putString("ClearCheckmarkDate", date).apply()

        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.ccvc_finish_alert_title)
            .setNegativeButton("OK") {dialog,_-> dialog.dismiss()}
        builder.show()
    }
}
