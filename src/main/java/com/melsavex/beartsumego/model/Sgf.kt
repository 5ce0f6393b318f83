/*
 * Persists, through Realm, a board position as strings: stone lists, the node tree, an advice
 * coordinate and the bounds. Fields marked @Ignore are left out of the Realm schema, so their
 * parsed lists, pairs and integer bounds exist only in memory. They are empty or zero after
 * loading until other code fills them.
 */
package com.melsavex.beartsumego.model

import com.melsavex.beartsumego.helper.RealmHelper
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.Date

open class Sgf(
    @PrimaryKey open var id: Int = 0,
    @Required var createdDate: Date = Date(), //作成日
    var updatedDate: Date = Date(), //更新日
    var size: Int = 0, //サイズ
    var abStr: String = "", //黒石
    @Ignore var ab: MutableList<String> = mutableListOf(), //黒石
    @Ignore var abPairList: MutableList<Pair<Int, Int>> = mutableListOf(), //黒石 座標
    var awStr: String = "", //白石
    @Ignore var aw: MutableList<String> = mutableListOf(), //白石
    @Ignore var awPairList: MutableList<Pair<Int, Int>> = mutableListOf(), //白石 座標
    var advComment: String = "",
    var advTr: String = "",
    @Ignore var advTrPair: Pair<Int, Int> = Pair(0,0),
    var nodesStr: String = "",
    @Ignore var nodes: MutableList<Node> = mutableListOf(),
    var minX: String = "",
    var maxX: String = "",
    var minY: String = "",
    var maxY: String = "",
    @Ignore var minXInt: Int = 0,
    @Ignore var maxXInt: Int = 0,
    @Ignore var minYInt: Int = 0,
    @Ignore var maxYInt: Int = 0
) : RealmObject() {

    companion object {
        fun incrementID(): Int {
            val number = RealmHelper.getRealm().where(Sgf::class.java).max("id")
            // Works the same way as Record's counter: the highest stored id plus one, or 1 for an
            // empty table.
            return if (number != null) number.toInt() + 1 else 1
        }

        fun primaryKey(): String {
            return "id"
        }
    }
}
