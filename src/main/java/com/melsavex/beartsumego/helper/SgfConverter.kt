/*
 * Parses SGF tsumego text into an Sgf and lays it onto a 19-line board. strToSgf pulls out the
 * size, the AB/AW setup stones, the problem comment, the TR mark and the raw move text.
 * findMinMaxXY gives the letter bounds of every stone. convertCoordToInt(sgf, ...) and
 * construeNodes turn letters into 1-based integers under one chosen rotation and mirror, and
 * construeNodes also builds the move tree. Every transform uses the constant 20, so it assumes 19
 * lines.
 */
package com.melsavex.beartsumego.helper

import android.util.Log
import com.melsavex.beartsumego.constant.Color
import com.melsavex.beartsumego.constant.NodeCorrectType
import com.melsavex.beartsumego.model.MinMaxXY
import com.melsavex.beartsumego.model.Node
import com.melsavex.beartsumego.model.Sgf

object SgfConverter
{
	// Index plus one gives the 1-based line, so "a" is 1 and "s" is 19; a letter not in the list
	// yields 0.
	private val Alphas = listOf(	"a","b","c","d","e","f","g","h",
							"i","j","k","l","m","n","o","p",
							"q","r","s" )

	fun strToSgf(str: String): Sgf
	{
		val sgf = Sgf()
		var text = str

		// ID
		sgf.id = Sgf.incrementID()

		// Board Size
		sgf.size = 19
		var index = text.indexOf("SZ[")
		if (index != -1)
		{
			text = text.substring(index + 3)
			index = text.indexOf("]")
			text = if (index != -1)
				text.substring(0, index)
			else
				""
			sgf.size = text.toInt()
		}
		Log.d(this.javaClass.name, "size=" + sgf.size)

		// Initial Stones
		// ex)AB[qd][dq]AW[dd][pq]
		text = str
		// Each setup bracket is read as exactly two letters: the cursor advances four characters
		// ("[qd]") per stone and stops at the first character that is not "[", so "AB[qd][dq]AW"
		// yields two stones.
		index = text.indexOf("AB")
		// Kept because the move text, problem comment and TR mark are searched only from the first
		// AB onward; without AB none of them is read.
		val abIndex = index
		if (index != -1)
		{
			text = text.substring(index + 2)
			var nextChar = text.substring(0,1)
			while (nextChar == "[")
			{
				val coordinate = text.substring(1, 3)
				sgf.ab.add(coordinate)
				text = text.substring(4)
				nextChar = text.substring(0, 1)
			}
		}
		sgf.abStr= sgf.ab.joinToString(",")
		Log.d(this.javaClass.name, "ab=" + sgf.ab)
		text = str
		index = text.indexOf("AW")
		if (index != -1)
		{
			text = text.substring(index + 2)
			var nextChar = text.substring(0,1)
			while (nextChar == "[")
			{
				val coordinate = text.substring(1, 3)
				sgf.aw.add(coordinate)
				text = text.substring(4)
				nextChar = text.substring(0, 1)
			}
		}
		sgf.awStr= sgf.aw.joinToString(",")
		Log.d(this.javaClass.name, "aw=" + sgf.aw)
		text = str
		if (abIndex != -1)
		{
			text = text.substring(abIndex)
			val parenNodeIndex = text.indexOf("(;B")
			val nodeIndex = text.indexOf(";B")
			// shorten nodeIndex;
			var indexFromNode = if (parenNodeIndex != -1 && nodeIndex != -1) {
				if (parenNodeIndex < nodeIndex) {
					parenNodeIndex
				} else {
					nodeIndex
				}
			} else {
				-1
			}
			// Picks the earlier of "(;B" and ";B" when both exist, or ";B" alone. With neither,
			// this stays -1 and no move text is taken.
			indexFromNode = if (parenNodeIndex != -1 || nodeIndex == -1) {
				indexFromNode
			} else {
				nodeIndex
			}
			if (indexFromNode != -1)
			{
				var strFromNode = text.substring(indexFromNode)
				// Drops the final character of the remaining input from the stored move text.
				strFromNode = strFromNode.substring(0,strFromNode.length-1)
				sgf.nodesStr= strFromNode
				var strFromIndex = text.substring(0, indexFromNode)

				// The problem comment starts with a fixed prefix, and a "C[...]" found before the
				// first move is appended after a separator; move comments are not searched here.
				sgf.advComment= "黒先"
				index = strFromIndex.indexOf("C[")
				if (index != -1)
				{
					val commentStr = strFromIndex.substring(index + 2)
					index = commentStr.indexOf("]")
					if (index != -1)
						sgf.advComment+="。"+(commentStr.substring(0, index))
				}

				// Every TR coordinate is appended to advTr with no separator, so "TR[aa][bb]"
				// gives "aabb"; convertCoordToInt later uses only the first two letters.
				index = strFromIndex.indexOf("TR")
				if (index != -1)
				{
					strFromIndex = strFromIndex.substring(index + 2)
					var nextChar = strFromIndex.substring(0,1)
					var nextIndex=1
					while (nextChar == "[")
					{
						val coordinate = strFromIndex.substring(nextIndex, nextIndex + 2)
						sgf.advTr += coordinate
						nextIndex += 3
						// exception handling
						if (nextIndex >= strFromIndex.length)
							break

						nextChar = strFromIndex.substring(nextIndex, nextIndex + 1)
						nextIndex++
					}
				}
			}
			else
			{
				Log.d(this.javaClass.name, "ERROR: SGF File is not an expected style.")
			}
		}
		Log.d(this.javaClass.name, "advComment=" + sgf.advComment)
		Log.d(this.javaClass.name, "advTr=" + sgf.advTr)
		Log.d(this.javaClass.name, "nodesStr=" + sgf.nodesStr)

		return sgf
	}

