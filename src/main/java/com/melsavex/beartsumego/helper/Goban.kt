package com.melsavex.beartsumego.helper

import com.melsavex.beartsumego.constant.Color
import com.melsavex.beartsumego.constant.CoordStatus
import com.melsavex.beartsumego.model.MoveWizView

/**
 * Go rules on a 19x19 board. Points run from 1 to 19; rows and columns 0 and 20 are Out.
 */
class Goban {
    private val size = 19
    private val board = Array(size + 2) { x ->
        Array(size + 2) { y -> if (x in 1..size && y in 1..size) CoordStatus.Space else CoordStatus.Out }
    }

    // 手番
    var turn = Color.Black

    /**
     * Moves played by inputMove and not undone. It is counted before it is read, so the first move
     * is 1.
     */
    var moveNum = 0

    // The point the side to move may not retake at once (ko), or null
    private var koPoint: Pair<Int, Int>? = null
    // koPoint before each played move, so that undo puts it back
    private val koHistory = mutableListOf<Pair<Int, Int>?>()

    // 初期配置 (取りも手番の変更もしない)
    fun setInitialMoves(moveWizViews: List<MoveWizView>) {
        moveWizViews.forEach { wiz ->
            wiz.move?.let { justSetStone(it.x, it.y, it.color) }
        }
    }

    /**
     * Whether turn may play at x, y: an empty point, no suicide unless it captures, and not the
     * retake of a ko (taking back the single stone that has just taken one stone at x, y).
     */
    fun checkLegal(x: Int, y: Int): Boolean {
        if (x !in 1..size || y !in 1..size || board[x][y] != CoordStatus.Space) return false
        board[x][y] = statusOf(turn)
        val captured = capturedBy(x, y)
        val isSuicide = captured.isEmpty() && liberties(group(x, y)) == 0
        board[x][y] = CoordStatus.Space
        if (isSuicide) return false
        return !(Pair(x, y) == koPoint && captured.size == 1)
    }

    // 石をおき、取られた石の座標を返す
    fun inputMove(x: Int, y: Int): List<Pair<Int, Int>> {
        board[x][y] = statusOf(turn)
        val captured = capturedBy(x, y)
        captured.forEach { board[it.first][it.second] = CoordStatus.Space }

        koHistory.add(koPoint)
        // A single stone that took a single stone and is left with that point as its one liberty
        val own = group(x, y)
        koPoint = if (captured.size == 1 && own.size == 1 && liberties(own) == 1) captured[0] else null

        moveNum += 1
        turn = reverseColor(turn)
        return captured
    }

    fun reverseColor(color: Color): Color = if (color == Color.Black) Color.White else Color.Black

    /**
     * Takes off the stone of the last move, counts that move off and gives the turn back to the
     * stone's colour. The captured stones are put back with justSetStone.
     */
    fun justRemoveStone(x: Int, y: Int) {
        colorOf(board[x][y])?.let { turn = it }
        board[x][y] = CoordStatus.Space
        moveNum -= 1
        koPoint = koHistory.removeLastOrNull()
    }

    // 石を置くだけ (取りも手番の変更もしない)
    fun justSetStone(x: Int, y: Int, color: Color) {
        board[x][y] = statusOf(color)
    }

    private fun statusOf(color: Color): CoordStatus =
        if (color == Color.Black) CoordStatus.Black else CoordStatus.White

    private fun colorOf(status: CoordStatus): Color? = when (status) {
        CoordStatus.Black -> Color.Black
        CoordStatus.White -> Color.White
        else -> null
    }

    private fun neighbors(x: Int, y: Int): List<Pair<Int, Int>> =
        listOf(Pair(x - 1, y), Pair(x + 1, y), Pair(x, y - 1), Pair(x, y + 1))

    // Opponent stones next to x, y whose group has no liberty left
    private fun capturedBy(x: Int, y: Int): List<Pair<Int, Int>> {
        val opponent = statusOf(reverseColor(colorOf(board[x][y])!!))
        val captured = linkedSetOf<Pair<Int, Int>>()
        for (n in neighbors(x, y)) {
            if (board[n.first][n.second] == opponent && n !in captured) {
                val stones = group(n.first, n.second)
                if (liberties(stones) == 0) captured.addAll(stones)
            }
        }
        return captured.toList()
    }

    // 連 (つながった同じ色の石)
    private fun group(x: Int, y: Int): Set<Pair<Int, Int>> {
        val status = board[x][y]
        val stones = mutableSetOf(Pair(x, y))
        val stack = mutableListOf(Pair(x, y))
        while (stack.isNotEmpty()) {
            val p = stack.removeAt(stack.size - 1)
            for (n in neighbors(p.first, p.second)) {
                if (board[n.first][n.second] == status && stones.add(n)) stack.add(n)
            }
        }
        return stones
    }

    private fun liberties(stones: Set<Pair<Int, Int>>): Int =
        stones.flatMap { neighbors(it.first, it.second) }
            .filter { board[it.first][it.second] == CoordStatus.Space }
            .toSet().size
}
