package uni.UNIA890FD4

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

/** Callable reference to the downloads page's startPoll helper. */
internal class GenPagesDownloadsDownloadsCompanionSetup1StartPoll1 (
    private val pollTimer: Ref.ObjectRef<Number>,
    private val syncHls: KFunction<Unit>,
    private val needStartNext: Ref.BooleanRef,
    private val startNext: KFunction<Unit>
): Function0<Unit> {
    override fun invoke() {
        // pollTimer and needStartNext are shared mutable boxes, so the helper's writes reach every
        // other holder.
        GenPagesDownloadsDownloads.`setup$lambda$18$gen_startPoll_fn`(pollTimer, syncHls, needStartNext, startNext)
    }
}
