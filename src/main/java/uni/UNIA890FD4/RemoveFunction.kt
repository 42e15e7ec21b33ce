package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.reflect.KFunction

/**
 * Arity 1 for the task id. Four captured values come before it, and the target expects exactly
 * this order: hlsReady, tasks, persist, refreshStorage, then the id.
 */
internal class RemoveFunction(private val hlsReady: BooleanRef, private val tasks: Ref<UTSArray<DlTask>>, private val persist: KFunction<Unit>, private val refreshStorage: KFunction<Unit>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_remove_fn", "setup\$lambda\$18\$gen_remove_fn(Lkotlin/jvm/internal/Ref\$BooleanRef;Lio/dcloud/uniapp/vue/Ref;Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;Ljava/lang/String;)V", 0), (tid: String) -> Unit {
    override fun invoke(value: String) {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_remove_fn`(hlsReady, tasks, persist, refreshStorage, value);
    }
}
