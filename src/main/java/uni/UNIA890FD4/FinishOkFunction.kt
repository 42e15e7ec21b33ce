package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.reflect.KFunction

/**
 * The two BooleanRef boxes are passed as boxes, not values, so the callee reads and sets pageAlive
 * and needStartNext through them.
 */
internal class FinishOkFunction(private val tasks: Ref<UTSArray<DlTask>>, private val persist: KFunction<Unit>, private val pageAlive: BooleanRef, private val needStartNext: BooleanRef) : FunctionReferenceImpl(2, Intrinsics.Kotlin::class.java, "gen_finishOk_fn", "setup\$lambda\$18\$gen_finishOk_fn(Lio/dcloud/uniapp/vue/Ref;Lkotlin/reflect/KFunction;Lkotlin/jvm/internal/Ref\$BooleanRef;Lkotlin/jvm/internal/Ref\$BooleanRef;Ljava/lang/String;Ljava/lang/String;)V", 0), (tid: String, path: String) -> Unit {
    /**
     * first is the task id and second the path.
     */
    override fun invoke(first: String, second: String) {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_finishOk_fn`(tasks, persist, pageAlive, needStartNext, first, second);
    }
}
