package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.reflect.KFunction

/**
 * hlsReady comes first here, but second in Refresh. The argument order must match the target's
 * parameter list.
 */
internal class PauseFunction(private val hlsReady: BooleanRef, private val tasks: Ref<UTSArray<DlTask>>, private val persist: KFunction<Unit>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_pause_fn", "setup\$lambda\$18\$gen_pause_fn(Lkotlin/jvm/internal/Ref\$BooleanRef;Lio/dcloud/uniapp/vue/Ref;Lkotlin/reflect/KFunction;Ljava/lang/String;)V", 0), (tid: String) -> Unit {
    /**
     * value is the task id, passed after the captured state.
     */
    override fun invoke(value: String) {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_pause_fn`(hlsReady, tasks, persist, value);
    }
}
