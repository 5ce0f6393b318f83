/*
 * Realm object for a dated record with an image string, a correct rate and a count, keyed by an
 * integer id. Its companion names the key field and derives the next id from the largest id
 * already stored.
 */
package com.melsavex.beartsumego.model

import com.melsavex.beartsumego.helper.RealmHelper
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.Date

open class StampRecord (
    @PrimaryKey open var id: Int = 0,
    @Required var createdDate: Date = Date(),
    var updatedDate: Date = Date(),
    var date: Date = Date(0),
    var image: String = "",
    var correctRate: Double = 0.0,
    var correctNumTodays: Int = -1
) : RealmObject() {
    companion object {
        fun primaryKey() : String { return "id" }

        // Next free primary key: highest stored id + 1, or 1 when there are no records yet.
        fun incrementID() : Int {
            // max returns a Number, so toInt truncates a fractional maximum. The safe call also
            // sends a null query result to 1.
            val maxID = RealmHelper.getRealm().where(StampRecord::class.java)?.max("id")
            if (maxID != null)
                return maxID.toInt() + 1
            else
                return 1
        }
    }
}
