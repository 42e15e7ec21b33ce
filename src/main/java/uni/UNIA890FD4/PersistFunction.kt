package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Captures only the task list ref. The ref itself is passed, so each call sees the list it holds
 * at that moment.
 */
internal class PersistFunction(private val tasks: Ref<UTSArray<DlTask>>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_persist_fn", "setup\$lambda\$18\$gen_persist_fn(Lio/dcloud/uniapp/vue/Ref;)V", 0), () -> Unit {
    override fun invoke() {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_persist_fn`(tasks);
    }
}
