/*
 * Holds shared string constants in the companion object of a class with no instance members, so
 * callers read them as Constants.Name without creating anything. There are two groups. Stamp image
 * names are either a single String or a read-only List<String> of alternative names that mostly
 * differ only in a trailing _b or _w. The KEY_ values are compile-time string constants for flags,
 * dates and settings. Nothing here links the groups; the only structure is the order of entries
 * inside each list.
 */
package com.melsavex.beartsumego.constant

/**
 * Only the companion object has members, so an instance of this class carries nothing.
 */
class Constants {
    /**
     * The List values are plain val because a List cannot be const; they are built once when the
     * companion object is first touched.
     */
    companion object {
        /**
         * The layout is four names made from two base words, each with a _b then a _w variant, so
         * indices 0–1 share one word and indices 2–3 share the other.
         */
        val StampImageNamePerfect = listOf(
            "stamp_perfect_b",
            "stamp_perfect_w",
            "stamp_genius_b",
            "stamp_genius_w"
        )
        /**
         * This has the same four-entry layout as the perfect list, so code that picks an index for
         * one of these lists gets a matching variant position in the others.
         */
        val StampImageNameGood = listOf(
            "stamp_good_b",
            "stamp_good_w",
            "stamp_great_b",
            "stamp_great_w"
        )
        /**
         * This is the third list with the same four-entry, two-word layout.
         */
        val StampImageNameCheerup = listOf(
            "stamp_cheerup_b",
            "stamp_cheerup_w",
            "stamp_keeptrying_b",
            "stamp_keeptrying_w"
        )
        /**
         * These two Christmas names are separate Strings, not a list, and their suffixes do not
         * follow the _b/_w pattern; code that handles stamps generically must accept both String
         * and List<String> shapes.
         */
        val StampImageNameXmas24 = "stamp_xmas_tree"
        val StampImageNameXmas25 = "stamp_xmas_w"

        /**
         * In the two-entry lists from here on, index 0 is the _b name and index 1 is the _w name.
         */
        val StampImageNameNewYear = listOf("stamp_newyear_b", "stamp_newyear_w")
        val StampImageNameSetsubun = "stamp_setsubun_r"
        val StampImageNameValentine = "stamp_valentine"
        val StampImageNameHinamatsuri = "stamp_hinamatsuri"
        val StampImageNameWhiteDay = "stamp_whiteday"
        val StampImageNameAprilFool = listOf("stamp_aprilfool_b", "stamp_aprilfool_w")
        val StampImageNameKodomo = listOf("stamp_kodomonohi_b", "stamp_kodomonohi_w")
        val StampImageNameMother = listOf("stamp_mothers_day_b", "stamp_mothers_day_w")
        /**
         * This is the only seasonal list with four entries and two-letter suffixes (bb, by, wb,
         * wy), so code that assumes every seasonal list has exactly two entries would never reach
         * the last two.
         */
        val StampImageNameFather =
            listOf("stamp_fathers_day_bb", "stamp_fathers_day_by", "stamp_fathers_day_wb", "stamp_fathers_day_wy")
        val StampImageNameAjisai = listOf("stamp_ajisai_b", "stamp_ajisai_w")
        val StampImageNameRain = listOf("stamp_rain_b", "stamp_rain_w")

        val StampImageNameTanabata = "stamp_tanabata"
        val StampImageNameUminohi = "stamp_uminohi"
        val StampImageNameSuika = listOf("stamp_suika_b", "stamp_suika_w")

        val StampImageNameHimawari = listOf("stamp_himawari_b", "stamp_himawari_w")
        val StampImageNameYamanohi = listOf("stamp_yamanohi_b", "stamp_yamanohi_w")
        val StampImageNameHanabi = "stamp_hanabi"
        val StampImageNameUkiwa = listOf("stamp_ukiwa_b", "stamp_ukiwa_w")
        val StampImageNameOtsukimi = "stamp_otsukimi"
        val StampImageNameKeiro = listOf("stamp_keiro_b", "stamp_keiro_w")

        val StampImageNameCosmos = listOf("stamp_cosmos_b", "stamp_cosmos_w")
        val StampImageNameGrape = listOf("stamp_grape_b", "stamp_grape_w")
        val StampImageNameTaiiku = listOf("stamp_taiiku_b", "stamp_taiiku_w")
        val StampImageNameHalloween = listOf("stamp_halloween_b", "stamp_halloween_w")
        val StampImageNameAutumnFruits = listOf("stamp_autumn_fruits_b", "stamp_autumn_fruits_w")
        val StampImageNameEatAutumn = listOf("stamp_eat_autumn_b", "stamp_eat_autumn_w")
        val StampImageNameBunka = listOf("stamp_bunka_b", "stamp_bunka_w")
        val StampImageNamePocky = "stamp_pocky"
        val StampImageNameOtsukare = listOf("stamp_otsukare_b", "stamp_otsukare_w")
        val StampImageNameMomiji = listOf("stamp_momiji_b", "stamp_momiji_w")
        val StampImageNameYakiimo = listOf("stamp_yakiimo_b", "stamp_yakiimo_w")
        val StampImageNameMuffler = listOf("stamp_muffler_b", "stamp_muffler_w")
        val StampImageNamePoinsettia = listOf("stamp_poinsettia_b", "stamp_poinsettia_w")
        val StampImageNameSeijin = listOf("stamp_seijin_b", "stamp_seijin_w")
        val StampImageNameShishimai = listOf("stamp_shishimai_b", "stamp_shishimai_w")

        val StampImageNameHanetsuki = listOf("stamp_hanetsuki_b", "stamp_hanetsuki_w")
        val StampImageNameYukidaruma = "stamp_yukidaruma"
        val StampImageNameSki = listOf("stamp_ski_b", "stamp_ski_w")
        val StampImageNameUme = listOf("stamp_ume_b", "stamp_ume_w")
        val StampImageName3shokuDango = listOf("stamp_3shoku_dango_b", "stamp_3shoku_dango_w")
        /**
         * This list is separate from StampImageNameAprilFool and has an extra _20 in each name, so
         * the two lists never share a value.
         */
        val StampImageNameAprilFool20 = listOf("stamp_aprilfool_20_b", "stamp_aprilfool_20_w")
        val StampImageNameEaster = listOf("stamp_easter_b", "stamp_easter_w")
        val StampImageNameCherry = listOf("stamp_cherry_b", "stamp_cherry_w")
        val StampImageNameSchoolbag = listOf("stamp_schoolbag_b", "stamp_schoolbag_w")
        val StampImageNameKashiwamochi = listOf("stamp_kashiwamochi_b", "stamp_kashiwamochi_w")
        val StampImageNameSuzuran = listOf("stamp_suzuran_b", "stamp_suzuran_w")
        val StampImageNameSports = listOf("stamp_sports_b", "stamp_sports_w")

        /**
         * The KEY_ constants start here. Anything that compares or looks entries up by these
         * strings sees only the literal value, so renaming a constant changes nothing at runtime,
         * but editing a literal stops it matching values written earlier.
         */
        const val KEY_CLEAR_CHECKMARK_DATE = "ClearCheckmarkDate"
        const val KEY_DID_SHOW_MISC_1_2 = "DidShowMisc1_2"
        const val KEY_DID_SHOW_MISC_1_2_2 = "DidShowMisc1_2_2"
        /**
         * These three refresh keys differ only by the trailing year digits, in both the constant
         * name and the value.
         */
        const val KEY_DID_REFRESH_STAMP_FLAG_2020 = "DidRefreshStampFlag_2020"
        const val KEY_DID_REFRESH_STAMP_FLAG_2021 = "DidRefreshStampFlag_2021"
        const val KEY_DID_REFRESH_STAMP_FLAG_2023 = "DidRefreshStampFlag_2023"
        const val KEY_DID_MODIFY_STAMP_1_1 = "DidModifyStamp1_1"
        const val KEY_DID_SHOW_RAIN_201906 = "DidShowRain_201906"
        const val KEY_DID_SHOW_AJISAI_201906 = "DidShowAjisai_201906"
        /**
         * In each update key the value is the constant's suffix appended to "DidUpdate", for
         * example KEY_DID_UPDATE_1_2_10 → "DidUpdate1_2_10". The last number skips values such as
         * 9, 11 and 13, so these keys cannot be produced by counting upward.
         */
        const val KEY_DID_UPDATE_1_1 = "DidUpdate1_1"
        const val KEY_DID_UPDATE_1_2 = "DidUpdate1_2"
        const val KEY_DID_UPDATE_1_2_1 = "DidUpdate1_2_1"
        const val KEY_DID_UPDATE_1_2_2 = "DidUpdate1_2_2"
        const val KEY_DID_UPDATE_1_2_3 = "DidUpdate1_2_3"
        const val KEY_DID_UPDATE_1_2_4 = "DidUpdate1_2_4"
        const val KEY_DID_UPDATE_1_2_5 = "DidUpdate1_2_5"
        const val KEY_DID_UPDATE_1_2_6 = "DidUpdate1_2_6"
        const val KEY_DID_UPDATE_1_2_7 = "DidUpdate1_2_7"
        const val KEY_DID_UPDATE_1_2_8 = "DidUpdate1_2_8"
        const val KEY_DID_UPDATE_1_2_10 = "DidUpdate1_2_10"
        const val KEY_DID_UPDATE_1_2_12 = "DidUpdate1_2_12"
        const val KEY_DID_UPDATE_1_2_14 = "DidUpdate1_2_14"
        const val KEY_DID_UPDATE_1_2_15 = "DidUpdate1_2_15"
        const val KEY_DID_UPDATE_1_2_16 = "DidUpdate1_2_16"
        const val KEY_DID_UPDATE_1_2_18 = "DidUpdate1_2_18"
        const val KEY_DID_UPDATE_1_2_19 = "DidUpdate1_2_19"
        const val KEY_DID_UPDATE_1_2_20 = "DidUpdate1_2_20"
        const val KEY_DID_UPDATE_1_2_21 = "DidUpdate1_2_21"
        const val KEY_DID_UPDATE_1_2_22 = "DidUpdate1_2_22"
        const val KEY_DID_UPDATE_1_2_23 = "DidUpdate1_2_23"
        const val KEY_DID_UPDATE_1_2_25 = "DidUpdate1_2_25"
        const val KEY_DID_UPDATE_1_2_27 = "DidUpdate1_2_27"
        const val KEY_DID_UPDATE_1_2_28 = "DidUpdate1_2_28"
        const val KEY_DID_UPDATE_1_2_29 = "DidUpdate1_2_29"
        const val KEY_DID_UPDATE_1_2_30 = "DidUpdate1_2_30"
        const val KEY_DID_UPDATE_1_2_31 = "DidUpdate1_2_31"
        const val KEY_DID_UPDATE_1_2_33 = "DidUpdate1_2_33"
        const val KEY_DID_UPDATE_1_2_34 = "DidUpdate1_2_34"

        /**
         * The keys below are single-purpose settings and flags, not part of the update sequence
         * above.
         */
        const val KEY_RANDOM_EXERCISE_ROTATE = "RandomExerciseRotate"
        const val KEY_RECEIPT_CHECK_DATE = "ReceiptCheckDate"
        const val KEY_DID_REQUEST_REVIEW = "DidRequestReview"
        /**
         * Each DidShow key ends in a six-digit suffix that appears identically in the constant
         * name and the value, for example _201907 in both.
         */
        const val KEY_DID_SHOW_SUIKA_201907 = "DidShowSuika_201907"
        const val KEY_DID_SHOW_HIMAWARI_201907 = "DidShowHimawari_201907"
        const val KEY_DID_SHOW_SHISHIMAI_202001 = "DidShowShishimai_202001"
        const val KEY_DID_SHOW_HANETSUKI_202001 = "DidShowHanetsuki_202001"
        const val KEY_DID_SHOW_YUKIDARUMA_202002 = "DidShowYukidaruma_202002"
        const val KEY_DID_SHOW_SKI_202002 = "DidShowSki_202002"
        const val KEY_DID_SHOW_UME_202003 = "DidShowUme_202003"
        const val KEY_DID_SHOW_3SHOKU_DANGO_202003 = "DidShow3shokuDango_202003"
        const val KEY_DID_SHOW_HANABI_201908 = "DidShowHanabi_201908"
        const val KEY_DID_SHOW_CHERRY_202004 = "DidShowCherry_202004"
        const val KEY_DID_SHOW_SCHOOLBAG_202004 = "DidShowSchoolbag_202004"
        const val KEY_DID_SHOW_KASHIWAMOCHI_202005 = "DidShowKashiwamochi_202005"
        const val KEY_DID_SHOW_SUZURAN_202005 = "DidShowSuzuran_202005"

        /**
         * These continue the DidShow pattern; they are grouped apart from the keys above even
         * though they share the same naming scheme.
         */
        const val KEY_DID_SHOW_UKIWA_201908 = "DidShowUkiwa_201908"
        const val KEY_DID_SHOW_COSMOS_201909 = "DidShowCosmos_201909"
        const val KEY_DID_SHOW_GRAPE_201909 = "DidShowGrape_201909"
        const val KEY_DID_SHOW_AUTUMN_FRUITS_201910 = "DidShowAutumnFruits_201910"
        const val KEY_DID_SHOW_EAT_AUTUMN_201910 = "DidShowEatAutumn_201910"
        const val KEY_DID_SHOW_MOMIJI_201911 = "DidShowMomiji_201911"
        const val KEY_DID_SHOW_YAKIIMO_201911 = "DidShowYakiimo_201911"
        const val KEY_DID_SHOW_MUFFLER_201912 = "DidShowMuffler_201912"
        const val KEY_DID_SHOW_POINSETTIA_201912 = "DidShowPoinsettia_201912"

        /**
         * These two keys carry no numeric suffix, unlike most of the flags above.
         */
        const val KEY_SHOW_TIMER = "ShowTimer"
        const val KEY_TODAYS_SCOPE = "TodaysScope"

    }
}
