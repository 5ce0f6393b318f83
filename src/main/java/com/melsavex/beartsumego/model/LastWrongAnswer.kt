/*
 * Realm-stored record, keyed by an Int id, that ties an optional Category, Book and Exercise
 * together; its companion builds new ids the same way Exercise does.
 */
package com.melsavex.beartsumego.model

import com.melsavex.beartsumego.helper.RealmHelper
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.Date

open class LastWrongAnswer(
    @PrimaryKey
    open var id: Int = 0,
    @Required
    var createdDate: Date = Date(),
    var updatedDate: Date = Date(),
    var category: Category? = null,
    var book: Book? = null,
    var exercise: Exercise? = null
) : RealmObject() {
    companion object {
        // Next free primary key: highest stored id plus one
        fun incrementID(): Int {
            val realm = RealmHelper.getRealm()
            // A null max means no LastWrongAnswer is stored yet, which gives id 1.
            val maxID = realm.where(LastWrongAnswer::class.java).max("id")
            return (maxID?.toInt() ?: 0) + 1
        }

        fun primaryKey(): String {
            return "id"
        }
    }
}
