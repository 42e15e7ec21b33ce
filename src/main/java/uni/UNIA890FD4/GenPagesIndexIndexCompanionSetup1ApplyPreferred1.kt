/*
 * Turns GenPagesIndexIndex.gen_applyPreferred_fn into a no-argument function value bound to one
 * captured switchToBase reference.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

internal class GenPagesIndexIndexCompanionSetup1ApplyPreferred1(private val switchToBase: KFunction<Boolean>): FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_applyPreferred_fn", "gen_applyPreferred_fn(Lkotlin/reflect/KFunction;)V", 0), () -> Unit {
    /**
     * Arity 0 in the constructor matches this parameterless invoke.
     */
    override fun invoke() {
        GenPagesIndexIndex.gen_applyPreferred_fn(switchToBase)
    }
}
