// Stands in for the uni-app x runtime: timers on Android's main Looper, and UTSAndroid (app context, host Activity).
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

private var handler: Handler? = null
private val mainHandler: Handler
    get() = handler?.takeIf { it.looper === Looper.getMainLooper() } ?: Handler(Looper.getMainLooper()).also { handler = it }
private val timers = HashMap<Int, Runnable>()
private var lastTimerId = 0

private fun schedule(ms: Number, repeat: Boolean, fn: () -> Unit): Number {
    val id = ++lastTimerId
    val delay = maxOf(ms.toLong(), 0L)
    val r = object : Runnable {
        override fun run() {
            if (repeat) mainHandler.postDelayed(this, delay) else timers.remove(id)
            fn()
        }
    }
    timers[id] = r
    mainHandler.postDelayed(r, delay)
    return id
}

private fun cancel(id: Number?) {
    if (id != null) timers.remove(id.toInt())?.let { mainHandler.removeCallbacks(it) }
}

fun setTimeout(fn: () -> Unit, ms: Number = 0): Number = schedule(ms, false, fn)

fun setInterval(fn: () -> Unit, ms: Number = 0): Number = schedule(ms, true, fn)

fun clearTimeout(id: Number?) = cancel(id)

fun clearInterval(id: Number?) = cancel(id)

object UTSAndroid {
    /** The host Activity; the host sets it when its Activity is created. */
    var currentActivity: Activity? = null

    fun getUniActivity(): Activity? = currentActivity

    fun getAppContext(): Context? = currentActivity?.applicationContext ?: try {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    } catch (_: Throwable) {
        null
    }
}
