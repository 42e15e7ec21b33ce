/*
 * Wraps GenPagesIndexIndex.gen_afterConfig_fn as a one-argument function value, so a holder of a
 * (Boolean) -> Unit can call it. The three flag boxes and three function references are captured
 * once and forwarded unchanged on each call, so flag changes made through the same boxes elsewhere
 * are seen here.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES", "UNSUPPORTED")

package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

/**
 * The arity 1 and the descriptor ending in Z)V match invoke: one boolean in, nothing returned.
 */
internal class GenPagesIndexIndexCompanionSetup1AfterConfig1(private val configInFlight: Ref.BooleanRef, private val configFailed: Ref.BooleanRef, private val bootFailed: Ref.BooleanRef, private val switchNextSite: KFunction<Boolean>, private val showFail: KFunction<Unit>, private val applyPreferred: KFunction<Unit>): FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_afterConfig_fn", "gen_afterConfig_fn(Lkotlin/jvm/internal/Ref\$BooleanRef;Lkotlin/jvm/internal/Ref\$BooleanRef;Lkotlin/jvm/internal/Ref\$BooleanRef;Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;Z)V", 0), (success: Boolean, ) -> Unit {
    override fun invoke(success: Boolean) {
        GenPagesIndexIndex.gen_afterConfig_fn(configInFlight, configFailed, bootFailed, switchNextSite, showFail, applyPreferred, success)
    }
}
