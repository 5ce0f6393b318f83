@file:JvmName("ProductKt")

package com.melsavex.beartsumego.constant

/**
 * fromProductId matches these strings exactly, so each must stay unique. Changing one stops that
 * product being found by ID.
 */
const val PID_BegLv1_1 = "beartsumego_beginner_lv1_1"
const val PID_BegLv2_1 = "beartsumego_beginner_lv2_1"
const val PID_BegLv3_1 = "beartsumego_beginner_lv3_1"
const val PID_BegSet_1 = "beartsumego_beginner_set_1"
const val PID_IntLv1_1 = "beartsumego_intermediate_lv1_1"
const val PID_IntLv2_1 = "beartsumego_intermediate_lv2_1"
const val PID_IntLv3_1 = "beartsumego_intermediate_lv3_1"
const val PID_IntSet_1 = "beartsumego_intermediate_set_1"
/**
 * Basic IDs end in _1 even though their constant names have no suffix.
 */
const val PID_BasLv1 = "beartsumego_basic_lv1_1"
const val PID_BasLv2 = "beartsumego_basic_lv2_1"
const val PID_BasLv3 = "beartsumego_basic_lv3_1"
const val PID_BasSet = "beartsumego_basic_set_1"
const val PID_AdvLv1_1 = "beartsumego_advanced_lv1_1"
const val PID_AdvLv2_1 = "beartsumego_advanced_lv2_1"
const val PID_AdvLv3_1 = "beartsumego_advanced_lv3_1"
const val PID_AdvSet_1 = "beartsumego_advanced_set_1"
const val PID_IntLv1_2 = "beartsumego_intermediate_lv1_2"
const val PID_IntLv2_2 = "beartsumego_intermediate_lv2_2"
const val PID_IntLv3_2 = "beartsumego_intermediate_lv3_2"
const val PID_IntSet_2 = "beartsumego_intermediate_set_2"
