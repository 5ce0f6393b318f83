/*
 * Returns a random Int between start and endInclusive, both included.
 */
package com.melsavex.beartsumego.helper

import java.util.Random

/**
 * ランダム
 */
fun ClosedRange<Int>.random(): Int {
    return Random().nextInt(endInclusive + 1 - start) + start
}
