package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * A singleton since nothing is captured. The task object is passed straight through.
 */
internal object PlayFunction : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_play_fn", "setup\$lambda\$18\$gen_play_fn(Luni/UNIA890FD4/DlTask;)V", 0), (t: DlTask) -> Unit {
    override fun invoke(task: DlTask) {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_play_fn`(task);
    }
}
