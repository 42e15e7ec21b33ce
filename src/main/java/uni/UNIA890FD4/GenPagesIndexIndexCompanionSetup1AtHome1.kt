/*
 * Exposes GenPagesIndexIndex.gen_atHome_fn as a () -> Boolean, capturing the curUrl box and the
 * normOf reference and returning the target's result unchanged.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

/**
 * The descriptor ends in )Z, the JVM form of a Boolean return, matching invoke.
 */
internal class GenPagesIndexIndexCompanionSetup1AtHome1(private val curUrl: Ref.ObjectRef<String>, private val normOf: KFunction<String>): FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_atHome_fn", "gen_atHome_fn(Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/reflect/KFunction;)Z", 0), () -> Boolean {
    override fun invoke(): Boolean {
        return GenPagesIndexIndex.gen_atHome_fn(curUrl, normOf)
    }
}