	// Takes the two characters after each "[" in the move text as a coordinate, skipping a
	// "C[...]" that directly follows a move so its text is not read as one. It then compares
	// single letters alphabetically across setup stones and moves. Bounds start inverted ("s" min,
	// "a" max) so the first coordinate sets both; with no coordinates, min stays above max.
	fun findMinMaxXY(ab: MutableList<String>, aw: MutableList<String>, nodeStr: String): MinMaxXY
	{
		var str = nodeStr
		val xy = mutableListOf<String>()

		var index = str.indexOf("[")
		while (index != -1)
		{
			str = str.substring(index + 1)
			xy.add(str.substring(0, 2))
			str = str.substring(3)
			if (str.length>=2)
			{
				if (str.substring(0, 2) == "C[")
				{
					index = str.indexOf("]")
					if (index != -1)
						str = str.substring(index + 1)
				}
			}
			index = str.indexOf("[")
		}
		var min_x="s"
		var min_y="s"
		var max_x="a"
		var max_y="a"

		for (s in (ab + aw + xy).distinct())
		{
			var x = s.substring(0, 1)
			var y = s.substring(1, 2)
			if (x < min_x)
				min_x = x
			if (x > max_x)
				max_x = x
			if (y < min_y)
				min_y = y
			if (y > max_y)
				max_y = y
		}
		return MinMaxXY(min_x,max_x,min_y,max_y)
	}

