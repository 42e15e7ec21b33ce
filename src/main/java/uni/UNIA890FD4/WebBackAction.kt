/*
 * Back-press callback that forwards the webview context box, newCtx, showExitTip, atHome and the
 * tap-time, URL, depth and timer boxes to genWebBackFn. The same box instances are reused on every
 * call, so values written there carry over to the next back press.
 */
package uni.UNIA890FD4

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniWebView.WebviewContext

/**
 * backTapTs, navDepth and backTimer box non-null Numbers, unlike ctx, which may hold null.
 */
internal class WebBackAction(
    private val ctx: Ref.ObjectRef<WebviewContext?>,
    private val newCtx: KFunction<Unit>,
    private val showExitTip: KFunction<Unit>,
    private val backTapTs: Ref.ObjectRef<Number>,
    private val curUrl: Ref.ObjectRef<String>,
    private val navDepth: Ref.ObjectRef<Number>,
    private val atHome: KFunction<Boolean>,
    private val backTimer: Ref.ObjectRef<Number>
) : () -> Unit {
    override fun invoke() {
        genWebBackFn(ctx, newCtx, showExitTip, backTapTs, curUrl, navDepth, atHome, backTimer)
    }
}
