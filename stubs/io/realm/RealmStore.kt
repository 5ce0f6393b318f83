// A small stand-in for Realm Java, written for this project; it is not Realm's code. The store
// behind every Realm of one file: managed objects are the stored instances themselves (one per
// class and primary key), and each commit writes the whole store to the file as JSON:
// {"schemaVersion": N, "objects": {"<SimpleClassName>": [{"<field>": value, ...}, ...]}}
// with dates as epoch milliseconds and links as the target's primary key (or null).
package io.realm

import io.realm.annotations.Ignore
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.Date
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

// The stored fields of a model class: its own fields except statics, @Ignore and @LinkingObjects.
internal class Meta(c: Class<*>) {
    private val all = c.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }.onEach { it.isAccessible = true }
    val backlinks = all.filter { it.isAnnotationPresent(LinkingObjects::class.java) }
    val fields = all.filter { !it.isAnnotationPresent(Ignore::class.java) && it !in backlinks }
    val links = fields.filter { RealmObject::class.java.isAssignableFrom(it.type) }
    val byName = fields.associateBy { it.name }
    val pk: Field = fields.first { it.isAnnotationPresent(PrimaryKey::class.java) }

    companion object {
        private val metas = ConcurrentHashMap<Class<*>, Meta>()
        fun of(c: Class<*>) = metas.getOrPut(c) { Meta(c) }
    }
}

internal fun valueAt(obj: Any?, path: List<String>): Any? =
    path.fold(obj) { o, name -> o?.let { Meta.of(it.javaClass).byName.getValue(name).get(it) } }

private fun convert(type: Class<*>, v: Any): Any = when (type) {
    Int::class.java -> (v as Number).toInt()
    Long::class.java -> (v as Number).toLong()
    Double::class.java -> (v as Number).toDouble()
    Date::class.java -> Date((v as Number).toLong())
    else -> v
}

private fun plain(v: Any?) = if (v is Date) Date(v.time) else v

@Suppress("UNCHECKED_CAST")
private fun <E> newInstance(c: Class<E>): E = c.getDeclaredConstructor().newInstance()

internal class RealmStore(private val file: File, private val config: RealmConfiguration) {
    private val tables = LinkedHashMap<Class<*>, LinkedHashMap<Any, RealmObject>>()
    private val writeLock = ReentrantLock()
    // Bumped on every change the store sees; results cache their rows by it outside transactions.
    var stamp = 0L
        private set
    val writing get() = writeLock.isLocked

    init {
        synchronized(this) {
            val json = read()
            val objects = json?.getJSONObject("objects") ?: JSONObject()
            val version = json?.getLong("schemaVersion") ?: config.schemaVersion
            if (version < config.schemaVersion) config.migration?.migrate(DynamicRealm(objects), version, config.schemaVersion)
            build(objects)
            if (version < config.schemaVersion || json == null) write()
        }
    }

    private fun read() = if (file.exists()) JSONObject(file.readText()) else null

    private fun table(c: Class<*>) = tables.getOrPut(c) { LinkedHashMap() }

    private fun key(c: Class<*>, v: Any?) = convert(Meta.of(c).pk.type, v!!)

    fun <E : RealmObject> all(c: Class<E>): Collection<E> {
        @Suppress("UNCHECKED_CAST")
        return (tables[c]?.values ?: emptyList<E>()) as Collection<E>
    }

    private fun isManaged(o: RealmObject) = tables[o.javaClass]?.get(Meta.of(o.javaClass).pk.get(o)) === o

    // Puts o in its table and fills its @LinkingObjects fields with live results.
    private fun manage(o: RealmObject) {
        val m = Meta.of(o.javaClass)
        table(o.javaClass)[m.pk.get(o)] = o
        o.store = this
        for (f in m.backlinks) {
            @Suppress("UNCHECKED_CAST")
            val source = (f.genericType as ParameterizedType).actualTypeArguments[0] as Class<RealmObject>
            val link = Meta.of(source).byName.getValue(f.getAnnotation(LinkingObjects::class.java).name)
            f.set(o, RealmResults(RealmQuery(this, source).also { q -> q.conds += { link.get(it) === o } }))
        }
        stamp++
    }

