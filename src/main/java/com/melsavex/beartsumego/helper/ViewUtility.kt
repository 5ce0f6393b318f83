/*
 * Static helpers for views and the screen. They convert between dp and pixels using the display
 * density, size a ListView to fit all its rows, and read the full display size. They also render a
 * view to a bitmap and save it as a JPEG in a fixed folder under the public Pictures directory.
 * saveCapture gets its bitmap from getViewCapture and calls showError on each failure before
 * returning null. None of the helpers keep state between calls.
 */
package com.melsavex.beartsumego.helper

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.os.Build
import android.os.Environment
import android.view.Display
import android.view.View
import android.widget.ListAdapter
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.melsavex.beartsumego.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

class ViewUtility {

    companion object {
        /**
         * Multiplies by density and rounds. For example, 10 dp at density 2.75 gives 27.5, which
         * rounds to 28 px.
         */
        fun convertDpToPx(context: Context, dp: Int): Int {
            return (dp * context.resources.displayMetrics.density).roundToInt()
        }

        fun convertPxToDp(context: Context, px: Int): Int {
            // Divides by density and rounds. For example, 28 px at density 2.75 gives about 10.18,
            // which rounds to 10 dp.
            return (px / context.resources.displayMetrics.density).roundToInt()
        }

        private fun getViewCapture(view: View, context: Context): Bitmap {
            // The bitmap takes the view's current laid-out size, so the view must already be
            // measured. A zero width or height makes createBitmap throw IllegalArgumentException.
            val returnedBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(returnedBitmap)
            val bgDrawable = view.background
            // The background is drawn first so the view's own drawing lands on top of it. A view
            // without a background is drawn over the white color resource instead.
            if (bgDrawable != null)
                bgDrawable.draw(canvas)
            else
                canvas.drawColor(ContextCompat.getColor(context, R.color.white))
            view.draw(canvas)
            return returnedBitmap
        }

        /**
         * Writes a JPEG of the view and returns its path. Returns null, after showing an alert,
         * when external storage is not mounted writable or the folder or file cannot be written.
         */
        fun saveCapture(view: View, context: Context): String? {
            val bitmap = getViewCapture(view, context)
            // The folder and file name are fixed, so each successful call replaces the previous
            // capture.
            val extStorPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath + "/BearTsumego"
            val dir = File(extStorPath)
            var isSDPresent = false
            val state = Environment.getExternalStorageState()
            // Only the fully mounted state goes on to write the file. Every other state shows the
            // alert and returns null before any file work.
            if (state == Environment.MEDIA_MOUNTED) {
                isSDPresent = true
            } else {
                if (state == Environment.MEDIA_MOUNTED_READ_ONLY)
                    showError(context)
                else
                    showError(context)
            }
            if (!isSDPresent) {
                return null
            }
            try {
                // mkdir creates only the last folder level, and its result is not checked. If the
                // folder is still missing, the error surfaces when the stream is opened below.
                if (!dir.exists()) {
                    dir.mkdir()
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
                showError(context)
                return null
            }
            val path = dir.absolutePath + "/capture.jpg"
            val file = File(path)
            var out: FileOutputStream? = null
            try {
                // Passing append false truncates any existing capture.jpg instead of adding to it.
                out = FileOutputStream(file, false)
                // Quality 100 is the highest JPEG setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            } catch (e: Exception) {
                e.printStackTrace()
                showError(context)
                return null
            } finally {
                try {
                    out?.close()
                } catch (ignored: IOException) {}
            }
            return path
        }

        /**
         * Every failure shows the same title and message, with an OK button that only dismisses
         * the dialog.
         */
        private fun showError(context: Context) {
            val alert = AlertDialog.Builder(context)
                    .setTitle(R.string.cant_save_on_external_storage_alert_title)
                    .setMessage(R.string.cant_save_on_external_storage_alert_msg)
                    .setPositiveButton("OK") { di: DialogInterface, _: Int ->
                        di.dismiss()
                    }
            alert.show()
        }

        /**
         * Sums each row's natural height, then adds a divider between each pair of adjacent rows.
         * Each row is built fresh from the adapter and measured with unspecified specs (0, 0). For
         * example, 3 rows of 48 px with 2 px dividers give 144 + 2 × 2 = 148. With no adapter, the
         * method returns and changes nothing.
         */
        fun setListViewHeightBasedOnChildren(listView: ListView) {
            val listAdapter: ListAdapter = listView.adapter ?: return
            var totalHeight = 0
            for (i in 0 until listAdapter.count) {
                val listItem = listAdapter.getView(i, null, listView)
                listItem.measure(0, 0)
                totalHeight += listItem.measuredHeight
            }
            // The list must already have layout params, which means it is already placed in a
            // layout.
            val params = listView.layoutParams
            params.height = totalHeight + listView.dividerHeight * (listAdapter.count - 1)
            listView.layoutParams = params
        }

        /**
         * Returns the full physical display size. On API 17 and later it uses getRealSize; on
         * older versions it calls getRawWidth and getRawHeight through reflection. If reflection
         * fails, the result stays at (0, 0).
         */
        fun getRealSize(activity: Activity): Point {
            val display = activity.windowManager.defaultDisplay
            val dispSize = Point(0, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(dispSize)
            } else {
                try {
                    val rawWidth = Display::class.java.getMethod("getRawWidth").invoke(display) as Int
                    val rawHeight = Display::class.java.getMethod("getRawHeight").invoke(display) as Int
                    dispSize.set(rawWidth, rawHeight)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return dispSize
        }
    }
}
