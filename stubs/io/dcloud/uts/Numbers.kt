// Stands in for the uni-app x runtime: JavaScript-style Number arithmetic, Math, Date and console.
// Whole results stay whole (Int, or Long when too big); only a fraction gives a Double.
package io.dcloud.uts

import android.os.SystemClock
import android.util.Log
import java.math.BigDecimal
import java.math.RoundingMode

private fun Number.isWhole(): Boolean = this is Int || this is Long || this is Short || this is Byte

/** A double as the plainest Number: Int or Long when it is whole, else the Double. */
internal fun norm(d: Double): Number {
    if (d % 1.0 != 0.0 || d.isInfinite() || (d == 0.0 && 1.0 / d < 0) || kotlin.math.abs(d) > 9.007199254740991E15) return d
    val l = d.toLong()
    return if (l in Int.MIN_VALUE..Int.MAX_VALUE) l.toInt() else l
}

private fun normL(l: Long): Number = if (l in Int.MIN_VALUE..Int.MAX_VALUE) l.toInt() else l

/**
 * Whole operands use Long arithmetic, which wraps past the Long range: 2^62 * 4 gives 0 here but
 * about 1.8e19 in JavaScript.
 */
private inline fun op(a: Number, b: Number, whole: (Long, Long) -> Long, frac: (Double, Double) -> Double): Number =
    if (a.isWhole() && b.isWhole()) normL(whole(a.toLong(), b.toLong())) else norm(frac(a.toDouble(), b.toDouble()))

operator fun Number.plus(other: Number): Number = op(this, other, Long::plus, Double::plus)

operator fun Number.minus(other: Number): Number = op(this, other, Long::minus, Double::minus)

operator fun Number.times(other: Number): Number = op(this, other, Long::times, Double::times)

operator fun Number.div(other: Number): Number = norm(this.toDouble() / other.toDouble())

operator fun Number.rem(other: Number): Number =
    if (isWhole() && other.isWhole() && other.toLong() != 0L) normL(this.toLong() % other.toLong()) else norm(this.toDouble() % other.toDouble())

operator fun Number.inc(): Number = this + 1

operator fun Number.unaryMinus(): Number = if (isWhole()) normL(-toLong()) else -toDouble()

operator fun Number.compareTo(other: Number): Int =
    if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number, b: Number): Boolean =
    if (a.isWhole() && b.isWhole()) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()

/** As JavaScript's toFixed: the exact value rounded half away from zero. */
fun Number.toFixed(digits: Number = 0): String =
    if (isWhole()) BigDecimal.valueOf(toLong()).setScale(digits.toInt()).toPlainString()
    else BigDecimal(toDouble()).setScale(digits.toInt(), RoundingMode.HALF_UP).toPlainString()

/**
 * A fraction ignores the radix and comes out in decimal, so 0.5 in base 2 gives "0.5", not
 * JavaScript's "0.1".
 */
fun Number.toString(radix: Number): String {
    val n = if (isWhole()) this else norm(toDouble())
    if (n is Int || n is Long) return java.lang.Long.toString(n.toLong(), radix.toInt())
    val d = n.toDouble()
    if (d.isNaN()) return "NaN"
    if (d.isInfinite()) return if (d > 0) "Infinity" else "-Infinity"
    return if (d == 0.0) "0" else BigDecimal(d.toString()).stripTrailingZeros().toPlainString()
}

object Math {
    fun floor(x: Number): Number = if (x.isWhole()) x else norm(kotlin.math.floor(x.toDouble()))
    fun ceil(x: Number): Number = if (x.isWhole()) x else norm(kotlin.math.ceil(x.toDouble()))
    fun round(x: Number): Number = if (x.isWhole()) x else norm(kotlin.math.floor(x.toDouble() + 0.5))
    fun abs(x: Number): Number = if (x < 0) -x else x
    fun max(vararg xs: Number): Number = xs.fold(Double.NEGATIVE_INFINITY as Number) { a, b -> if (b > a) b else a }
    fun min(vararg xs: Number): Number = xs.fold(Double.POSITIVE_INFINITY as Number) { a, b -> if (b < a) b else a }
    fun random(): Number = kotlin.random.Random.nextDouble()
}

/** Wall-clock time that moves with the timers' clock (the main Looper's uptime), so the two agree. */
object Date {
    /**
     * Uptime stops during deep sleep, so now() falls behind the real clock by the time slept and
     * never follows a changed device clock.
     */
    private val offset = System.currentTimeMillis() - SystemClock.uptimeMillis()
    fun now(): Number = SystemClock.uptimeMillis() + offset
}

object console {
    private fun text(args: Array<out Any?>): String = args.joinToString(" ") { if (it is Number) it.toString(10) else it.toString() }
    fun log(vararg args: Any?) { Log.i("console", text(args)) }
    fun info(vararg args: Any?) { Log.i("console", text(args)) }
    fun warn(vararg args: Any?) { Log.w("console", text(args)) }
    fun error(vararg args: Any?) { Log.e("console", text(args)) }
}
