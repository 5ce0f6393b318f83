/*
 * A Realm-stored category with timestamps, a name and a description. exerciseType and difficulty
 * are stored as the Int raw values of their enums, and both default to Undefined. exercises is a
 * backlink that Realm fills with every Exercise whose category field points to this object, so it
 * is read-only and never assigned.
 */
package com.melsavex.beartsumego.model

import com.melsavex.beartsumego.constant.Difficulty
import com.melsavex.beartsumego.constant.ExerciseType
import com.melsavex.beartsumego.helper.RealmHelper
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.Date

open class Category(
        @PrimaryKey open var id: Int = 0,
        @Required var createdDate: Date = Date(),
        var updatedDate: Date = Date(),
        var name: String = "",
        var desc: String = "",
        @LinkingObjects("category") val exercises: RealmResults<Exercise>? = null,
        var exerciseType: Int = ExerciseType.Undefined.rawValue,
        var difficulty: Int = Difficulty.Undefined.rawValue
) : RealmObject() {

    companion object {
        @Suppress("UNUSED")
        fun primaryKey(): String {
            return "id"
        }
        @Suppress("UNUSED")
        fun incrementID() :Int {
            // Returns the highest stored category id plus one, or 1 when the table is empty. For
            // example, stored ids 3 and 7 give 8.
            val identity :Number? = RealmHelper.getRealm().where(Category::class.java).max("id")
            return identity?.toInt()?.plus(1) ?: 1
        }
    }
}
