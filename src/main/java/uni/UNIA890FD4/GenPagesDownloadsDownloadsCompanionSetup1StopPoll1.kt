package uni.UNIA890FD4

import kotlin.jvm.internal.Ref

/** Callable reference to the downloads page's stopPoll helper. */
internal class GenPagesDownloadsDownloadsCompanionSetup1StopPoll1 (
    private val pollTimer: Ref.ObjectRef<Number>
): Function0<Unit> {
    override fun invoke() {
        // Only the pollTimer box is passed; any change to it is shared.
        GenPagesDownloadsDownloads.`setup$lambda$18$gen_stopPoll_fn`(pollTimer)
    }
}
