/*
 * Shows the result of one exam, looked up through RealmHelper.getExam by the "examId" int passed
 * in the intent extras, and lets the user tweet a capture of it. onCreate fills a five-column grid
 * with the exam's records, titles the screen with a category abbreviation, and picks a comment
 * image from how many records were answered correctly first. Tweeting runs didTapTweet, then
 * either tweet() directly or showExplanation, whose OK requests the storage permission.
 * onRequestPermissionsResult then calls tweet() or showQuitTweet. The back key and the close
 * button both report RESULT_OK to the caller.
 */
package com.melsavex.beartsumego.activity

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.adapter.ExamResultGridAdapter
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.helper.TwitterUtility
import com.melsavex.beartsumego.helper.ViewUtility
import com.melsavex.beartsumego.helper.random
import com.melsavex.beartsumego.model.Exam

class ExamResultActivity : AppCompatActivity() {
    private lateinit var exam: Exam
    private lateinit var recyclerView: RecyclerView
    private var commentImage: Bitmap? = null
    /**
     * Each list holds drawable resource names, and onCreate indexes it with a random 0 or 1, so
     * each list needs both entries.
     */
    private val ExamImageNameGreat = listOf("great_job_b", "great_job_w")
    private val ExamImageNameGood = listOf("good_job_b", "good_job_w")
    private val ExamImageNameWorkHard = listOf("work_hard_b", "work_hard_w")

    companion object {
        // Request code passed by showExplanation and matched in onRequestPermissionsResult to
        // route the answer back to the tweet flow.
        const val PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1111
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_result)

        // The !! calls throw when the intent has no extras or no exam matches the id; a missing
        // "examId" key reads as 0, the default of Bundle.getInt.
        val extras = intent.extras!!
        val examId = extras.getInt("examId")
        exam = RealmHelper.getExam(examId)!!

        recyclerView = findViewById(R.id.resultGridView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = GridLayoutManager(this, 5)
        recyclerView.adapter = ExamResultGridAdapter(exam.records!!, this)
        // Each fling is also offered to the nested-scrolling parent, and returning false leaves
        // the grid's own fling handling in place.
        recyclerView.setOnFlingListener(object : RecyclerView.OnFlingListener() {
            override fun onFling(velocityX: Int, velocityY: Int): Boolean {
                recyclerView.dispatchNestedFling(velocityX.toFloat(), velocityY.toFloat(), false)
                return  false
            }
        })

        val titleName: String = getString(R.string.resultvc_title)
        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        // Book 7 uses a fixed abbreviation; every other book looks up the string named after the
        // category plus "_abbr", so a category named "x" needs a string resource "x_abbr".
        if(exam.book!!.id == 7){
            val categoryName: String = getString(R.string.basic_shikatsu_abbr)
            titleTextView.text = "$titleName ($categoryName)"
        }else{
            val categoryName = getString(resources.getIdentifier(exam.category!!.name + "_abbr", "string", packageName))
            titleTextView.text = "$titleName ($categoryName)"
        }

        val commentImageView = findViewById<ImageView>(R.id.commentImageView)
        var correctCount = 0
        for (record in exam.records!!) {
            if (record.correctFirst) {
                correctCount ++
            }
        }
        val random: Int= IntRange(0, 1).random()

        // A score of 9 or more correct-first records picks a great image, 5 to 8 picks good, and
        // fewer picks work hard; for example, 6 correct gives a good image.
        val drawableResourceId: Int = if (correctCount >= 9) {
            resources.getIdentifier(ExamImageNameGreat[random], "drawable", packageName)
        } else if (correctCount >= 5) {
            resources.getIdentifier(ExamImageNameGood[random], "drawable", packageName)
        } else {
            resources.getIdentifier(ExamImageNameWorkHard[random], "drawable", packageName)
        }
        // Any bitmap already held is recycled before a new one is decoded, and the view is cleared
        // before the new bitmap is set.
        commentImage?.recycle()
        commentImage = BitmapFactory.decodeResource(resources, drawableResourceId)
        commentImageView.setImageDrawable(null)
        commentImageView.setImageBitmap(null)
        commentImageView.setImageBitmap(commentImage)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back reports RESULT_OK like didTapClose, and the default handling then closes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // Any refused permission cancels the tweet, and so does an interrupted request,
                // which gives an empty grantResults array.
                if (grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                    showQuitTweet()
                } else {
                    tweet()
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    private fun tweet() {
        // The tweet text is the result title, then the category abbreviation in parentheses, then
        // the app name as a hashtag.
        val categoryName = getString(resources.getIdentifier(exam.category!!.name + "_abbr", "string", packageName))
        val tweetMessageL = getString(R.string.resultvc_title)
        val tweetMessageR = getString(R.string.app_name_no_space)
        val tweetMessage = "$tweetMessageL($categoryName) #$tweetMessageR"

        val tweetBaseLayout = findViewById<ConstraintLayout>(R.id.tweetBaseLayout)
        // The layout is captured to a file, and a null path means nothing is tweeted.
        val path = ViewUtility.saveCapture(tweetBaseLayout, this)
        if (path != null) {
            TwitterUtility.tweet(tweetMessage, path, this)
        }
    }

    private fun showExplanation() {
        AlertDialog.Builder(this)
        .setMessage(R.string.needs_external_storage_alert_msg)
        .setPositiveButton("OK") { _, _ ->
            ActivityCompat.requestPermissions(this,
                                              arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                              PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE
            )
        }
        .show()
    }

    private fun showQuitTweet() {
        AlertDialog.Builder(this)
            .setMessage(R.string.quit_tweet_alert_msg)
            .setPositiveButton("OK") { dialogInterface: DialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .show()
    }


    /************************
     * ユーザ操作
     ***********************/

    fun didTapTweet(view: View) {
        // With storage permission already granted, the tweet goes out at once; otherwise the
        // explanation dialog leads to the permission request.
        if (checkPermission()) {
            tweet()
        } else {
            showExplanation()
        }
    }

    fun didTapClose(view: View) {
        // Reports RESULT_OK before finishing, the same result the back key gives.
        setResult(RESULT_OK)
        finish()
    }
}
