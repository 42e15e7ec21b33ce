// Stands in for the uni-app x runtime: refs, reactive objects and component instances, without a
// real reactivity system. Writes only bump UniHost.changes, so the host knows to render again.
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.host.UniHost
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ComponentPublicInstance

open class ComponentInternalInstance {
    var proxy: ComponentPublicInstance? = null
    val renderCache = UTSArray<Any?>()
    var render: (() -> Any?)? = null
    val hooks = HashMap<String, MutableList<Any>>()

    fun addHook(name: String, fn: Any) {
        hooks.getOrPut(name) { mutableListOf() }.add(fn)
    }

    /** Calls every hook registered under name, with arg when given; returns their results. */
    @Suppress("UNCHECKED_CAST")
    fun callHook(name: String, arg: Any? = null): List<Any?> = hooks[name].orEmpty().toList().map {
        if (it is Function0<*>) it.invoke() else (it as Function1<Any?, Any?>).invoke(arg)
    }
}

interface CreateVueComponent

private var currentInstance: ComponentInternalInstance? = null

fun getCurrentInstance(): ComponentInternalInstance? = currentInstance

/** Runs block with ins as the current instance. */
fun <R> withInstance(ins: ComponentInternalInstance?, block: () -> R): R {
    val prev = currentInstance
    currentInstance = ins
    try {
        return block()
    } finally {
        currentInstance = prev
    }
}

open class UTSReactiveObject : UTSObject() {
    open fun __v_create(__v_isReadonly: Boolean, __v_isShallow: Boolean, __v_skip: Boolean): UTSReactiveObject = this
}

interface IUTSReactive<T> {
    var __v_raw: T
    var __v_isReadonly: Boolean
    var __v_isShallow: Boolean
    var __v_skip: Boolean
    fun __v_clone(__v_isReadonly: Boolean, __v_isShallow: Boolean, __v_skip: Boolean): UTSReactiveObject
    fun __v_canSet(key: String): Boolean = !__v_isReadonly
}

/** Reactive get: hands the value on unchanged. */
fun <T> _tRG(target: Any, key: String, value: T, isReadonly: Boolean, isShallow: Boolean): T = value

/** Reactive set: tells the host that the page changed. */
fun _tRS(target: Any, key: String, oldValue: Any?, newValue: Any?) {
    if (oldValue != newValue) UniHost.changes++
}

private fun reactiveOf(v: Any?): Any? = if (v is UTSReactiveObject && v !is IUTSReactive<*>) v.__v_create(false, false, false) else v

private fun rawOf(v: Any?): Any? = if (v is IUTSReactive<*>) v.__v_raw else v

/** An array a ref holds: keeps the raw objects (so JSON of it is plain) and reads out their reactive wrappers. */
class ReactiveArray<T> : UTSArray<T>() {
    @Suppress("UNCHECKED_CAST")
    override fun get(index: Int): T = reactiveOf(super.get(index)) as T
    @Suppress("UNCHECKED_CAST")
    override fun set(index: Int, element: T): T = super.set(index, rawOf(element) as T)
    @Suppress("UNCHECKED_CAST")
    override fun add(element: T): Boolean = super.add(rawOf(element) as T)
    @Suppress("UNCHECKED_CAST")
    override fun add(index: Int, element: T) = super.add(index, rawOf(element) as T)
}

open class Ref<T>(value: T) {
    private var raw: Any? = null

    init {
        store(value)
    }

    private fun store(v: T) {
        raw = if (v is UTSArray<*> && v !is ReactiveArray<*>) ReactiveArray<Any?>().also { a -> for (x in v) a.add(x) } else rawOf(v)
    }

    @Suppress("UNCHECKED_CAST")
    open var value: T
        get() = reactiveOf(raw) as T
        set(v) {
            store(v)
            UniHost.changes++
        }
}

fun <T> ref(value: T): Ref<T> = Ref(value)

fun <T> unref(ref: Ref<T>): T = ref.value

fun <T> unref(value: T): T = value
