/*
 * Wraps GenPagesIndexIndex.gen_retry_fn as a no-argument function, capturing the Vue failed and
 * src refs, eight shared Kotlin cells and the resetNav and startWatchdog callbacks.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.reflect.KFunction

/**
 * The Kotlin Ref cells are fully qualified because the bare name Ref is imported as the Vue
 * reactive type here; swapping one kind for the other would not type-check.
 */
internal class GenPagesIndexIndexRetry(private val failed: Ref<Boolean>, private val firstLoaded: kotlin.jvm.internal.Ref.BooleanRef, private val started: kotlin.jvm.internal.Ref.BooleanRef, private val booted: kotlin.jvm.internal.Ref.BooleanRef, private val triedHosts: kotlin.jvm.internal.Ref.ObjectRef<UTSArray<String>>, private val pendingBase: kotlin.jvm.internal.Ref.ObjectRef<String>, private val bootFailed: kotlin.jvm.internal.Ref.BooleanRef, private val configFailed: kotlin.jvm.internal.Ref.BooleanRef, private val curUrl: kotlin.jvm.internal.Ref.ObjectRef<String>, private val resetNav: KFunction<Unit>, private val src: Ref<String>, private val startWatchdog: KFunction<Unit>): Function0<Unit> {
    override operator fun invoke() {
        GenPagesIndexIndex.gen_retry_fn(failed, firstLoaded, started, booted, triedHosts, pendingBase, bootFailed, configFailed, curUrl, resetNav, src, startWatchdog)
    }
}
