/*
 * A Realm-stored exam that links to a category and a book. records is a backlink that Realm fills
 * with every Record whose exam field points to this exam, so it is read-only.
 */
package com.melsavex.beartsumego.model

import com.melsavex.beartsumego.helper.RealmHelper
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.Date

open class Exam(
        @PrimaryKey open var id: Int = 0,
        @Required var createdDate: Date = Date(),
        var updatedDate: Date = Date(),
        var category: Category? = null,
        var book: Book? = null,
        @LinkingObjects("exam") val records: RealmResults<Record>? = null
): RealmObject() {

    companion object {
        @Suppress("UNUSED")
        fun primaryKey(): String {
            return "id"
        }
        @Suppress("UNUSED")
        fun incrementID() :Int {
            // Returns the highest stored exam id plus one, or 1 when no exams exist yet.
            val identity :Number? = RealmHelper.getRealm().where(Exam::class.java).max("id")
            return identity?.toInt()?.plus(1) ?: 1
        }
    }
}
