/*
 * Shows a go problem on a partial 19-line board, places stones from touch, and walks the problem's
 * move tree as the player and a computer opponent take turns. setup picks the corner the board is
 * anchored to, then drawGoban turns the view size and the problem's stone extent into the pixel
 * positions of the lines and hands them to gobanView. Each touch runs showTranslucentStone,
 * moveTranslucentStone and makeStoneOpaque in that order; processMove records the move and next()
 * matches it against the tree's nodes. Played moves, their captures and the current node are kept
 * together so that undo can step all of them back at once.
 */
package com.melsavex.beartsumego.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.melsavex.beartsumego.R
import com.melsavex.beartsumego.activity.ExerciseActivity
import com.melsavex.beartsumego.constant.BaseAngle
import com.melsavex.beartsumego.constant.Color
import com.melsavex.beartsumego.constant.GobanViewType
import com.melsavex.beartsumego.constant.NodeCorrectType
import com.melsavex.beartsumego.constant.PlayMode
import com.melsavex.beartsumego.helper.Goban
import com.melsavex.beartsumego.helper.SgfConverter
import com.melsavex.beartsumego.helper.random
import com.melsavex.beartsumego.model.Move
import com.melsavex.beartsumego.model.MoveWizView
import com.melsavex.beartsumego.model.Node
import com.melsavex.beartsumego.model.Sgf
import kotlin.math.abs

class GobanLayout : FrameLayout {
    /**
     * Line count of a full board; the right- and bottom-anchored mappings count line indices back
     * from this edge.
     */
    private val GO_BOARD_SIZE = 19

    /**
     * Receives every measurement from drawGoban, which dereferences it with !!, so it must be set
     * before drawing.
     */
    var gobanView: GobanView? = null


    var sgf: Sgf? = null
    var viewWidth = 0f
    var viewHeight = 0f
    var goban = Goban()
    /**
     * Pixel x of each drawn vertical line, leftmost first, so a line index is an index into this
     * list; horizLinePoints holds the pixel y of each horizontal line, top first.
     */
    private var vertLinePoints = mutableListOf<Float>()
    private var horizLinePoints = mutableListOf<Float>()
    /**
     * Initial stones from the problem setup; processMove searches these first when hiding captured
     * stones.
     */
    var defMoveWizViews = mutableListOf<MoveWizView>()
    /**
     * Moves played since the start, in order; the last element is the one undo takes back.
     */
    var moveWizViews = mutableListOf<MoveWizView>()
    /**
     * Moves taken back by undo, most recent last.
     */
    var nextMoveWizViews = mutableListOf<MoveWizView>()

    private var cellWidth = 0f
    private var cellHeight = 0f
    private var stoneSize = 0f

    // まるばつ画像描画時に必要
    private var curNode: Node? = null

    /**
     * Image of the stone being placed; processMove takes it over for the new move and then clears
     * it.
     */
    private var curStoneImageView: ImageView? = null

    private var type = GobanViewType.Exercise

    private var rotation = 0
    private var inversion = 0

    /**
     * Corner the partial board is anchored to; every conversion between board coordinates and line
     * indices branches on it.
     */
    private var baseAngle = BaseAngle.TopRight

    private var initialTurn = Color.Black

    /**
     * Correct and incorrect marks currently on the board, kept so removeAnswerImages can take them
     * all off.
     */
    private var maruBatsuImages = mutableListOf<ImageView>()

    /**
     * In Answer mode, next() and undo() redraw the marks for the next choices after every step.
     */
    var mode = PlayMode.Normal

    /**
     * Read by showTranslucentStone and moveTranslucentStone, so clearing it stops new stones from
     * following touches.
     */
    var isUserInteractionEnabled = true

    // The opponent's reply while it waits to be shown.
    private var opponentReply: Runnable? = null

    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Only this constructor inflates the layout and looks up gobanView; with the other two,
        // gobanView stays null until it is assigned.
        gobanView = LayoutInflater.from(context)
            .inflate(R.layout.goban_layout, this).findViewById(R.id.goban_view)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Must run before drawGoban, since drawing reads baseAngle and the new Goban; it does not
     * clear views already added, which is what prepareToRefresh does.
     */
    fun setup(sgf: Sgf, turn: Color, type: GobanViewType, rotation: Int, inversion: Int) {
        this.sgf = sgf
        this.type = type
        this.rotation = rotation
        this.inversion = inversion
        baseAngle = findBaseAngle()
        initialTurn = turn
        setupGoban(turn)
    }

    private fun setupGoban(turn: Color) {
        goban = Goban()
        goban.turn = turn
    }

