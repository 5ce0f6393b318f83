package com.melsavex.beartsumego

import com.melsavex.beartsumego.constant.Color
import com.melsavex.beartsumego.helper.Goban
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Go rules GobanLayout plays every move through. The board is private: a point shows as empty
 * when the side to move may play there, as taken when it may not (points chosen so that no other
 * rule applies).
 */
@RunWith(RobolectricTestRunner::class)
class GobanTest {

    private fun goban(black: String, white: String) = Goban().apply {
        points(black).forEach { justSetStone(it.first, it.second, Color.Black) }
        points(white).forEach { justSetStone(it.first, it.second, Color.White) }
    }

    // "x,y x,y ..." to points
    private fun points(s: String) = s.split(" ").filter { it.isNotEmpty() }
        .map { p -> p.split(",").let { Pair(it[0].toInt(), it[1].toInt()) } }

    @Test
    fun capturesAGroupAndAStoneAtTheEdge() {
        // White pair 10,10 10,11 with liberties 11,11 and 10,12; white 1,5 on the edge with one
        val g = goban("9,10 11,10 10,9 9,11 1,4 2,5", "10,10 10,11 1,5")

        assertEquals(emptyList<Pair<Int, Int>>(), g.inputMove(11, 11))
        assertEquals(Color.White, g.turn)
        g.inputMove(15, 15)
        assertEquals(setOf(Pair(10, 10), Pair(10, 11)), g.inputMove(10, 12).toSet())
        assertEquals(3, g.moveNum)
        assertEquals(Color.White, g.turn)
        // White may play into the hole again; the capturing stone stays
        assertTrue(g.checkLegal(10, 10))
        assertTrue(g.checkLegal(10, 11))
        assertFalse(g.checkLegal(10, 12))

        g.inputMove(16, 16)
        assertEquals(listOf(Pair(1, 5)), g.inputMove(1, 6))
        g.inputMove(17, 17)
        assertTrue(g.checkLegal(1, 5))
    }

    @Test
    fun refusesOccupiedPointsAndSuicideButAllowsASuicideThatCaptures() {
        // Black to play. 1,1 and 19,19 have no liberty; at 19,19 black takes the last liberty of
        // white 18,19
        val g = goban("17,19 18,18 1,10", "2,1 1,2 18,19 19,18 1,9 2,10 2,11 1,12")

        assertFalse(g.checkLegal(2, 1))
        assertFalse(g.checkLegal(17, 19))
        assertFalse(g.checkLegal(1, 1))
        // Black 1,11 would leave the two stones 1,10 1,11 without a liberty
        assertFalse(g.checkLegal(1, 11))

        assertTrue(g.checkLegal(19, 19))
        assertEquals(listOf(Pair(18, 19)), g.inputMove(19, 19))
    }

    @Test
    fun koRetakeIsRefusedUntilAMoveElsewhereAndUndoBringsTheBanBack() {
        //   . B W .      (row 4)
        //   B W . W      (row 5, columns 4..7)
        //   . B W .      (row 6)
        val g = goban("5,4 4,5 5,6", "6,4 5,5 7,5 6,6")
        assertEquals(listOf(Pair(5, 5)), g.inputMove(6, 5))
        assertFalse(g.checkLegal(5, 5))

        g.inputMove(15, 15)
        g.inputMove(15, 3)
        assertTrue(g.checkLegal(5, 5))

        // Undoing both moves elsewhere, as GobanLayout.undo does, brings the ban back
        g.justRemoveStone(15, 3)
        g.justRemoveStone(15, 15)
        assertEquals(Color.White, g.turn)
        assertFalse(g.checkLegal(5, 5))
        g.inputMove(15, 15)
        g.inputMove(15, 3)
        assertEquals(listOf(Pair(6, 5)), g.inputMove(5, 5))
    }

    @Test
    fun undoRestoresThePositionTheTurnAndTheMoveCount() {
        val g = goban("9,10 11,10 10,9 9,11 11,11", "10,10 10,11")
        val captured = g.inputMove(10, 12)
        g.inputMove(3, 3)

        // As GobanLayout.undo: take the last stone off, then the one before and put back what it
        // captured
        g.justRemoveStone(3, 3)
        assertEquals(Color.White, g.turn)
        assertEquals(1, g.moveNum)
        g.justRemoveStone(10, 12)
        captured.forEach { g.justSetStone(it.first, it.second, Color.White) }
        assertEquals(Color.Black, g.turn)
        assertEquals(0, g.moveNum)
        assertFalse(g.checkLegal(10, 10))
        assertFalse(g.checkLegal(10, 11))
        assertTrue(g.checkLegal(3, 3))

        // The same capture can be played again
        assertEquals(captured.toSet(), g.inputMove(10, 12).toSet())
        assertEquals(1, g.moveNum)
    }
}
