package uni.UNIA890FD4

import kotlin.reflect.KFunction

/** Callable reference to the downloads page's statusOf helper. */
internal class GenPagesDownloadsDownloadsCompanionSetup1StatusOf1 (
    private val percentOf: KFunction<Number>
): Function1<DlTask, String> {
    override fun invoke(p0: DlTask): String {
        // The helper receives percentOf with the task; nothing is held here.
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_statusOf_fn`(percentOf, p0)
    }
}
