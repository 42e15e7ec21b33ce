/*
 * Packages GenPagesIndexIndex.gen_autoRetry_fn as a no-argument function value carrying twelve
 * captured values: two reactive refs, five boolean boxes, three object boxes and two function
 * references. Each box is held by reference, so any change made through it, including to the
 * triedHosts list, is visible to every other holder of the same box.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package uni.UNIA890FD4

import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

/**
 * failed and src use io.dcloud.uniapp.vue.Ref, spelled out in full because the
 * kotlin.jvm.internal.Ref import already claims the short name.
 */
internal class GenPagesIndexIndexCompanionSetup1AutoRetry1(private val failed: io.dcloud.uniapp.vue.Ref<Boolean>, private val firstLoaded: Ref.BooleanRef, private val started: Ref.BooleanRef, private val booted: Ref.BooleanRef, private val triedHosts: Ref.ObjectRef<UTSArray<String>>, private val pendingBase: Ref.ObjectRef<String>, private val bootFailed: Ref.BooleanRef, private val configFailed: Ref.BooleanRef, private val curUrl: Ref.ObjectRef<String>, private val resetNav: KFunction<Unit>, private val src: io.dcloud.uniapp.vue.Ref<String>, private val startWatchdog: KFunction<Unit>): FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_autoRetry_fn", "gen_autoRetry_fn(Lio/dcloud/uniapp/vue/Ref;Lkotlin/jvm/internal/Ref\$BooleanRef;Lkotlin/jvm/internal/Ref\$BooleanRef;Lkotlin/jvm/internal/Ref\$BooleanRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$BooleanRef;Lkotlin/jvm/internal/Ref\$BooleanRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/reflect/KFunction;Lio/dcloud/uniapp/vue/Ref;Lkotlin/reflect/KFunction;)V", 0), () -> Unit {
    override fun invoke() {
        // Arguments must follow the descriptor order; swapping same-typed boxes such as bootFailed
        // and configFailed would still compile but hand the target the wrong flag.
        GenPagesIndexIndex.gen_autoRetry_fn(failed, firstLoaded, started, booted, triedHosts, pendingBase, bootFailed, configFailed, curUrl, resetNav, src, startWatchdog)
    }
}
