package uni.UNIA890FD4

import kotlin.reflect.KFunction

/** Callable reference to the downloads page's widthOf helper. */
internal class GenPagesDownloadsDownloadsCompanionSetup1WidthOf1 (
    private val percentOf: KFunction<Number>
): Function1<DlTask, String> {
    override fun invoke(p0: DlTask): String {
        // No state is kept here; percentOf and the task go straight to the helper.
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_widthOf_fn`(percentOf, p0)
    }
}
