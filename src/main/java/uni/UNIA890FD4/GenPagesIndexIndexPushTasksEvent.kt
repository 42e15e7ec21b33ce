/*
 * Gives a no-argument function that calls GenPagesIndexIndex.gen_pushTasksEvent_fn with a shared
 * cell holding the current WebviewContext, which may be null.
 */
package uni.UNIA890FD4

import kotlin.jvm.internal.Ref
import uts.sdk.modules.DCloudUniWebView.WebviewContext

internal class GenPagesIndexIndexPushTasksEvent(private val ctx: Ref.ObjectRef<WebviewContext?>): Function0<Unit> {
    override operator fun invoke() {
        GenPagesIndexIndex.gen_pushTasksEvent_fn(ctx)
    }
}
