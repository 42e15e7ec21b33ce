/*
 * Forwards a webview page-error event to GenPagesIndexIndex.gen_onPageError_fn with nine captured
 * values: shared boolean and string cells plus the switchNextSite, showFail and afterConfig
 * callbacks.
 */
package uni.UNIA890FD4

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniWebView.UniWebViewErrorEvent

internal class GenPagesIndexIndexOnPageError(private val firstLoaded: Ref.BooleanRef, private val booted: Ref.BooleanRef, private val pendingBase: Ref.ObjectRef<String>, private val configInFlight: Ref.BooleanRef, private val bootFailed: Ref.BooleanRef, private val configFailed: Ref.BooleanRef, private val switchNextSite: KFunction<Boolean>, private val showFail: KFunction<Unit>, private val afterConfig: KFunction<Unit>): Function1<UniWebViewErrorEvent, Unit> {
    override fun invoke(e: UniWebViewErrorEvent) {
        // The event goes last, after every captured value, in the order gen_onPageError_fn takes
        // them.
        GenPagesIndexIndex.gen_onPageError_fn(firstLoaded, booted, pendingBase, configInFlight, bootFailed, configFailed, switchNextSite, showFail, afterConfig, e)
    }
}
