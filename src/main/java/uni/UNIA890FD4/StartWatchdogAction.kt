/*
 * Forwards watchdog state to genStartWatchdogFn: the timer id box, the firstLoaded, started and
 * booted BooleanRef flags, the reactive src, and the clear and fail functions.
 */
package uni.UNIA890FD4

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

internal class StartWatchdogAction(
    private val clearWatchdog: KFunction<Unit>,
    private val watchdogId: Ref.ObjectRef<Number?>,
    private val firstLoaded: Ref.BooleanRef,
    private val started: Ref.BooleanRef,
    private val booted: Ref.BooleanRef,
    private val src: io.dcloud.uniapp.vue.Ref<String>,
    private val showFail: KFunction<Unit>
) : () -> Unit {
    override fun invoke() {
        genStartWatchdogFn(clearWatchdog, watchdogId, firstLoaded, started, booted, src, showFail)
    }
}
