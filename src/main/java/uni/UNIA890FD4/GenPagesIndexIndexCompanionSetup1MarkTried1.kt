/*
 * Wraps GenPagesIndexIndex.gen_markTried_fn as a (String) -> Unit bound to the triedHosts box.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES", "UNSUPPORTED")

package uni.UNIA890FD4

import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref

/**
 * The box holds a UTSArray<String>; passing the box means a list placed in it later, not only the
 * current one, is what the target receives.
 */
internal class GenPagesIndexIndexCompanionSetup1MarkTried1(private val triedHosts: Ref.ObjectRef<UTSArray<String>>): FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_markTried_fn", "gen_markTried_fn(Lkotlin/jvm/internal/Ref\$ObjectRef;Ljava/lang/String;)V", 0), (url: String) -> Unit {
    override fun invoke(url: String) {
        GenPagesIndexIndex.gen_markTried_fn(triedHosts, url)
    }
}
