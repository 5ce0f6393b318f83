/*
 * Binds a month grid of dates to a RecyclerView, drawing each in-month cell's day number, a mark
 * for today and a stamp image chosen for that date. The stamp comes from one of three sources,
 * tried in order: a StampRecord already stored through RealmHelper, a holiday or seasonal image
 * picked by month and day, or an image chosen by how many of the day's Records were answered
 * correctly first. Whichever new image is picked is written back with modifyOrSaveStamp.
 * setRandomSeasonalStamp keeps per-list flags in default SharedPreferences, shared by every cell,
 * so a seasonal stamp shown once stays remembered across binds. Taps on in-month cells are
 * forwarded to onDateClicked, which subclasses override.
 */
package com.melsavex.beartsumego.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.constant.Constants
import com.melsavex.beartsumego.helper.DateManager
import com.melsavex.beartsumego.helper.RealmHelper
import com.melsavex.beartsumego.helper.random
import com.melsavex.beartsumego.model.Record
import com.melsavex.beartsumego.model.StampRecord
import me.mattak.moment.Moment
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Open so subclasses can supply onDateClicked. recordsByDay is only handed on to onDateClicked;
 * binding reads stamps and records afresh through RealmHelper.
 */
open class DateGridAdapter(private val dateList: List<Date>, private val dateManager: DateManager,
                           private val recordsByDay: List<List<Record>>, private val context: Context): RecyclerView.Adapter<DateGridAdapter.DateRecyclerViewHolder>() {


    /**
     * One cell per entry in dateList, including dates for which isCurrentMonth is false; those
     * bind as blank cells.
     */
    override fun getItemCount(): Int {
        return dateList.size
    }

    /**
     * Looks up the four child views once per inflated layout, so rebinding a recycled holder needs
     * no further findViewById calls.
     */
    class DateRecyclerViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var containerLayout: ConstraintLayout = view.findViewById(R.id.dateListItemContainer)
        var dateTextView: TextView = view.findViewById(R.id.dateTextView)
        var todayMarkImageView: ImageView = view.findViewById(R.id.todayMarkImageView)
        var stampImageView: ImageView = view.findViewById(R.id.stampImageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DateRecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.date_list_item, parent, false)
        val viewHolder = DateRecyclerViewHolder(view)

        // The listener is set once, when the holder is created, and the same holder is later
        // rebound to other positions.
        viewHolder.containerLayout.setOnClickListener {
            // Read at click time so the index matches the date the holder currently shows, not the
            // one it was created for.
            val pos = viewHolder.adapterPosition
            // A blank cell outside the month has no day of its own to show.
            if (!dateManager.isCurrentMonth(dateList[pos])) return@setOnClickListener
            // Passes the whole list and an index rather than a single date, so an override can
            // also read neighbouring entries.
            this.onDateClicked(dateList, pos, recordsByDay)
        }

        return viewHolder
    }

    // Overridden by subclasses to handle a tapped date
    protected open fun onDateClicked(dateList: List<Date>, dateIndex: Int, recordsByDay: List<List<Record>>) {
    }

    override fun onBindViewHolder(holder: DateRecyclerViewHolder, position: Int) {
        // dateTextView
        if (!dateManager.isCurrentMonth(dateList[position])) {
            // All three views are cleared because a recycled holder may still show the text, today
            // mark or stamp of an earlier in-month date. Returning here also skips every database
            // read for these cells.
            holder.dateTextView.text = ""
            holder.todayMarkImageView.visibility = View.INVISIBLE
            holder.stampImageView.setImageResource(android.R.color.transparent)
            return
        }

        // DAY_OF_MONTH is 1-based, so a date on the ninth shows "9".
        val cal = Calendar.getInstance()
        cal.time = dateList[position]
        holder.dateTextView.text = cal[Calendar.DAY_OF_MONTH].toString()

        // todayMarkImageView, dateTextView color
        val date = dateList[position]
        val locale = Locale.getDefault()
        val moment = Moment(date, TimeZone.getDefault(), locale)
        val today = Moment()
        // Compares calendar fields rather than instants, so any time of day on the same local date
        // counts as today. Both moments use the default time zone.
        if (moment.year == today.year && moment.month == today.month && moment.day == today.day) {
            // 今日だったら日付に星をつける
            holder.todayMarkImageView.visibility = View.VISIBLE
            // The text colour is set in both branches so a recycled holder never keeps the
            // previous cell's colour.
            holder.dateTextView.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            holder.todayMarkImageView.visibility = View.INVISIBLE
            holder.dateTextView.setTextColor(ContextCompat.getColor(context, R.color.lightGray))
        }

        // stampImageView
        holder.stampImageView.setImageResource(android.R.color.transparent)
        // すでに存在しているスタンプがあるか
        var stampRecord = RealmHelper.getStampRecord(dateList[position])
        // Tracks whether an image has already been applied, so later steps neither replace it nor
        // save a new record.
        var isDisplayed = false
        // First source: a stored stamp that needsModifyStampRecord does not flag is shown as it
        // is. No records are read and nothing is saved.
        if (stampRecord != null && !RealmHelper.needsModifyStampRecord(stampRecord)) {
            // getIdentifier resolves the stored name to a drawable id in this package at run time,
            // so a saved image name must match a drawable resource name.
            val stampDrawable = context.resources.getIdentifier(stampRecord.image, "drawable", context.packageName)
            holder.stampImageView.setImageResource(stampDrawable)
            isDisplayed = true
        }

        if (!isDisplayed) {
            // レコードがあるか
            var recordNum = 0
            var correctNum = 0
            // Counts the day's records and how many have correctFirst set. correctNum later
            // selects the result stamp and is stored with whatever stamp is saved.
            RealmHelper.getTodaysRecords(dateList[position]).forEach {
                recordNum += 1
                if (it.correctFirst) {
                    correctNum += 1
                }
            }

            // Stamp work goes on only if the day has at least one record, or a stored stamp holds
            // -1 as its count. Otherwise the cell keeps its transparent stamp and nothing is
            // saved.
            if (recordNum != 0 || (stampRecord != null && stampRecord.correctNumTodays == -1)) {
                // Second source: a flagged stored stamp is still reused when its count is -1 or
                // equals today's correctNum. For example, a stored count of 2 with two first-try
                // records today keeps the old image, and nothing is rewritten.
                if (stampRecord != null
                    && RealmHelper.needsModifyStampRecord(stampRecord)
                    && (stampRecord.correctNumTodays == -1 || correctNum == stampRecord.correctNumTodays)) {
                    val stampDrawable =
                        context.resources.getIdentifier(stampRecord.image, "drawable", context.packageName)
                    holder.stampImageView.setImageResource(stampDrawable)
                    isDisplayed = true

                }

                // Third source: pick a new image, first by calendar date, then by result.
                if (!isDisplayed) {

                    // 特定の日付の時にスタンプを表示する
                    var specialImageName = ""
                    // Months run 1 to 12 here, one branch each. A matching fixed day or weekday
                    // rule gives a holiday name. Any other day goes to setRandomSeasonalStamp with
                    // that month's two preference keys and two name lists. Within a month the
                    // tests run top to bottom, so the first match wins.
                    if (moment.month == 12) {
                        if (moment.day == 24) {
                            specialImageName = Constants.StampImageNameXmas24
                        } else if (moment.day == 25) {
                            specialImageName = Constants.StampImageNameXmas25
                        } else {
                            specialImageName = setRandomSeasonalStamp(
                                moment,
                                "DidShowMuffler_201912",
                                "DidShowPoinsettia_201912",
                                Constants.StampImageNameMuffler,
                                Constants.StampImageNamePoinsettia
                            )
                        }
                    } else if (moment.month == 1) {
                        if (moment.day == 1) {
                            specialImageName =
                                Constants.StampImageNameNewYear[(0..1).random()]
                        } else if (moment.day in 8..14 && moment.weekday == 2 && locale == Locale.JAPAN) {// 成人の日：日本のみ1月の第二月曜日
                            // Reached for a day in 8..14 with weekday 2. Any seven consecutive
                            // days hold each weekday exactly once, so this matches exactly one day
                            // per month, the second such weekday. If the 1st has weekday 2, the
                            // match is the 8th; if the 1st is the day after it, the match is the
                            // 14th.
                            specialImageName =
                                Constants.StampImageNameSeijin[(0..1).random()]
                        } else {
                            specialImageName = setRandomSeasonalStamp(
                                moment,
                                "DidShowShishimai_202001",
                                "DidShowHanetsuki_202001",
                                Constants.StampImageNameShishimai,
                                Constants.StampImageNameHanetsuki
                            )
                        }
                    } else if (moment.month == 2) {
                        // Locale equality compares language and country together, so these checks
                        // need the default locale to be exactly Locale.JAPAN, not just a matching
                        // language.
                        if (moment.day == 3 && locale == Locale.JAPAN) {
                            specialImageName = Constants.StampImageNameSetsubun
                        } else if (moment.day == 14) {
                            specialImageName = Constants.StampImageNameValentine
                        } else {
                            // Wrapped in a one-element list; setRandomSeasonalStamp then always
                            // takes index 0 of it instead of drawing an index.
                            specialImageName = setRandomSeasonalStamp(
                                moment,
                                "DidShowYukidaruma_202002",
                                "DidShowSki_202002",
                                listOf(Constants.StampImageNameYukidaruma),
                                Constants.StampImageNameSki
                            )
                        }
                    } else if (moment.month == 3) {
                        if (moment.day == 3 && locale == Locale.JAPAN) {
                            specialImageName =
                                Constants.StampImageNameHinamatsuri
                        } else if (moment.day == 14 && (locale == Locale.JAPAN || locale == Locale.KOREA)) {// ホワイトデー：日本・韓国のみ3月14日
                            specialImageName = Constants.StampImageNameWhiteDay
                        } else {
                            specialImageName = setRandomSeasonalStamp(
                                moment,
                                "DidShowUme_202003",
                                "DidShow3shokuDango_202003",
                                Constants.StampImageNameUme,
                                Constants.StampImageName3shokuDango
                            )
                        }
                    } else if (moment.month == 4) {
                        if (moment.day == 1) {
                            if (moment.year == 2019) {// エイプリルフール
                                specialImageName =
                                    Constants.StampImageNameAprilFool[(0..1).random()]
                            } else {
                                specialImageName =
                                    Constants.StampImageNameAprilFool20[(0..1).random()]
                            }
                        } else if (moment.year == 2020 && moment.day == 12) {// イースター
                            specialImageName =
                                Constants.StampImageNameEaster[(0..1).random()]
                        } else {
                            specialImageName = setRandomSeasonalStamp(
                                moment,
                                "DidShowCherry_202004",
                                "DidShowSchoolbag_202004",
                                Constants.StampImageNameCherry,
                                Constants.StampImageNameSchoolbag
                            )
                        }
                    } else if (moment.month == 5) {
                        if (moment.day == 5 && locale == Locale.JAPAN) {// 子供の日
                            specialImageName =
                                Constants.StampImageNameKodomo[(0..1).random()]
                        } else if (moment.day in 8..14 && moment.weekday == 1) {// 母の日：5月の第二日曜日
                            // The same seven-day window test, here with weekday 1. Unlike most
                            // holiday tests in this method, it has no locale condition.
                            specialImageName =
                                Constants.StampImageNameMother[(0..1).random()]
                        } else {
                            specialImageName = setRandomSeasonalStamp(
                                moment,
                                "DidShowKashiwamochi_202005",
                                "DidShowSuzuran_202005",
                                Constants.StampImageNameKashiwamochi,
                                Constants.StampImageNameSuzuran
                            )
                        }
                    } else if (moment.month == 6) {
                        if (moment.day in 15..21 && moment.weekday == 1) {// 父の日：6月の第三日曜日
                            // Days 15..21 hold the third occurrence of each weekday. The index
                            // drawn from 0..3 needs a list of four names.
                            specialImageName =
                                Constants.StampImageNameFather[(0..3).random()]
                        } else {
                            specialImageName = setRandomSeasonalStamp(
                                moment,
                                "DidShowAjisai_201906",
                                "DidShowRain_201906",
                                Constants.StampImageNameAjisai,
                                Constants.StampImageNameRain
                            )
                        }
                    } else if (moment.month == 7) {
                        // Day 7 is tested before the year-specific days and before the 15..21
                        // weekday rule, and the year-specific days come before that generic rule.
                        if (moment.day == 7) {
                            specialImageName = Constants.StampImageNameTanabata
                        } else if (moment.year == 2019 && moment.day == 15 && locale == Locale.JAPAN) {
                            specialImageName = Constants.StampImageNameUminohi
                        } else if (moment.year == 2020 && moment.day == 23 && locale == Locale.JAPAN) {
                            specialImageName = Constants.StampImageNameUminohi
                        } else if (moment.year == 2020 && moment.day == 24 && locale == Locale.JAPAN) {
                            specialImageName = Constants.StampImageNameSports[(0..1).random()]
                        } else if (moment.year == 2021 && moment.day == 22 && locale == Locale.JAPAN) {
                            specialImageName = Constants.StampImageNameUminohi
                        } else if (moment.year == 2021 && moment.day == 23 && locale == Locale.JAPAN) {
                            specialImageName =
                                Constants.StampImageNameSports[(0..1).random()]
                        } else if (moment.day in 15..21 && moment.weekday == 2 && locale == Locale.JAPAN) {// 海の日：7月の第三月曜日
                            specialImageName = Constants.StampImageNameUminohi
                        } else {
                            specialImageName = setRandomSeasonalStamp(
                                moment,
                                "DidShowSuika_201907",
                                "DidShowHimawari_201907",
                                Constants.StampImageNameSuika,
                                Constants.StampImageNameHimawari
                            )
                        }
                    } else if (moment.month == 8) {
                        // The year-specific days are checked before the generic day 11 test, so in
                        // those years both days can match.
                        if (moment.year == 2019 && moment.day == 11 && locale == Locale.JAPAN) {
                            specialImageName =
                                Constants.StampImageNameYamanohi[(0..1).random()]
                        } else if (moment.year == 2020 && moment.day == 10 && locale == Locale.JAPAN) {
                            specialImageName =
                                Constants.StampImageNameYamanohi[(0..1).random()]
                        } else if (moment.year == 2021 && moment.day == 8 && locale == Locale.JAPAN) {
                            specialImageName =
                                Constants.StampImageNameYamanohi[(0..1).random()]
                        } else if (moment.day == 11 && locale == Locale.JAPAN) {// その他の年: 8/11
                            specialImageName =
                                Constants.StampImageNameYamanohi[(0..1).random()]
                        } else {
                            specialImageName = setRandomSeasonalStamp(
                                moment,
                                "DidShowHanabi_201908",
                                "DidShowUkiwa_201908",
                                listOf(Constants.StampImageNameHanabi),
                                Constants.StampImageNameUkiwa
                            )
                        }
                    } else if (moment.month == 9) {
                        if (moment.year == 2019 && moment.day == 13) {
                            specialImageName =
                                Constants.StampImageNameOtsukimi
                        } else if (moment.year == 2021 && moment.day == 21) {
                            specialImageName =
                                Constants.StampImageNameOtsukimi
                        } else if (moment.year == 2022 && moment.day == 10) {
                            specialImageName =
                                Constants.StampImageNameOtsukimi
                        } else if (moment.year == 2023 && moment.day == 29) {
                            specialImageName =
                                Constants.StampImageNameOtsukimi
                        } else if (moment.day in 15..21 && moment.weekday == 2 && locale == Locale.JAPAN) {// 敬老の日：9月の第三月曜日
                            specialImageName =
                                Constants.StampImageNameKeiro[(0..1).random()]
                        } else {
                            specialImageName = setRandomSeasonalStamp(
                                moment,
                                "DidShowCosmos_201909",
                                "DidShowGrape_201909",
                                Constants.StampImageNameCosmos,
                                Constants.StampImageNameGrape
                            )
                        }
                    } else if (moment.month == 10) {
                        // A second-Monday match in this month is skipped for the two excluded
                        // years, for which the branches above give the sports stamp on fixed days
                        // instead.
                        if (moment.day in 8..14 && moment.weekday == 2 && locale == Locale.JAPAN && moment.year != 2020 && moment.year != 2021) {// 体育の日・スポーツの日：10月の第二月曜日（2020年・2021年は7月）
                            specialImageName = Constants.StampImageNameSports[(0..1).random()]
                        } else if (moment.day == 31) {
                            specialImageName =
                                Constants.StampImageNameHalloween[(0..1).random()]
                        } else if (moment.year == 2020 && moment.day == 1) {
                            specialImageName =
                                Constants.StampImageNameOtsukimi
                        } else {
                            specialImageName = setRandomSeasonalStamp(
                                moment,
                                "DidShowAutumnFruits_201910",
                                "DidShowEatAutumn_201910",
                                Constants.StampImageNameAutumnFruits,
                                Constants.StampImageNameEatAutumn
                            )
                        }
                    } else if (moment.month == 11) {
                        if (moment.day == 3 && locale == Locale.JAPAN) {// 文化の日
                            specialImageName =
                                Constants.StampImageNameBunka[(0..1).random()]
                        } else if (moment.day == 11 && locale == Locale.JAPAN) {
                            specialImageName =
                                Constants.StampImageNamePocky
                        } else if (moment.day == 23 && locale == Locale.JAPAN) {// 勤労感謝の日
                            specialImageName =
                                Constants.StampImageNameOtsukare[(0..1).random()]
                        } else {
                            specialImageName = setRandomSeasonalStamp(
                                moment,
                                "DidShowMomiji_201911",
                                "DidShowYakiimo_201911",
                                Constants.StampImageNameMomiji,
                                Constants.StampImageNameYakiimo
                            )
                        }
                    }

                    // An empty name means no holiday matched and setRandomSeasonalStamp chose
                    // nothing, so the result-based pick below applies. Either way, the name and
                    // today's correctNum are saved, replacing a flagged stored stamp or creating a
                    // new record.
                    if (specialImageName != "") {
                        val stampDrawable =
                            context.resources.getIdentifier(specialImageName, "drawable", context.packageName)
                        holder.stampImageView.setImageResource(stampDrawable)

                        // save to realm
                        modifyOrSaveStamp(stampRecord, dateList[position], specialImageName, correctNum)

                    } else { // ランダムなスタンプを設定する
                        var randomImageName: String = "";
                        // A count of 3 maps to one list and 2 to another. Every other count,
                        // including 0 or anything above 3, uses the third list. Each index is
                        // drawn from 0..3, so every list needs four names.
                        if (correctNum == 3) {
                            randomImageName =
                                Constants.StampImageNamePerfect[(0..3).random()]
                        } else if (correctNum == 2) {
                            randomImageName =
                                Constants.StampImageNameGood[(0..3).random()]
                        } else {
                            randomImageName =
                                Constants.StampImageNameCheerup[(0..3).random()]
                        }
                        val stampDrawable =
                            context.resources.getIdentifier(randomImageName, "drawable", context.packageName)
                        holder.stampImageView.setImageResource(stampDrawable)

                        // save to realm
                        modifyOrSaveStamp(stampRecord, dateList[position], randomImageName, correctNum)
                    }

                }
            }
        }
    }

    /**
     * Updates the loaded record in place if there is one, otherwise creates a StampRecord with a
     * fresh id. Storing correctNum lets the second source reuse this image on later binds while
     * the count stays the same.
     */
    private fun modifyOrSaveStamp(orgSr: StampRecord?, date: Date, imageStr: String, correctNum: Int) {
        if (orgSr != null) {
            RealmHelper.modifyStampRecord(orgSr, imageStr, correctNum)
        } else {
            val newSr = StampRecord().apply {
                // Takes the next id from StampRecord.incrementID before the record is added
                // through RealmHelper.
                id = StampRecord.incrementID()
                this.date = date
                image = imageStr
                correctNumTodays = correctNum
            }
            RealmHelper.addStampRecord(newSr)
        }

    }

    // TODO すべてのstampnameListを渡すのではなく、どの季節かで判断してstampNameListを渡すべき
    private fun setRandomSeasonalStamp(moment: Moment, prefName1: String, prefName2: String, stampNameList1: List<String>, stampNameList2: List<String>): String {
        // Stays empty when nothing is chosen, which the caller treats as a signal to fall back to
        // the result-based stamp.
        var imageName = ""
        // Each key records whether its list has been shown. The prefs are shared by every cell and
        // persist, so a flag set for one date also affects every later bind of any date.
        val tapPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val isShowed1 = tapPrefs.getBoolean(prefName1, false)
        val isShowed2 = tapPrefs.getBoolean(prefName2, false)
        // Passes for five of the thirty values in 0..29. The branch below it is tried only when
        // this draw fails.
        if ((0..29).random() < 5) {
            // 両方一回も表示したことがないor両方表示したことがある場合、確率で決める
            if ((!isShowed1 && !isShowed2) || (isShowed1 && isShowed2)) {
                var rand = (0..3).random()
                if (rand < 2) {
                    imageName = if (stampNameList1.size == 1) stampNameList1[0] else stampNameList1[rand]
                    // The flag is set as soon as a name is chosen, before the caller has drawn it.
                    // apply writes the change to disk asynchronously.
                    tapPrefs.edit().putBoolean(prefName1, true).apply()
                } else {
                    imageName = if (stampNameList2.size == 1) stampNameList2[0] else stampNameList2[rand - 2]
                    tapPrefs.edit().putBoolean(prefName2, true).apply()
                }
            } else if (!isShowed1) {
                // Exactly one flag is set on this path, so the list not yet shown is taken. A list
                // with more than one name needs at least two, since the index is drawn from 0..1.
                imageName = if (stampNameList1.size == 1) stampNameList1[0] else stampNameList1[(0..1).random()]
                tapPrefs.edit().putBoolean(prefName1, true).apply()
            } else {// !isShowed2
                imageName = if (stampNameList2.size == 1) stampNameList2[0] else stampNameList2[(0..1).random()]
                tapPrefs.edit().putBoolean(prefName2, true).apply()
            }
        } else if (moment.day >= 26) {
            // 月末までに未表示の季節スタンプがあれば表示する
            if (!isShowed1) {
                // Used when the draw failed and the day is 26 or later. The first list still
                // unshown is forced, and it is reached only for days that got this far in
                // onBindViewHolder. If both flags are already set, the name stays empty.
                imageName = if (stampNameList1.size == 1) stampNameList1[0] else stampNameList1[(0..1).random()]
                tapPrefs.edit().putBoolean(prefName1, true).apply()
            } else if (!isShowed2) {
                imageName = if (stampNameList2.size == 1) stampNameList2[0] else stampNameList2[(0..1).random()]
                tapPrefs.edit().putBoolean(prefName2, true).apply()
            }
        }
        // Returns a drawable name for the caller to resolve with getIdentifier, or the empty
        // string.
        return imageName
    }
}
