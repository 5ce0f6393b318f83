// A small stand-in for Realm Java, written for this project; it is not Realm's code. Migrations
// run on the file's raw JSON rows before the objects are built.
package io.realm

import org.json.JSONArray
import org.json.JSONObject

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class DynamicRealm internal constructor(objects: JSONObject) {
    val schema = RealmSchema(objects)
}

class RealmSchema internal constructor(private val objects: JSONObject) {
    fun get(className: String): RealmObjectSchema? =
        RealmObjectSchema(objects.optJSONArray(className) ?: JSONArray().also { objects.put(className, it) })
}

class RealmObjectSchema internal constructor(private val rows: JSONArray) {
    // Existing rows get the type's default value.
    fun addField(fieldName: String, fieldType: Class<*>) = transform {
        if (!it.row.has(fieldName)) it.row.put(fieldName, when (fieldType) {
            Int::class.java, Long::class.java, Double::class.java -> 0
            Boolean::class.java -> false
            else -> JSONObject.NULL
        })
    }

    fun transform(function: (DynamicRealmObject) -> Unit) = apply {
        for (i in 0 until rows.length()) function(DynamicRealmObject(rows.getJSONObject(i)))
    }
}

class DynamicRealmObject internal constructor(internal val row: JSONObject) {
    fun setInt(fieldName: String, value: Long) {
        row.put(fieldName, value)
    }
}
