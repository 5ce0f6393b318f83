/*
 * Shows a month-by-month calendar in a ViewPager and keeps the activity title set to the year and
 * month of the visible page. onCreate fills monthList once, and onCreateView hands it to the pager
 * adapter, so each page index equals a list index. onResume attaches a layout listener that jumps
 * to today's month on its first run and sets the title on every run; onPause detaches it, so the
 * two calls must stay paired. The menu item asks the visible page fragment to tweet, first getting
 * storage permission through an explanation dialog and onRequestPermissionsResult. onResume also
 * shows a one-time review prompt whose buttons open the store page or a prefilled mail.
 */
package com.melsavex.beartsumego.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager

import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.adapter.CalendarPagerAdapter
import com.melsavex.beartsumego.helper.RealmHelper

import me.mattak.moment.Moment

class CalendarFragment : Fragment() {

    /**
     * Set on the first layout callback, so the jump to today's month happens once per fragment
     * instance even though the listener is re-created on every resume.
     */
    private var didSetDefaultPos = false
    private var listener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Pairs of year and zero-based month; the list index is the pager page index.
     */
    private val monthList = ArrayList<Pair<Int, Int>>()
    lateinit private var adapter: CalendarPagerAdapter
    lateinit private var viewPager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The range runs from 2018 month 8 to 2028 month 2: 4 months in 2018, 108 for 2019 to
        // 2027, and 3 in 2028, giving 115 pages.
        for (year in 2018..2028) {
            val startM = if (year == 2018) 8 else 0
            val endM = if (year == 2028) 2 else 11
            for (month in startM..endM) {
                monthList.add(Pair(year, month))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_calendar, null)
        viewPager = view.findViewById(R.id.calendarPager)
        adapter = CalendarPagerAdapter(childFragmentManager, monthList)
        viewPager.adapter = adapter
        setHasOptionsMenu(true)
        return view
    }

    override fun onResume() {
        super.onResume()

        //現在の年月表示
        if (listener == null) {
            listener = ViewTreeObserver.OnGlobalLayoutListener {
                if (!didSetDefaultPos) {
                    didSetDefaultPos = true
                    val moment = Moment()
                    for ((page, pair) in monthList.withIndex()) {
                        // Moment's month is compared after subtracting one, so it is treated as
                        // one-based. For March 2019, moment.month is 3 and matches (2019, 2) at
                        // page 6, after the four 2018 pages and January and February. If today is
                        // outside the range, nothing matches and the pager keeps its current page.
                        if (pair.first == moment.year && pair.second == moment.month - 1) {
                            viewPager.setCurrentItem(page, false)
                            break
                        }
                    }
                }
                // This runs on every layout pass, not only the first, so the title is recomputed
                // from whatever page is current at that moment.
                val year = monthList[viewPager.currentItem].first
                val month = monthList[viewPager.currentItem].second
                // The string resource is looked up by the one-based month, e.g. a stored month of
                // 2 reads "month3".
                val resId = resources.getIdentifier("month${month + 1}", "string", activity!!.packageName)
                val monthStr = getString(resId)
                activity?.setTitle("$year $monthStr")
            }
            viewPager.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }

        //レビューアラート
        PreferenceManager.getDefaultSharedPreferences(activity).also {
            // The prompt appears only once at least 7 stamp records exist and the stored flag is
            // still false.
            if (RealmHelper.getStampRecordCount() >= 7 && !it.getBoolean("DidRequestReview", false)) {
                AlertDialog.Builder(activity!!)
                    .setTitle(R.string.cldvc_review_alert_title)
                    .setMessage(getString(R.string.cldvc_review_alert_msg))
                    .setPositiveButton(getString(R.string.cldvc_review_alert_rate)) { _, _ -> didTapRate() }
                    .setNeutralButton(getString(R.string.cldvc_review_alert_fd)) { _, _ -> didTapDemand() }
                    .setNegativeButton(getString(R.string.cldvc_review_alert_close)) { di, _ -> di.dismiss() }
                    .show()
                // The flag is saved right after the dialog is shown, whichever button is tapped or
                // none, so the prompt never repeats.
                it.edit().putBoolean("DidRequestReview", true).apply()
            }
        }
    }

    override fun onPause() {
        // removeOnGlobalLayoutListener exists from JELLY_BEAN on; older releases only offer the
        // deprecated name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            viewPager.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        } else {
            @Suppress("DEPRECATION")
            viewPager.viewTreeObserver.removeGlobalOnLayoutListener(listener)
        }
        // Cleared so that onResume adds the listener again.
        listener = null
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_twitter, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.twitterButton) {
            if (checkPermission()) {
                //tweet
                val componentFragment = childFragmentManager.findFragmentByTag("android:switcher:${viewPager.id}:${viewPager.currentItem}") as CalendarComponentFragment
                componentFragment.tweetCalendar()
            } else {
                //権限要求
                showExplanation()
            }
        }
        // Returns true for every item, so no other handler sees any menu selection.
        return true
    }

    /**
     * Reached after the request made in showExplanation, identified by its request code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        //他のリクエストの場合
        if (requestCode != PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }

        //権限リクエストNOの場合 (an interrupted request gives no results and counts as refused)
        val hasDenied = grantResults.isEmpty() || grantResults.any { it != PackageManager.PERMISSION_GRANTED }
        if (hasDenied) {
            showQuitTweet()
        } else {
            //YESの場合ここでツイートへ
            val tappedCalendar = childFragmentManager.findFragmentByTag("android:switcher:${viewPager.id}:${viewPager.currentItem}") as CalendarComponentFragment
            tappedCalendar.tweetCalendar()
        }
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked, the same permission showExplanation requests.
     */
    private fun checkPermission(): Boolean = ContextCompat.checkSelfPermission(
        activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * The system permission dialog is requested only after the user taps OK here. Its result comes
     * back through onRequestPermissionsResult.
     */
    private fun showExplanation() {
        AlertDialog.Builder(activity!!)
            .setMessage(R.string.needs_external_storage_alert_msg)
            .setPositiveButton("OK") { _, _ ->
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE
                )
            }.show()
    }

    private fun showQuitTweet() {
        AlertDialog.Builder(activity!!)
            .setMessage(R.string.quit_tweet_alert_msg)
            .setPositiveButton("OK") { di, _ ->
                di.dismiss()
            }.show()
    }

    private fun didTapRate() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL))
        startActivity(intent)
    }

    private fun didTapDemand() {
        // The mail body is the nickname, blank lines, a separator, then the app name and its
        // version label.
        Intent().apply {
            action = Intent.ACTION_SENDTO
            type = "text/plain"
            data = Uri.parse("mailto: contact@app.example")
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.inqvc_mail_subject))

            //本文記載
            val appName = getString(R.string.app_name)                  //app name
            val nickName = getString(R.string.inqvc_nickname)
            val appVersion = getString(R.string.inqvc_version)          //version
            val manager = activity!!.packageManager
            val info = manager.getPackageInfo(activity!!.packageName, 0)
            // For versionName "1.2" and versionCode 5 this yields "1.2(5)".
            val versionString = info.versionName + "(" + info.versionCode + ")"
            putExtra(Intent.EXTRA_TEXT, "$nickName\n\n\n\n----------\n$appName\n$appVersion$versionString")
            startActivity(this)
        }
    }

    companion object {
        /**
         * The value only has to match between requestPermissions and the check in
         * onRequestPermissionsResult.
         */
        const val PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1111
        const val STORE_URL = "https://play.google.com/store/apps/details?id=com.melsavex.beartsumego"
    }
}
