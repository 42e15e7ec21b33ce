/*
 * Presents GenPagesIndexIndex.gen_normOf_fn as a (String) -> String; with no captured state it is
 * a singleton object, and invoke returns the target's result as is.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES", "UNSUPPORTED")

package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal object GenPagesIndexIndexCompanionSetup1NormOf1: FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_normOf_fn", "gen_normOf_fn(Ljava/lang/String;)Ljava/lang/String;", 0), (u: String) -> String {
    override fun invoke(u: String): String {
        return GenPagesIndexIndex.gen_normOf_fn(u)
    }
}
