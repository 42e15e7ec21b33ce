/*
 * One-string callback returning genSwitchToBaseFn's Boolean for a given base. It passes the
 * switchAt, load-flag, curUrl and pendingBase boxes, the reactive failed and src refs, and
 * markTried, resetNav and startWatchdog.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.Ref as KRef
import kotlin.reflect.KFunction

internal class SwitchToBaseAction(
    private val markTried: KFunction<Unit>,
    private val switchAt: KRef.ObjectRef<Number>,
    private val failed: Ref<Boolean>,
    private val firstLoaded: KRef.BooleanRef,
    private val started: KRef.BooleanRef,
    private val booted: KRef.BooleanRef,
    private val curUrl: KRef.ObjectRef<String>,
    private val resetNav: KFunction<Unit>,
    private val pendingBase: KRef.ObjectRef<String>,
    private val src: Ref<String>,
    private val startWatchdog: KFunction<Unit>
) : (String) -> Boolean {
    /**
     * The base argument goes last, after all eleven captured values, in the order
     * genSwitchToBaseFn takes them.
     */
    override fun invoke(base: String): Boolean {
        return genSwitchToBaseFn(markTried, switchAt, failed, firstLoaded, started, booted, curUrl, resetNav, pendingBase, src, startWatchdog, base)
    }
}
