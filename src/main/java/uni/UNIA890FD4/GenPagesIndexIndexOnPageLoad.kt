/*
 * Forwards each webview page-load event to GenPagesIndexIndex.gen_onPageLoad_fn, bundling the
 * shared switchAt, pendingBase, firstLoaded and started cells with five callbacks captured at
 * construction.
 */
package uni.UNIA890FD4

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadEvent

/**
 * Each Ref cell is held by reference, so a value changed through it is seen by every other holder
 * of that cell.
 */
internal class GenPagesIndexIndexOnPageLoad(private val switchAt: Ref.ObjectRef<Number>, private val pendingBase: Ref.ObjectRef<String>, private val firstLoaded: Ref.BooleanRef, private val started: Ref.BooleanRef, private val clearWatchdog: KFunction<Unit>, private val stopReinject: KFunction<Unit>, private val newCtx: KFunction<Unit>, private val inject: KFunction<Unit>, private val finishSplash: KFunction<Unit>): Function1<UniWebViewLoadEvent, Unit> {
    override fun invoke(e: UniWebViewLoadEvent) {
        GenPagesIndexIndex.gen_onPageLoad_fn(switchAt, pendingBase, firstLoaded, started, clearWatchdog, stopReinject, newCtx, inject, finishSplash, e)
    }
}
