/*
 * Passes each page-loading event to GenPagesIndexIndex.gen_onPageLoading_fn, along with the shared
 * started and booted flags and the newCtx, inject and scheduleReinject callbacks.
 */
package uni.UNIA890FD4

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadingEvent

internal class GenPagesIndexIndexOnPageLoading(private val started: Ref.BooleanRef, private val booted: Ref.BooleanRef, private val newCtx: KFunction<Unit>, private val inject: KFunction<Unit>, private val scheduleReinject: KFunction<Unit>): Function1<UniWebViewLoadingEvent, Unit> {
    override fun invoke(e: UniWebViewLoadingEvent) {
        GenPagesIndexIndex.gen_onPageLoading_fn(started, booted, newCtx, inject, scheduleReinject, e)
    }
}
