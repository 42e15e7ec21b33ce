/*
 * Binds the shared WebviewContext box and a fixed injectJs string to
 * GenPagesIndexIndex.gen_inject_fn as a () -> Unit.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import uts.sdk.modules.DCloudUniWebView.WebviewContext

/**
 * injectJs is fixed at construction while ctx is read through its box at call time, so the same
 * script is paired with whatever context the box then holds.
 */
internal class GenPagesIndexIndexCompanionSetup1Inject1(private val ctx: Ref.ObjectRef<WebviewContext?>, private val injectJs: String): FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_inject_fn", "gen_inject_fn(Lkotlin/jvm/internal/Ref\$ObjectRef;Ljava/lang/String;)V", 0), () -> Unit {
    override fun invoke() {
        GenPagesIndexIndex.gen_inject_fn(ctx, injectJs)
    }
}
