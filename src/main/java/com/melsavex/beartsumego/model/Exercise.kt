/*
 * Realm-stored record of one exercise, linking it to its Category, Book and Sgf, with unlocked and
 * solved flags and version counters. Realm does not store rotation, inversion and lastRecord
 * because they are marked @Ignore.
 */
package com.melsavex.beartsumego.model

import com.melsavex.beartsumego.helper.RealmHelper
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.Date

open class Exercise(
    @PrimaryKey
    open var id: Int = 0,
    @Required
    var createdDate: Date = Date(),
    var updatedDate: Date = Date(),
    var category: Category? = null,
    var level: Int = 0,
    var sgf: Sgf? = null,
    var turn: Int = 0,
    var initial: Boolean = false,
    var fileName: String = "",
    var unlocked: Boolean = false,
    var solved: Boolean = false,
    var book: Book? = null,
    var noInBook: Int = 0,
    @Ignore
    var rotation: Int = 0,
    @Ignore
    var inversion: Int = 0,
    var version: Int = 1,
    var modifiedVersion: Int = 0,
    @Ignore
    var lastRecord: Record? = null
) : RealmObject() {
    companion object {
        // Next free primary key: highest stored id plus one
        fun incrementID(): Int {
            val realm = RealmHelper.getRealm()
            // max returns null when no Exercise is stored, so the first id is 1; with ids 3 and 7
            // stored, the result is 8.
            val maxID = realm.where(Exercise::class.java).max("id")
            return (maxID?.toInt() ?: 0) + 1
        }

        fun primaryKey(): String {
            return "id"
        }
    }
}
