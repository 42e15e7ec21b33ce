/*
 * Turns a webview message event into a call to GenPagesIndexIndex.gen_onMessage_fn, passing along
 * the shared cells and callbacks captured when this function object was built.
 */
package uni.UNIA890FD4

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniWebView.UniWebViewMessageEvent
import uts.sdk.modules.DCloudUniWebView.WebviewContext

internal class GenPagesIndexIndexOnMessage(private val booted: Ref.BooleanRef, private val stopReinject: KFunction<Unit>, private val curUrl: Ref.ObjectRef<String>, private val navDepth: Ref.ObjectRef<Number>, private val ctx: Ref.ObjectRef<WebviewContext?>, private val askOpenUrl: KFunction<Unit>, private val openExternal: KFunction<Unit>): Function1<UniWebViewMessageEvent, Unit> {
    override fun invoke(e: UniWebViewMessageEvent) {
        // Ref cells go by reference, so a value written through one is seen by every holder of
        // that cell.
        GenPagesIndexIndex.gen_onMessage_fn(booted, stopReinject, curUrl, navDepth, ctx, askOpenUrl, openExternal, e)
    }
}
