/*
 * Builds the settings screen, where each button opens another screen of the app or a web page and
 * two switches read and write boolean settings in the default shared preferences. Two "new" badges
 * are shown only the first time this view is ever created, because onCreateView reads their
 * shown-flags and then sets them to true. onResume hides both badges on every resume after the
 * first, so coming back from any screen opened here clears them.
 */
package com.melsavex.beartsumego.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.activity.AboutActivity
import com.melsavex.beartsumego.activity.AdditionalPurchaseActivity
import com.melsavex.beartsumego.activity.ClearCheckmarkActivity
import com.melsavex.beartsumego.activity.InquiryActivity
import com.melsavex.beartsumego.activity.QAListActivity
import com.melsavex.beartsumego.activity.TodaysScopeActivity

class SettingsFragment : Fragment() {
    /**
     * Set in onCreateView from the stored flag before that flag is overwritten, so it is true only
     * on the first creation of the view.
     */
    private var showTodaysScopeNew = false
    private var showClearCheckNew = false
    /**
     * Stays false until the first onResume, so the badges survive that first resume and are hidden
     * on each later one.
     */
    private var didOnResumeCall = false
    /**
     * Kept as fields so onResume can hide the badges after onCreateView has shown them.
     */
    private var newImageView1: ImageView? = null
    private var newImageView2: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View ? {
        val view = inflater.inflate(R.layout.fragment_settings, null)
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // Both flags must be read before the writes below, because reading after them would always
        // yield true and no badge would ever show. Example: a fresh install reads false, so
        // showTodaysScopeNew is true, and every later creation reads true and shows no badge.
        showTodaysScopeNew = !preferences.getBoolean("DidShowMisc1_2", false)
        showClearCheckNew = !preferences.getBoolean("DidShowMisc1_2_2", false)
        preferences.edit().putBoolean("DidShowMisc1_2", true).apply()
        preferences.edit().putBoolean("DidShowMisc1_2_2", true).apply()


        if(view != null) {
            //追加ExerciseButton
            val additionalPackButton = view.findViewById<View>(R.id.additionalPackButton) as Button
            // activity!! throws if the fragment is no longer attached when the button is tapped.
            additionalPackButton.setOnClickListener { startActivity(Intent(activity!!.applicationContext, AdditionalPurchaseActivity::class.java)) }

            //出題後にループを始めるかどうか
            val rotateSwitch = view.findViewById<View>(R.id.rotateSwitch) as Switch
            val rotateFlag = preferences.getBoolean("RandomExerciseRotate", false)
            // The checked state is set before the listener is attached, so this first assignment
            // writes nothing back.
            rotateSwitch.isChecked = rotateFlag
            rotateSwitch.setOnCheckedChangeListener { _, isChecked ->
                if(preferences.getBoolean("RandomExerciseRotate", false) != isChecked) {
                    preferences.edit().putBoolean("RandomExerciseRotate", isChecked).apply()
                }
            }

            //今日のお題
            val todaysScopeButton = view.findViewById<View>(R.id.todaysScopeButton) as Button
            todaysScopeButton.setOnClickListener { startActivity(Intent(activity!!.applicationContext, TodaysScopeActivity::class.java)) }
            newImageView1 = view.findViewById(R.id.newImageView1)
            if(showTodaysScopeNew) {
                newImageView1?.setVisibility(View.VISIBLE)
            } else {
                // INVISIBLE keeps the badge's layout space, so the views around it do not shift.
                newImageView1?.setVisibility(View.INVISIBLE)
            }
            //ステージクリア解答マークをクリア
            val clearCheckButton = view.findViewById<View>(R.id.clearCheckButton) as Button
            clearCheckButton.setOnClickListener { startActivity(Intent(activity!!.applicationContext, ClearCheckmarkActivity::class.java)) }
            newImageView2 = view.findViewById(R.id.newImageView2)
            if(showClearCheckNew) {
                newImageView2?.setVisibility(View.VISIBLE)
            } else {
                newImageView2?.setVisibility(View.INVISIBLE)
            }
            //制限時間
            val timerSwitch = view.findViewById<View>(R.id.timerSwitch) as Switch
            // The default is true here, unlike RandomExerciseRotate, so the switch starts checked
            // until the user turns it off.
            val timerFlag = preferences.getBoolean("ShowTimer", true)
            timerSwitch.isChecked = timerFlag
            timerSwitch.setOnCheckedChangeListener { _, isChecked ->
                if(preferences.getBoolean("ShowTimer", true) != isChecked) preferences.edit().putBoolean("ShowTimer", isChecked).apply()
            }
            //アプリの説明について
            val aboutAppButton = view.findViewById<View>(R.id.aboutAppButton) as Button
            aboutAppButton.setOnClickListener { startActivity(Intent(activity!!.applicationContext, AboutActivity::class.java)) }
            //よくあるご質問
            val qaButton = view.findViewById<View>(R.id.qaButton) as Button
            qaButton.setOnClickListener { startActivity(Intent(activity!!.applicationContext, QAListActivity::class.java)) }
            //利用規約
            val termsButton = view.findViewById<View>(R.id.termsButton) as Button
            // Hands the URL from the string resource to whichever app handles ACTION_VIEW; if no
            // app does, startActivity throws ActivityNotFoundException.
            termsButton.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_url)))) }
            //プライバシーポリシー
            val privacyButton = view.findViewById<View>(R.id.privacyButton) as Button
            privacyButton.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)))) }
            //お問い合わせ
            val inquiryButton = view.findViewById<View>(R.id.inquiryButton) as Button
            inquiryButton.setOnClickListener { startActivity(Intent(activity!!.applicationContext, InquiryActivity::class.java)) }
        }
        // Runs on each view creation and sets the activity title to the app name.
        activity?.setTitle(getString(R.string.app_name))
        return view
    }

    override fun onResume() {
        super.onResume()
        // Example: the first open shows the badge and this resume only sets the flag; after the
        // user opens another screen and comes back, this branch hides both badges.
        if(didOnResumeCall){
            newImageView1?.setVisibility(View.INVISIBLE)
            newImageView2?.setVisibility(View.INVISIBLE)
        }
        didOnResumeCall = true
    }
}
