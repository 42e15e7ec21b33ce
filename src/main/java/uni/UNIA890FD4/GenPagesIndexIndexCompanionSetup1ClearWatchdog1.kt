/*
 * Wraps GenPagesIndexIndex.gen_clearWatchdog_fn as a () -> Unit bound to the watchdogId box.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref

/**
 * The box holds a nullable Number and may be empty; forwarding the box, not its value, keeps the
 * target on the same slot other holders see.
 */
internal class GenPagesIndexIndexCompanionSetup1ClearWatchdog1(private val watchdogId: Ref.ObjectRef<Number?>): FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_clearWatchdog_fn", "gen_clearWatchdog_fn(Lkotlin/jvm/internal/Ref\$ObjectRef;)V", 0), () -> Unit {
    override fun invoke() {
        GenPagesIndexIndex.gen_clearWatchdog_fn(watchdogId)
    }
}
