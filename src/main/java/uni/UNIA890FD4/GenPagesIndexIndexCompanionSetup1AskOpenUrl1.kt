/*
 * Binds a shared box holding a possibly null WebviewContext to
 * GenPagesIndexIndex.gen_askOpenUrl_fn, exposed as a (String) -> Unit.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES", "UNSUPPORTED")

package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import uts.sdk.modules.DCloudUniWebView.WebviewContext

internal class GenPagesIndexIndexCompanionSetup1AskOpenUrl1(private val ctx: Ref.ObjectRef<WebviewContext?>): FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_askOpenUrl_fn", "gen_askOpenUrl_fn(Lkotlin/jvm/internal/Ref\$ObjectRef;Ljava/lang/String;)V", 0), (url: String) -> Unit {
    /**
     * The box itself is passed, not its current value, so the target sees whatever context was
     * last stored in it, including null.
     */
    override fun invoke(url: String) {
        GenPagesIndexIndex.gen_askOpenUrl_fn(ctx, url)
    }
}