    //碁盤を描画
    fun drawGoban() {
        // viewWidth and viewHeight must already be set, because every cell and line position below
        // is derived from them.
        sgf ?: return

        Log.d(javaClass.name, sgf!!.nodes.size.toString())

        // Kotlin's split always returns at least one element, so after the first call ab is no
        // longer empty and later redraws reuse the lists already parsed.
        if (sgf!!.ab.size == 0) {
            sgf!!.ab = sgf!!.abStr.split(",").toMutableList()
            sgf!!.aw = sgf!!.awStr.split(",").toMutableList()
        }
        // sgfの座標系が違うのでここで変換
        SgfConverter.convertCoordToInt(sgf!!, rotation, inversion)
        // 表示する座標範囲 (石の周りに2路の余白、端に近ければ端まで)
        val minX =  if (sgf!!.minXInt <= 3) { 1 } else { sgf!!.minXInt - 2 }
        // Example: stones spanning x 13 to 17 give minX 11 and maxX 19, since 17 is within two
        // lines of the edge.
        val maxX = if (sgf!!.maxXInt >= GO_BOARD_SIZE - 2) { GO_BOARD_SIZE } else { sgf!!.maxXInt + 2 }
        val minY = if (sgf!!.minYInt <= 3) { 1 } else { sgf!!.minYInt - 2 }
        val maxY = if (sgf!!.maxYInt >= GO_BOARD_SIZE - 2) { GO_BOARD_SIZE } else { sgf!!.maxYInt + 2 }
        // The line count is one more than the span, so 11 to 19 gives lineNumX 8 and drawLineNumX
        // 9.
        val lineNumX = abs(minX - maxX)
        val lineNumY = abs(minY - maxY)
        val drawLineNumX = lineNumX + 1
        val drawLineNumY = lineNumY + 1
        // Cells are fitted to the width first and made one twentieth taller than wide; with
        // viewWidth 900 and 9 lines, cellWidth is 100 and cellHeight is 105.
        cellWidth = viewWidth / drawLineNumX
        cellHeight = cellWidth + cellWidth/20
        // When the height can't hold drawLineNumY rows, cells are fitted to the height instead.
        // With 7 rows and viewHeight 600, cellHeight becomes about 85.7 and cellWidth about 81.4,
        // and isSquare becomes false.
        val isSquare = if (viewHeight < cellHeight * drawLineNumY) {
            // cellの高さが足りない
            cellHeight = viewHeight / drawLineNumY
            cellWidth = cellHeight - cellHeight/20
            false
        } else {
            true
        }
        stoneSize = cellWidth - 1f

        // The vertical lines begin and end half a cell in when SgfConverter.isBoardEnd reports
        // that row; otherwise they run to the view's edge.
        val vertxStartY = if (SgfConverter.isBoardEnd(minY)) { cellHeight / 2 } else { 0f }
        val vertxEndY = if (SgfConverter.isBoardEnd(maxY)) { viewHeight - cellHeight / 2 } else { viewHeight }
        vertLinePoints = mutableListOf()
        horizLinePoints = mutableListOf()
        if (!isSquare) {
            // まだ余っているなら線の数を増やす
            val drawLineNumXUntilViewEnd = ((viewWidth - cellWidth / 2) / cellWidth).toInt() + 1
            // Height-fitted cells leave spare width, so extra vertical lines fill it. With
            // viewWidth 900 and cellWidth 81.4, ((900 - 40.7) / 81.4).toInt() + 1 gives 11 lines,
            // which start at about 45.3 when anchored right so the last line sits half a cell from
            // the right edge.
            val vertxStartX = if (baseAngle == BaseAngle.TopRight || baseAngle == BaseAngle.BottomRight) {
                // 右を合わせる
                viewWidth - cellWidth / 2 - cellWidth * (drawLineNumXUntilViewEnd - 1)
            } else {
                cellWidth/2f
            }
            for (i in 0 until drawLineNumXUntilViewEnd) {
                val point = vertxStartX + cellWidth * i
                vertLinePoints.add(point)
            }
        } else {
            // 幅に合わせる
            for (i in 0 until drawLineNumX) {
                val point = cellWidth / 2 + cellWidth * i
                vertLinePoints.add(point)
            }
        }

        val horizStartX = if (SgfConverter.isBoardEnd(minX)) { cellWidth / 2 } else { 0f }
        val horizEndX = if (SgfConverter.isBoardEnd(maxX)) { viewWidth - cellWidth / 2 } else { viewWidth }
        if (isSquare) {
            // まだ余っているなら線の数を増やす
            val drawLineNumYUntilViewEnd = ((viewHeight - cellHeight/2) / cellHeight).toInt() + 1
            // The same filling applied to rows when the cells were fitted to the width: spare
            // height gets extra horizontal lines, anchored to the bottom for bottom corners.
            val horizxStartY = if (baseAngle == BaseAngle.BottomLeft || baseAngle == BaseAngle.BottomRight) {
                // 下を合わせる
                viewHeight - cellHeight / 2 - cellHeight * (drawLineNumYUntilViewEnd - 1)
            } else {
                cellHeight/2f
            }
            for (i in 0 until drawLineNumYUntilViewEnd) {
                val point = horizxStartY + cellHeight * i
                horizLinePoints.add(point)
            }
        } else {
            // 高さに合わせる
            for (i in 0 until drawLineNumY) {
                val point = cellHeight / 2 + cellHeight * i
                horizLinePoints.add(point)
            }
        }


        // 星の座標(x, y) ただしここの座標は1-19の範囲とする
        val starCoord = listOf (
            Pair(4, 4),
            Pair(10, 4),
            Pair(16, 4),
            Pair(4, 10),
            Pair(10, 10),
            Pair(16, 10),
            Pair(4, 16),
            Pair(10, 16),
            Pair(16, 16)
        )

        // 表示される座標の範囲、インデックスは1スタート
        var vertxVisibleCoord = Pair(0, 0)
        var horizxVisibleCoord = Pair(0,0)
        // The range on the filled axis is widened from the anchored side by the number of lines
        // actually drawn. For example, 9 horizontal lines anchored to the top with minY 1 give the
        // range 1 to 9.
        if (isSquare) {
            // 幅に合わせる
            vertxVisibleCoord = Pair(minX, maxX)
            if (baseAngle == BaseAngle.TopLeft || baseAngle == BaseAngle.TopRight) {
                // 上合わせ
                val end = minY + horizLinePoints.size - 1
                horizxVisibleCoord = Pair(minY, end)
            } else {
                // 下合わせ
                val start = maxY - horizLinePoints.size + 1
                horizxVisibleCoord = Pair(start, maxY)
            }
        } else {
            horizxVisibleCoord = Pair(minY, maxY)
            if (baseAngle == BaseAngle.TopLeft || baseAngle == BaseAngle.BottomLeft) {
                // 左合わせ
                val end = minX + vertLinePoints.size - 1
                vertxVisibleCoord = Pair(minX, end)
            } else {
                // 右合わせ
                val start = maxX - vertLinePoints.size + 1
                vertxVisibleCoord = Pair(start, maxX)
            }
        }

        // Everything computed above is copied into gobanView, and requestLayout makes it lay out
        // again with the new values.
        gobanView!!.let {
            it.viewWidth = viewWidth
            it.viewHeight = viewHeight
            it.cellWidth = cellWidth
            it.cellHeight = cellHeight
            it.vertStartY = vertxStartY
            it.vertEndY = vertxEndY
            it.horizStartX = horizStartX
            it.horizEndX = horizEndX
            it.lineWidth = when(type) {
                GobanViewType.List -> 1f
                else -> 2f
            }
            it.vertLinePoints = vertLinePoints
            it.horizLinePoints = horizLinePoints
            it.starCoord = starCoord
            it.xVisibleRange = vertxVisibleCoord
            it.yVisibleRange = horizxVisibleCoord
            it.requestLayout()
        }

        // Initial stones are placed only when none exist, so a redraw keeps the same images;
        // prepareToRefresh empties the list to force placing them again.
        if (defMoveWizViews.isEmpty()) {
            // まだ設置されていないなら
            sgf!!.abPairList.forEach {
                val stone = drawStoneImage(it.first, it.second, Color.Black)
                addDefMoveWizView(it.first, it.second, Color.Black, stone)
            }
            sgf!!.awPairList.forEach {
                val stone = drawStoneImage(it.first, it.second, Color.White)
                addDefMoveWizView(it.first, it.second, Color.White, stone)
            }
            // gobanにもおく
            goban.setInitialMoves(defMoveWizViews)
        }
    }

