package uni.UNIA890FD4

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

/** Callable reference to the downloads page's syncHls helper. */
internal class GenPagesDownloadsDownloadsCompanionSetup1SyncHls1 (
    private val hlsReady: Ref.BooleanRef,
    private val syncHlsInner: KFunction<Unit>
): Function0<Unit> {
    override fun invoke() {
        // hlsReady is passed as a mutable box, so changes made by the helper persist between
        // calls.
        GenPagesDownloadsDownloads.`setup$lambda$18$gen_syncHls_fn`(hlsReady, syncHlsInner)
    }
}
