package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.reflect.KFunction

/** Callable reference to the downloads page's startNext helper. */
internal class GenPagesDownloadsDownloadsCompanionSetup1StartNext1 (
    private val tasks: Ref<UTSArray<DlTask>>,
    private val start: KFunction<Unit>
): Function0<Unit> {
    override fun invoke() {
        // Passes the tasks ref, not its value, so each call sees the current list.
        GenPagesDownloadsDownloads.`setup$lambda$18$gen_startNext_fn`(tasks, start)
    }
}
