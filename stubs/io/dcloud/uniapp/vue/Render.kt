// Stands in for the uni-app x runtime: the render helpers build a plain tree of host Nodes
// (type, props, children, text); nothing is drawn.
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.host.Node
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

val Fragment: Any = "#fragment"

private fun nodeOf(type: Any, props: kotlin.collections.Map<String, Any?>?, children: Any?): Node {
    val kids = ArrayList<Node>()
    var text: String? = null
    fun add(c: Any?) {
        when (c) {
            is Node -> kids.add(c)
            is Iterable<*> -> c.forEach { add(it) }
            null -> {}
            else -> kids.add(Node("#text", emptyMap(), emptyList(), c.toString()))
        }
    }
    if (children is String) text = children else add(children)
    return Node(type.toString(), props?.toMap() ?: emptyMap(), kids, text)
}

/**
 * Ignores patchFlag and dynamicProps; every render builds a new tree, and nothing is patched.
 */
fun _cE(type: Any, props: kotlin.collections.Map<String, Any?>? = null, children: Any? = null, patchFlag: Number = 0, dynamicProps: UTSArray<String>? = null): Node = nodeOf(type, props, children)

fun _cV(type: Any, props: kotlin.collections.Map<String, Any?>? = null, children: Any? = null, patchFlag: Number = 0, dynamicProps: UTSArray<String>? = null): Node = nodeOf(type, props, children)

fun _cC(text: String, asBlock: Boolean = false): Node = Node("#comment", emptyMap(), emptyList(), text)

/**
 * Gives the name, not the registered component, so a component becomes a bare node of that type
 * without a render of its own.
 */
fun resolveComponent(name: String): Any = name

object RenderHelpers {
    fun <T> renderList(list: UTSArray<T>, fn: (T, Number, Number, Any?) -> Any): UTSArray<Any> {
        val out = UTSArray<Any>()
        for (i in 0 until list.size) out.add(fn(list[i], i, i, null))
        return out
    }
}

/** Merges the style sheets in order. */
fun _nCS(sheets: UTSArray<Map<String, Map<String, Map<String, Any>>>>): Map<String, Map<String, Map<String, Any>>> {
    val out = Map<String, Map<String, Map<String, Any>>>()
    for (s in sheets) out.putAll(s)
    return out
}

/** A class's style under the default selector. */
fun _pS(style: Map<String, Any>): Map<String, Map<String, Any>> {
    val out = Map<String, Map<String, Any>>()
    out[""] = style
    return out
}

fun _nP(props: Map<String, Any?>): Map<String, Any?> = props
