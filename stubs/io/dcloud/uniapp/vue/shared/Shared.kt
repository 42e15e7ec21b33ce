// Stands in for the uni-app x runtime: display and class/style normalising helpers.
package io.dcloud.uniapp.vue.shared

/** Text shown for a value; whole numbers without a fraction. */
fun _tD(v: Any?): String = when (v) {
    null -> ""
    is Double -> if (v % 1.0 == 0.0 && !v.isInfinite()) v.toLong().toString() else v.toString()
    is Float -> _tD(v.toDouble())
    else -> v.toString()
}

/** Class list: the non-empty names joined by spaces. */
fun _nC(v: Any?): String = when (v) {
    is Iterable<*> -> v.map { _nC(it) }.filter { it != "" }.joinToString(" ")
    null -> ""
    else -> v.toString().trim()
}

fun <T> _nS(style: T): T = style

fun isTrue(v: Any?): Boolean = when (v) {
    null -> false
    is Boolean -> v
    is String -> v != ""
    is Number -> v.toDouble() != 0.0 && !v.toDouble().isNaN()
    else -> true
}