    // Builds the tables from JSON rows, reusing the instances already held for the same keys.
    private fun build(objects: JSONObject) {
        val old = HashMap(tables)
        tables.clear()
        val links = ArrayList<() -> Unit>()
        for (name in objects.keys()) {
            val c = Class.forName("com.melsavex.beartsumego.model.$name")
            val m = Meta.of(c)
            val list = objects.getJSONArray(name)
            table(c)
            for (i in 0 until list.length()) {
                val row = list.getJSONObject(i)
                val o = old[c]?.remove(key(c, row.get(m.pk.name))) ?: newInstance(c) as RealmObject
                for (f in m.fields) {
                    val v = row.opt(f.name) ?: continue
                    when {
                        v == JSONObject.NULL -> if (!f.type.isPrimitive) f.set(o, null)
                        f in m.links -> links += { f.set(o, tables[f.type]?.get(key(f.type, v))) }
                        else -> f.set(o, convert(f.type, v))
                    }
                }
                manage(o)
            }
        }
        links.forEach { it() }
        old.values.forEach { t -> t.values.forEach { it.store = null } }
    }

    private fun row(o: RealmObject) = JSONObject().apply {
        for (f in Meta.of(o.javaClass).fields) put(f.name, when (val v = f.get(o)) {
            is Date -> v.time
            is RealmObject -> Meta.of(v.javaClass).pk.get(v)
            else -> v ?: JSONObject.NULL
        })
    }.toString()

    private fun write() {
        val tmp = File(file.path + ".tmp")
        tmp.bufferedWriter().use { w ->
            w.write("{\"schemaVersion\":${config.schemaVersion},\"objects\":{")
            for ((i, t) in tables.entries.withIndex()) {
                w.write((if (i > 0) "," else "") + JSONObject.quote(t.key.simpleName) + ":[")
                for ((j, o) in t.value.values.withIndex()) w.write((if (j > 0) "," else "") + row(o))
                w.write("]")
            }
            w.write("}}")
        }
        check(tmp.renameTo(file)) { "Cannot write $file" }
    }

    fun begin() = writeLock.lock()

    fun commit() = try {
        synchronized(this) { stamp++; write() }
    } finally {
        writeLock.unlock()
    }

    // Cancels the transaction: everything returns to the last commit, which is the file.
    fun cancel() = try {
        synchronized(this) { build(read()?.getJSONObject("objects") ?: JSONObject()); stamp++ }
    } finally {
        writeLock.unlock()
    }

    @Synchronized
    fun <E : RealmObject> create(c: Class<E>, primaryKeyValue: Any?): E {
        val o = newInstance(c)
        Meta.of(c).pk.set(o, primaryKeyValue)
        check(table(c)[key(c, primaryKeyValue)] == null) { "Primary key value already exists: $primaryKeyValue" }
        manage(o)
        return o
    }

    // Inserts a copy of o, or with update writes its fields into the stored object with its
    // primary key. Links are resolved by primary key; a linked object not stored yet is inserted.
    @Synchronized
    fun <E : RealmObject> copyIn(o: E, update: Boolean): E {
        if (isManaged(o)) return o
        val m = Meta.of(o.javaClass)
        val found = table(o.javaClass)[m.pk.get(o)]
        check(update || found == null) { "Primary key value already exists: ${m.pk.get(o)}" }
        @Suppress("UNCHECKED_CAST")
        val target = (found ?: newInstance(o.javaClass).also { m.pk.set(it, m.pk.get(o)); manage(it) }) as E
        for (f in m.fields) f.set(target, when (val v = f.get(o)) {
            is RealmObject -> if (isManaged(v)) v else table(v.javaClass)[Meta.of(v.javaClass).pk.get(v)] ?: copyIn(v, false)
            else -> plain(v)
        })
        stamp++
        return target
    }

    // Detached deep copies; an object reached twice is copied once. Backlinks stay unset.
    @Synchronized
    fun <E : RealmObject> copyOut(objects: Iterable<E>): List<E> {
        val done = IdentityHashMap<RealmObject, RealmObject>()
        fun copy(o: RealmObject): RealmObject = done[o] ?: newInstance(o.javaClass).also { c ->
            done[o] = c
            for (f in Meta.of(o.javaClass).fields) f.set(c, f.get(o).let { if (it is RealmObject) copy(it) else plain(it) })
        }
        @Suppress("UNCHECKED_CAST")
        return objects.map { copy(it) as E }
    }

    // Removes the stored object with o's primary key; links to it become null.
    @Synchronized
    fun delete(o: RealmObject) {
        val gone = tables[o.javaClass]?.remove(Meta.of(o.javaClass).pk.get(o)) ?: return
        gone.store = null
        o.store = null
        for (t in tables.values) for (x in t.values) for (f in Meta.of(x.javaClass).links) if (f.get(x) === gone) f.set(x, null)
        stamp++
    }
}
