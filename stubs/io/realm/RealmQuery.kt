// A small stand-in for Realm Java, written for this project; it is not Realm's code. Queries run
// over the store's objects; a field may be a link path such as "book.id". Conditions are ANDed.
package io.realm

import java.util.Date

class RealmQuery<E : RealmObject> internal constructor(internal val store: RealmStore, private val clazz: Class<E>) {
    internal val conds = ArrayList<(Any) -> Boolean>()
    private var order: Comparator<Any>? = null

    private fun cond(field: String, test: (Any?) -> Boolean) = apply {
        val path = field.split('.')
        conds += { test(valueAt(it, path)) }
    }

    // value is an Int, Boolean or String; a null link never matches.
    fun equalTo(field: String, value: Any) = cond(field) { it == value }

    fun and() = this

    fun isNotNull(field: String) = cond(field) { it != null }

    fun between(field: String, from: Date, to: Date) = cond(field) { it is Date && it.time in from.time..to.time }

    fun greaterThan(field: String, value: Date) = cond(field) { it is Date && it.time > value.time }

    fun greaterThanOrEqualTo(field: String, value: Date) = cond(field) { it is Date && it.time >= value.time }

    fun lessThan(field: String, value: Date) = cond(field) { it is Date && it.time < value.time }

    // Nulls come first in ascending order, last in descending.
    fun sort(field: String, sortOrder: Sort) = apply {
        val path = field.split('.')
        val c = compareBy<Any> { valueAt(it, path) as Comparable<*>? }
        order = if (sortOrder == Sort.ASCENDING) c else c.reversed()
    }

    internal fun run(): List<E> = synchronized(store) {
        val rows = store.all(clazz).filter { o -> conds.all { it(o) } }
        order?.let { rows.sortedWith(it) } ?: rows
    }

    fun findAll() = RealmResults(this)

    fun findFirst(): E? = run().firstOrNull()

    fun max(field: String): Number? {
        val path = field.split('.')
        return run().mapNotNull { valueAt(it, path) as Number? }.maxByOrNull { it.toDouble() }
    }

    fun count() = run().size.toLong()
}

// Live results: the query runs again when the store has changed. iterator() walks the rows of
// that moment, so deleting while iterating visits every element.
class RealmResults<E : RealmObject> internal constructor(private val query: RealmQuery<E>) : AbstractList<E>() {
    private var cache: List<E> = emptyList()
    private var stamp = -1L

    private fun rows(): List<E> = synchronized(query.store) {
        if (stamp != query.store.stamp || query.store.writing) {
            cache = query.run()
            stamp = query.store.stamp
        }
        cache
    }

    override val size get() = rows().size

    override fun get(index: Int) = rows()[index]

    override fun iterator() = rows().iterator()
}
