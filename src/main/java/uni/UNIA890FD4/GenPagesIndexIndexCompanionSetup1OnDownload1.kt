/*
 * Exposes GenPagesIndexIndex.gen_onDownload_fn as a handler of type (UniWebViewDownloadEvent) ->
 * Unit, bound to a captured fileNameOf reference.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES", "UNSUPPORTED")

package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniWebView.UniWebViewDownloadEvent

/**
 * fileNameOf is typed only as KFunction<String>, so any String-returning function reference fits;
 * invoke passes it first and the event second.
 */
internal class GenPagesIndexIndexCompanionSetup1OnDownload1(private val fileNameOf: KFunction<String>): FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_onDownload_fn", "gen_onDownload_fn(Lkotlin/reflect/KFunction;Luts/sdk/modules/DCloudUniWebView/UniWebViewDownloadEvent;)V", 0), (e: UniWebViewDownloadEvent) -> Unit {
    override fun invoke(e: UniWebViewDownloadEvent) {
        GenPagesIndexIndex.gen_onDownload_fn(fileNameOf, e)
    }
}
