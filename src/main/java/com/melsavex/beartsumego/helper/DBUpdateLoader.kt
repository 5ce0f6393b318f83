/*
 * Brings the stored exercise data up to date by running a series of one-time migration steps
 * through RealmHelper. Each step is guarded by its own boolean in the default shared preferences.
 * Steps run in the order written, and each flag is set only after its step's calls return, so a
 * step that throws leaves its flag false and runs again on the next load. An install that has
 * never run any step runs all of them in sequence, and one that already ran some runs only the
 * rest. The result string is the same whatever ran.
 */
package com.melsavex.beartsumego.helper

import android.content.Context
import androidx.preference.PreferenceManager

class DBUpdateLoader(context: Context) : IKTAsyncTaskLoader<String>(context) {
    /**
     * Returns the fixed string at the end whether none or all of the steps ran, so callers cannot
     * learn from it which steps ran.
     */
    override fun loadInBackground(): String? {
        try {
            // Fetched once and used by every check below; a flag set by one step is visible to the
            // next check at once.
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Each update runs once; its preference flag marks it as done
            if (!sharedPreferences.getBoolean("DidUpdate1_1", false)) {
                // Both 1_1 calls run before the single flag is set, so if the second call throws,
                // the first also runs again next time.
                RealmHelper.addExerciseVer1_1(context)
                RealmHelper.modifyExerciseVer1_1(context)
                // apply() updates the in-memory value at once and writes to disk asynchronously;
                // if the process dies before the write, the step can run again on the next launch.
                sharedPreferences.edit().putBoolean("DidUpdate1_1", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidModifyStamp1_1", false)) {
                // Unlike the other steps this one takes no context, and it has its own flag, so it
                // runs independently of DidUpdate1_1.
                RealmHelper.removeStampRecord1_1()
                sharedPreferences.edit().putBoolean("DidModifyStamp1_1", true).apply()
            }
            // From here each step is one modifyExerciseVer call under its own key. The keys are
            // independent, so setting one never skips another, and a step added at the end runs
            // after every earlier one on a fresh install.
            if (!sharedPreferences.getBoolean("DidUpdate1_2", false)) {
                RealmHelper.modifyExerciseVer1_2(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_1", false)) {
                RealmHelper.modifyExerciseVer1_2_1(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_1", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_2", false)) {
                RealmHelper.modifyExerciseVer1_2_2(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_2", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_3", false)) {
                RealmHelper.modifyExerciseVer1_2_3(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_3", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_4", false)) {
                RealmHelper.modifyExerciseVer1_2_4(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_4", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_5", false)) {
                RealmHelper.modifyExerciseVer1_2_5(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_5", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_6", false)) {
                RealmHelper.modifyExerciseVer1_2_6(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_6", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_7", false)) {
                RealmHelper.modifyExerciseVer1_2_7(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_7", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_8", false)) {
                RealmHelper.modifyExerciseVer1_2_8(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_8", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_10", false)) {
                RealmHelper.modifyExerciseVer1_2_10(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_10", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_12", false)) {
                RealmHelper.modifyExerciseVer1_2_12(context)
                // checkExerciseSolved follows the 1_2_12 change under the same flag; if either
                // call throws, both run again on the next load.
                RealmHelper.checkExerciseSolved()
                sharedPreferences.edit().putBoolean("DidUpdate1_2_12", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_14", false)) {
                RealmHelper.modifyExerciseVer1_2_14(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_14", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_15", false)) {
                RealmHelper.modifyExerciseVer1_2_15(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_15", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_16", false)) {
                RealmHelper.modifyExerciseVer1_2_16(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_16", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_18", false)) {
                RealmHelper.modifyExerciseVer1_2_18(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_18", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_19", false)) {
                RealmHelper.modifyExerciseVer1_2_19(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_19", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_20", false)) {
                RealmHelper.modifyExerciseVer1_2_20(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_20", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_21", false)) {
                RealmHelper.modifyExerciseVer1_2_21(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_21", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_22", false)) {
                RealmHelper.modifyExerciseVer1_2_22(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_22", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_23", false)) {
                RealmHelper.modifyExerciseVer1_2_23(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_23", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_25", false)) {
                RealmHelper.modifyExerciseVer1_2_25(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_25", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_27", false)) {
                RealmHelper.modifyExerciseVer1_2_27(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_27", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_28", false)) {
                RealmHelper.modifyExerciseVer1_2_28(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_28", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_29", false)) {
                RealmHelper.modifyExerciseVer1_2_29(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_29", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_30", false)) {
                RealmHelper.modifyExerciseVer1_2_30(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_30", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_31", false)) {
                RealmHelper.modifyExerciseVer1_2_31(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_31", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_33", false)) {
                RealmHelper.modifyExerciseVer1_2_33(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_33", true).apply()
            }
            if (!sharedPreferences.getBoolean("DidUpdate1_2_34", false)) {
                // This is the last step; once every flag is true, a load only does these reads and
                // returns.
                RealmHelper.modifyExerciseVer1_2_34(context)
                sharedPreferences.edit().putBoolean("DidUpdate1_2_34", true).apply()
            }

        } catch (e: InterruptedException) { }
        return "task complete"
    }
}