    // 回転・反転から基準の角を決める
    private fun findBaseAngle(): BaseAngle {
        // The mapping is fixed by these tables. For example, rotation 1 gives BottomRight without
        // inversion and TopRight with it, and any rotation other than 0, 1 or 2 falls to the last
        // case.
        if (inversion == 0) {
            // 非反転の場合
            return when (rotation) {
                0 -> BaseAngle.TopRight
                1 -> BaseAngle.BottomRight
                2 -> BaseAngle.BottomLeft
                else -> BaseAngle.TopLeft
            }
        } else {
            // 反転の場合
            return when (rotation) {
                0 -> BaseAngle.TopLeft
                1 -> BaseAngle.TopRight
                2 -> BaseAngle.BottomRight
                else -> BaseAngle.BottomLeft
            }
        }
    }

    // 描画した石や画像を取り除き初期状態に戻す
    fun prepareToRefresh() {
        // Every stone image is removed from the frame, including hidden ones kept for undo or
        // redo, and all lists are replaced with new empty ones.
        defMoveWizViews.forEach {
            removeView(it.imageView)
        }
        defMoveWizViews = mutableListOf()

        curStoneImageView?.let {
            removeView(curStoneImageView)
            curStoneImageView = null
        }

        moveWizViews.forEach {
            removeView(it.imageView)
        }
        moveWizViews = mutableListOf()

        nextMoveWizViews.forEach {
            removeView(it.imageView)
        }
        nextMoveWizViews = mutableListOf()

        removeAnswerImages()

        curNode = null
        // A reply still waiting is dropped with the position it was for.
        removeCallbacks(opponentReply)
        opponentReply = null
        // Touches were blocked while a reply was pending, so they have to be turned back on here,
        // since that reply will never run.
        isUserInteractionEnabled = true

        vertLinePoints = mutableListOf<Float>()
        horizLinePoints = mutableListOf<Float>()

        mode = PlayMode.Normal
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    //半透明石をおく
    fun showTranslucentStone(point: Pair<Float, Float>) {
        // The line lists are empty until drawGoban runs and again after prepareToRefresh, and
        // indexing them here would throw.
        if (!isUserInteractionEnabled) return
        if (vertLinePoints.isEmpty() || horizLinePoints.isEmpty()) return

        // 一番近い交点を見つける
        val intersection = findNearestCross(point)

        // 交点のインデックス
        val stoneX = intersection.first
        val stoneY = intersection.second

        // 半透明の石を作成
        val stone = ImageView(context)
        curStoneImageView = stone

        // translationx, yを設定
        stone.translationX = vertLinePoints[stoneX] - stoneSize / 2
        stone.translationY = horizLinePoints[stoneY] - stoneSize / 2

        // 手番の石の画像を使う
        when (this.goban.turn) {
            Color.Black -> {
                stone.setImageResource(R.drawable.black_stone)
            }
            Color.White -> {
                stone.setImageResource(R.drawable.white_stone)
            }
            else -> {}
        }
        stone.layoutParams = LayoutParams(stoneSize.toInt(), stoneSize.toInt())
        stone.alpha = 0.5f

        addView(stone)
    }

    //半透明石の場所を移動する
    fun moveTranslucentStone(point: Pair<Float, Float>) {
        if (!isUserInteractionEnabled) return
        // 一番近い交点を見つける
        val intersection = findNearestCross(point)

        // curStoneImageView stays set between calls only when showTranslucentStone created it, and
        // that method has already checked that the line lists are not empty.
        curStoneImageView?.let {
            val x = vertLinePoints[intersection.first]
            val y = horizLinePoints[intersection.second]
            if (x != it.x) {
                it.translationX = x - stoneSize / 2
            }
            if (y != it.y) {
                it.translationY = y - stoneSize / 2
            }
        }
    }

    //半透明石を実体にする
    fun makeStoneOpaque() {
        // Touches are blocked while the move is evaluated, and re-enabled on both the legal and
        // illegal paths, or, when the opponent replies, once the reply is shown.
        isUserInteractionEnabled = false
        // The view must be hosted in an ExerciseActivity; the cast throws a ClassCastException
        // otherwise.
        val exerciseActivity = context as ExerciseActivity
        // 透明度をなくす
        curStoneImageView?.let {
            // x and y are the stone's top-left corner, half a stone up and left of its line.
            // Because stoneSize / 2 is half a cell minus 0.5, that corner is within half a cell of
            // its own line and of no earlier one, so findNearestCross returns the same
            // intersection.
            val x = it.x
            val y = it.y
            val intersection = findNearestCross(Pair(x, y))
            val stoneX = when (baseAngle) {
                BaseAngle.TopLeft, BaseAngle.BottomLeft -> {
                    // 左側合わせ
                    intersection.first + 1
                }
                else -> {
                    GO_BOARD_SIZE - vertLinePoints.size + intersection.first + 1
                }
            }
            val stoneY = when (baseAngle) {
                BaseAngle.TopLeft, BaseAngle.TopRight -> {
                    // 上側合わせ
                    intersection.second + 1
                }
                else -> {
                    GO_BOARD_SIZE - horizLinePoints.size + intersection.second + 1
                }
            }
            // An illegal point drops the image and gives touch back straight away; the legal path
            // lets next() judge the move only while the answer is still hidden.
            if (goban.checkLegal(stoneX, stoneY)) {
                // 透明度を元に戻す
                it.alpha = 1f
                processMove(stoneX, stoneY, false)
                if (exerciseActivity.isAnswerHidden()) {
                    // まだ正解に関するものが出ていないなら評価
                    next()
                }
            } else {
                // 置けないので石を取り除く
                removeView(it)
                curStoneImageView = null
                isUserInteractionEnabled = true
                return
            }
        }
        // next() may have queued an opponent reply, and touches stay off until that reply's
        // Runnable turns them back on.
        isUserInteractionEnabled = opponentReply == null
        exerciseActivity.updateUndoButtons()
    }

    fun removeTranslucentStone() {
        curStoneImageView?.let {
            removeView(it)
            curStoneImageView = null
        }
    }

    // 見つからない場合は0を返す
    private fun findNearestCross(point: Pair<Float, Float>): Pair<Int, Int> {
        // 一番近いx座標を見つける
        var stoneX = vertLinePoints.indexOfFirst { abs(point.first - it) <= cellWidth / 2 }
        // Takes the first line within half a cell of the point, so on an exact tie the lower index
        // wins, and a miss becomes index 0. With cells 100 wide and lines at 50, 150 and so on, x
        // = 120 picks index 1 and x = 100 picks index 0.
        stoneX = if (stoneX < 0) { 0 } else { stoneX }

        // 一番近いy座標を見つける
        var stoneY = horizLinePoints.indexOfFirst { abs(point.second - it) <= cellHeight / 2 }
        stoneY = if (stoneY < 0) { 0 } else { stoneY }

        return Pair(stoneX, stoneY)
    }

    //石をおく処理
    private fun processMove(x: Int, y: Int, isCpu: Boolean) {
        //石をおき、取られた石の座標をgoban classから受け取る
        val changes = goban.inputMove(x, y)

        //死石の画像は隠す
        val removes = mutableListOf<MoveWizView>()
        // Each entry returned by inputMove is treated as the coordinates of a stone to hide.
        // Initial stones are searched before played ones, and only one image is hidden per
        // coordinate.
        for (change in changes) {
            var found = false
            for (defWiz in defMoveWizViews) {
                val defMove = defWiz.move!!
                if (defMove.x == change.first && defMove.y == change.second) {
                    // An image already hidden at the same point, from an earlier capture or an
                    // undo, is skipped so that only the stone now on the board is taken.
                    if (defWiz.imageView!!.isShown) {
                        defWiz.imageView!!.visibility = View.INVISIBLE
                        // 取り消して戻すときに必要
                        removes.add(defWiz)
                        found = true
                        break
                    }
                }
            }
            if (found) {
                continue
            }
            for (wiz in moveWizViews) {
                val move = wiz.move!!
                if (move.x == change.first && move.y == change.second) {
                    if (wiz.imageView!!.isShown) {
                        wiz.imageView!!.visibility = View.INVISIBLE
                        removes.add(wiz)
                        found = true
                        break
                    }
                }
            }
        }

        //新しいmoveWizViewを生成
        val move = Move().apply {
            this.x = x
            this.y = y
            // The turn is read after inputMove, and the code takes its reverse as the colour of
            // the stone just placed; moveIndex also uses the count read afterwards.
            color = goban.reverseColor(goban.turn)
            captured = removes
            isDefault = false
            this.isCpu = isCpu
            moveIndex = goban.moveNum
        }
        val newWiz = MoveWizView().apply {
            this.move = move
            // The caller must have set curStoneImageView to this move's image: the opaque
            // translucent stone from makeStoneOpaque or the new stone from showOpponentMove.
            imageView = curStoneImageView
        }
        moveWizViews.add(newWiz)
        // Cleared so that a later removeTranslucentStone or prepareToRefresh doesn't treat the
        // placed stone as the stone in progress.
        curStoneImageView = null
    }

    // 進める (curnodeを記録しておく)
    private fun next() {
        // Advances curNode to the tree node that matches the last move by coordinate and colour,
        // then reports the result or starts the next step.
        var found = false
        if (moveWizViews.isNotEmpty()) {
            val move = moveWizViews.last().move!!
            // With no node yet, the last move is looked up among the root nodes.
            if (curNode == null) {
                for (node in sgf!!.nodes) {
                    val nodeX = node.coord.first
                    val nodeY = node.coord.second
                    if (move.x == nodeX && move.y == nodeY) {
                        if (move.color == node.color) {
                            curNode = node
                            found = true
                            break
                        }
                    }
                }
            } else if (moveWizViews.size >= 2) {
                // Children are searched only when curNode still matches the move before the last
                // one. If the tree position and the played moves have drifted apart, the move
                // counts as off the tree.
                val previousMove = moveWizViews[moveWizViews.size - 2].move!!
                val current = curNode!!
                if (current.coord.first == previousMove.x && current.coord.second == previousMove.y) {
                    if (current.color == previousMove.color) {
                        for (node in current.children) {
                            val nodeX = node.coord.first
                            val nodeY = node.coord.second
                            if (move.x == nodeX && move.y == nodeY) {
                                if (move.color == node.color) {
                                    curNode = node
                                    found = true
                                    break
                                }
                            }
                        }
                    }
                }
            }

            val exerciseActivity = context as ExerciseActivity
            // On a match, an Incorrect node triggers fail(). A leaf ends the problem with a result
            // taken from its correctType. Otherwise the opponent answers in Normal mode when White
            // is to move, or the next choices are marked in Answer mode. A move with no match
            // counts as wrong, but only while the answer is still hidden.
            if (found) {
                curNode?.let {
                    if (it.correctType == NodeCorrectType.Incorrect) {
                        // 不正解の場合
                        exerciseActivity.fail()
                    }
                    if (it.children.isEmpty()) {
                        // 設問終了
                        if (it.correctType != NodeCorrectType.Incorrect) {
                            exerciseActivity.showAnswer(true, it.comment)
                        } else {
                            exerciseActivity.showAnswer(false, it.comment)
                        }
                        // 答え表示モードが答えを表示する場合は隠す
                        if (mode == PlayMode.Answer) {
                            removeAnswerImages()
                        }
                    } else {
                        // 通常プレイモードで白の番なら
                        if (mode == PlayMode.Normal && goban.turn == Color.White) {
                            // 相手の手番
                            doOpponentMove()
                        } else if (mode == PlayMode.Answer) {
                            // 答えを表示するモード
                            showAnswerMove()
                        }
                    }
                }
            } else {
                // 一般の手で進めなくなった
                if (exerciseActivity.isAnswerHidden()) {
                    // まだ正解に関するものが出ていないなら不正解ということで評価
                    exerciseActivity.showAnswer(false, null)
                    // 答え表示モードが答えを表示する場合は隠す
                    if (mode == PlayMode.Answer) {
                        removeAnswerImages()
                    }
                }
            }
        }
    }

    // 相手の手番 白の手
    private fun doOpponentMove() {
        // curNode moves to the reply at once, while the stone appears only when the Runnable runs,
        // so for 300 ms the tree is one move ahead of the board.
        curNode!!.let {
            // The reply's index comes from the imported random helper over 0 until children.size.
            val index = (0 until it.children.size).random()
            curNode = it.children[index]

            val exerciseActivity = context as ExerciseActivity
            // The Runnable clears its own field first, so that makeStoneOpaque and
            // prepareToRefresh can tell that no reply is still waiting.
            opponentReply = Runnable {
                opponentReply = null
                isUserInteractionEnabled = true
                showOpponentMove()
                curNode!!.let {
                    if (it.children.isEmpty()) {
                        // 設問終了
                        if (it.correctType != NodeCorrectType.Incorrect) {
                            exerciseActivity.showAnswer(true, it.comment)
                        } else {
                            exerciseActivity.showAnswer(false, it.comment)
                        }
                    }
                }
                exerciseActivity.updateUndoButtons()
            }
            // Stored in opponentReply, so prepareToRefresh can cancel it with removeCallbacks if
            // the position is reset first.
            postDelayed(opponentReply, 300)
        }
    }

    //相手の手番 を表示
    private fun showOpponentMove () {
        // Reverses makeStoneOpaque's mapping from board coordinates to line indices, adds an
        // opaque stone, and records it through processMove as a computer move.
        curNode?.let {
            val x = it.coord.first
            val y = it.coord.second
            // Anchored right with 11 lines, x = 19 gives 19 - 8 - 1 = 10, the last line, and x = 9
            // gives index 0.
            val stoneX = when (baseAngle) {
                BaseAngle.TopLeft, BaseAngle.BottomLeft -> {
                    // 左側合わせ
                    x - 1
                }
                else -> {
                    x - (GO_BOARD_SIZE - vertLinePoints.size) - 1
                }
            }
            val stoneY = when (baseAngle) {
                BaseAngle.TopLeft, BaseAngle.TopRight -> {
                    // 上側合わせ
                    y - 1
                }
                else -> {
                    y - (GO_BOARD_SIZE - horizLinePoints.size) - 1
                }
            }
            val stone = ImageView(context)
            curStoneImageView = stone

            // translationx, yを設定
            stone.translationX = vertLinePoints[stoneX] - stoneSize / 2
            stone.translationY = horizLinePoints[stoneY] - stoneSize / 2

            // 石の色に合わせた画像を使う
            if (it.color == Color.Black) {
                stone.setImageResource(R.drawable.black_stone)
            } else {
                stone.setImageResource(R.drawable.white_stone)
            }
            stone.layoutParams = LayoutParams(stoneSize.toInt(), stoneSize.toInt())
            addView(stone)
            // curStoneImageView was just set to this stone, so processMove attaches this image to
            // the move.
            processMove(x, y, true)
        }
    }


    fun undoToMyTurn() {
        // If the last move was the computer's reply, both it and the player's move before it are
        // taken back. That leaves the player to move again from the position before their last
        // stone.
        if (moveWizViews.isNotEmpty()) {
            val lastMoveWiz = moveWizViews.last()
            val move = lastMoveWiz.move!!
            if (move.isCpu) {
                undo()
            }
            undo()
        }
    }

    fun undoToFirst() {
        // undo removes one move per call, so this loop ends when moveWizViews is empty.
        while (moveWizViews.isNotEmpty()) {
            undo()
        }
    }

    fun undo() {
        // Takes back the last move: removes it from goban, hides its image, moves curNode back
        // when it belonged to that move, restores captured stones and moves the entry to
        // nextMoveWizViews.
        if (moveWizViews.isNotEmpty()) {
            val lastMoveWiz = moveWizViews.last()
            val move = lastMoveWiz.move!!
            // まず石を取り消す
            goban.justRemoveStone(move.x, move.y)
            lastMoveWiz.imageView!!.visibility = View.INVISIBLE

            // ノードを戻す
            val exerciseActivity = context as ExerciseActivity
            if (curNode != null) {
                // count is curNode's depth, with a root node counting 1. When the tree and the
                // played moves are in step, it equals moveWizViews.size.
                var count = 1
                var parentNode = curNode!!.parent
                while (parentNode != null) {
                    count += 1
                    parentNode = parentNode.parent
                }
                // The move being undone is curNode's own move, so the node steps back to its
                // parent, which is null when it was a root node.
                if (count == moveWizViews.size && curNode!!.coord.first == move.x && curNode!!.coord.second == move.y && curNode!!.color == move.color) {
                    // 現在のノードの手を取り消す場合
                    curNode = curNode!!.parent
                    exerciseActivity.hideAnswer()
                    if (mode == PlayMode.Answer) {
                        showAnswerMove()
                    }
                } else if (moveWizViews.size >= 2) {
                    val previousMove = moveWizViews[moveWizViews.size - 2].move!!
                    // Here the move being undone was never matched in the tree, so curNode still
                    // holds the move before it. For example, with moves A then B off the tree and
                    // curNode at A's root node, count 1 equals size - 1.
                    if (count == moveWizViews.size - 1 && curNode!!.coord.first == previousMove.x && curNode!!.coord.second == previousMove.y && curNode!!.color == previousMove.color) {
                        // 自分の手番に戻した場合で、curNodeには一つ前の手のノードが入っている
                        if (curNode!!.children.isNotEmpty()) {
                            // 続きがあるなら答えの表示を隠す
                            exerciseActivity.hideAnswer()
                        }
                    }
                }

                // In Answer mode the marks for curNode's children are shown again after an
                // off-tree move is taken back.
                if (mode == PlayMode.Answer) {
                    if (moveWizViews.size >= 2) {
                        val previousMove = moveWizViews[moveWizViews.size - 2].move!!
                        if (count == moveWizViews.size - 1 && curNode!!.coord.first == previousMove.x && curNode!!.coord.second == previousMove.y && curNode!!.color == previousMove.color) {
                            // 自分の手番に戻した場合で、curNodeには一つ前の手のノードが入っている
                            showAnswerMove()
                        }
                    }
                }

            }
            // 死石を取っていたら復帰
            for (wiz in move.captured) {
                // Captured stones are put back both in goban and on screen, using the entries
                // processMove saved.
                val moved = wiz.move!!
                goban.justSetStone(moved.x, moved.y, moved.color)
                wiz.imageView!!.visibility = View.VISIBLE
            }

            // redo用に記録
            nextMoveWizViews.add(lastMoveWiz)
            // The move is removed last because the checks above index moveWizViews with the undone
            // move still included.
            moveWizViews.removeAt(moveWizViews.size - 1)

            // A first move that was off the tree never set curNode, so the answer is hidden here
            // once no moves remain, in any mode.
            if (curNode == null && moveWizViews.size == 0) {
                // 初手戻ってきた可能性 (モード関係なく)
                exerciseActivity.hideAnswer()
            }
        }
    }

    // 答えの座標を表示
    public fun showAnswerMove() {
        // Old marks are removed first, so calling this twice in a row leaves a single set of
        // marks.
        removeAnswerImages()

        if (curNode != null) {
            // curNodeの答えを表示
            for (node in curNode!!.children) {
                showMaruImageAt(node, node.correctType)
            }
        } else {
            // 最初のノードの答えを表示
            for (node in sgf!!.nodes) {
                showMaruImageAt(node, node.correctType)
            }
        }
    }

    // 石の画像を描画 imageViewを返す
    private fun drawStoneImage(x: Int, y: Int, color: Color): ImageView {
        // 基準を決める
        val stoneX = when (baseAngle) {
            BaseAngle.TopLeft, BaseAngle.BottomLeft -> {
                // 左側合わせ
                vertLinePoints[x - 1]
            }
            else -> {
                // Board coordinates must fall within the drawn lines, or the list index is out of
                // range. Anchored right with 11 lines, x = 19 maps to index 10 and x = 9 maps to
                // index 0; anchored left, x maps to x - 1.
                vertLinePoints[vertLinePoints.size - (GO_BOARD_SIZE - x) - 1]
            }
        } - stoneSize / 2
        val stoneY = when (baseAngle) {
            BaseAngle.TopLeft, BaseAngle.TopRight -> {
                // 上側合わせ
                horizLinePoints[y - 1]
            }
            else -> {
                horizLinePoints[horizLinePoints.size - (GO_BOARD_SIZE - y) - 1]
            }
        } - stoneSize / 2

        val stone = ImageView(context).apply {
            if (color == Color.Black) {
                setImageResource(R.drawable.black_stone)
            } else {
                setImageResource(R.drawable.white_stone)
            }
            // 座標を指定し、幅と高さを設定
            translationX = stoneX
            translationY = stoneY
            layoutParams = LayoutParams(stoneSize.toInt(), stoneSize.toInt())
        }

        // フレームレイアウトに石を追加
        addView(stone)
        return stone
    }

    private fun addDefMoveWizView(x: Int, y: Int, color: Color, imageView: ImageView) {
        // Initial stones are marked isDefault and have no move index or captures of their own.
        val move = Move().apply {
            this.x = x
            this.y = y
            this.color = color
            this.isDefault = true
        }
        val moveWizView = MoveWizView().apply {
            this.move = move
            this.imageView = imageView
        }
        defMoveWizViews.add(moveWizView)
    }

    // 正解の丸やバツをつける
    private fun showMaruImageAt(node: Node, type: NodeCorrectType) {
        val x = node.coord.first
        val y = node.coord.second
        val stoneX = when (baseAngle) {
            BaseAngle.TopLeft, BaseAngle.BottomLeft -> {
                // 左側合わせ
                x - 1
            }
            else -> {
                x - (GO_BOARD_SIZE - vertLinePoints.size) - 1
            }
        }
        val stoneY = when (baseAngle) {
            BaseAngle.TopLeft, BaseAngle.TopRight -> {
                // 上側合わせ
                y - 1
            }
            else -> {
                y - (GO_BOARD_SIZE - horizLinePoints.size) - 1
            }
        }
        // Correct circles and triangles are half a stone wide, and every other type is a third.
        // With stoneSize 80, a circle is 40 pixels wide and a cross about 26.7, truncated to 26
        // for its layout size.
        val answerImageEdge = when (type) {
            NodeCorrectType.Correct -> {
                stoneSize / 2
            }
            NodeCorrectType.Triangle -> {
                stoneSize / 2
            }
            else -> {
                stoneSize / 3
            }
        }

        // Offsetting by half the mark's size centres it on the intersection, in the same way
        // stones are offset by half a stone.
        val answerImage = ImageView(context).apply {
            // 座標を指定し、幅と高さを設定
            translationX = vertLinePoints[stoneX] - answerImageEdge / 2
            translationY = horizLinePoints[stoneY] - answerImageEdge / 2
            layoutParams = LayoutParams(answerImageEdge.toInt(), answerImageEdge.toInt())
            when (type) {
                NodeCorrectType.Correct -> {
                    // 正解
                    setImageResource(R.drawable.circle_red_new)
                }
                NodeCorrectType.Triangle -> {
                    setImageResource(R.drawable.triangle_green_new)
                }
                else -> {
                    // 不正解
                    setImageResource(R.drawable.x_mark_new)
                }
            }
        }

        // フレームレイアウトに画像を追加
        addView(answerImage)
        // Recorded so removeAnswerImages can remove the mark later.
        maruBatsuImages.add(answerImage)
    }

    fun removeAnswerImages() {
        // Only marks are removed; stone images are left in place.
        maruBatsuImages.forEach {
            removeView(it)
        }
        maruBatsuImages = mutableListOf()
    }
}
