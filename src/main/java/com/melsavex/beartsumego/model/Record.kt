/*
 * Persists, through Realm, the result of one attempt at an exercise: the linked Exercise and
 * optional Exam, first and final correctness flags, whether the answer was seen, and the seconds
 * spent. The companion gives the next primary key and the key's field name.
 */
package com.melsavex.beartsumego.model

import com.melsavex.beartsumego.helper.RealmHelper
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.Date

open class Record(
    @PrimaryKey open var id: Int = 0,
    @Required var createdDate: Date = Date(), //保存日
    var updatedDate: Date = Date(), //更新日
    var date: Date = Date(0), //解いた日
    var exercise: Exercise? = null, //問題
    var correctFirst: Boolean = false,
    var correctFinally: Boolean = false,
    var seeAnswer: Boolean = false,
    var seconds: Int = -1,
    var isTodays: Boolean = false,
    var exam: Exam? = null //試験
) : RealmObject() {

    companion object {
        fun incrementID(): Int {
            val number = RealmHelper.getRealm().where(Record::class.java).max("id")
            // With ids 1, 2 and 5 stored, max returns 5, so the new id is 6; an empty table
            // returns null, which gives 1.
            return if (number != null) number.toInt() + 1 else 1
        }

        fun primaryKey(): String {
            return "id"
        }
    }
}
