// Stands in for the uni-app x runtime: the UTS value types (objects, arrays, maps, JSON objects).
package io.dcloud.uts

/** Marks a field that typed JSON.parse requires; a missing one makes the parse give null. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull

open class UTSObject

open class UTSArray<T>() : ArrayList<T>() {
    constructor(items: Collection<T>) : this() {
        addAll(items)
    }

    val length: Number get() = size

    operator fun get(index: Number): T = get(index.toInt())

    operator fun set(index: Number, value: T) {
        set(index.toInt(), value)
    }

    fun push(vararg items: T): Number {
        for (x in items) add(x)
        return size
    }

    /** Removes deleteCount items from start (all to the end when null), puts items there, gives the removed ones. */
    fun splice(start: Number, deleteCount: Number? = null, vararg items: T): UTSArray<T> {
        val s = start.toInt().let { if (it < 0) maxOf(size + it, 0) else minOf(it, size) }
        val n = (deleteCount?.toInt() ?: (size - s)).coerceIn(0, size - s)
        val removed = UTSArray<T>()
        repeat(n) { removed.add(removeAt(s)) }
        addAll(s, items.toList())
        return removed
    }

    fun forEach(cb: (T) -> Unit) {
        for (i in 0 until size) cb(get(i))
    }

    fun filter(cb: (T) -> Boolean): UTSArray<T> {
        val out = UTSArray<T>()
        for (i in 0 until size) get(i).let { if (cb(it)) out.add(it) }
        return out
    }

    fun <R> map(cb: (T) -> R): UTSArray<R> {
        val out = UTSArray<R>()
        for (i in 0 until size) out.add(cb(get(i)))
        return out
    }
}

open class Map<K, V>() : LinkedHashMap<K, V>()

open class UTSJSONObject() : LinkedHashMap<String, Any?>() {
    operator fun set(key: String, value: Any?) {
        put(key, value)
    }

    fun getString(key: String): String? = get(key) as? String

    fun getBoolean(key: String): Boolean? = get(key) as? Boolean

    fun getNumber(key: String): Number? = get(key) as? Number

    @Suppress("UNCHECKED_CAST")
    fun <T> getArray(key: String): UTSArray<T>? = get(key) as? UTSArray<T>
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.asList())

fun <T> utsArrayOf(vararg items: T): UTSArray<T> = UTSArray(items.asList())

fun <K, V> _uM(vararg pairs: Pair<K, V>): Map<K, V> = Map<K, V>().also { it.putAll(pairs) }

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().also { it.putAll(pairs) }
