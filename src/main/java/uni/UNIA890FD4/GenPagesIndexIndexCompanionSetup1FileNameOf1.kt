/*
 * Presents GenPagesIndexIndex.gen_fileNameOf_fn as a (String) -> String. It captures nothing, so
 * it is a single object instance and invoke forwards only url.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES", "UNSUPPORTED")

package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

internal object GenPagesIndexIndexCompanionSetup1FileNameOf1: FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_fileNameOf_fn", "gen_fileNameOf_fn(Ljava/lang/String;)Ljava/lang/String;", 0), (url: String) -> String {
    override fun invoke(url: String): String {
        return GenPagesIndexIndex.gen_fileNameOf_fn(url)
    }
}
