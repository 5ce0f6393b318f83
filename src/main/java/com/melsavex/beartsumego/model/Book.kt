/*
 * A Realm-stored book with a primary-key id, timestamps, a name, a description and an optional
 * category. exerciseArray and solvedExerciseNum are marked @Ignore, so they exist only in memory
 * and are not persisted. New ids come from incrementID.
 */
package com.melsavex.beartsumego.model

import com.melsavex.beartsumego.helper.RealmHelper
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.ArrayList
import java.util.Date

open class Book(
        @PrimaryKey open var id: Int = 0,
        @Required var createdDate: Date = Date(),
        var updatedDate: Date = Date(),
        var name: String = "",
        var desc: String = "",
        var category: Category? = null,
        @Ignore var exerciseArray: List<List<Exercise>> = ArrayList(),
        @Ignore var solvedExerciseNum: List<Int> = ArrayList()
) : RealmObject() {

    companion object {
        @Suppress("UNUSED")
        fun primaryKey(): String {
            return "id"
        }
        @Suppress("UNUSED")
        fun incrementID() :Int {
            // Returns the highest stored id plus one, or 1 when no books exist because max then
            // returns null. For example, stored ids 1, 2 and 5 give 6.
            val identity :Number? = RealmHelper.getRealm().where(Book::class.java).max("id")
            return identity?.toInt()?.plus(1) ?: 1
        }
    }
}
