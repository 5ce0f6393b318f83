// A small stand-in for Realm Java, written for this project; it is not Realm's code. Realm needs
// its native library and a bytecode step, which do not run under Robolectric, so this keeps the
// models in memory and stores them as JSON in one file per configuration (see RealmStore).
package io.realm

import android.content.Context
import java.io.File

class Realm private constructor(private val store: RealmStore) {
    companion object {
        @Volatile internal var context: Context? = null
        private val stores = HashMap<String, RealmStore>()

        fun init(context: Context) {
            this.context = context
        }

        // One store per file, shared by every instance and thread.
        fun getInstance(configuration: RealmConfiguration): Realm {
            val file = File(configuration.realmDirectory, configuration.realmFileName).canonicalFile
            return Realm(synchronized(stores) { stores.getOrPut(file.path) { RealmStore(file, configuration) } })
        }
    }

    fun beginTransaction() = store.begin()

    fun commitTransaction() = store.commit()

    fun executeTransaction(transaction: (Realm) -> Unit) {
        store.begin()
        try {
            transaction(this)
        } catch (e: Throwable) {
            store.cancel()
            throw e
        }
        store.commit()
    }

    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E = store.create(clazz, primaryKeyValue)

    fun <E : RealmObject> copyToRealm(obj: E): E = store.copyIn(obj, false)

    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = store.copyIn(obj, true)

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): List<E> = store.copyOut(objects)

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(store, clazz)
}

// The directory is read from the latest Realm.init context each time, so a new app context
// (a new filesDir) opens its own file.
class RealmConfiguration private constructor(val schemaVersion: Long, val migration: RealmMigration?) {
    val realmDirectory: File
        get() = checkNotNull(Realm.context) { "Call Realm.init(Context) first" }.filesDir
    val realmFileName = "default.realm"

    class Builder {
        private var version = 0L
        private var migration: RealmMigration? = null

        fun schemaVersion(schemaVersion: Long) = apply { version = schemaVersion }

        fun migration(migration: RealmMigration) = apply { this.migration = migration }

        fun build() = RealmConfiguration(version, migration)
    }
}

open class RealmObject {
    // Managed objects keep their store here; the store never saves it. Detached copies have none.
    @Transient internal var store: RealmStore? = null

    fun deleteFromRealm() = requireNotNull(store) { "Object not managed by Realm, so it cannot be removed." }.delete(this)
}

enum class Sort { ASCENDING, DESCENDING }