	// Rebuilds the pair lists on each call, so calling again with another orientation replaces the
	// earlier result rather than adding to it. The letters in sgf.minX..maxY must already hold the
	// bounds.
	fun convertCoordToInt(sgf:Sgf,rotation: Int,inversion: Int)
	{
		sgf.abPairList =ArrayList()
		for (i in sgf.ab)
			sgf.abPairList.add(rotateAndInverse(convertCoordToInt(i),rotation,inversion))
		sgf.awPairList =ArrayList()
		for (i in sgf.aw)
			sgf.awPairList.add(rotateAndInverse(convertCoordToInt(i),rotation,inversion))
		if (sgf.advTr!="")
			sgf.advTrPair=rotateAndInverse(convertCoordToInt(sgf.advTr.take(2)),rotation,inversion)

		// Min, Max. Inversion and rotation would change the value;
		val minX = Alphas.indexOf(sgf.minX)+1
		val maxX = Alphas.indexOf(sgf.maxX)+1
		val minY = Alphas.indexOf(sgf.minY)+1
		val maxY = Alphas.indexOf(sgf.maxY)+1
		// Bounds follow the same mapping rotateAndInverse applies to points, with min and max
		// swapped wherever a value becomes 20 minus another. Example: x 1..5, y 3..7 under
		// rotation 1, (x,y) to (20-y,x), gives x 13..17, y 1..5.
		if(inversion == 0) {
			when(rotation) {
				0 -> {
					sgf.minXInt = minX
					sgf.maxXInt = maxX
					sgf.minYInt = minY
					sgf.maxYInt = maxY
				}
				1 -> {
					sgf.minXInt = 20-maxY
					sgf.maxXInt = 20-minY
					sgf.minYInt = minX
					sgf.maxYInt = maxX
				}
				2 -> {
					sgf.minXInt = 20-maxX
					sgf.maxXInt = 20-minX
					sgf.minYInt = 20-maxY
					sgf.maxYInt = 20-minY
				}
				3 -> {
					sgf.minXInt = minY
					sgf.maxXInt = maxY
					sgf.minYInt = 20-maxX
					sgf.maxYInt = 20-minX
				}
				else -> {
					Log.d(this.javaClass.name, "ありえないよ")
				}
			}
		} else if(inversion == 1) {
			when(rotation) {
				0 -> {
					sgf.minXInt = 20-maxX
					sgf.maxXInt = 20-minX
					sgf.minYInt = minY
					sgf.maxYInt = maxY
				}
				1 -> {
					sgf.minXInt = 20-maxY
					sgf.maxXInt = 20-minY
					sgf.minYInt = 20-maxX
					sgf.maxYInt = 20-minX
				}
				2 -> {
					sgf.minXInt = minX
					sgf.maxXInt = maxX
					sgf.minYInt = 20-maxY
					sgf.maxYInt = 20-minY
				}
				3 -> {
					sgf.minXInt = minY
					sgf.maxXInt = maxY
					sgf.minYInt = minX
					sgf.maxYInt = maxX
				}
				else -> {
					Log.d(this.javaClass.name, "ありえないよ")
				}
			}
		} else {
			Log.d(this.javaClass.name, "ありえないよ")
		}
	}

	private fun convertCoordToInt(sgfCoord:String):Pair<Int,Int>
	{
		val x = Alphas.indexOf(sgfCoord.substring(0, 1))+ 1
		val y=Alphas.indexOf(sgfCoord.substring(1)) + 1
		return Pair(x,y)
	}

	// Mirrors first, then turns one quarter per rotation step; the bounds cases handle only
	// rotation 0..3 and inversion 0..1.
	private fun rotateAndInverse(coord : Pair<Int,Int>,rotation:Int,inversion:Int) : Pair<Int, Int> {
		var xyOutContext = coord
		if (inversion==1)
			xyOutContext = inverse(xyOutContext)
		for (i in 0 until rotation)
			xyOutContext = rotate(xyOutContext)
		return xyOutContext
	}

	private fun rotate(xyInContext: Pair<Int,Int>):Pair<Int,Int>{
		// Quarter turn: (1,1) becomes (19,1).
		return Pair(20-xyInContext.second,xyInContext.first)
	}

	private fun inverse(xyInContext: Pair<Int,Int>):Pair<Int,Int>{
		// Mirror across the vertical centre line: (3,5) becomes (17,5).
		return Pair(20-xyInContext.first,xyInContext.second)
	}

