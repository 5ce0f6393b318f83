package com.melsavex.beartsumego

import com.melsavex.beartsumego.helper.SgfConverter
import com.melsavex.beartsumego.model.Node
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Reading a problem file into the move tree that ExerciseActivity plays. */
@RunWith(RobolectricTestRunner::class)
class SgfConverterTest {

    @Test
    fun problemWithANodeALineIsReadAndOneWithoutABlackMoveGivesNoMoves() {
        val sgf = SgfConverter.strToSgf("(;SZ[19]AB[qc][rd]AW[rc][sc]\n(;B[sb]\n;W[sd]\n;B[sa]C[正解])\n(;B[sd]\n;W[sb]))")
        // Read apart, so that a reading that never ends fails the test instead of hanging it.
        val roots = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
            .submit(Callable { SgfConverter.construeNodes(sgf, 0, 0).nodes }).get(20, TimeUnit.SECONDS)
        assertEquals(listOf("B[19-2]W[19-4]B[19-1])", "B[19-4]W[19-2])"), roots.map { it.toString() })
        // The nodes, linked both ways, can be kept in a set.
        val all = generateSequence(roots as List<Node>) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
        assertEquals(5, all.toHashSet().size)

        assertEquals("", SgfConverter.strToSgf("(;SZ[19]AB[qc]AW[rc](;W[sb]))").nodesStr)
    }
}
