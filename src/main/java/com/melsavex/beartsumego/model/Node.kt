package com.melsavex.beartsumego.model

import com.melsavex.beartsumego.constant.Color
import com.melsavex.beartsumego.constant.NodeCorrectType

data class Node(
    var coord: Pair<Int, Int> = Pair(0, 0),
    var color: Color = Color.Black,
    var comment: String = "",
    var correctType: NodeCorrectType = NodeCorrectType.Incorrect,
    var children: MutableList<Node> = arrayListOf()
) {
    // Outside the constructor, so that equals and hashCode follow the children only and do not
    // go back up the tree.
    var parent: Node? = null

    /**
     * Serialises this subtree: a single child follows inline, several children are each
     * parenthesised, and a leaf ends with ")". Example: B at 3-4 with one leaf W child at 5-6
     * gives "B[3-4]W[5-6])".
     */
    override fun toString(): String {
        // Any colour other than White is written as B.
        var result: String = if (color == Color.White) {
            "W["
        } else {
            "B["
        }
        result += coord.first.toString() + "-" + coord.second.toString() + "]"

        if (children.size == 0) {
            result += ")"
        } else if (children.size == 1) {
            result += children[0].toString()
        } else {
            for (child in children) {
                result += "(" + child.toString() + ")"
            }
        }

        return result
    }
}