	// Walks the move text token by token. "(" opens a variation under the current node, ";" plus a
	// colour letter and "[xx]" makes a node, and ")" closes a variation. branchNodes is a stack of
	// branch points, so siblings after ")" attach to the same parent. Coordinates get the same
	// transform as the setup stones.
	fun construeNodes(sgf:Sgf,rotation:Int,inversion:Int):Sgf
	{
		var str = sgf.nodesStr

		var currentColor = Color.Black
		var index = 0
		var currentNode: Node? = null
		var parentNode: Node?
		var branchNodes = mutableListOf<Node>()

		parentNode = currentNode
		while (str.isNotEmpty()) {
			var paren = str.substring(0, 1)
			if (paren == "(") {
				if (currentNode != null) {
					branchNodes.add(currentNode)
					parentNode = currentNode
				}
				str = str.substring(index + 1)
				index = 0
			}
			else {
				paren = str.substring(0, 1)
				if (paren == ";") {
					index++
					// If color of stone is changed.
					var nextChar = str.substring(index, index + 1)
					// Any letter other than B or W keeps the previous colour.
					if (nextChar == "B") currentColor =
						Color.Black else if (str.substring(
							index,
							index + 1
						) == "W"
					) currentColor = Color.White
					// For ";W[cd]", index is 1 at the colour and 3 at the coordinate, and the text
					// is then cut just after "]".
					index += 2
					val coordinate = str.substring(index, index + 2)
					currentNode = Node()
					currentNode.color = currentColor
					val xyInt = convertCoordToInt(coordinate)
					currentNode.coord = rotateAndInverse(xyInt,rotation,inversion)

					str = str.substring(index + 3)
					index = 0

					nextChar = str.substring(0, 1)
					// Comment text runs from after "C[" to the first "]". The three exact trimmed
					// strings below mark Triangle, and any other comment starting with the word
					// that opens them marks Correct.
					if (nextChar == "C") {
						index = str.indexOf("]")
						if (index == -1) {
							index = 2
						} else {
							currentNode.comment = str.substring(2, index)
							if (currentNode.comment.isNotEmpty()) {
								when(currentNode.comment.trim()){
									"正解。最善ではない" -> {
										currentNode.correctType= NodeCorrectType.Triangle
									}
									"正解 最善ではない" -> {
										currentNode.correctType= NodeCorrectType.Triangle
									}
									"正解　最善ではない" -> {
										currentNode.correctType= NodeCorrectType.Triangle
									}
									else -> {
										if (currentNode.comment.trim().startsWith("正解"))
											currentNode.correctType= NodeCorrectType.Correct
									}
								}
							}
							str = str.substring(index + 1)
							index = 0
						}
					}
					if (parentNode != null) {
						// If parentNode is not null; this is NOT the first node.
						currentNode.parent = parentNode
						parentNode.children.add(currentNode)
						// Copies this node's type to each ancestor in turn, stopping at the first
						// one already Correct; a Triangle ancestor is overwritten.
						if (currentNode.correctType == NodeCorrectType.Correct || currentNode.correctType == NodeCorrectType.Triangle) {
							//set correctType to all nodes in the correct way.
							while (parentNode != null) {
								if (parentNode.correctType== NodeCorrectType.Correct) {
									// stop at a node already marked correct.
									break
								}
								parentNode.correctType = currentNode.correctType
								parentNode = parentNode.parent
							}
						}
					} else {
						sgf.nodes.add(currentNode)
					}
					// Needed because the loop above may have moved parentNode up the tree; the
					// next ";" must chain onto this node.
					parentNode = currentNode
					continue
				} else {
					paren = str.substring(0, 1)
					if (paren == ")") {
						// Pops the branch point so the next "(" opens a sibling under it; with the
						// stack empty, the next node starts a new root in sgf.nodes.
						if (branchNodes.isNotEmpty()) {
							currentNode = branchNodes[branchNodes.size - 1]
							branchNodes = branchNodes.dropLast(1).toMutableList()
							parentNode = currentNode
						} else {
							parentNode = null
							currentNode = null
						}
					}
					// Anything else between nodes (a line break, a space) is skipped.
					str = str.substring(index + 1)
				}
				index = 0
			}
		}
		print(sgf.nodes)
		return sgf
	}

	// True on the first and last line of a 19-line board in 1-based coordinates.
	fun isBoardEnd(xyUnderContext : Int):Boolean{
		if (xyUnderContext==1 || xyUnderContext==19)
			return true
		else
			return false
	}
}
