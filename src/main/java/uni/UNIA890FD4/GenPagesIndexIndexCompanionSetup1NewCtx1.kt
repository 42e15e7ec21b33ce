/*
 * Binds the page's ComponentInternalInstance and the shared WebviewContext box to
 * GenPagesIndexIndex.gen_newCtx_fn as a () -> Unit.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package uni.UNIA890FD4

import io.dcloud.uniapp.vue.ComponentInternalInstance
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import uts.sdk.modules.DCloudUniWebView.WebviewContext

/**
 * pageInst is held directly, so the page instance stays reachable as long as this wrapper is; ctx
 * has the same box type the inject and open-URL wrappers take.
 */
internal class GenPagesIndexIndexCompanionSetup1NewCtx1(private val pageInst: ComponentInternalInstance, private val ctx: Ref.ObjectRef<WebviewContext?>): FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_newCtx_fn", "gen_newCtx_fn(Lio/dcloud/uniapp/vue/ComponentInternalInstance;Lkotlin/jvm/internal/Ref\$ObjectRef;)V", 0), () -> Unit {
    override fun invoke() {
        GenPagesIndexIndex.gen_newCtx_fn(pageInst, ctx)
    }
}
